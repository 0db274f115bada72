package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.AuditLog;
import com.valralia.api.XMLEntity;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 *  Api methods associated with configuration
 */
public class SolarisConfigApi extends UnixConfigApi {
  /**
   *  Constructor
   *
   * @param context
   *            The context that represents this audit request
   */
  public SolarisConfigApi(ApiContext context) {
    super(context);
  }

  // Package Information
  //------------------------------------------------------------------------------
  /**
   *  List packages installed
   */
  public XMLEntity GetInstalledPackagesList() {
    // Each output line needs at least three space-separated tokens; the first two become "type"
    // and "name" and the rest of the line, trimmed, becomes "description".
    XMLEntity result = new XMLEntity("installed_Packages_List");

    try {
      UnixProcess p = UnixProcess.execute("installedPackages");
      p.checkExitCode(true);

      String line;
      while ((line = p.readStdout()) != null) {
        StringTokenizer tok = new StringTokenizer(line, " ");
        int nTokens = tok.countTokens();
        if (nTokens < 3) {
          continue;
        }
        String pkgType = tok.nextToken();
        String pkgName = tok.nextToken();
        // Switching the delimiter to newline returns the remainder of the line as one token, so a
        // description containing spaces is kept whole.
        String description = tok.nextToken("\n");

        // Pack it up
        XMLEntity xmlEntry = new XMLEntity("package");
        result.AddEntity(xmlEntry);
        xmlEntry.AddAttribute("type", pkgType);
        xmlEntry.AddAttribute("name", pkgName);
        xmlEntry.AddAttribute("description", description.trim());
      }
      AuditLog.write(mc.bind("getInstalledPackage", "Retrieved list of installed packages"));
    } catch (Exception e) {
      addError(result, e);
    }
    return result;
  }

  // List bundles installed
  //------------------------------------------------------------------------------
  /**
   *  Genereate a list of installed bundles
   */
  public XMLEntity GetInstalledBundlesList() {
    XMLEntity result = new XMLEntity("installed_Bundles_List");

    try {
      // Runs the same command as the package list, but keeps only the second column of each line.
      UnixProcess p = UnixProcess.execute("installedPackages");
      p.checkExitCode(true);
      // Pick out unique bundles
      Hashtable hs = new Hashtable();
      String line;
      while ((line = p.readStdout()) != null) {
        String[] token = tokenize(line, " ");
        if (token.length < 3) {
          continue;
        }
        hs.put(token[1], token[2]);
      }
      // List bundles
      Enumeration enumeration = hs.keys();
      while (enumeration.hasMoreElements()) {
        String bundle = (String) enumeration.nextElement();
        XMLEntity xmlBundle = new XMLEntity("bundle");
        xmlBundle.AddAttribute("name", bundle);
        result.AddEntity(xmlBundle);
      }
      AuditLog.write(mc.bind("getInstalledBundles", "Retrieved list of installed bundles"));
    } catch (Exception e) {
      addError(result, e);
    }
    return result;
  }

  // List specified package
  //------------------------------------------------------------------------------
  /**
   *  Get information about an installed package
   *
   * @param pkgName
   */
  public XMLEntity GetInstalledPackageInfo(String pkgName) {
    XMLEntity result = new XMLEntity("GetInstalledPackageInfo");

    if (pkgName == null || pkgName.length() == 0) {
      return paramError(result, "name");
    }

    result.AddAttribute("name", pkgName);
    try {
      UnixProcess p = UnixProcess.execute("packageInfo", pkgName);
      String line;

      // Only exit code 1 is treated as not found; any other nonzero code falls through and the
      // output is parsed as usual.
      if (p.getExitCode() == 1) {
        addError(result, p.getErrorString());
        return notFoundError(result, pkgName);
      }

      while ((line = p.readStdout()) != null) {
        // Skips lines with no colon and lines that start with one, since neither has a key.
        if (line.indexOf(':') <= 0) {
          continue;
        }
        StringTokenizer tok = new StringTokenizer(line, ":");
        int nTokens = tok.countTokens();
        // Lines with more than one colon are skipped, so a value that itself contains ':' is
        // dropped.
        if (nTokens != 2) {
          continue;
        }
        String key = tok.nextToken();
        // After file names this parse logic fails - so bail out
        if (key == null || key.equals("FILES")) {
          break;
        }
        String value = tok.nextToken();
        result.AddAttribute(key.trim(), value.trim());
      }
      AuditLog.write(mc.bind("getInstalledPackageInfo", "Retrieved information for installed package {0}", pkgName));
    } catch (Exception e) {
      addError(result, e);
    }
    return result;
  }

