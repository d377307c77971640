/*
 * Checks the detection log: rows written before closeDatabase can still be read afterwards,
 * renewalVList drops rows whose package is not installed from both the returned list and the
 * store, and deleteVList removes a row by its id.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import static com.WellaVik.mVaccine.b2b2c.EngineFixture.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {
    @Test
    public void logRowsSurviveCloseAndRenewalDropsRemovedPackages() throws Exception {
        install(BAD);
        DBManager db = freshDb();
        // Only BAD is installed; the second row's package is never installed.
        db.insertVList("", BAD, "Trojan.A", "new");
        db.insertVList("", "com.example.gone", "Trojan.B", "new");
        db.closeDatabase();
        // Both rows must still be returned after closeDatabase, in insertion order, with the first
        // row carrying the virus name Trojan.A.
        ArrayList rows = db.getVList();
        assertEquals(2, rows.size());
        assertEquals("Trojan.A", ((Map) rows.get(0)).get(DBManager.COL_VIRUS));
        // One of the two rows belongs to an installed package, so renewal keeps 1 row and the
        // stored log must also drop to 1.
        ArrayList kept = db.renewalVList(app().getPackageManager(), rows);
        assertEquals(1, kept.size());
        assertEquals(1, db.getVList().size());
        // Deleting the kept row by its COL_ID leaves BAD no longer logged.
        db.deleteVList((String) ((Map) kept.get(0)).get(DBManager.COL_ID));
        assertFalse(db.checkVList(BAD));
    }
}
