// Stand-in vCenter server (stubs/): not VMware's server, a plain in-process replacement that lets
// the project's code run here.
package standin.vcenter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestAuthentication;
import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.GuestFileInfo;
import com.vmware.vim25.GuestListFileInfo;
import com.vmware.vim25.GuestOperationsFaultFaultMsg;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.NamePasswordAuthentication;

/**
 * Guest operations on one VM. Its guest file system is a local folder (the inventory's guest root,
 * then the VM's instance uuid); "C:\dir\file" is "C/dir/file" there. Started programs are recorded
 * in the VM's "#processes" and run nothing on this machine: each ends at once with exit code 0.
 */
class GuestOps {
	private final Server srv;
	private final MObj vm;

	GuestOps(Server srv, MObj vm, GuestAuthentication auth) throws GuestOperationsFaultFaultMsg, InvalidStateFaultMsg {
		this.srv = srv;
		this.vm = vm;
		if (!VmOps.isOn(vm) || vm.get("#tools") == null) {
			throw new InvalidStateFaultMsg("The guest operations agent is not running in the virtual machine.");
		}
		NamePasswordAuthentication np = (NamePasswordAuthentication) auth;
		String user = (String) vm.get("#guestUser");
		if (np == null || np.getUsername() == null || np.getUsername().isEmpty()
				|| (user != null && (!user.equals(np.getUsername()) || !String.valueOf(vm.get("#guestPassword")).equals(np.getPassword())))) {
			throw new GuestOperationsFaultFaultMsg("Failed to authenticate with the guest operating system using the supplied credentials.");
		}
	}

	private Path root() {
		return srv.inv.guestRoot.resolve(VmOps.config(vm).getInstanceUuid());
	}

	/** The local file of a guest path; one outside the guest's folder is a fault. */
	Path local(String guestPath) throws GuestOperationsFaultFaultMsg {
		String rel = guestPath.replace('\\', '/').replaceFirst("^([A-Za-z]):", "$1");
		Path root = root();
		Path p = root.resolve(rel.replaceFirst("^/+", "")).normalize();
		if (!p.startsWith(root)) {
			throw new GuestOperationsFaultFaultMsg("Invalid guest path " + guestPath);
		}
		return p;
	}

	private static GuestOperationsFaultFaultMsg notFound(String path) {
		return new GuestOperationsFaultFaultMsg("File " + path + " was not found");
	}

	long startProgram(GuestProgramSpec spec) {
		GuestProcessInfo p = new GuestProcessInfo();
		p.setPid(1000L + vm.list("#processes").size());
		p.setName(spec.getProgramPath());
		p.setCmdLine(spec.getProgramPath() + (spec.getArguments() == null ? "" : " " + spec.getArguments()));
		p.setStartTime(Inventory.now());
		p.setEndTime(p.getStartTime());
		p.setExitCode(0);
		vm.list("#processes").add(p);
		return p.getPid();
	}

	List<GuestProcessInfo> listProcesses(List<Long> pids) {
		List<GuestProcessInfo> result = new ArrayList<GuestProcessInfo>();
		for (Object o : vm.list("#processes")) {
			GuestProcessInfo p = (GuestProcessInfo) o;
			if (pids == null || pids.isEmpty() || pids.contains(p.getPid())) {
				result.add(Inventory.copy(p));
			}
		}
		return result;
	}

	void makeDirectory(String path, boolean parents) throws GuestOperationsFaultFaultMsg {
		Path p = local(path);
		try {
			if (java.nio.file.Files.exists(p)) {
				throw new GuestOperationsFaultFaultMsg("File " + path + " already exists");
			}
			if (parents) {
				java.nio.file.Files.createDirectories(p);
			} else {
				java.nio.file.Files.createDirectory(p);
			}
		} catch (IOException e) {
			throw notFound(path);
		}
	}

	void deleteDirectory(String path, boolean recursive) throws GuestOperationsFaultFaultMsg {
		Path p = local(path);
		if (!java.nio.file.Files.isDirectory(p)) {
			throw notFound(path);
		}
		try (Stream<Path> all = java.nio.file.Files.walk(p)) {
			List<Path> paths = new ArrayList<Path>();
			all.sorted(Comparator.reverseOrder()).forEach(paths::add);
			if (!recursive && paths.size() > 1) {
				throw new GuestOperationsFaultFaultMsg("The directory " + path + " is not empty");
			}
			for (Path q : paths) {
				java.nio.file.Files.delete(q);
			}
		} catch (IOException e) {
			throw new GuestOperationsFaultFaultMsg("Cannot delete " + path);
		}
	}

