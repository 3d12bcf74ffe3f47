/*
 * Static helpers that turn hex or decimal reply text into display values and trouble code lists.
 * The state decoders map small numbers to names and fall back to "Invalid Data". The scaling
 * decoders read hex, apply a constant and return the result as text. The three DTC parsers read
 * the first count entries of a list into TroubleCodes. On any failure they report the message
 * through the activity's error dialog on the UI thread and return what they had built so far.
 */
package com.al.obdroad.command;

import com.al.obdroad.activity.BaseActivity;
import com.al.obdroad.model.TroubleCodes;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * decodes command responses
 */

public class PidDecoder {

    /**
     * Parses the reply as decimal, so "03" gives COENG_RUNNING and "6" gives "Invalid Data";
     * non-numeric text throws NumberFormatException to the caller.
     */
    public static String decodeEngineStatus(String response){

        String code = "Invalid Data";
        int engineStateCode = Integer.parseInt(response);

        if (engineStateCode == 0){
            code = "COENG_STANDBY";
        } else if (engineStateCode == 1){
            code = "COENG_READY";
        }else if (engineStateCode == 2){
            code = "COENG_CRANKING";
        }else if (engineStateCode == 3){
            code = "COENG_RUNNING";
        }else if (engineStateCode == 4){
            code = "COENG_STOPPING";
        }else if (engineStateCode == 5){
            code = "COENG_FINISH";
        }

        return code;
    }

