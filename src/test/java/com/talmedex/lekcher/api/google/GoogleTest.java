/*
 * Checks two Google pieces under Robolectric. The Room database of change records must open,
 * create its `Change` table and read back a row written with raw SQL. Google file types must map
 * MIME types to PDF export addresses, and their open action must start a view intent on the file's
 * edit address.
 */
package com.talmedex.lekcher.api.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import androidx.room.Room;
import androidx.sqlite.db.SupportSQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {

    @Test
    public void changeDatabaseOpensAndCreatesItsTable() {
        // allowMainThreadQueries lets the test run queries on its own thread; without it Room
        // rejects database work on the main thread.
        ChangeDatabase db = Room.databaseBuilder(RuntimeEnvironment.getApplication(),
                ChangeDatabase.class, "changes").allowMainThreadQueries().build();
        // Asking for the writable database forces Room to open the file and create its tables
        // before the insert runs.
        SupportSQLiteDatabase sql = db.getOpenHelper().getWritableDatabase();
        // Writes with raw SQL and bound arguments instead of a DAO, so the insert only succeeds if
        // the table has exactly these column names.
        sql.execSQL("INSERT INTO `Change` (presentation_id, last_change_token, storage_id, alerted, did_updated)"
                + " VALUES (?, ?, ?, ?, ?)", new Object[] {7, "token", "drive-id", 0, 1});
        try (Cursor c = sql.query("SELECT presentation_id, storage_id FROM `Change`")) {
            assertTrue(c.moveToFirst());
            assertEquals(7, c.getLong(0));
            assertEquals("drive-id", c.getString(1));
        }
        db.close();
    }

    @Test
    public void fileTypesGiveExportAndOpenAddresses() {
        assertEquals("https://docs.google.com/presentation/d/F1/export?format=pdf",
                GoogleFileType.fromMimeType("application/vnd.google-apps.presentation").getExportType().buildUrl("F1"));
        assertEquals("https://docs.google.com/spreadsheets/d/F2/export?format=pdf",
                GoogleFileType.fromMimeType("application/vnd.google-apps.spreadsheet").getExportType().buildUrl("F2"));
        // A MIME type that is not a Google document type gives null, not a file type.
        assertNull(GoogleFileType.fromMimeType("application/pdf"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The open action starts an activity, so the test reads the started intent back from the
        // activity's shadow.
        GoogleFileType.fromMimeType("application/vnd.google-apps.spreadsheet").openType.open(activity, "F3");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://docs.google.com/spreadsheets/d/F3/edit", started.getDataString());
    }
}
