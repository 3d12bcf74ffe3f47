/*
 * Divides the last four hex digits of a cleaned reply by one hundred, the same scaling as the
 * integer percent reader. NODATA and short replies pass through, and failures give "Error".
 */
package com.al.obdroad.command;

import java.io.InputStream;
import java.io.OutputStream;

public class PercentReader extends ObdCommand {
    public PercentReader(String command, String description, String unit, String service, InputStream in, OutputStream out)  {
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

	// NODATA is tested before any "AAAA" removal or slicing, so it wins even when hex digits
	// follow it.
	if (noSpaceString.contains("NODATA")) {
        result = "NODATA";
	} else { 
	    noAAAAString =noSpaceString.replace("AAAA","");
	    if (noAAAAString.length() <= 4 ) {
                result = noAAAAString;
	    } else {
		// A value is parsed only when more than four characters remain, so at least one leading
		// character is always discarded here.
		valueHex = noAAAAString.substring(noAAAAString.length() -4, noAAAAString.length());
		System.err.println(valueHex);
		valueDec = Integer.parseInt(valueHex,16);
		// Divides by 100.0, so the fraction is kept: 0x01F5 = 501 gives 5.01.
		percent = valueDec / 100.0;
		result = String.valueOf(percent);
	    }
	}
	} catch (Exception e) { 
	    result = "Error";
	}

	return result;
    }

}
