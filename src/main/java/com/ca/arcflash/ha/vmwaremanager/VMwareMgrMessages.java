package com.ca.arcflash.ha.vmwaremanager;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Texts of the messages this library logs or shows, read from VMwareMgrMessages.properties; {0},
 * {1}, ... take the arguments in order.
 */
public class VMwareMgrMessages {
	private static Logger log = Logger.getLogger(VMwareMgrMessages.class);
	private static final String BUNDLE_NAME = "com.ca.arcflash.ha.vmwaremanager.VMwareMgrMessages";

	/**
	 * Returns the text under key with the arguments put in; an unknown key returns the key itself.
	 */
	public static String getResource(String key, String... args) {
		try {
			// A missing bundle also throws MissingResourceException, so that too returns the key.
			String text = ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
			// Without args the text is returned raw. With args it goes through MessageFormat,
			// where a single quote must be doubled: "Host {0} has {1} VMs" with "esx1", "3" gives
			// "Host esx1 has 3 VMs".
			return args.length == 0 ? text : MessageFormat.format(text, (Object[]) args);
		} catch (MissingResourceException e) {
			log.error("no message for " + key);
			return key;
		}
	}
}
