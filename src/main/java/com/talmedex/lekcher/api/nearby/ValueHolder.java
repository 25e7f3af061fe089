package com.talmedex.lekcher.api.nearby;

/**
 * A mutable holder for a String value.
 */
public class ValueHolder {
	/** The string value held by this wrapper. */
	public String value;
}
