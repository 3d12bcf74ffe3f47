/*
 * Multiplies the last four hex digits of a cleaned reply by one hundred. NODATA, replies of four
 * characters or fewer and exceptions come back as "NODATA", the text itself and "Error".
 */
package com.al.obdroad.command;

import java.io.InputStream;
import java.io.OutputStream;

public class ValueTimes100Reader extends ObdCommand {
    public ValueTimes100Reader(String command, String description, String unit, String service, InputStream in, OutputStream out) {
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
	    if (noAAAAString.length() <= 4 ) {
            result = noAAAAString;
	    } else {
		    valueHex = noAAAAString.substring(noAAAAString.length() -4, noAAAAString.length());
		    System.err.println(valueHex);
		    valueDec = Integer.parseInt(valueHex,16);
		    // Dividing by 0.01 multiplies by one hundred as a double: 0x0002 = 2 gives 200.0, and
		    // 0xFFFF gives about 6553500.
		    value = valueDec / 0.01;
		    result = String.valueOf(value);
	    }
	}
	} catch (Exception e) { 
	    result = "Error";
	}

	return result;
    }

}
