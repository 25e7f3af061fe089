/*
 * Holds a page number and an optional quiz tag. hasQuizTag is true only while the tag is non-null.
 */
package com.talmedex.lekcher.api.nearby;

public class PageState {
		public int page;
		public String quizTag;

		PageState() {
		}

		public PageState(int page, String quizTag) {
			this.page = page;
			this.quizTag = quizTag;
		}

		public boolean hasQuizTag() {
			return (quizTag != null);
		}
	}