  // Exists
  //------------------------------------------------------------------------------
  /**
   *  See if package is installed (local interface)
   *
   * @param pkgName
   */
  public boolean isPackageInstalled(String pkgName) {
    if (pkgName == null || pkgName.length() == 0) {
      return false;
    }

    try {
      UnixProcess p = UnixProcess.execute("packageCheck", pkgName);
      if (p.getExitCode() != 0) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   *  Return XML Dom Node containing information of a package for this system.
   *
   * @param pkgName
   *
   * @return XML Dom Node containing information of a package for this system.
   */
  public XMLEntity IsPackageInstalled(String pkgName) {
    XMLEntity result = new XMLEntity("IsPackageInstalled");

    if (pkgName == null || pkgName.length() == 0) {
      return paramError(result, "name");
    }

    result.AddAttribute("name", pkgName);

    try {
      UnixProcess p = UnixProcess.execute("packageCheck", pkgName);
      // Any nonzero exit is reported as not found; on success the result carries only the name
      // attribute.
      if (p.getExitCode() != 0) {
        addError(result, p.getErrorString());
        return notFoundError(result, pkgName);
      }
    } catch (Exception ex) {
      addError(result, ex);
    }
    return result;
  }

  // Patch Information
  //------------------------------------------------------------------------------
  /**
   *  List installed patches
   */
  public XMLEntity GetInstalledPatchList() {

    try {
      UnixProcess p = UnixProcess.execute("installedPatches");
      String line;
      p.checkExitCode(true);

      XMLEntity result = new XMLEntity("installed_patch_list");
      while ((line = p.readStdout()) != null) {
        if (line.equalsIgnoreCase("No:patches:are:installed")) {
          XMLEntity patch = new XMLEntity("patch");
          result.AddEntity(patch);
          patch.AddAttribute("Patches", "No Patches Installed");
          break;
        } else {
          StringTokenizer tok = new StringTokenizer(line, ":");
          XMLEntity patch = new XMLEntity("patch");
          result.AddEntity(patch);
          tok.nextToken(); // skip

          String[] aTmp = tokenize(tok.nextToken(), " ");
          patch.AddAttribute("name", aTmp[0]);

          aTmp = tokenize(tok.nextToken(), " ,");
          // The final token of these fields is dropped; only the packages field keeps all of its
          // tokens.
          patch.AddAttribute("obsoletes", listToString(aTmp, aTmp.length - 1)); // ignore last entry!

          // This patch may have Requires And Incompatibles, or it may only have Packages
          if (line.indexOf("Requires:") > 0) {
            aTmp = tokenize(tok.nextToken(), " ,");
            patch.AddAttribute("requires", listToString(aTmp, aTmp.length - 1)); // ignore last entry!

            aTmp = tokenize(tok.nextToken(), " ,");
            patch.AddAttribute("incompatibles", listToString(aTmp, aTmp.length - 1)); // ignore last entry!
          }
          aTmp = tokenize(tok.nextToken(), " ,");
          patch.AddAttribute("packages", listToString(aTmp, aTmp.length)); // do not ignore last entry!
        }

      }
      return result;
    } catch (Exception e) {
      return addError(new XMLEntity("installed_patch_list"), e);
    }
  }

  /**
   *  See if patch is installed (local interface)
   *
   * @param patchName
   */
  public boolean isPatchInstalled(String patchName) {
    if (patchName == null || patchName.length() == 0) {
      return false;
    }

    boolean match = false;
    try {
      UnixProcess p = UnixProcess.execute("patchInfo");
      String line = null;
      String searchFor = "Patch: " + patchName;
      while ((line = p.readStdout()) != null) {
        if (line.indexOf(searchFor) >= 0) {
          match = true;
          break;
        }
      }

      // Checked after reading, so a match is discarded if the command still exits nonzero.
      if (p.getExitCode() != 0) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    return match;
  }

  /**
   *  Return XML Dom Node containing information of a patch
   *
   * @param patchName
   *
   * @return XML Dom Node containing information of the patch
   */
  public XMLEntity IsPatchInstalled(String patchName) {
    XMLEntity result = new XMLEntity("IsPatchInstalled");

    if (patchName == null || patchName.length() == 0) {
      return paramError(result, "name");
    }

    result.AddAttribute("name", patchName);

    boolean match = false;
    try {
      UnixProcess p = UnixProcess.execute("patchInfo");
      String line = null;
      String searchFor = "Patch: " + patchName;

      while ((line = p.readStdout()) != null) {
        if (line.indexOf(searchFor) >= 0) {
          match = true;
          break;
        }
      }

      // return NOT_FOUND if we hit an error
      if (p.getExitCode() != 0) {
        addError(result, p.getErrorString());
        return notFoundError(result, patchName);
      } else if (match == false) {
        return notFoundError(result, patchName);
      }
    } catch (Exception ex) {
      addError(result, ex);
    }

    return result;
  }

  /**
   *  Turn a list into a comma separated string
   *
   * @param list
   * @param cnt
   */
  private String listToString(String[] list, int cnt) {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < cnt; i++) {
      // ensure that no duplicates are added to the output string
      boolean dup = false;
      for (int j = i - 1; j >= 0; j--) {
        if (list[j].equals(list[i])) {
          dup = true;
        }

      }
      if (!dup) {
        if (result.length() > 0) {
          result.append(",");
        }
        result.append(list[i]);
      }
    }

    return result.toString();
  }

}
