/*
 * Describes one file system mount of a host. VMcreate finds the mount whose volume name equals a
 * datastore name, accepts that datastore only when the mount is mounted with access mode
 * "readWrite", and makes disks thin on NFS volumes without vStorage support.
 */
package com.ca.arcflash.ha.vmwaremanager;

/**
 * One file system mounted on a host: where and how it is mounted, and its volume.
 */
public class VMMRHostFileSystemMountInfo {
	/**
	 * Thin disks are forced on an NFS volume unless this is exactly "vStorageSupported"; null
	 * counts as unsupported.
	 */
	private String vStorageSupport;
	private MountInfo mountInfo;
	private Volume volume;

	/**
	 * This is an inner, non-static class, so each instance needs an enclosing object and is
	 * created as mount.new MountInfo().
	 */
	public class MountInfo {
		private String path;
		private String accessMode;
		private boolean mounted;

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getAccessMode() {
			return accessMode;
		}

		public void setAccessMode(String accessMode) {
			this.accessMode = accessMode;
		}

		public boolean isMounted() {
			return mounted;
		}

		public void setMounted(boolean mounted) {
			this.mounted = mounted;
		}
	}

	/**
	 * Like MountInfo, this class is created through an enclosing instance; the type is matched by
	 * an NFS prefix after upper-casing, so "nfs41" counts.
	 */
	public class Volume {
		private String name;
		private String type;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}

	public String getvStorageSupport() {
		return vStorageSupport;
	}

	public void setvStorageSupport(String vStorageSupport) {
		this.vStorageSupport = vStorageSupport;
	}

	public MountInfo getMountInfo() {
		return mountInfo;
	}

	public void setMountInfo(MountInfo mountInfo) {
		this.mountInfo = mountInfo;
	}

	public Volume getVolume() {
		return volume;
	}

	public void setVolume(Volume volume) {
		this.volume = volume;
	}
}
