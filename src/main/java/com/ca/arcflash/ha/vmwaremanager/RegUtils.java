/*
 * Reads and writes the local machine registry through reflection on the private native registry
 * methods of the JDK's Windows preferences class. It also offers JAXB helpers that turn objects
 * into XML text and read them back from text, streams or files. The static block looks up each
 * native method once and makes it accessible. If a lookup fails, the error is only logged and the
 * matching Method fields stay null. A caller opens or creates a key to get an integer handle,
 * reads, sets or deletes values through that handle, and ends with closeKey.
 */
package com.ca.arcflash.ha.vmwaremanager;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class RegUtils {
    /**
     * The system root node's runtime class is the one whose private methods are reflected. Where
     * that class lacks those methods, the lookups fail and the failure is only logged.
     */
    private static final Preferences systemRoot = Preferences.systemRoot();
    public final static String REGISTRY_ROOTKEY = "SOFTWARE\\Arcserve\\Unified Data Protection\\Engine";
    public final static String REGISTRY_INSTALLPATH = REGISTRY_ROOTKEY
            + "\\InstallPath";
    public final static String REGISTRY_AFBACKUPDLL = REGISTRY_ROOTKEY
            + "\\AFBackupDll\\";
    /**
     * Predefined root key handle for HKEY_LOCAL_MACHINE, used by openKey and createKey as the
     * parent key.
     */
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;
    /**
     * Access mask passed on every open, requesting full rights to the key.
     */
    public final static int KEY_ALL_ACCESS = 983103;

    private static Method windowsRegOpenKey = null;
    private static Method windowsRegCloseKey = null;
    private static Method windowsRegQueryValueEx = null;
    private static Method windowsRegCreateKeyEx = null;
    private static Method windowsRegSetValueEx = null;
    private static Method windowsRegDeleteKey = null;
    private static Method windowsRegDeleteValue = null;
    public static final String SNAPSHOT_XML_FILE = "VMSnapshotsModel.xml";
    public static final int MAX_VMWARE_SNAPSHOT = 30;

    private static Logger log = Logger.getLogger(RegUtils.class);

    // Registry access goes through the private native methods of the JDK's Windows preferences class
    static {
        try {
            Class<?> systemClass = systemRoot.getClass();
            windowsRegOpenKey = systemClass.getDeclaredMethod(
                    "WindowsRegOpenKey", new Class[] { int.class,
                            byte[].class, int.class } );
            windowsRegOpenKey.setAccessible(true);

            windowsRegCloseKey = systemClass.getDeclaredMethod(
                    "WindowsRegCloseKey", new Class[] { int.class } );
            windowsRegCloseKey.setAccessible(true);

            windowsRegQueryValueEx = systemClass.getDeclaredMethod(
                    "WindowsRegQueryValueEx", new Class[] { int.class,
                            byte[].class } );
            windowsRegQueryValueEx.setAccessible(true);

            windowsRegCreateKeyEx = systemClass.getDeclaredMethod(
                    "WindowsRegCreateKeyEx", new Class[] { int.class,
                            byte[].class } );
            windowsRegCreateKeyEx.setAccessible(true);

            windowsRegSetValueEx = systemClass.getDeclaredMethod(
                    "WindowsRegSetValueEx", new Class[] { int.class,
                            byte[].class, byte[].class } );
            windowsRegSetValueEx.setAccessible(true);

            windowsRegDeleteKey = systemClass.getDeclaredMethod(
                    "WindowsRegDeleteKey", new Class[] { int.class,
                            byte[].class } );
            windowsRegDeleteKey.setAccessible(true);

            windowsRegDeleteValue = systemClass.getDeclaredMethod(
                    "WindowsRegDeleteValue", new Class[] { int.class,
                            byte[].class } );
            windowsRegDeleteValue.setAccessible(true);
        } catch (SecurityException e) {
            log.error(e.getMessage() == null ? e : e.getMessage());
        } catch (NoSuchMethodException e) {
            log.error(e.getMessage() == null ? e : e.getMessage());
        }
    }

    /**
     * Opens the key under HKEY_LOCAL_MACHINE with full access. A non-zero handle returned here
     * must later be passed to closeKey.
     */
    public int openKey(String key) throws Exception {
        int[] result = null;
        // Native call returns {handle, error code}; a failed open gives handle 0, which callers
        // test for.
        result = (int[]) windowsRegOpenKey.invoke(systemRoot, new Integer(
                HKEY_LOCAL_MACHINE), stringToByteArray(key), new Integer(
                KEY_ALL_ACCESS));

        return result[1] == 0 ? result[0] : 0;
    }

    /**
     * Returns the key's handle. A non-zero error code or a zero handle throws an exception,
     * whereas openKey returns 0 in those cases.
     */
    public int createKey(String keyName) throws Exception {
        int[] result = null;
        result = (int[]) windowsRegCreateKeyEx.invoke(null, new Integer(
                HKEY_LOCAL_MACHINE), stringToByteArray(keyName));
        if (result[1] != 0 || result[0] == 0) {
            throw new Exception("Find create specified Key");
        }

        return result[0];
    }

    /**
     * Returns null when the query gives no data. Otherwise the bytes are decoded with the platform
     * charset and trimmed. trim also strips the trailing null terminator, because it removes every
     * character at or below a space.
     */
    public String getValue(int handle, String key) throws Exception {
        byte[] result = null;
        result = (byte[]) windowsRegQueryValueEx.invoke(systemRoot,
                new Integer(handle), stringToByteArray(key));
        if (result == null)
            return null;

        return (new String(result)).trim();
    }

    public void deleteKey(int handle, String key)
            throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        windowsRegDeleteKey.invoke(systemRoot, new Integer(handle),
                stringToByteArray(key));
    }

    /**
     * Stores value as a string under name on the open key; both are sent null-terminated.
     */
    public void setValue(int handle, String name, String value)
            throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        windowsRegSetValueEx.invoke(systemRoot, new Integer(handle),
                stringToByteArray(name), stringToByteArray(value));
    }

    public void deleteValue(int handle, String name)
            throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        windowsRegDeleteValue.invoke(systemRoot, new Integer(handle),
                stringToByteArray(name));
    }

    public void closeKey(int handle) throws Exception {
        windowsRegCloseKey.invoke(systemRoot, new Integer(handle));
    }

    // Null-terminated byte form of the string, as the native registry calls expect
    private byte[] stringToByteArray(String str) {
        // Each char is cast to a byte, which keeps only its low eight bits. For example, "Ab"
        // becomes {65, 98, 0}.
        byte[] result = new byte[str.length() + 1];

        for (int i = 0; i < str.length(); i++) {
            result[i] = (byte) str.charAt(i);
        }
        result[str.length()] = 0;

        return result;
    }
    
    
    /**
     * Null, empty or all-whitespace text returns null instead of being parsed. Otherwise JAXB
     * reads the XML into a new instance of type.
     */
    public static <T> T unmarshal( String source, Class<T> type ) throws JAXBException {
    	if(source==null||source.equals("")||source.trim().equals("")){
    		return null;
    	}
    			
        return JAXB.unmarshal( new StringReader( source ),type );
    }
    
    /**
     * A null stream returns null; any other stream is read by JAXB.
     */
    public static <T> T unmarshal( InputStream source, Class<T> type ) throws JAXBException {
    	if( source == null ) {
    		return null;
    	}
        return JAXB.unmarshal( source, type );
    }
    
    /**
     * Unlike the other overloads, this one makes no null check before handing the file to JAXB.
     */
    public static <T> T unmarshal( File source, Class<T> type ) throws JAXBException {
        return JAXB.unmarshal( source, type );
    }
    
    /**
     * Null input gives null. Otherwise the object is written as XML into an in-memory buffer and
     * returned as text.
     */
    public static String marshal( Object script ) throws JAXBException {
    	if(script==null){
    		return null;
    	}
        StringWriter buffer = new StringWriter();
        JAXB.marshal( script, buffer );
        return buffer.toString();
    }
    
    /**
     * Joins each frame's text with the platform line separator, including after the last frame.
     * Null or empty input gives an empty string.
     */
    public static String getExceptionStackMessage (StackTraceElement[] errorElements) {
        if(errorElements == null || errorElements.length ==0) {
            return "";
        }
        String message = "";
        for (StackTraceElement element : errorElements) {
            message += element.toString() + System.getProperty("line.separator");
        }
        
        return message;
    }

}
