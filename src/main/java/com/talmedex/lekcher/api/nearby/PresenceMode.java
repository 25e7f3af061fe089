/*
 * Two presence modes. PdfPresentationLoader tags every presentation it builds with self.
 */
package com.talmedex.lekcher.api.nearby;

public enum PresenceMode {
	self,
	watched;
}
