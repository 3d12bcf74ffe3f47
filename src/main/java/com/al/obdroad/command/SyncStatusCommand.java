/*
 * Maps the last two characters of a synchronisation status reply to an EPM state name, after the
 * base readResponse has joined the reply lines read by the command thread. A reply that contains
 * NODATA keeps the starting value "NODATA".
 */
package com.al.obdroad.command;

import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Synchronization command class
 */

public class SyncStatusCommand extends ObdCommand {

    public SyncStatusCommand(String command, String description, String unit, String service, InputStream in, OutputStream out) {
        super(command, description, unit, service, in, out);
    }

    @Override
    public String readResponse() {
        String map = "NODATA";
        String mapResult = super.readResponse();
        try {
            mapResult = mapResult.replace(" ", "");
            System.err.println(mapResult);
            if (!mapResult.contains("NODATA")) {
                String mapRaw = mapResult.replace("AAAAAA","");
                map = mapRaw;

                // Zero or one character left after AAAAAA is removed is returned unchanged.
                if(mapRaw.length() > 1) {

                    map = mapRaw.substring(mapRaw.length()-2, mapRaw.length());

                    System.err.println(map);

                    // Read as decimal, not hex: "21" gives EPM_DIRSTALE_SYNC, "15" gives "Invalid
                    // Data", and "1E" throws and ends as "Error".
                    int syncState = Integer.parseInt(map);

                    if (syncState == 0) {
                        map = "EPM_NO_SYNC";
                    } else if (syncState == 10) {
                        map = "EPM_ALE_SYNC";
                    } else if (syncState == 20) {
                        map = "EPM_CAS_SYNC";
                    } else if (syncState == 21) {
                        map = "EPM_DIRSTALE_SYNC";
                    } else if (syncState == 30) {
                        map = "EPM_FULL_SYNC";
                    } else {
                        map = "Invalid Data";
                    }

                }
            }
        } catch (Exception e) {

            map = "Error";
        }
        return map;
    }
}
