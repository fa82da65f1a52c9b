// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import com.vmware.vim25.FileInfo;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;

/**
 * Datastore files: "[ds] folder/file" names a file in the local folder of datastore ds.
 */
class Files {
	/** The local file of a datastore path; a datastore the inventory does not have is an error. */
	static Path local(Inventory inv, String dsPath) throws Inventory.TaskFailure {
		if (dsPath == null || !dsPath.startsWith("[") || dsPath.indexOf(']') < 0) {
			throw new Inventory.TaskFailure("Invalid datastore path '" + dsPath + "'.");
		}
		String ds = dsPath.substring(1, dsPath.indexOf(']'));
		if (inv.byName("Datastore", ds) == null) {
			throw new Inventory.TaskFailure("Invalid datastore path '" + dsPath + "'.");
		}
		String rel = dsPath.substring(dsPath.indexOf(']') + 1).trim();
		Path root = inv.datastoreRoot.resolve(ds).normalize();
		Path p = root.resolve(rel).normalize();
		if (!p.startsWith(root)) {
			throw new Inventory.TaskFailure("Invalid datastore path '" + dsPath + "'.");
		}
		return p;
	}

	static String folderOf(String dsPath) {
		return dsPath.substring(0, dsPath.lastIndexOf('/'));
	}

	/** The base disk of a delta disk: "[ds] vm/vm-000002.vmdk" gives "[ds] vm/vm.vmdk". */
	static String baseDisk(String dsPath) {
		return dsPath.replaceAll("-\\d{6}\\.vmdk$", ".vmdk");
	}

	static void writeQuietly(Inventory inv, String dsPath, String text) {
		try {
			Path p = local(inv, dsPath);
			java.nio.file.Files.createDirectories(p.getParent());
			java.nio.file.Files.write(p, text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("cannot write " + dsPath, e);
		}
	}

	static void deleteQuietly(Inventory inv, String dsPath) {
		try {
			deleteTree(local(inv, dsPath));
		} catch (Exception e) {
			// nothing to delete
		}
	}

	static void deleteTree(Path p) throws IOException {
		if (!java.nio.file.Files.exists(p)) {
			return;
		}
		try (Stream<Path> all = java.nio.file.Files.walk(p)) {
			for (Path q : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
				java.nio.file.Files.delete(q);
			}
		}
	}

	/** DeleteDatastoreFile_Task: a missing file is an error; a folder goes with its contents. */
	static void delete(Inventory inv, String dsPath) throws Inventory.TaskFailure {
		Path p = local(inv, dsPath);
		if (!java.nio.file.Files.exists(p)) {
			throw new Inventory.TaskFailure("File " + dsPath + " was not found");
		}
		try {
			deleteTree(p);
		} catch (IOException e) {
			throw new Inventory.TaskFailure("Cannot delete file " + dsPath);
		}
		inv.changed();
	}

	/** SearchDatastore_Task: the files of one folder, with their sizes. */
	static HostDatastoreBrowserSearchResults search(Inventory inv, String dsPath, HostDatastoreBrowserSearchSpec spec)
			throws Inventory.TaskFailure {
		Path dir = local(inv, dsPath);
		if (!java.nio.file.Files.isDirectory(dir)) {
			throw new Inventory.TaskFailure("File " + dsPath + " was not found");
		}
		HostDatastoreBrowserSearchResults result = new HostDatastoreBrowserSearchResults();
		result.setFolderPath(dsPath);
		try (Stream<Path> files = java.nio.file.Files.list(dir)) {
			for (Path f : (Iterable<Path>) files.sorted()::iterator) {
				FileInfo fi = new FileInfo();
				fi.setPath(f.getFileName().toString());
				fi.setFileSize(java.nio.file.Files.isDirectory(f) ? 0L : java.nio.file.Files.size(f));
				result.getFile().add(fi);
			}
		} catch (IOException e) {
			throw new Inventory.TaskFailure("Cannot read folder " + dsPath);
		}
		return result;
	}
}
