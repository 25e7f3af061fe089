/*
 * Reads the first entry of the device's ordered locale list from the system-wide configuration,
 * returning either the whole locale or only its language code.
 */
package com.talmedex.lekcher.api.service.speech;

import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

public class LocaleHelper {

    public static String getLanguageCode() {
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
    }

    public static Locale getLocale() {
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
    }
}
