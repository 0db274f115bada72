/*
 * Collects file-system facts by running named commands through UnixProcess and turning each line
 * of their standard output into attributes or child entities of an XMLEntity. Each public method
 * builds its result entity first, validates its input, runs the command, parses the output and
 * writes an AuditLog entry once parsing succeeds. Failures, whether a nonzero exit code or an
 * exception, go through addError on that same entity, so callers always get an XMLEntity back.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.AuditLog;
import com.valralia.api.XMLEntity;
import com.valralia.util.StringUtils;

import java.io.File;

public class SolarisFileApi extends UnixFileApi {
  // Construction
  //------------------------------------------------------------------------------
  public SolarisFileApi (ApiContext context) {
    super (context);
  }

  // Mounted file system names
  //------------------------------------------------------------------------------
  public XMLEntity GetMountedFileSystemNames () {
    XMLEntity mounts = new XMLEntity ("File System Names");

    try {
      UnixProcess p = UnixProcess.execute ("listFilesystems");
      String line;
      String token[];

      while ((line = p.readStdout()) != null) {
        // A line is skipped when "ignore" appears after its first character; a line that begins
        // with "ignore" gives index 0 and is still parsed.
        if (line.indexOf ("ignore") > 0)
          continue;
        // Columns are split on spaces and tabs, and only the first two are used: "/dev/dsk/d0 /
        // ufs" gives name "/dev/dsk/d0" and mount_point "/". Lines with fewer than two columns add
        // nothing.
        token = StringUtils.tokenize (line, " \t");
        if (token != null && token.length >= 2) {
          XMLEntity mount = new XMLEntity ("fileSystem");
          mounts.AddEntity (mount);
          mount.AddAttribute ("name", token[0]);
          mount.AddAttribute ("mount_point", token[1]);
        }
      }

      // The exit code is checked only after all output has been read, so any fileSystem entries
      // already added stay in mounts next to the error.
      if (p.getExitCode() != 0)
        return addError (mounts, p.getErrorString());
      AuditLog.write(mc.bind("getMountedFilesystemNames", "Retrieve mounted file system names"));
    } catch (Exception e) {
      return addError (mounts, e);
    }

    return mounts;
  }

  // Dependencies
  //------------------------------------------------------------------------------
  // Lists the shared libraries an executable links against, as reported by ldd
  public XMLEntity CheckDependencies (String exePath) {
    XMLEntity result = new XMLEntity ("Check_Dependencies");

    if (exePath == null || exePath.length() == 0)
      return paramError (result, "exePath");

    // A missing file is reported as not found before any command runs, and a SecurityException
    // from the existence check becomes a security error.
    try {
      File exe = new File (exePath);
      if (!exe.exists())
        return notFoundError (result, exePath);
    } catch (SecurityException e) {
      return securityError (result);
    }

    result.AddAttribute ("name", exePath);
    // Counts output pairs from 1 and is incremented only after the library attribute, so link_n
    // and library_n always share the same n.
    int nLinks = 1;
    try {
      UnixProcess p = UnixProcess.execute ("ldd", exePath);

      // Unlike the mount listing, a nonzero exit code here returns the error before any output is
      // parsed.
      if (p.getExitCode() != 0)
        return addError (result, p.getErrorString());

      String retStr;
      while ((retStr = p.readStdout ()) != null) {
        retStr = retStr.trim();
        // pos < 1 drops lines with no "=>" (-1) and lines that start with it (0). For "libc.so.1
        // => /usr/lib/libc.so.1" this gives link_1 "libc.so.1" and library_1 "/usr/lib/libc.so.1".
        int pos = retStr.indexOf("=>");
        if (pos <  1)
          continue;
        String id = "link_" + nLinks;
        result.AddAttribute (id, retStr.substring(0, pos).trim());
        id = "library_" + nLinks++;
        result.AddAttribute (id, retStr.substring(pos+2).trim());
      }
      AuditLog.write(mc.bind("getFileDependencies", "Get dependencies for file {0}", exePath));
    }
    catch (Exception ex)
    { return addError (result, ex); }

    return result;
  }

  // Properties and Versions
  //------------------------------------------------------------------------------
  public XMLEntity GetPropertiesAndVersions (String exePath) {
    return null;
  }

  // Motive versions
  //------------------------------------------------------------------------------
  public XMLEntity GetMotiveVersions (String exePath) {
    return null;
  }
}
