/*
 * Answers Linux software inventory queries by running rpm-named commands through UnixProcess and
 * turning colon-separated output lines into XMLEntity results. Each list method drains stdout with
 * the inherited tokenize before checking the exit code, so the exit code is only known after all
 * lines have been parsed. Exceptions are printed to ApiLog before addError. The existence checks
 * use the exit code alone, and the patch queries and driver configuration answer with noImplError.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.ApiLog;
import com.valralia.api.AuditLog;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;

import java.util.Enumeration;
import java.util.Hashtable;

public class LinuxConfigApi extends UnixConfigApi {

    public LinuxConfigApi( ApiContext context ) {
        super( context );
    }

    ///////////////////////////////////////////////////////////////////////

    public XMLEntity GetInstalledBundlesList() {
        XMLEntity ret = new XMLEntity("bundles");
        try {
            AuditLog.write(mc.bind(
                    "getInstalledBundles",
                    "Retrieved list of installed bundles"));

            UnixProcess proc = UnixProcess.execute("rpmListBundles", true);
            String line;

            // Bundles are keyed by name, so a name seen twice appears once. Only names are
            // emitted, in the hashtable's enumeration order rather than output order.
            Hashtable states = new Hashtable();
            while ((line = proc.readStdout()) != null) {
                //
                // line returned in following format:
                // <bundle name>:<bundle state>
                // i.e. "DISK-PERFORMANCE-MONITOR:included"

                String[] sst = tokenize(line,":");
                // A line that splits into fewer than two parts makes this index throw, and the
                // catch turns the whole call into an error.
                states.put(sst[0], sst[1]);
            }
            if (!states.isEmpty()) {
                Enumeration keys = states.keys();
                while (keys.hasMoreElements()) {
                    String name = (String)keys.nextElement();
                    XMLEntity bund = new XMLEntity("bundle");
                    bund.AddAttribute("name", name);
                    ret.AddEntity(bund);
                }
            }
            if (proc.getExitCode() != 0) {
                return addError( ret, proc.getErrorString() );
            }
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace(ApiLog.log);
            return addError( ret, ex );
        }
    }

    ///////////////////////////////////////////////////////////////////////

    public XMLEntity GetInstalledPackagesList() {
        XMLEntity ret = new XMLEntity("installed_Packages");
        try {
            AuditLog.write(mc.bind(
                    "getInstalledPackage",
                    "Retrieved list of installed packages"));

            UnixProcess proc = UnixProcess.execute("rpmListProducts", true);
            String line;
            while ((line = proc.readStdout()) != null) {
                XMLEntity entry = new XMLEntity("package");
                //
                // line value parsed out of following format:
                // name:version:size:group:vendor:obsoletes

                String[] sst = tokenize(line,":");
                // Each line needs six parts; as with bundles, a shorter line throws here and fails
                // the whole listing.
                entry.AddAttribute("name", sst[0]);
                entry.AddAttribute("version", sst[1]);
                entry.AddAttribute("size", sst[2]);
                entry.AddAttribute("group", sst[3]);
                entry.AddAttribute("vendor", sst[4]);
                entry.AddAttribute("obsoletes", sst[5]);
                ret.AddEntity(entry);
            }
            if (proc.getExitCode() != 0) {
                return addError( ret, proc.getErrorString() );
            }
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace(ApiLog.log);
            // The error is attached to a new installed_Packages_List entity, so entries parsed
            // before the failure are not returned.
            return addError( new XMLEntity("installed_Packages_List"), ex );
        }
    }

    ///////////////////////////////////////////////////////////////////////

    public XMLEntity GetInstalledPackageInfo(String name) {
        // The entity name is built before the null check, so a null name gives an entity named
        // "Package null Info" carrying the parameter error.
        XMLEntity ret =
            new XMLEntity("Package " + name + " Info");

        if (name == null || name.length() == 0)
            return MapError.paramError( ret, "name" );

        ret.AddAttribute("name", name);

        try {
            AuditLog.write(mc.bind(
                    "getInstalledPackageInfo",
                    "Retrieved information for installed package {0}", name));
            UnixProcess proc = UnixProcess.execute("rpmListFiles", name, true);
            String line;
            int count = 1;
            // Each output line is stored verbatim as file_1, file_2 and so on.
            while ((line = proc.readStdout()) != null) {
                String aname = "file_" + count++;
                ret.AddAttribute(aname,line);
            }
            // Any nonzero exit code is reported as not found; no other failure case is
            // distinguished.
            if (proc.getExitCode() != 0) {
                return MapError.notFoundError( ret, name );
            }
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace(ApiLog.log);
            return addError( ret, ex );
        }
    }

    ///////////////////////////////////////////////////////////////////////

    public boolean isPackageInstalled(String name) {
        if (name == null || name.length() == 0)
            return false;

        try {
            AuditLog.write(mc.bind(
                    "checkForInstalledPackage",
                    "Check if package {0} is installed", name));
            UnixProcess proc = UnixProcess.execute("rpmListProduct", name);

            // Installation is judged by exit code alone; the output is not read.
            if (proc.getExitCode() != 0)
                return false;

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public XMLEntity IsPackageInstalled(String name) {
        XMLEntity ret = new XMLEntity("IsPackageInstalled");

        if (name == null || name.length() == 0)
            return MapError.paramError( ret, "name" );
        else ret.AddAttribute("name", name);

        try {
            AuditLog.write(mc.bind(
                    "checkForInstalledPackage",
                    "Check if package {0} is installed", name));
            UnixProcess proc = UnixProcess.execute("rpmListProduct", name);

            if (proc.getExitCode() != 0)
                return MapError.notFoundError( ret, name );

            return ret;
        } catch (Exception ex) {
            ex.printStackTrace(ApiLog.log);
            return addError( ret, ex );
        }
    }

    ///////////////////////////////////////////////////////////////////////

    public XMLEntity GetInstalledPatchList() {
        XMLEntity ret = new XMLEntity("installed_Patches");
        return MapError.noImplError(ret,"GetInstalledPatchList");
    }

    public boolean isPatchInstalled(String patchId) {
        return false;
    }

    public XMLEntity IsPatchInstalled(String patchId) {
        XMLEntity ret = new XMLEntity("IsPatchInstalled");
        return MapError.noImplError(ret,"IsPatchInstalled");
    }

    ///////////////////////////////////////////////////////////////////////

    public XMLEntity GetDriverConfigInfo(String device, String param) {
        XMLEntity ret =
            new XMLEntity("GetDriverConfigInfo");

        // Both parameters are checked and echoed as attributes before the not-implemented error,
        // so empty input still gets a paramError first.
        if (device == null || device.length() == 0)
            return MapError.paramError( ret, "device" );
        ret.AddAttribute("device", device);
        if (param == null || param.length() == 0)
            return MapError.paramError( ret, "parameter" );
        ret.AddAttribute("parameter", param);

        return MapError.noImplError(ret,"GetDriverConfigInfo");
    }

}
