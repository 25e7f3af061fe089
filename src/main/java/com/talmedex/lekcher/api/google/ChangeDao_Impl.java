package com.talmedex.lekcher.api.google;

import java.util.Collections;
import java.util.List;

/**
 * Room's implementation of ChangeDao: with no queries, it holds only the converter list Room
 * requires for ChangeDao, which is always empty.
 */
public final class ChangeDao_Impl extends ChangeDao {

    /**
     * No type converters are needed. The list returned is immutable.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
