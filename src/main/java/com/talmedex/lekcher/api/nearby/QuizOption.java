/*
 * One answer option of a quiz, with a fixed id, text kept as HTML and a correct flag. It converts
 * to and from JSON using the keys id, text and is_correct.
 */
package com.talmedex.lekcher.api.nearby;

import android.text.Editable;
import android.view.inputmethod.BaseInputConnection;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class QuizOption implements Serializable {

		private final long id;
		private boolean correct;
		private String text;

		public QuizOption(long id, String text, boolean correct) {
			this.id = id;
			this.text = text;
			this.correct = correct;
		}

		public static QuizOption fromJson(String json) throws JSONException {
			JSONObject o = new JSONObject(json);
			// Throws JSONException when any of the three keys is missing or has the wrong type.
			return new QuizOption(o.getLong("id"), o.getString("text"), o.getBoolean("is_correct"));
		}

		@Override
		public QuizOption clone() {
			return new QuizOption(Slide.uniqueTimestamp(), text, correct);
		}

		public long getId() {
			return id;
		}

		public String getText() {
			return text;
		}

		public boolean isCorrect() {
			return correct;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || QuizOption.class != o.getClass()) return false;
			QuizOption that = (QuizOption) o;
			return id == that.id;
		}

		public void setCorrect(boolean isCorrect) {
			correct = isCorrect;
		}

		public synchronized void setText(Editable spanned) {
			// Works on a copy so the caller's Editable keeps its spans. Composing spans are
			// stripped before the HTML conversion so input-method state is not written into the
			// text.
			Editable text = Editable.Factory.getInstance().newEditable(spanned);
			BaseInputConnection.removeComposingSpans(text);
			this.text = Slide.HtmlUtils.toHtmlString(text);
		}

		public JSONObject toJson() throws JSONException {
			JSONObject o=new JSONObject();
			o.put("id", id);
			o.put("text", text);
			o.put("is_correct", correct);
			return o;
		}

		@Override
		public int hashCode() {
			// Folds the long id into an int by XORing its high and low halves, so id 1 hashes to
			// 1.
			return (int) (id ^ (id >>> 32));
		}
	}