	void deleteFile(String path) throws GuestOperationsFaultFaultMsg {
		Path p = local(path);
		if (!java.nio.file.Files.isRegularFile(p)) {
			throw notFound(path);
		}
		try {
			java.nio.file.Files.delete(p);
		} catch (IOException e) {
			throw new GuestOperationsFaultFaultMsg("Cannot delete " + path);
		}
	}

	/** A directory's entries with "." and ".." first, or the one entry of a file. */
	GuestListFileInfo listFiles(String path, Integer index, Integer maxResults, String pattern)
			throws GuestOperationsFaultFaultMsg {
		Path p = local(path);
		if (!java.nio.file.Files.exists(p)) {
			throw notFound(path);
		}
		GuestListFileInfo list = new GuestListFileInfo();
		try {
			if (!java.nio.file.Files.isDirectory(p)) {
				list.getFiles().add(info(p, p.getFileName().toString()));
				return list;
			}
			List<GuestFileInfo> all = new ArrayList<GuestFileInfo>();
			all.add(info(p, "."));
			all.add(info(p.getParent(), ".."));
			try (Stream<Path> files = java.nio.file.Files.list(p)) {
				for (Path f : (Iterable<Path>) files.sorted()::iterator) {
					all.add(info(f, f.getFileName().toString()));
				}
			}
			Pattern match = pattern == null || pattern.isEmpty() ? null : Pattern.compile(pattern);
			int skip = index == null ? 0 : index;
			int max = maxResults == null ? Integer.MAX_VALUE : maxResults;
			for (GuestFileInfo fi : all) {
				if (match == null || match.matcher(fi.getPath()).matches()) {
					if (skip-- <= 0 && list.getFiles().size() < max) {
						list.getFiles().add(fi);
					}
				}
			}
			return list;
		} catch (IOException e) {
			throw new GuestOperationsFaultFaultMsg("Cannot list " + path);
		}
	}

	private static GuestFileInfo info(Path p, String name) throws IOException {
		GuestFileInfo fi = new GuestFileInfo();
		fi.setPath(name);
		boolean dir = java.nio.file.Files.isDirectory(p);
		fi.setType(dir ? "directory" : "file");
		fi.setSize(dir ? 0 : java.nio.file.Files.size(p));
		GuestFileAttributes attr = new GuestFileAttributes();
		java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
		cal.setTimeInMillis(java.nio.file.Files.getLastModifiedTime(p).toMillis());
		try {
			attr.setModificationTime(javax.xml.datatype.DatatypeFactory.newInstance().newXMLGregorianCalendar(cal));
		} catch (javax.xml.datatype.DatatypeConfigurationException e) {
			throw new IOException(e);
		}
		attr.setAccessTime(attr.getModificationTime());
		fi.setAttributes(attr);
		return fi;
	}

	/** The URL to which the file's content is PUT; "*" stands for the server's host. */
	String transferTo(String path, boolean overwrite) throws GuestOperationsFaultFaultMsg {
		Path p = local(path);
		if (java.nio.file.Files.exists(p) && !overwrite) {
			throw new GuestOperationsFaultFaultMsg("File " + path + " already exists");
		}
		if (!java.nio.file.Files.isDirectory(p.getParent())) {
			throw notFound(path);
		}
		return url(p, true);
	}

	FileTransferInformation transferFrom(String path) throws GuestOperationsFaultFaultMsg {
		Path p = local(path);
		if (!java.nio.file.Files.isRegularFile(p)) {
			throw notFound(path);
		}
		FileTransferInformation info = new FileTransferInformation();
		info.setUrl(url(p, false));
		try {
			info.setSize(java.nio.file.Files.size(p));
		} catch (IOException e) {
			throw notFound(path);
		}
		return info;
	}

	private String url(Path p, boolean upload) {
		String token = UUID.randomUUID().toString();
		srv.http.transfers.put(token, new HttpFront.Transfer(p, upload));
		return srv.endpoint.getProtocol() + "://*:" + Server.port(srv.endpoint) + "/guestFile?id="
				+ srv.inv.counter("transfer") + "&token=" + token;
	}
}
