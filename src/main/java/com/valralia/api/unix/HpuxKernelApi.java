/*
 * Collects HP-UX kernel tunables by having getKernelInfo write them to a temporary file, then
 * reading that file block by block with HpuxKernelParam into kernel parameter entities. Each
 * constructor call consumes one block. The EOFException it throws at end of file is the loop's
 * normal exit.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.AuditLog;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;

/////////////////////////////////////////////////////////////////////////
//
//    HPUX implementation of kernel api.
//
/////////////////////////////////////////////////////////////////////////

public class HpuxKernelApi extends UnixKernelApi {

    public HpuxKernelApi(ApiContext context) {
        super( context );
    }

    ///////////////////////////////////////////////////////////////////////

    public XMLEntity GetKernelTunables() {
        XMLEntity retVal = new XMLEntity("kernel parameters");
        try {
            String tmpName =
                UnixNative.TempName("/tmp", "kern");

            UnixProcess proc = UnixProcess.execute("getKernelInfo", tmpName);

            if (proc.getExitCode() != 0)
                return addError( retVal, proc.getErrorString() );

            File f = new File(tmpName);
            BufferedReader in = new BufferedReader(new FileReader(f));
            // The file is opened before it is deleted; on Unix the unlinked file stays readable
            // through the already open reader.
            f.delete();  f = null;

            while (true) {
                try {
                    HpuxKernelParam p = new HpuxKernelParam("kernel parameter", in);
                    try {
                        retVal.AddEntity(p.render());
                    } catch (Exception e) {
                        // A parameter that fails to render is logged and skipped, so the rest of
                        // the list is still returned.
                        System.err.println("Kernel Param render error : " + e);
                    }
                } catch (EOFException eof) {
                    break;
                }
            }
            in.close();
            AuditLog.write(mc.bind(
                "getKernelParams",
                "Retrieved kernel parameters" ));
            return retVal;
        } catch (SecurityException se) {
            return MapError.securityError( retVal );
        } catch (Throwable ex) {
            return addError( retVal, ex );
        }
    }

}
