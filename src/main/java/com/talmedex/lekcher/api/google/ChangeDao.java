/*
 * Room data access object type that ChangeDatabase_Impl lists for type converters.
 */
package com.talmedex.lekcher.api.google;

import androidx.room.Dao;

@Dao
public abstract class ChangeDao {
}
