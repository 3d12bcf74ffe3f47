/*
 * Calls PidDecoder's static methods directly on hex strings written in the test, with no device or
 * stream involved, and checks the text or TroubleCodes list each one returns.
 */
package com.al.obdroad.command;

import com.al.obdroad.model.TroubleCodes;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** PidDecoder's state names, scalings and trouble-code lists on values made here. */
public class PidDecoderTest {

    @Test
    public void statesMapKnownCodesAndFlagTheRest() {
        // A code outside a method's known set comes back as the text Invalid Data rather than
        // failing, as the inputs 6 and 0A show.
        assertEquals("COENG_RUNNING", PidDecoder.decodeEngineStatus("3"));
        assertEquals("Invalid Data", PidDecoder.decodeEngineStatus("6"));
        assertEquals("EPM_FULL_SYNC", PidDecoder.decodeSyncStatus("30"));
        assertEquals("ON", PidDecoder.decodeSwitchStatus("01"));
        assertEquals("Invalid Data", PidDecoder.decodeSwitchStatus("0A"));
    }

    @Test
    public void scalingsFollowTheirFormulas() {
        // The inputs are hex, and the expected values fit these sums: 0x0BB8 = 3000 / 10 - 273.14
        // = 26.86; 0x05 × 100 = 500; 0x2000 = 8192 / 81.92 = 100; 0x11 = 17 / 5 = 3.4; 0x97 = 151
        // / 50 = 3.02; 0x1771 = 6001 / 100 = 60.01; 0x15 = 21 / 2 = 10.5.
        assertEquals(26.86, Double.parseDouble(PidDecoder.decodeTemperature("0BB8")), 0.001);
        assertEquals("500.0", PidDecoder.decodeRailPressure("05"));
        assertEquals("100.0", PidDecoder.decodePercent("2000"));
        assertEquals("3.4", PidDecoder.decodeVoltage("11"));
        assertEquals("3.02", PidDecoder.decodeInjectionQty("97"));
        assertEquals("60.01", PidDecoder.decodeDivide100("1771"));
        assertEquals("60.01", PidDecoder.decodeDutyCycle("1771"));
        assertEquals("10.5", PidDecoder.decodeDivide2("15"));
    }

    @Test
    public void statusByteSplitsActiveFromStoredCodes() {
        // Each entry is four code digits followed by a status byte. Status C8 yields an active
        // code and 00 a stored one, and the count argument 2 matches the list length.
        List<TroubleCodes> codes = PidDecoder.parseDtcListWithStatus(Arrays.asList("0123C8", "B12300"), 2, null);

        assertEquals(2, codes.size());
        assertEquals("P0123", codes.get(0).getErrorCode());
        assertTrue(codes.get(0).isActiveCode());
        assertEquals("P3123", codes.get(1).getErrorCode());
        assertFalse(codes.get(1).isActiveCode());
    }

    @Test
    public void rawAndPlainListsKeepOrDropTheStatus() {
        // The raw form takes four digits with no status byte, while the plain form drops the
        // trailing 00 status byte.
        assertEquals("P0420", PidDecoder.parseDtcListRaw(Arrays.asList("0420"), 1, null).get(0).getErrorCode());
        assertEquals("P0171", PidDecoder.parseDtcList(Arrays.asList("017100"), 1, null).get(0).getErrorCode());
    }
}
