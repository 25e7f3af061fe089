// Stand-in for the model download conditions (no registry serves them): nothing is downloaded here.
package com.google.firebase.ml.common.c;

public class b_2 {

    private b_2() {
    }

    public static class a_2 {

        /** A condition for the download; with no download here it changes nothing. */
        public a_2 b() {
            return this;
        }

        public b_2 a() {
            return new b_2();
        }
    }
}
