/*
 * Holds four strings and joins them with underscores, so ("a", "b", "c", "d") composes to a_b_c_d,
 * and toString returns the same text.
 */
package com.talmedex.lekcher.api.nearby;

public class CompositeKey implements SerializableMarker {
    String first;
    String second;
    String third;
    String fourth;

    public CompositeKey(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public String compose() {
        return first + "_" + second + "_" + third + "_" + fourth;
    }

    @Override
    public String toString() {
        return compose();
    }
}
