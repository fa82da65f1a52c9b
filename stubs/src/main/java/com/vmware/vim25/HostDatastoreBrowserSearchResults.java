// Replacement of the vim25 client library, written from this project's callers only.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class HostDatastoreBrowserSearchResults extends DynamicData {
	protected List<FileInfo> file;
	protected String folderPath;

	public List<FileInfo> getFile() {
		if (file == null) {
			file = new ArrayList<FileInfo>();
		}
		return file;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String value) {
		this.folderPath = value;
	}
}
