/*
 * Holds a resource pool's reference, name and parent pool reference as strings; the name is
 * URL-decoded as UTF-8 when it is set.
 */
package com.ca.arcflash.ha.vmwaremanager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ResPool_Info {
	
	private String poolMoref;
	private String poolName;
	private String parentPoolMoref;


	/**
	 * Turns percent escapes into characters and plus signs into spaces, so "My%20Pool+1" is stored
	 * as "My Pool 1". Java always supports UTF-8, so the catch is not reached for that reason.
	 */
	private String decodeName(String poolName) {
		try {
			 return URLDecoder.decode(poolName, "UTF-8");

		} catch (UnsupportedEncodingException ex) {

		      throw new RuntimeException("URL does not support UTF-8"); 

		}
	}
	
	public String getpoolMoref() {
		return this.poolMoref;
	}
	
	public void setpoolMoref(String poolMoref) {
		this.poolMoref = poolMoref;
	}
	
	public String getpoolName() {
		return this.poolName;
	}
	
	/**
	 * The decoded form is what gets stored, so getpoolName returns decoded text, not the input.
	 */
	public void setpoolName(String poolName) {
		this.poolName = decodeName(poolName);
	}

	public String getparentPoolMoref() {
		return this.parentPoolMoref;
	}
	
	public void setparentPoolMoref(String parentPoolMoref) {
		this.parentPoolMoref = parentPoolMoref;
	}
}
