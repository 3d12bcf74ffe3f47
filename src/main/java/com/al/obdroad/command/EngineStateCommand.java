/*
 * Turns the reply to an engine state request into a state name. It overrides readResponse, so it
 * runs after the command thread has sent the request and read up to the prompt. The base method
 * joins the reply lines, and this one keeps the last two characters and maps them to a name.
 */
package com.al.obdroad.command;

import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Engine state command class
 */

public class EngineStateCommand extends ObdCommand {

    public EngineStateCommand(String command, String description, String unit, String service, InputStream in, OutputStream out) {
        super(command, description, unit, service, in, out);
    }

    @Override
    public String readResponse() {
        String map = "NODATA";
        String mapResult = super.readResponse();
        try {
            mapResult = mapResult.replace(" ", "");
            System.err.println(mapResult);
            // A reply that contains NODATA anywhere keeps the starting value "NODATA".
            if (!mapResult.contains("NODATA")) {
                String mapRaw = mapResult.replace("AAAAAA","");
                map = mapRaw;

                // A reply of zero or one character is returned as it is left after the AAAAAA runs
                // are removed.
                if(mapRaw.length() > 1) {

                        map = mapRaw.substring(mapRaw.length()-2, mapRaw.length());

                    System.err.println(map);

                    // Read as decimal: "...03" gives 3, which is COENG_RUNNING; a hex pair such as
                    // "0A" throws and the method returns "Error".
                    int engineStateCode = Integer.parseInt(map);

                    if (engineStateCode == 0){
                        map = "COENG_STANDBY";
                    } else if (engineStateCode == 1){
                        map = "COENG_READY";
                    }else if (engineStateCode == 2){
                        map = "COENG_CRANKING";
                    }else if (engineStateCode == 3){
                        map = "COENG_RUNNING";
                    }else if (engineStateCode == 4){
                        map = "COENG_STOPPING";
                    }else if (engineStateCode == 5){
                        map = "COENG_FINISH";
                    }else {
                        map = "Invalid Data";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            map = "Error";
        }
        return map;
    }
}
