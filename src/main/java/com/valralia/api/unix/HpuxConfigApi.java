/*
 * Reports the HP-UX software inventory by running named swlist commands through UnixProcess and
 * turning their standard output into XMLEntity trees. The list methods read output line by line,
 * skip '#' lines and lines shorter than two characters, and parse each remaining line into a
 * SwdepotEntry. They then use isPatch to split the results into packages and bundles on one side
 * and patches on the other. The checks come in pairs: a boolean form turns every failure into
 * false, and an XMLEntity form reports parameter, not-found and exception errors through MapError
 * and addError. On HPUX10 the swlistProduct output is also scanned with
 * checkHpux10PackageInstalled before the exit code decides.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.ApiLog;
import com.valralia.api.AuditLog;
import com.valralia.api.MapError;
import com.valralia.api.OsType;
import com.valralia.api.XMLEntity;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class HpuxConfigApi extends UnixConfigApi {
    public HpuxConfigApi(ApiContext context) {
        super( context );
    }

    ///////////////////////////////////////////////////////////////////////

    public XMLEntity GetInstalledBundlesList() {
        XMLEntity retVal = new XMLEntity("bundles");
        try {
            AuditLog.write(mc.bind(
                    "getInstalledBundles",
                    "Retrieved list of installed bundles"));
            // Here the exit code is read before any output is consumed. The package and patch
            // lists instead drain stdout first and call waitFor at the end.
            UnixProcess proc = UnixProcess.execute("swlistBundles");
            if (proc.getExitCode() != 0)
                return addError( retVal, proc.getErrorString() );

            // pl is only a container: each parsed line is added as a child, and the whole list is
            // rendered into retVal once output ends. If an exception interrupts the loop, nothing
            // from pl is rendered.
            SwdepotEntry pl = new SwdepotEntry("bundle");
            while (true) {
                String line = proc.readStdout();

                if (line == null) {
                    // Normal exit.
                    pl.render(retVal);
                    return retVal;
                }

                if (line.startsWith("#"))
                    continue;
                if (line.length() < 2)
                    continue;

                SwdepotEntry pe = new SwdepotEntry("bundle", line);
                // Entries whose name passes isPatch are left out here; GetInstalledPatchList keeps
                // exactly those.
                if (!isPatch(pe.name)) pl.addChild(pe);
            }
        } catch (Exception ex) {
            return addError( retVal, ex );
        }
    }

    ///////////////////////////////////////////////////////////////////////

    public XMLEntity GetInstalledPackagesList() {
        XMLEntity retVal = new XMLEntity("packages");
        try {
            AuditLog.write(mc.bind(
                    "getInstalledPackage",
                    "Retrieved list of installed packages"));
            UnixProcess proc = UnixProcess.execute("swlistProducts",true);
            SwdepotEntry pl = new SwdepotEntry("package");
            while (true) {
                String line = proc.readStdout();
                // Each line is logged before the null test, so the end of output is logged as
                // well.
                ApiLog.log.println(line);
                // waitFor is called only after stdout returns null, so the exit status is judged
                // once all output has been read. A nonzero status returns an error instead of
                // rendering the parsed entries.
                if (line == null) {
                    // Normal exit.
                    if(proc.waitFor()!= 0)
                        return addError(retVal,proc.getErrorString());
                    pl.render(retVal);
                    return retVal;
                }

                if (line.startsWith("#"))
                    continue;
                if (line.length() < 2)
                    continue;

                SwdepotEntry pe = new SwdepotEntry("package", line);
                if (!isPatch(pe.name)) pl.addChild(pe);
            }
        } catch (Exception ex) {
            return addError( retVal, ex );
        }
    }

    ///////////////////////////////////////////////////////////////////////

    public XMLEntity GetInstalledPackageInfo(String pkg) {
        XMLEntity retVal = new XMLEntity("Package_Info");

        // An empty name and a patch id are both refused as parameter errors; patch ids are handled
        // by the patch methods.
        if (pkg == null || pkg.length() == 0)
            return MapError.paramError( retVal, "name" );
        if (isPatch(pkg))
            return MapError.paramError( retVal, pkg );
        retVal.AddAttribute("name", pkg);

        try {
            AuditLog.write(mc.bind(
                    "getInstalledPackageInfo",
                    "Retrieved information for installed package {0}", pkg));
            UnixProcess proc = UnixProcess.execute("swlistFiles", pkg);
            // Exit code 1 is read as an unknown package and reported as not found. Any other
            // nonzero code is reported with the command's error text.
            switch(proc.getExitCode()) {
                case 0:
                    break;                              // Normal exit.
                case 1:
                    return MapError.notFoundError( retVal, pkg );
                default:
                    return addError( retVal, proc.getErrorString() );
            }

            // On HPUX10, lines are skipped until a '#' line that contains the package name. This
            // loop shares the reader with the next one, so file parsing starts just after that
            // header. If no such header appears, the output is exhausted and the package is
            // reported as not found.
            if (OsType.getOsName().equals("HPUX10")) {
                String line;
                boolean found = false;
                while ((line = proc.readStdout()) != null) {
                    if (line.startsWith("#") && line.indexOf(pkg) > -1) {
                        found = true;
                        break;
                    }
                }
                if (!found) return MapError.notFoundError( retVal, pkg );
            }

            // Every remaining non-comment line of at least two characters is tokenized on spaces
            // and tabs and rendered into retVal as an installedFile child. End of output returns
            // what was collected.
            while (true) {
                String line = proc.readStdout();
                if (line == null)           // Normal exit.
                    return retVal;
                if (line.startsWith("#"))
                    continue;
                if (line.length() < 2)
                    continue;

                try {
                    new SwdepotFile("installedFile",
                                    new StringTokenizer(line, " \t")).render(retVal);
                } catch (NoSuchElementException ex) {
                    // A NoSuchElementException while building the entry, as StringTokenizer raises
                    // when its tokens run out, only prints this line to stderr and skips it; it
                    // does not fail the call.
                    System.err.println("Bogus line : " + line);
                }
            }
        } catch (Exception ex) {
            return addError( retVal, ex );
        }
    }

    ///////////////////////////////////////////////////////////////////////

    public boolean isPackageInstalled(String pkg) {
        // Empty names and patch ids give false without running any command.
        if (pkg == null || pkg.length() == 0)
            return false;
        if (isPatch(pkg))
            return false;

        try {
            AuditLog.write(mc.bind(
                    "checkForInstalledPackage",
                    "Check if package {0} is installed", pkg));
            UnixProcess proc = UnixProcess.execute("swlistProduct", pkg);

            // The listing is only inspected on HPUX10; a non-zero exit code means not installed
            // on every HP-UX.
            if (OsType.getOsName().equals("HPUX10")) {
                if (!checkHpux10PackageInstalled(proc, pkg)) return false;
            }
            if (proc.getExitCode() != 0) return false;

            return true;
        } catch (Exception ex) {
            // Any exception counts as not installed.
            return false;
        }
    }

    /**
     * Reads stdout until a trimmed line begins with pkg and returns whether one did. The match is
     * a prefix test, so pkg "AB" also matches a line starting "ABC". A read error gives false.
     * Callers still check the exit code afterwards.
     */
    public boolean checkHpux10PackageInstalled(UnixProcess proc, String pkg) {
        String line = null;
        boolean found = false;
        try {
            while ((line = proc.readStdout()) != null) {
                if (line.trim().startsWith(pkg)) {
                    found = true;
                    break;
                }
            }
        } catch (IOException ex) {
            return false;
        }
        return found;
    }

    /**
     * On success, returns retVal carrying only the name attribute. A failed HPUX10 scan or a
     * nonzero exit code becomes notFoundError, and exceptions go through addError.
     */
    public XMLEntity IsPackageInstalled(String pkg) {
        XMLEntity retVal = new XMLEntity("IsPackageInstalled");
        if (pkg == null || pkg.length() == 0)
            return MapError.paramError( retVal, "name" );
        if (isPatch(pkg))
            return MapError.paramError( retVal, pkg );

        retVal.AddAttribute("name", pkg);

        try {
            AuditLog.write(mc.bind(
                    "checkForInstalledPackage",
                    "Check if package {0} is installed", pkg));
            UnixProcess proc = UnixProcess.execute("swlistProduct", pkg);

            // As in isPackageInstalled, the output is only checked on HPUX10 and the exit code on
            // every HP-UX.
            if (OsType.getOsName().equals("HPUX10")) {
                if (!checkHpux10PackageInstalled(proc, pkg))
                   return MapError.notFoundError( retVal, pkg );
            }
            if (proc.getExitCode() != 0)
               return MapError.notFoundError(retVal,pkg);

            return retVal;
        } catch (Exception ex) {
            return addError( retVal, ex );
        }
    }

    ///////////////////////////////////////////////////////////////////////

    public XMLEntity GetInstalledPatchList() {
        XMLEntity retVal = new XMLEntity("patches");
        try {
            AuditLog.write(mc.bind(
                    "getInstalledPatch",
                    "Retrieved list of installed patches"));
            // Same flow as GetInstalledPackagesList, but the filter below is inverted so only
            // names that pass isPatch are kept.
            UnixProcess proc = UnixProcess.execute("swlistPatches",true);

            SwdepotEntry pl = new SwdepotEntry("patch");
            while (true) {
                String line = proc.readStdout();
                if (line == null) {
                    // Normal exit.
                    if(proc.waitFor()!= 0)
                        return addError( retVal, proc.getErrorString() );
                    pl.render(retVal);
                    return retVal;
                }

                if (line.startsWith("#"))
                    continue;
                if (line.length() < 2)
                    continue;

                SwdepotEntry pe = new SwdepotEntry("patch", line);
                if (isPatch(pe.name)) pl.addChild(pe);
            }
        } catch (Exception ex) {
            return addError( retVal, ex );
        }
    }

    /**
     * Mirrors isPackageInstalled for patches: it refuses names that fail isPatch and runs the same
     * swlistProduct command and HPUX10 scan.
     */
    public boolean isPatchInstalled(String patchName) {
        if (patchName == null || patchName.length() == 0)
            return false;

        if (!isPatch(patchName))
            return false;

        try {
            AuditLog.write(mc.bind(
                    "checkForInstalledPatch",
                    "Check if patch {0} is installed", patchName));
            UnixProcess proc = UnixProcess.execute("swlistProduct", patchName);
            if (OsType.getOsName().equals("HPUX10")) {
                if (!checkHpux10PackageInstalled(proc, patchName))
                    return false;
            }
            if (proc.getExitCode() != 0)
                return false;

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * XMLEntity form of isPatchInstalled; a non-patch name is a parameter error here rather than
     * false.
     */
    public XMLEntity IsPatchInstalled(String patchName) {
        XMLEntity retVal = new XMLEntity("IsPatchInstalled");
        if (patchName == null || patchName.length() == 0)
            return MapError.paramError( retVal, "name" );
        if (!isPatch(patchName))
            return MapError.paramError( retVal, patchName );

        retVal.AddAttribute("name", patchName);

        try {
            AuditLog.write(mc.bind(
                    "checkForInstalledPatch",
                    "Check if patch {0} is installed", patchName));
            UnixProcess proc = UnixProcess.execute("swlistProduct", patchName);
            if (OsType.getOsName().equals("HPUX10")) {
                if (!checkHpux10PackageInstalled(proc, patchName))
                    return MapError.notFoundError( retVal, patchName );
            }
            if(proc.getExitCode() != 0)
                return MapError.notFoundError( retVal,patchName );

            return retVal;
        } catch (Exception ex) {
            return addError( retVal, ex );
        }
    }

    ///////////////////////////////////////////////////////////////////////

    // HP patch ids start with "PH" and have an underscore at index 4.
    boolean isPatch(String pname) {
        if (pname == null) return false;
        // Example: "PHCO_12345" starts with PH, has length 10 and has '_' at index 4, so it is a
        // patch; "PHCO_1" has length 6 and fails the length test. The length test runs before
        // charAt, so charAt(4) only sees strings of at least seven characters.
        if (pname.startsWith("PH") &&
            pname.length() > 6 &&
            pname.charAt(4) == '_') return true;
        else return false;
    }

}
