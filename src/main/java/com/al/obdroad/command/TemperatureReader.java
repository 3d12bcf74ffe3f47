/*
 * Converts the last four hex digits of a cleaned reply to degrees Celsius. It uses the same
 * NODATA, short-reply and "Error" handling as the other readers.
 */
package com.al.obdroad.command;

import java.io.InputStream;
import java.io.OutputStream;

public class TemperatureReader extends ObdCommand {
    public TemperatureReader(String command, String description, String unit, String service, InputStream in, OutputStream out)  {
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
	double temperature;
	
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
		// tenths of a kelvin to degrees Celsius
		temperature = (valueDec - 2731.4) / 10;
		// 0x0B73 = 2931 gives roughly 19.96. Raw values below 2731.4 turn negative, e.g. 0 gives
		// about -273.14.
		result = String.valueOf(temperature);
	    }
	}
	} catch (Exception e) { 
	    result = "Error";
	}

	return result;
    }

}
