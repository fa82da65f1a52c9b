package com.ca.arcflash.ha.vmwaremanager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.log4j.Logger;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineConfigInfo;

/**
 * Moves files between this machine and a VM's folder on its datastore: the VM's own files
 * (configuration, NVRAM) and the backup manifest of a snapshot. Files are read and written through
 * the server's datastore HTTP access, /folder/<path>?dcPath=<datacenter>&dsName=<datastore>, and
 * deleted with DeleteDatastoreFile_Task.
 */
public class FileManager {
	/**
	 * This stays null until FileManagerInit runs, and every public method dereferences it.
	 */
	private VMwarePropertyManager vmPropManager = null;
	private static Logger log = Logger.getLogger(FileManager.class);

	public void FileManagerInit(VMwarePropertyManager vmPropMgr) {
		vmPropManager = vmPropMgr;
	}

	/**
	 * Deletes configFile from the VM's folder. Returns true when the delete task succeeds.
	 */
	public boolean deleteVMConfig(String vmName, String vmUUID, String configFile) throws Exception {
		boolean result = false;
		// An exception from the lookup is not caught here and propagates. Failures after it are
		// logged and give false.
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if (vmMor == null) {
			log.error("Unable to find VM with " + vmUUID + " and " + vmName);
			return false;
		}
		try {
			String dsPath = getVMFolder(vmMor) + "/" + configFile;
			log.debug("Deleting " + dsPath);
			// The datacenter is given, since a vCenter server resolves the datastore path in it
			ManagedObjectReference taskmor = vmPropManager.getServiceInstance().deleteDatastoreFileTask(
					vmPropManager.getFileManager(), dsPath, vmPropManager.GetDCMoref(vmMor));
			result = vmPropManager.getTaskInfo(taskmor);
			if (!result) {
				log.error("Failed to delete " + dsPath);
			}
		} catch (Exception e) {
			log.error("deleteVMConfig failed for VM " + vmName + ": " + e.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * Downloads remoteFileName from the VM's folder to the local file localFile.
	 */
	public boolean getVMConfig(String vmName, String vmUUID, String remoteFileName, String localFile) throws Exception {
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if (vmMor == null) {
			log.error("Unable to find VM with " + vmUUID + " and " + vmName);
			return false;
		}
		// The file lands exactly at localFile, with no folder handling, unlike the manifest and
		// NVRAM downloads.
		return downloadFile(vmMor, getVMFolder(vmMor) + "/" + remoteFileName, localFile);
	}

	/**
	 * Returns the content of remoteFile in the VM's folder, or null when it cannot be read.
	 */
	public InputStream getVMConfig(String vmName, String vmUUID, String remoteFile) throws Exception {
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if (vmMor == null) {
			log.error("Unable to find VM with " + vmUUID + " and " + vmName);
			return null;
		}
		return getVMConfigByMoref(vmName, vmMor, remoteFile);
	}

	public InputStream getVMConfigByMoref(String vmName, ManagedObjectReference vmMor, String remoteFile) throws Exception {
		if (vmMor == null) {
			log.error("No VM reference given for VM " + vmName);
			return null;
		}
		InputStream in = null;
		File tempFile = null;
		try {
			// The file comes through a local copy, which is removed once it has been read
			tempFile = File.createTempFile("vmconfig", ".tmp");
			if (downloadFile(vmMor, getVMFolder(vmMor) + "/" + remoteFile, tempFile.getPath())) {
				in = new ByteArrayInputStream(Files.readAllBytes(tempFile.toPath()));
			}
		} catch (Exception e) {
			log.error("getVMConfig failed for VM " + vmName + ": " + e.getMessage());
			in = null;
		} finally {
			if (tempFile != null) {
				// The temporary copy is removed on failure as well. If createTempFile itself
				// fails, tempFile stays null.
				tempFile.delete();
			}
		}
		return in;
	}

	/**
	 * Uploads the content of localFile as remoteFileName in the VM's folder. The stream is read to
	 * its end and left open.
	 */
	public boolean putVMConfig(String vmName, String vmUUID, String remoteFileName, InputStream localFile) throws Exception {
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if (vmMor == null) {
			log.error("Unable to find VM with " + vmUUID + " and " + vmName);
			return false;
		}
		boolean result = false;
		File tempFile = null;
		try {
			// The upload needs the length before sending, so the stream goes to a local copy first
			tempFile = File.createTempFile("vmconfig", ".tmp");
			// REPLACE_EXISTING is needed because createTempFile has already created the empty
			// file. Without it, Files.copy throws FileAlreadyExistsException.
			Files.copy(localFile, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			result = uploadFile(vmMor, getVMFolder(vmMor) + "/" + remoteFileName, tempFile.getPath());
		} catch (Exception e) {
			log.error("putVMConfig failed for VM " + vmName + ": " + e.getMessage());
			result = false;
		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
		}
		return result;
	}

	/**
	 * Uploads the local file localFile as remoteFileName in the VM's folder.
	 */
	public boolean putVMConfig(String vmName, String vmUUID, String remoteFileName, String localFile) throws Exception {
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if (vmMor == null) {
			log.error("Unable to find VM with " + vmUUID + " and " + vmName);
			return false;
		}
		return uploadFile(vmMor, getVMFolder(vmMor) + "/" + remoteFileName, localFile);
	}

	/**
	 * Downloads the backup manifest of the snapshot whose reference value is snapURL to localPath
	 * (a file, or a folder that receives the manifest under its own name). False when the snapshot
	 * has no manifest.
	 */
	public boolean getVMManifestFile(String vmName, String vmUUID, String snapURL, String localPath) throws Exception {
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if (vmMor == null) {
			log.error("Unable to find VM with " + vmUUID + " and " + vmName);
			return false;
		}
		SnapshotManager objSnapMgr = new SnapshotManager();
		objSnapMgr.snapshotManagerInit(vmPropManager);
		String manifest = objSnapMgr.getSnapshotManifestFile(vmMor, snapURL);
		// A null or an empty name both mean there is no manifest.
		if (manifest == null || manifest.length() == 0) {
			log.error("No backup manifest for snapshot " + snapURL + " of VM " + vmName);
			return false;
		}
		// A manifest named without a datastore lies in the VM's folder
		if (!manifest.startsWith("[")) {
			manifest = getVMFolder(vmMor) + "/" + manifest;
		}
		// The local target is the file localPath names, or, when localPath is a folder, a file
		// named after the manifest inside it.
		return downloadFile(vmMor, manifest, localFile(localPath, manifest).getPath());
	}

	/**
	 * Downloads the VM's NVRAM file to localPath (a file, or a folder that receives it under its
	 * own name) and returns the local file's path, or null on failure.
	 */
	public String getVMNVRamFile(String vmName, String vmUUID, String localPath) throws Exception {
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if (vmMor == null) {
			log.error("Unable to find VM with " + vmUUID + " and " + vmName);
			return null;
		}
		String nvram = getNVRamPath(vmMor);
		if (nvram == null) {
			return null;
		}
		File local = localFile(localPath, nvram);
		if (!downloadFile(vmMor, nvram, local.getPath())) {
			return null;
		}
		return local.getPath();
	}

	/**
	 * Uploads the local file nvramFile as the VM's NVRAM file.
	 */
	public boolean setVMNVRamFile(String vmName, String vmUUID, String nvramFile) throws Exception {
		ManagedObjectReference vmMor = vmPropManager.findVMInstUuid_vmname(vmUUID, vmName);
		if (vmMor == null) {
			log.error("Unable to find VM with " + vmUUID + " and " + vmName);
			return false;
		}
		String nvram = getNVRamPath(vmMor);
		if (nvram == null) {
			return false;
		}
		return uploadFile(vmMor, nvram, nvramFile);
	}

	/*
	 * The datastore path of the VM's folder, the one holding its configuration file, e.g.
	 * "[ds1] vm1" for "[ds1] vm1/vm1.vmx".
	 */
	private String getVMFolder(ManagedObjectReference vmMor) throws Exception {
		String vmPathName = (String) vmPropManager.getDynamicProperty(vmMor, "config.files.vmPathName");
		if (vmPathName == null) {
			throw new Exception("Unable to get the configuration file path of VM " + vmMor.getValue());
		}
		// The configuration path must contain a '/'. With none, lastIndexOf gives -1 and substring
		// throws.
		return vmPathName.substring(0, vmPathName.lastIndexOf('/'));
	}

	/*
	 * The datastore path of the VM's NVRAM file: the "nvram" entry of its configuration when there
	 * is one, else the configuration file's name with the .nvram extension. Null on failure.
	 */
	private String getNVRamPath(ManagedObjectReference vmMor) {
		String nvram = null;
		try {
			VirtualMachineConfigInfo configInfo = vmPropManager.getVMConfigInfo(vmMor);
			String vmPathName = configInfo.getFiles().getVmPathName();
			List<OptionValue> extraConfig = configInfo.getExtraConfig();
			// The key is compared ignoring case, and if several "nvram" entries exist, the last
			// one wins.
			for (OptionValue option : extraConfig) {
				if ("nvram".equalsIgnoreCase(option.getKey()) && option.getValue() != null) {
					nvram = option.getValue().toString();
				}
			}
			if (nvram == null) {
				String vmxName = vmPathName.substring(vmPathName.lastIndexOf('/') + 1);
				// For example, "vm1.vmx" gives "vm1.nvram", while a name not ending in .vmx keeps
				// it whole: "vm1.cfg" gives "vm1.cfg.nvram".
				nvram = (vmxName.endsWith(".vmx") ? vmxName.substring(0, vmxName.length() - 4) : vmxName) + ".nvram";
			}
			// A name with no "[datastore]" prefix is resolved in the VM's folder.
			if (!nvram.startsWith("[")) {
				nvram = getVMFolder(vmMor) + "/" + nvram;
			}
		} catch (Exception e) {
			// Any failure, including a configuration without files, is logged here and gives null.
			log.error("Unable to get the NVRAM file of VM " + vmMor.getValue() + ": " + e.getMessage());
			nvram = null;
		}
		return nvram;
	}

	/*
	 * localPath itself, or the file of the datastore path's name in it when it is a folder.
	 */
	private File localFile(String localPath, String dsPath) {
		// A localPath that does not exist yet is taken as a file name.
		File local = new File(localPath);
		if (local.isDirectory()) {
			// The name is cut after the last '/' or the ']', whichever comes later. For example,
			// "[ds1] vm1/vm1.nvram" and "[ds1] vm1.nvram" both give "vm1.nvram".
			local = new File(local, dsPath.substring(Math.max(dsPath.lastIndexOf('/'), dsPath.indexOf(']')) + 1).trim());
		}
		return local;
	}

	/*
	 * The HTTP address of a datastore file, e.g. "[ds1] vm1/vm1.nvram" gives
	 * https://<server>/folder/vm1/vm1.nvram?dcPath=<datacenter inventory path>&dsName=ds1
	 */
	private String getFileURL(ManagedObjectReference vmMor, String dsPath) throws Exception {
		String dsName = vmPropManager.getDataStoreFromPath(dsPath);
		String dcPath = vmPropManager.GetDCInventoryPath(vmMor);
		if (dcPath == null) {
			throw new Exception("Unable to get the datacenter of VM " + vmMor.getValue());
		}
		// GetDCInventoryPath ends the path with a slash
		if (dcPath.endsWith("/")) {
			dcPath = dcPath.substring(0, dcPath.length() - 1);
		}
		StringBuilder path = new StringBuilder();
		// Each segment is encoded on its own so that '/' stays a separator. Empty segments from
		// doubled or leading slashes are dropped.
		for (String part : dsPath.substring(dsPath.indexOf(']') + 1).trim().split("/")) {
			if (part.length() > 0) {
				// URLEncoder uses form encoding, which turns a space into '+'. In a path '+' is
				// not a space, so "my vm" must become "my%20vm".
				path.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
			}
		}
		// Only the protocol and authority of the service URL are kept, and its path is replaced by
		// /folder.
		URL serviceURL = new URL(vmPropManager.getServiceURL());
		return serviceURL.getProtocol() + "://" + serviceURL.getAuthority() + "/folder" + path
				+ "?dcPath=" + URLEncoder.encode(dcPath, "UTF-8") + "&dsName=" + URLEncoder.encode(dsName, "UTF-8");
	}

	private boolean downloadFile(ManagedObjectReference vmMor, String dsPath, String localFile) {
		boolean result = false;
		try {
			log.debug("Downloading " + dsPath + " to " + localFile);
			// Any nonzero return counts as failure.
			result = vmPropManager.downloadFileData(getFileURL(vmMor, dsPath), localFile) == 0;
			if (!result) {
				log.error("Failed to download " + dsPath);
			}
		} catch (Exception e) {
			// A file the server does not have ends here
			log.error("Failed to download " + dsPath + ": " + e.toString());
			result = false;
		}
		return result;
	}

	private boolean uploadFile(ManagedObjectReference vmMor, String dsPath, String localFile) {
		boolean result = false;
		try {
			File file = new File(localFile);
			// Checked first, so a missing file or a folder gives false before any request is sent.
			if (!file.isFile()) {
				log.error("Local file " + localFile + " not found");
				return false;
			}
			log.debug("Uploading " + localFile + " to " + dsPath);
			result = vmPropManager.uploadFileData(getFileURL(vmMor, dsPath), localFile, file.length()) == 0;
			if (!result) {
				log.error("Failed to upload " + dsPath);
			}
		} catch (Exception e) {
			log.error("Failed to upload " + dsPath + ": " + e.toString());
			result = false;
		}
		return result;
	}
}
