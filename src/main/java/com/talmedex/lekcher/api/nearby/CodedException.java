/*
 * A PresentationException built from a numeric code alone.
 */
package com.talmedex.lekcher.api.nearby;

public class CodedException extends PresentationException {

		public CodedException(int code) {
			super(code);
		}
	}
