/*
 * Maps the last two characters of a switch status reply to OFF or ON. It uses the lines that the
 * base readResponse joined after the command thread read up to the prompt.
 */
package com.al.obdroad.command;

import java.io.InputStream;
import java.io.OutputStream;

/**
 *  switch status (ON/OFF) command class
 */

public class SwitchStatusCommand extends ObdCommand {

    public SwitchStatusCommand(String command, String description, String unit, String service, InputStream in, OutputStream out) {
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

                // A reply of zero or one character is returned as it is left after AAAAAA is
                // removed.
                if(mapRaw.length() > 1) {

                    map = mapRaw.substring(mapRaw.length()-2, mapRaw.length());

                    System.err.println(map);

                    // Read as hex: "01" gives ON, "0A" gives 10 and so "Invalid Data", and a
                    // non-hex pair throws and gives "Error".
                    int switchstate = Integer.parseInt(map, 16);

                    if (switchstate == 0){
                        map = "OFF";
                    } else if (switchstate == 1){
                        map = "ON";
                    }else {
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
