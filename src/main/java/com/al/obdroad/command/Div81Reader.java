/*
 * Divides the last four hex digits of a cleaned reply by 81.92. NODATA, short replies and
 * exceptions are handled as in the other readers in this package.
 */
package com.al.obdroad.command;

import java.io.InputStream;
import java.io.OutputStream;

public class Div81Reader extends ObdCommand {
    public Div81Reader(String command, String description, String unit, String service, InputStream in, OutputStream out)  {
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
	double percent;
	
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
		// Only the trailing four digits count: for 4105012C the value read is 012C = 300, and the
		// leading digits are ignored.
		valueHex = noAAAAString.substring(noAAAAString.length() -4, noAAAAString.length());
		System.err.println(valueHex);
		valueDec = Integer.parseInt(valueHex,16);
		// 0x2000 = 8192 gives 100.0, and the highest value, 0xFFFF, gives just under 800.
		percent = valueDec / 81.92;
		result = String.valueOf(percent);
	    }
	}
	} catch (Exception e) { 
	    result = "Error";
	}

	return result;
    }

}
