// Stand-in for the on-device natural-language service (no registry serves it): hands out language identification and translators that say they can't work here.
package com.google.firebase.ml.naturallanguage;

import com.google.firebase.ml.naturallanguage.translate.c_2;
import com.google.firebase.ml.naturallanguage.translate.d_2;

public class a_2 {

    private static final a_2 instance = new a_2();

    public static a_2 a() {
        return instance;
    }

    /** Language identification. */
    public com.google.firebase.ml.naturallanguage.languageid.a_2 c() {
        return new com.google.firebase.ml.naturallanguage.languageid.a_2();
    }

    /** A translator for the given source and target languages. */
    public c_2 d(d_2 options) {
        return new c_2(options);
    }
}