    /**
     * count is the number of entries to read from response. If it is larger than the list, the
     * loop stops with an exception and the entries read so far are returned.
     */
    public static ArrayList<TroubleCodes> parseDtcList(List<String> response, int count, final BaseActivity activity) {

        ArrayList<TroubleCodes> list = new ArrayList<>();

        try{
            for (int i = 0; i<count; i++){

                TroubleCodes codes = new TroubleCodes();
                // Drops the last two characters and puts P in front: "012300" gives "P0123". An
                // entry shorter than two characters throws, which stops the loop.
                codes.setErrorCode("P"+response.get(i).substring(0, response.get(i).length()-2));
                codes.setActiveCode(true);
                list.add(codes);

            }
        } catch (final Exception e){
            final String message = e.getMessage();
            // The dialog call is posted to the UI thread with runOnUiThread, so the partial list
            // is returned without waiting for it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showErrorDialog("onErrorCodeReceived", message);
                }
            });
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Unlike the engine and sync decoders, this one parses hex: "00" gives OFF, "01" gives ON, and
     * any other value gives "Invalid Data".
     */
    public static String decodeSwitchStatus(String response){

        String code = "Invalid Data";
        int switchState = Integer.parseInt(response, 16);

        if (switchState == 0){
            code = "OFF";
        } else if (switchState == 1){
            code = "ON";
        }

        return code;
    }

    public static ArrayList<TroubleCodes> parseDtcListWithStatus(List<String> response, int count, final BaseActivity activity) {

        ArrayList<TroubleCodes> list = new ArrayList<>();

        try{
            for (int i = 0; i<count; i++){

                TroubleCodes codes = new TroubleCodes();

                String res = response.get(i);
                // Only the low two bits of the first hex digit are kept, giving 0 to 3: 'C' is
                // 1100, so 0; '5' is 101, so 1.
                String firstDigit = toBinary(""+res.charAt(0));
                if (firstDigit.length() > 2) {
                    firstDigit = firstDigit.substring(firstDigit.length()-2);
                }

                int firstDigitInt = Integer.parseInt(firstDigit,2);

                // The code is P, then that digit, then the characters between the first one and
                // the last two: "C12308" gives "P0123". An entry needs at least three characters,
                // or substring throws.
                codes.setErrorCode("P"+firstDigitInt+res.substring(1, res.length()-2));
                String last2Char  = res;

                if (last2Char.length() > 2) {
                    last2Char = last2Char.substring(last2Char.length()-2);
                }

                String last2CharBin = toBinary(last2Char);
                // status byte padded to 8 bits
                String bin = StringUtils.leftPad(last2CharBin, 8, '0');

                // The last two characters are the status byte, and the code is active when either
                // of its top two bits is set: "08" pads to 00001000 and is inactive, while "48"
                // pads to 01001000 and is active.
                if(bin.startsWith("00")) {
                    codes.setActiveCode(false);
                } else {
                    codes.setActiveCode(true);
                }

                list.add(codes);

            }
        } catch (final Exception e){
            final String message = e.getMessage();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showErrorDialog("onErrorCodeReceived", message);
                }
            });
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Converts hex to binary without leading zeros, so "08" gives "1000"; non-hex input throws.
     */
    private static String toBinary(String input) {
        int in = Integer.parseInt(input, 16);
        return Integer.toBinaryString(in);
    }

    public static ArrayList<TroubleCodes> parseDtcListRaw(List<String> response, int count, final BaseActivity activity) {

        ArrayList<TroubleCodes> list = new ArrayList<>();

        try{
            for (int i = 0; i<count; i++){

                TroubleCodes codes = new TroubleCodes();
                // Each entry is used whole after P, with no characters dropped.
                codes.setErrorCode("P"+response.get(i));
                codes.setActiveCode(true);
                list.add(codes);

            }
        } catch (final Exception e){
            final String message = e.getMessage();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showErrorDialog("onErrorCodeReceived", message);
                }
            });
            e.printStackTrace();
        }

        return list;
    }

    public static String decodeSyncStatus(String response){

        String code = "Invalid Data";
        // Decimal parse in which only 0, 10, 20, 21 and 30 have names, so "14" gives "Invalid
        // Data".
        int syncState = Integer.parseInt(response);

        if (syncState == 0){
            code = "EPM_NO_SYNC";
        } else if (syncState == 10){
            code = "EPM_ALE_SYNC";
        }else if (syncState == 20){
            code = "EPM_CAS_SYNC";
        }else if (syncState == 21){
            code = "EPM_DIRSTALE_SYNC";
        }else if (syncState == 30){
            code = "EPM_FULL_SYNC";
        }

        return code;
    }

    public static String decodeTemperature(String hexValue) {
        int iNumber = Integer.parseInt(hexValue, 16);
        // Subtracts 2731.4 from the hex value, then divides by 10: 0x0B54 = 2900 gives about
        // 16.86.
        double dNumber = (iNumber + (-2731.4))/10.0;
        return String.valueOf(dNumber);
    }

    public static String decodeRailPressure(String hexValue) {
        int iNumber = Integer.parseInt(hexValue, 16);
        // Dividing by 0.01 multiplies by 100: 0x0A = 10 gives about 1000.
        double dNumber = iNumber/0.01;
        return String.valueOf(dNumber);
    }

    public static String decodeDivide100(String hexValue) {
        int iNumber = Integer.parseInt(hexValue, 16);
        // Divides by 100.0, so the decimals are kept: 0x1771 = 6001 gives 60.01.
        double dNumber = iNumber/100.0;
        return String.valueOf(dNumber);
    }

    public static String decodeInjectionQty(String hexValue) {
        int iNumber = Integer.parseInt(hexValue, 16);
        // 0x97 = 151 gives 3.02.
        double dNumber = iNumber/50.0;
        return String.valueOf(dNumber);
    }

    public static String decodeVolumeFlow(String hexValue) {
        int iNumber = Integer.parseInt(hexValue, 16);
        // Dividing by 0.1 multiplies by 10: 0x0F = 15 gives about 150.
        double dNumber = iNumber/0.1;
        return String.valueOf(dNumber);
    }

    public static String decodeVoltage(String hexValue) {
        int iNumber = Integer.parseInt(hexValue, 16);
        // 0x11 = 17 gives 3.4.
        double dNumber = iNumber/5.0;
        return String.valueOf(dNumber);
    }

    public static String decodeInteger(String hexValue) {
        int iNumber = Integer.parseInt(hexValue, 16);
        // Plain hex to decimal text: "1F" gives "31".
        return String.valueOf(iNumber);
    }

    public static String decodePercent(String hexValue) {
        int iNumber = Integer.parseInt(hexValue, 16);
        // 0x2000 = 8192 gives 100.0, so 8192 is full scale.
        double dNumber = iNumber/81.92;
        return String.valueOf(dNumber);
    }

    public static String decodeDutyCycle(String hexValue) {
        int iNumber = Integer.parseInt(hexValue, 16);
        // 0x1F40 = 8000 gives 80.0.
        double dNumber = iNumber/100.0;
        return String.valueOf(dNumber);
    }

    public static String decodeDivide2(String hexValue) {
        int iNumber = Integer.parseInt(hexValue, 16);
        // 0x15 = 21 gives 10.5.
        double dNumber = iNumber/2.0;
        return String.valueOf(dNumber);
    }
}
