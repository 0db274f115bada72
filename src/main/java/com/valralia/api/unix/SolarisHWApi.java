/*
 * Produces a hardware diagnostics report. It runs the unameM command, passes that command's output
 * as the argument to prtdiag, and stores prtdiag's standard output as a text attachment on the
 * context's meta frame.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.ApiLog;
import com.valralia.api.AuditLog;

public class SolarisHWApi extends UnixHWApi
{
        // Construction
        //------------------------------------------------------------------------------
        public SolarisHWApi (ApiContext context)
        {
                super (context);
        }
        // Diag Report
        //------------------------------------------------------------------------------
        public boolean getDiagnosticsReport ()
        {
                int status = -1;

                try
                {
                        UnixProcess p0 = UnixProcess.execute ("unameM");
                        // The first command's whole output string becomes the second command's
                        // argument, so the two must run in this order.
                        UnixProcess p = UnixProcess.execute ("prtdiag", p0.getOutputString());
                        status = p.getExitCode();
                        p.toAttachment (context.getMetaFrame(), UnixProcess.STDOUT_STREAM, "Diagnostics Report", "txt", null);
                        AuditLog.write(mc.bind("getDiagReport", "Retrieved diagnostics report"));
                }
                catch (Exception e)
                {
                        context.getMetaFrame().reportException ("diagnosticsReport", e);
                        ApiLog.log.println ("getDiagnosticReport exception " + e);
                        status = -1;
                }

                // Only a negative status counts as failure. Any exit code of zero or above returns
                // true, and the catch block forces -1 so that exceptions return false.
                return status < 0 ? false : true;
        }

        // Hardware scan
        //------------------------------------------------------------------------------
        public boolean getHardwareScan ()
        {
                return false;
        }

}
