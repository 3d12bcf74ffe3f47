package com.al.obdroad.command;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Reads a trouble code response and parses it into a
 * comma-separated list of codes.
 */
public class DtcResponseReader extends ObdCommand {

    // Number of hex digits holding the code count, which precedes the codes.
    private static final int START_OF_CODES = 2;

    /**
     * Parses diagnostic trouble codes out of the reply, or passes a still-searching reply, or one
     * without the "58" marker (a no-data or error message), through unchanged.
     */
    public DtcResponseReader(String command, String description, String unit, String service, InputStream in, OutputStream out) {
        super(command, description, unit, service,  in, out);
    }

    @Override
    public String readResponse() {
      // The reply is used unmodified, so it must have no spaces between its hex digits.
      String reply = super.readResponse();
      System.out.println(reply);
        int i = 0;
        StringBuilder res = new StringBuilder();

        if (!reply.contains("SEARCHING") && reply.contains("58")){
	// Codes start after the first "58".
	String codesRawStart = reply.substring(reply.indexOf("58") + 2);
        String codesCount = codesRawStart.substring(0, START_OF_CODES);
        String codesRaw = codesRawStart.substring(START_OF_CODES);
        // The first two hex digits give how many codes follow. Fewer than count × 6 digits after
        // them throws from substring, and nothing here catches it.
        int codes = Integer.parseInt(codesCount, 16);
        while (i < codes) {
            // each code takes six hex digits
            String rawDTC = codesRaw.substring(i * 6, (i + 1) * 6);
            System.out.println("Original : " + rawDTC);
            System.out.println(rawDTC.substring(4));
            // toString(2) drops leading zeros. Without the padding below, status 01 would become
            // "1" and charAt(0) would read as set.
            String binary = new BigInteger(rawDTC.substring(4), 16).toString(2);
            // pad with leading zeros
            for (int j = binary.length(); j < 8; j ++) {
                binary = "0" + binary;
            }

            // prefix from the first status bit and the first hex digit
            String dtc;
            // Example "0123A0": A0 is 10100000 and the first digit is 0, giving "1P0123".
            if (binary.charAt(0) == '1') {
                if (rawDTC.substring(0,1).equals("9")) {
                    dtc = "1P1";
                } else {
                    dtc = "1P0";
                }
            } else {
                if (rawDTC.substring(0,1).equals("9")) {
                    dtc = "0P1";
                } else {
                    dtc = "0P0";
                }
            }
            // append last 3 digits of DTC
            dtc = dtc + rawDTC.substring(1,4);
            if (res.length() > 0) {
                dtc = "," + dtc;
            }
            res.append(dtc);
        i++;
        }
        } else {
            res.append(reply);
        }

        return res.toString();
    }

}
