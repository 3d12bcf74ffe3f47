package com.al.obdroad.command;

import java.io.InputStream;
import java.io.OutputStream;

public class PercentReader extends ObdCommand {
    public PercentReader(String msg_hex, String Command_description, String recomendata_command, String respMode, InputStream in, OutputStream out)  {
        super(msg_hex, Command_description, recomendata_command, respMode,  in, out);
    }
     @Override
     public String readResponse() {
	String respons;
	String rawResponse;
	String noSpaceString;
	String noAAAAString;
	String ValueHexTwoBytes;
	int valueDec;
	double percent;
	
	rawResponse = super.readResponse();
	try {
	noSpaceString = rawResponse.replace(" ", "");
	System.err.println(noSpaceString);

	// A NODATA reply is returned as such without parsing.
	if (noSpaceString.contains("NODATA")) {
        respons = "NODATA";
	} else { 
	    noAAAAString =noSpaceString.replace("AAAA","");
	    // After every "AAAA" is removed, four digits or fewer are returned unparsed.
	    if (noAAAAString.length() <= 4 ) {
                respons = noAAAAString;
	    } else {
		// Only the last four hex digits are used, 0 to 65535.
		ValueHexTwoBytes = noAAAAString.substring(noAAAAString.length() -4, noAAAAString.length());
		System.err.println(ValueHexTwoBytes);
		valueDec = Integer.parseInt(ValueHexTwoBytes,16);
		// This is integer division before widening: 0x01F4 = 500 and 0x01F5 = 501 both give 5.0.
		percent = ((valueDec * 1)/100);
		respons = String.valueOf(percent);
	    }
	}
	} catch (Exception e) { 
	    // Null replies and non-hex digits also yield "Error".
	    respons = "Error";
	}

	return respons;
    }

}
