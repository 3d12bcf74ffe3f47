/*
 * Returns the last four hex digits of a cleaned reply as a plain decimal integer. Space and "AAAA"
 * stripping, NODATA, short replies and "Error" behave as in the scaled readers.
 */
package com.al.obdroad.command;

import java.io.InputStream;
import java.io.OutputStream;

public class RawIntReader extends ObdCommand {
    public RawIntReader(String command, String description, String unit, String service, InputStream in, OutputStream out) {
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
		// No scaling is applied, so 0x01F5 prints as "501" with no decimal point, unlike the
		// double-based readers, which print e.g. "5.01".
		result = String.valueOf(valueDec);
	    }
	}
	} catch (Exception e) { 
	    result = "Error";
	}

	return result;
    }

}
