/*
 * Turns a reply into a number by taking its last four hex digits and halving them, after removing
 * spaces and every "AAAA" run. A reply containing NODATA returns "NODATA", and any thrown
 * exception returns "Error".
 */
package com.al.obdroad.command;

import java.io.InputStream;
import java.io.OutputStream;

public class Div2Reader extends ObdCommand {
    public Div2Reader(String command, String description, String unit, String service, InputStream in, OutputStream out)  {
        super(command, description, unit, service,  in, out);
    }
     @Override
     public String readResponse() {
	String result;
	String rawResponse;
	String noSpaceString;
	String noAAAAString;
	String valueHex;
	int valueDec;
	double value;
	

	rawResponse = super.readResponse();
	try {
	noSpaceString = rawResponse.replace(" ", "");
	System.err.println(noSpaceString);

	if (noSpaceString.contains("NODATA")) {
            result = "NODATA";
	} else { 
	    noAAAAString =noSpaceString.replace("AAAA","");
	    // Four characters or fewer are returned as text without parsing, so a reply of exactly
	    // 1234 comes back as "1234", not 4660 halved.
	    if (noAAAAString.length() <= 4 ) {
                result = noAAAAString;
	    } else {
		valueHex = noAAAAString.substring(noAAAAString.length() -4, noAAAAString.length());
		System.err.println(valueHex);
		valueDec = Integer.parseInt(valueHex,16);
		// Divides by 2.0, so the half is kept: 0x0007 = 7 gives 3.5.
		value = valueDec / 2.0;
		result = String.valueOf(value);
	    }
	} 
	} catch (Exception e) { 
		result = "Error";
	}

	return result;
    }

}
