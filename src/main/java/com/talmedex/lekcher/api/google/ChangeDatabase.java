/*
 * Room database for the Change entity at schema version 8, with the schema not exported.
 */
package com.talmedex.lekcher.api.google;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Change.class}, version = 8, exportSchema = false)
public abstract class ChangeDatabase extends RoomDatabase {
}
