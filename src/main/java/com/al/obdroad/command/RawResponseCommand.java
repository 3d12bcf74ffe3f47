/*
 * Returns the reply text itself rather than a decoded value. The base readResponse first joins the
 * reply lines, and then this method removes any spaces and AAAAAA runs.
 */
package com.al.obdroad.command;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Raw response command class
 */

public class RawResponseCommand extends ObdCommand {

    public RawResponseCommand(String command, String description, String unit, String service, InputStream in, OutputStream out) {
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
                String mapRaw = mapResult.replace("AAAAAA", "");

                // If nothing is left after AAAAAA is removed, the starting "NODATA" is returned
                // instead of an empty string.
                if (mapRaw.length() >= 1) {
                 map = mapRaw;
                }
            } else {
             //returns the NODATA response as it is
                map = mapResult;
            }

        } catch (Exception e) {
            e.printStackTrace();
            map = "Error";
        }
        return map;
    }
}
