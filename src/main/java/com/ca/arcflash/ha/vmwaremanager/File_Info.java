/*
 * Holds one guest file's path, type, size, times and link target as plain values. A new instance
 * starts with empty strings and size 0. setFileInfo fills every field at once from a vim25
 * GuestFileInfo and turns its timestamps into their XML date-time text, while the setters change
 * single fields.
 */
package com.ca.arcflash.ha.vmwaremanager;

import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.GuestFileInfo;

import javax.xml.datatype.XMLGregorianCalendar;

public class File_Info {

	private String m_strPathName;
	private String m_strType;
	private long m_nSize;
	private String m_strModifyTime;
	private String m_strLastAccessTime;
	private String m_strLinkTarget;

	public File_Info() {
		m_strPathName = "";
		m_strType = "";
		m_strLinkTarget = "";
		m_nSize = 0;
		m_strModifyTime = "";
		m_strLastAccessTime = "";
	}

	/**
	 * gfi must carry attributes with both a modification time and an access time, because each is
	 * dereferenced without a check. Whatever getSymlinkTarget returns replaces the empty default.
	 */
	public void setFileInfo(GuestFileInfo gfi) {
		m_strPathName = gfi.getPath();
		m_strType = gfi.getType();
		m_nSize = gfi.getSize();

		GuestFileAttributes gfa = gfi.getAttributes();

		XMLGregorianCalendar modifyTime = gfa.getModificationTime();
		m_strModifyTime = modifyTime.toString();

		XMLGregorianCalendar accessTime = gfa.getAccessTime();
		m_strLastAccessTime = accessTime.toString();

		m_strLinkTarget = gfa.getSymlinkTarget();
	}

	public void setPathName( String strName ) {
		this.m_strPathName = strName;
	}

	public String getPathName() {
		return this.m_strPathName;
	}

	public void setType( String strType ) {
		this.m_strType = strType;
	}

	public String getType() {
		return this.m_strType;
	}

	public void setSize( long nSize ) {
		this.m_nSize = nSize;
	}

	public long getSize() {
		return this.m_nSize;
	}

	public void setModifyTime( String tTime ) {
		this.m_strModifyTime = tTime;
	}

	public String getModifyTime() {
		return this.m_strModifyTime;
	}

	public void setLastAccessTime( String tTime ) {
		this.m_strLastAccessTime = tTime;
	}

	public String getLastAccessTime() {
		return this.m_strLastAccessTime;
	}

	public void setLinkTarget( String strTarget ) {
		this.m_strLinkTarget = strTarget;
	}

	public String getLinkTarget() {
		return this.m_strLinkTarget;
	}

	/**
	 * True only when the type is non-null and equals "file" in any letter case. Any other type,
	 * including the empty default, gives false.
	 */
	public boolean isFile() {
		boolean bIsFile = false;
		if( null != m_strType && m_strType.equalsIgnoreCase("file") ) {
			bIsFile = true;
		}

		return bIsFile;
	}
}
