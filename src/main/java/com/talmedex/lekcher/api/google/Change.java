/*
 * Room entity behind the single Change table that ChangeDatabase registers.
 */
package com.talmedex.lekcher.api.google;

import androidx.room.Entity;

@Entity
public class Change {
}
