/*
 * Answers HP-UX file queries by running external commands through UnixProcess.
 * GetMountedFileSystemNames turns each listFilesystems line into a fileSystem child holding its
 * first two fields. CheckDependencies runs chatr on an existing file and walks the output by
 * section headers, recording shared libraries and binding lines as attributes and using element to
 * pick fields.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.AuditLog;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;
import com.valralia.util.StringUtils;

import java.io.File;
import java.util.StringTokenizer;

public class HpuxFileApi extends UnixFileApi {

    public HpuxFileApi(ApiContext context) {
        super(context);
    }

    public XMLEntity GetPropertiesAndVersions(String filePath) {
        return null;
    }

    public XMLEntity GetMotiveVersions(String currentDir) {
        return null;
    }

    public XMLEntity GetMountedFileSystemNames() {
        XMLEntity retVal = new XMLEntity("File System Names");

        try {

            UnixProcess proc = UnixProcess.execute("listFilesystems");

            String line = null;
            while ((line = proc.readStdout()) != null) {
                // Lines where "ignore" occurs after the first character are skipped, and lines
                // with fewer than two space or tab fields are dropped.
                if (line.indexOf("ignore") > 0) continue;

                String tok[] = StringUtils.tokenize(line, " \t");
                if (tok != null && tok.length >= 2) {
                    XMLEntity child = new XMLEntity("fileSystem");
                    retVal.AddEntity(child);
                    child.AddAttribute("name",tok[0]);
                    child.AddAttribute("mount_point",tok[1]);
                }

            }

            // The exit code is checked only after all output is read, and the audit record is
            // written only on success.
            if (proc.getExitCode() != 0)
                return addError( retVal, proc.getErrorString());
            else AuditLog.write(mc.bind("getMountedFilesystemNames",
                                        "Retrieve mounted file system names"));
            return retVal;
        } catch (Exception ex) {
            return addError( retVal, ex );
        }
    }

    public XMLEntity CheckDependencies(String exePath) {
        XMLEntity retVal = new XMLEntity("Check_Dependencies");

        if (exePath == null || exePath.length() == 0)
            return MapError.paramError( retVal, "exePath" );

        // Existence is tested in Java first, so a missing path becomes notFoundError before chatr
        // runs. A SecurityException from that test maps to securityError.
        try {
            File file = new File(exePath);
            if (!file.exists())
                return MapError.notFoundError( retVal, exePath );
        } catch (SecurityException se) {
            return MapError.securityError( retVal );
        }

        retVal.AddAttribute("name", exePath);

        try {
            UnixProcess proc = UnixProcess.execute("chatr", exePath);
            if (proc.getExitCode() != 0)
                return addError( retVal, proc.getErrorString() );

            String line = null;
            // mode records which section the following lines belong to: -1 before any header, 1
            // for the dynamic path search, 2 for the library list and 3 for binding. count numbers
            // libraries from 1, giving library_1, library_2 and so on.
            int mode = -1;
            int count = 1;
            while ((line = proc.readStdout()) != null) {
                line = line.trim();
                // Any of the three later headers ends parsing at once by returning retVal, which
                // skips the audit record written after the loop.
                if (line.startsWith("shared library dynamic path search:")) mode = 1;
                else if (line.startsWith("shared library list:"))             mode = 2;
                else if (line.startsWith("shared library binding:"))          mode = 3;
                else if (line.startsWith("global hash table"))                return retVal;
                else if (line.startsWith("shared vtable support"))            return retVal;
                else if (line.startsWith("static branch prediction"))         return retVal;
                else {
                    switch (mode) {
                        case 1:             // unhandled path - not interesting
                            break;
                        case 2:             // library list.
                            // The second space- or tab-separated field of each library-list line
                            // is taken as the library; a line with fewer than two fields yields an
                            // empty string.
                            String library = element(line, 2, " \t");
                            retVal.AddAttribute("library_" + count++, library);
                            break;
                        case 3:
                            retVal.AddAttribute("symbol_binding", line);
                        default:
                            break;
                    }
                }
            }

            AuditLog.write(mc.bind(
                    "getFileDependencies",
                    "Get dependencies for file {0}", exePath));
            return retVal;
        } catch (Exception ex) {
            return addError( retVal, ex );
        }
    }

    /**
     * Returns the ix-th token, counted from 1, or "" when the line has fewer than ix tokens. For
     * "a b c" with ix 2, nextToken is called twice and "b" is returned; ix 0 returns "".
     */
    private String element(String line, int ix, String delim) {
        String retVal = "";
        StringTokenizer st = new StringTokenizer(line, delim);
        int nt = st.countTokens();
        if (nt < ix) return retVal;
        int i = 0;
        while (i++ < ix) retVal = st.nextToken();
        return retVal;
    }

}
