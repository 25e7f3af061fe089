package com.talmedex.lekcher.api.google;

import java.util.Collections;
import java.util.List;

/**
 * Supplies the converter list Room requires for ChangeDao; it is always empty.
 */
public final class DefaultTypeConverters extends ChangeDao {

    public static List<Class<?>> getTypeConverters() {
        return Collections.emptyList();
    }
}
