/*
 * Saves three server-style steps, waits until a fresh DAO can see them, then looks up descriptions
 * by code with the language preference switched between reads. P0100 has two steps but appears
 * only once among the error codes, and its description is the text of step 0.
 */
package com.al.obdroad.database;

import com.al.obdroad.AldaApplication;
import com.al.obdroad.model.MasterDataDetails;
import com.al.obdroad.prefs.SharedPrefs;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Master data stored through the DAO and read back on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class MasterDataDaoTest {

    @Test
    public void savedStepsAreFoundByCodeAndLanguage() throws Exception {
        AldaApplication app = AldaApplication.getInstance();
        MasterDataDao dao = new MasterDataDao(app);
        dao.saveMasterData(Arrays.asList(step("P0100", "0", "Check the sensor", "Sensor pruefen"),
                step("P0100", "1", "Check the wiring", "Kabel pruefen"),
                step("P0200", "0", "Check the injector", "Injektor pruefen")));
        // read as the search provider does, through its own DAO: this one's connection is the save thread's
        List<String> codes = new MasterDataDao(app).getAllErrorCodes();
        // Polls up to 100 times at 20 ms intervals, about two seconds in all, until both codes are
        // visible. If they never appear, the assert below reports the last list read.
        for (int i = 0; i < 100 && codes.size() < 2; i++) {
            Thread.sleep(20);
            codes = new MasterDataDao(app).getAllErrorCodes();
        }

        assertEquals(Arrays.asList("P0100", "P0200"), codes);
        assertEquals("Check the sensor", dao.getMasterDetails("P0100").getErrorDescription());
        // Setting language selection to 2 makes the same lookup return the screenContentTextHI
        // text instead.
        SharedPrefs.putInt(app, "language_selection", 2);
        assertEquals("Sensor pruefen", dao.getMasterDetails("P0100").getErrorDescription());
        // An unknown code yields an object with an empty description rather than null; a null
        // result would make this line throw.
        assertEquals("", dao.getMasterDetails("P0999").getErrorDescription());
    }

    /** A step as the server sends it. */
    private static MasterDataDetails step(String code, String stepNo, String text, String hindi) {
        return new Gson().fromJson("{\"errorCode\":\"" + code + "\",\"flowStepNo\":\"" + stepNo
                + "\",\"screenContentText\":\"" + text + "\",\"screenContentTextHI\":\"" + hindi + "\"}",
                MasterDataDetails.class);
    }
}
