/*
 * Runs ioscan and converts each device row into an Entry child of a "Hardware Scan" entity
 * attached to the context's meta frame, then reports success as a boolean. The scan entity is
 * attached even when ioscan exits nonzero. In that case a separate failed hardwareScan entity
 * carries the error text, and exceptions are reported to the meta frame and give false.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.ApiLog;
import com.valralia.api.AuditLog;
import com.valralia.api.XMLEntity;
import com.valralia.util.StringUtils;

public class HpuxHWApi extends UnixHWApi {

    public HpuxHWApi(ApiContext context) {
        super(context);
    }

    public boolean getDiagnosticsReport() {
        return false;
    }

    public boolean getHardwareScan() {
        boolean retVal;
        try {
            UnixProcess proc = UnixProcess.execute("ioscan");
            XMLEntity hardwareScan = new XMLEntity("Hardware Scan");
            String line;
            while ((line = proc.readStdout()) != null) {
                XMLEntity currEntry = new XMLEntity("Entry");
                // Lines split into fewer than six space-separated fields, such as separators, and
                // the "Class ..." header are skipped. Fields from the seventh on are joined with
                // spaces into Description, which keeps a trailing space.
                String[] strLine = StringUtils.tokenize(line, " ");
                if (strLine.length >= 6 && !strLine[0].equals("Class")) {
                    currEntry.AddAttribute("Class", strLine[0]);
                    currEntry.AddAttribute("Id", strLine[1]);
                    currEntry.AddAttribute("HW Path", strLine[2]);
                    currEntry.AddAttribute("Driver", strLine[3]);
                    currEntry.AddAttribute("SW State", strLine[4]);
                    currEntry.AddAttribute("HW Type", strLine[5]);
                    StringBuffer description = new StringBuffer();
                    for (int i = 6; i < strLine.length; i++) {
                        description.append(strLine[i]);
                        description.append(" ");
                    }
                    // Description is added only when the row has a seventh field; a six-field row
                    // gets none.
                    if (description.length() > 0)
                        currEntry.AddAttribute("Description", description.toString());
                    hardwareScan.AddEntity(currEntry);
                }
            }
            // The scan entity and the audit record are written before the exit code is examined,
            // so output from a failed run still reaches the meta frame.
            context.getMetaFrame().AddEntity(hardwareScan);
            AuditLog.write(mc.bind("getHwScan", "Retrieved hardware scan"));

            retVal = proc.getExitCode() == 0;
            if (!retVal) {
                context.getMetaFrame().StartInterestingEntity("hardwareScan", "failed");
                context.getMetaFrame().AddItem("message", proc.getErrorString());
                context.getMetaFrame().EndEntity();
                ApiLog.log.println("hardware scan returned : " + proc.getErrorString());
            }
            return retVal;

        } catch (Exception ex) {
            context.getMetaFrame().reportException("hardwareScan", ex);
            retVal = false;
            return retVal;
        }
    }
}
