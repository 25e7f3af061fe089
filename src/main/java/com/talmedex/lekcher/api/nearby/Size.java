/*
 * An immutable width and height pair that can be parsed from or printed as "WxH" text and is
 * compared by value.
 */
package com.talmedex.lekcher.api.nearby;

import android.content.Context;

import java.util.Objects;

 public final class Size {
		private final int width;
		private final int height;

		public Size(int width, int height) {
			this.width=width;
			this.height=height;
		}

		/**
		 * Creates a Size from the values obtained from the specified
		 * Context's Display object
		 */
		public static Size fromDisplay(Context context) {
			com.talmedex.libs.ui.device.DeviceInfo disp=com.talmedex.libs.ui.device.DeviceInfo.from(context);
			return new Size(disp.getScreenWidth(),disp.getScreenHeight());
		}

		private static NumberFormatException invalidSize(String s) {
			// Throws itself. Callers write throw invalidSize(s) so the compiler sees that the
			// branch ends.
			throw new NumberFormatException("Invalid Size: " + '"' + s + '"');
		}

		/**
		 * Parses Size from the specified string in form of `widthxheight`
		 * or `width*height`
		 */
		public static Size parse(String s) {
			Objects.requireNonNull(s, "string must not be null");
			// '*' is looked for first, so "3*4" gives 3 by 4, and "1920x1080" falls back to 'x'.
			// Text like "x5" fails parseInt on the empty width and is rethrown naming the whole
			// string.
			int index = s.indexOf('*');
			if(index<0) index = s.indexOf('x');
			if (index < 0) {
				throw invalidSize(s);
			}
			try {
				int width = Integer.parseInt(s.substring(0, index));
				int height = Integer.parseInt(s.substring(index + 1));
				return new Size(width, height);
			} catch (NumberFormatException e) {
				throw invalidSize(s);
			}
		}

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return width;
		}

		@Override
		public boolean equals(Object other) {
			if(other==null) return false;
			if(this==other) return true;
			if(!(other instanceof Size)) return false;
			Size that=(Size)other;
			return this.width==that.width && this.height==that.height;
		}

		@Override
		public int hashCode() {
			// Rotates the width by 16 bits and XORs in the height, so 1x1 gives 65536 ^ 1 = 65537.
			return (width << 16 | width >>> 16) ^ height;
		}

		@Override
		public String toString() {
			// Uses 'x', so parse accepts this output.
			return width + "x" + height;
		}
	}
