/*
 * Builds XMLEntity reports about files and mounts on Linux by running the ldd and ident commands
 * and reading /proc/mounts. Failures do not throw: each method hands its report to MapError or
 * addError and returns that instead. GetMountedFileSystems reuses the list from
 * GetMountedFileSystemNames and adds ReadFileSystemProperties output for each mount point, after a
 * JNI permission check.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.AuditLog;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;
import com.valralia.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;

public class LinuxFileApi extends UnixFileApi {
    public LinuxFileApi(ApiContext ctx) {
	super(ctx);
    }

    public XMLEntity CheckDependencies(String exePath) {
	XMLEntity rept = new XMLEntity("Check_Dependencies");

	// A null or empty path is rejected before any process is started.
	if (exePath == null || exePath.length() == 0)
	    return MapError.paramError(rept, "exePath");

	try {
	    // A SecurityException from the existence probe becomes a security error report instead of
	    // propagating.
	    if (!new File(exePath).exists())
		return MapError.notFoundError(rept, exePath);
	} catch (SecurityException secErr) {
	    return MapError.securityError(rept);
	}
	rept.AddAttribute("name", exePath);

	try {
	    int count = 1;
	    UnixProcess proc = UnixProcess.execute("ldd", exePath);

	    // A non-zero ldd exit ends the method with its stderr text, so stdout is not parsed.
	    if (proc.getExitCode() != 0)
		return addError(rept, proc.getErrorString());

	    for (String line = proc.readStdout(); line != null; line = proc.readStdout()) {
		line = line.trim();
		int pos = line.indexOf("=>");
		// Only "name => target" lines are kept, and pos < 1 drops lines with no arrow or with the
		// arrow at column 0. For example, "libm.so.6 => /lib/libm.so.6" gives link_1 "libm.so.6"
		// and library_1 "/lib/libm.so.6".
		if (pos < 1)
		    continue;
		rept.AddAttribute("link_" + count, line.substring(0, pos).trim());
		rept.AddAttribute("library_" + count, line.substring(pos + 2).trim());
		// Numbering starts at 1 and advances only for kept lines, so the link_N and library_N
		// indexes stay contiguous.
		count++;
	    }
	    AuditLog.write(mc.bind("getFileDependencies", "Get dependencies for file {0}", exePath));
	} catch (Exception e) {
	    return addError(rept, e);
	}

	return rept;
    }

    /**
     * List the mounted file systems from /proc/mounts
     */
    public XMLEntity GetMountedFileSystemNames() {
	XMLEntity names = new XMLEntity("File System Names");

	try {
	    // The read permission is checked before the file is opened, so a denied read yields a
	    // security report that names the path.
	    if (!Security.checkRead("/proc/mounts")) {
		names.AddAttribute("path", "/proc/mounts");
		return MapError.securityError(names);
	    }

	    FileReader rdr = new FileReader("/proc/mounts");
	    BufferedReader mine = new BufferedReader(rdr);
	    String myLine;
	    while ((myLine = mine.readLine()) != null) {
		// Fields are taken by position: device, mount point, type and options. A line with fewer
		// than four fields throws, and the catch turns that into an error report.
		String[] fsi = tokenize(myLine, " ");
		XMLEntity fsName = new XMLEntity("fileSystem");
		names.AddEntity(fsName);
		fsName.AddAttribute("name", fsi[0]);
		fsName.AddAttribute("mount_point", fsi[1]);
		fsName.AddAttribute("type", fsi[2]);
		fsName.AddAttribute("options", fsi[3]);
	    }
	    rdr.close();
	    AuditLog.write(mc.bind("getMountedFilesystemNames", "Retrieve mounted file system names"));
	} catch (Exception e) {
	    return addError(names, e);
	}

	return names;
    }

    /**
     * Get mounted file system metadata
     */
    public XMLEntity GetMountedFileSystems() {
	XMLEntity results = new XMLEntity("File System Information");
	if (!Security.checkJNI())
	    return MapError.securityError(results);

	XMLEntity fileNames = GetMountedFileSystemNames();
	// An interesting names report is passed back unchanged in place of the metadata.
	if (fileNames.IsInteresting())
	    return fileNames;
	for (Enumeration fileSystemNames = fileNames.GetEntities(); fileSystemNames.hasMoreElements();) {
	    XMLEntity fileSystem = (XMLEntity) fileSystemNames.nextElement();
	    results.AddEntity(fileSystem);
	    String name = fileSystem.GetAttribute("name");
	    String mountPt = fileSystem.GetAttribute("mount_point");
	    try {
		// The first mount point whose properties cannot be read stops the loop, and the error is
		// added to the partly filled results.
		fileSystem.AddAttributes(ReadFileSystemProperties(mountPt));
	    } catch (Exception e) {
		return addError(results, e);
	    }
	}

	return results;
    }

    /**
     * Collect the ident version strings of the given file
     */
    public XMLEntity GetPropertiesAndVersions(String path) {
	XMLEntity rept = new XMLEntity("FileVersionInfo");

	if (path == null || path.length() == 0)
	    return MapError.paramError(rept, "filename");
	File fileObj = new File(path);
	if (!fileObj.exists())
	    return MapError.notFoundError(rept, path);
	// A directory gets the same parameter error as an empty name.
	if (fileObj.isDirectory())
	    return MapError.paramError(rept, "filename");

	rept.AddAttribute("file", path);
	try {
	    int i = 1;
	    UnixProcess proc = UnixProcess.execute("ident", path);

	    for (String line = proc.readStdout(); line != null; line = proc.readStdout()) {
		line = line.trim();
		// Each line starting with "$" is numbered version_1, version_2 and so on, in output order.
		if (line.startsWith("$")) {
		    rept.AddAttribute("version_" + i, line);
		    i++;
		}
	    }

	    // The exit status is read only after stdout has been read to the end.
	    if (proc.getExitCode() != 0)
		return addError(rept, proc.getErrorString());
	} catch (Exception e) {
	    return addError(rept, e);
	}

	return rept;
    }

    /**
     * Check the version/system id of the given file path
     */
    public XMLEntity GetMotiveVersions(String path) {
	XMLEntity rept = new XMLEntity("MotiveFileVersionInfo");

	if (path == null || path.length() == 0)
	    return MapError.paramError(rept, "filename");
	File fileObj = new File(path);
	if (!fileObj.exists())
	    return MapError.notFoundError(rept, path);
	if (fileObj.isDirectory())
	    return MapError.paramError(rept, "filename");

	rept.AddAttribute("file", path);

	// Archives end here, matched case-insensitively, with a report holding only the file attribute
	// and no ident run.
	if (path.toLowerCase().endsWith(".zip"))
	    return rept;
	if (path.toLowerCase().endsWith(".jar"))
	    return rept;

	try {
	    UnixProcess proc = UnixProcess.execute("ident", path);

	    for (String line = proc.readStdout(); line != null; line = proc.readStdout()) {
		line = line.trim();
		if (line.startsWith("$Module:")) {
		    // Each recognised keyword line contributes its second space-separated token, so
		    // "$Version: 2.4 $" gives "2.4". A line with no second token adds nothing.
		    String[] moduleName = StringUtils.tokenize(line, " ");
		    if (moduleName.length > 1)
			rept.AddAttribute("module", moduleName[1]);
		}
		if (line.startsWith("$Version:")) {
		    String[] fileVersion = StringUtils.tokenize(line, " ");
		    if (fileVersion.length > 1)
			rept.AddAttribute("fileVersion", fileVersion[1]);
		}
		if (line.startsWith("$Date:")) {
		    String[] fileVersion = StringUtils.tokenize(line, " ");
		    if (fileVersion.length > 1)
			rept.AddAttribute("date", fileVersion[1]);
		}
		if (line.startsWith("$By:")) {
		    String[] fileVersion = StringUtils.tokenize(line, " ");
		    if (fileVersion.length > 1)
			rept.AddAttribute("buildAuthor", fileVersion[1]);
		}
		if (line.startsWith("$Build:")) {
		    String[] fileVersion = StringUtils.tokenize(line, " ");
		    if (fileVersion.length > 1)
			rept.AddAttribute("buildType", fileVersion[1]);
		}
	    }

	    if (proc.getExitCode() != 0)
		return addError(rept, proc.getErrorString());
	} catch (Exception e) {
	    return addError(rept, e);
	}

	return rept;
    }
}
