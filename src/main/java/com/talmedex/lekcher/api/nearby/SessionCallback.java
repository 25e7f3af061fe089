/*
 * Callbacks for session progress: status text, a file ready for an endpoint, completion and
 * errors.
 */
package com.talmedex.lekcher.api.nearby;

public interface SessionCallback {

		public void onStatus(String statusMessage);

		public void onFileReady(Session s, Endpoint endpoint);

		public void onComplete();

		public void onError(PresentationException e);
	}
