/*
 * Represents a slide with an id, a 1-based number and an array of questions. It reads and writes
 * the slide as JSON, keeps each question's back-reference to its slide, and edits the question
 * list by replacing the array. It also checks an answer against the correct options, and the
 * HtmlUtils helpers convert between HTML strings and Spanned text.
 */
package com.talmedex.lekcher.api.nearby;

import android.text.Html;
import android.text.Spanned;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.talmedex.lekcher.api.Clipboard;

public final class Slide implements Clipboard.ClipboardContent, Serializable {

    private final long id;
    private final int slideNumber;
    private Question[] questions;

    /**
     * A null questions array is replaced by an empty one, so the loops in the other methods can
     * iterate without a null check.
     */
    protected Slide(long id, int slideNumber, Question[] questions) {
        if (slideNumber <= 0) throw new RuntimeException("Slide numbers must start at 1");
        this.id = id;
        this.slideNumber = slideNumber;
        this.questions = questions;
        if (questions == null) this.questions = new Question[]{};
    }

    public static Slide fromJson(JSONObject slideObject) throws JSONException {
        long id = slideObject.getLong("id");
        int slideNumber = slideObject.getInt("slide_number");

        JSONArray qArray = slideObject.getJSONArray("questions");
        Question[] list = new Question[qArray.length()];
        // The slide is created before its questions so that each parsed question can point back to
        // it. The filled array is attached afterwards.
        Slide slide = new Slide(id, slideNumber, null);
        for (int o = 0; o < qArray.length(); o++) {
            list[o] = Question.fromJson(qArray.getString(o));
            list[o].slide = slide;
        }
        slide.questions = list;
        return slide;
    }

    private static long lastTimestamp;

    /**
     * If the clock reads the same millisecond as the previous call, the value is bumped by one: a
     * last value of 1000 and a current reading of 1000 give 1001. The 20 ms sleep makes the next
     * call normally see a later clock reading.
     */
    public static long uniqueTimestamp() {
        long t = System.currentTimeMillis();
        if (t == lastTimestamp) t++;
        lastTimestamp = t;
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignored) {
        }
        return t;
    }

    /**
     * A question with a nonzero id that matches an existing one replaces it in place and returns
     * early. An id of 0, or an id not found, appends the question by copying into an array one
     * element longer, so 3 questions become 4.
     */
    protected void addQuestion(Question question) {
        if (question.getId() != 0) {
            int i = 0;
            for (Question q : this.questions) {
                if (q.getId() == question.getId()) {
                    this.questions[i] = question;
                    return;
                }
                i++;
            }
        }
        Question[] tmp = this.questions;
        this.questions = new Question[tmp.length + 1];
        System.arraycopy(tmp, 0, this.questions, 0, tmp.length);
        this.questions[this.questions.length - 1] = question;
        question.slide = this;
    }

    public long getId() {
        return id;
    }

    @Nullable
    public Question findQuestion(long id) {
        for (Question q : questions)
            if (q.getId() == id) return q;
        return null;
    }

    /**
     * Two slides are equal exactly when their ids match, whatever their numbers or questions.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (Slide.class != obj.getClass()) return false;
        Slide other = (Slide) obj;
        return id == other.id;
    }

    /**
     * Returns the zero-based position of the first question with this id, or -1 if none matches.
     */
    public int indexOfQuestion(long id) {
        int ret = 0;
        for (Question q : questions) {
            if (q.getId() == id) return ret;
            ret++;
        }
        return -1;
    }

    public Question[] getQuestions() {
        return questions;
    }

    public int getSlideNumber() {
        return slideNumber;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, which keeps it
        // consistent with equals on id.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * For every question with this id, each correct option is stored as answer, so the last
     * correct option wins. found becomes true if answerId is one of the correct options. For
     * example, with A (id 1, correct) and B (id 2), an answerId of 2 gives answer A and found
     * false. If there is no correct option, answer stays null.
     */
    public AnswerMatch matchAnswer(long questionId, long answerId) {
        AnswerMatch ret = new AnswerMatch();
        if (questions == null) return ret;
        for (Question q : questions) {
            if (q.getId() == questionId) {
                for (QuizOption o : q.getOptions()) {
                    if (o.isCorrect()) {
                        ret.answer = o;
                        if (o.getId() == answerId) {
                            ret.found = true;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * List.remove drops the first element that Question.equals matches. An absent question leaves
     * the contents unchanged, but the array is still rebuilt.
     */
    protected void removeQuestion(Question question) {
        ArrayList<Question> remaining = new ArrayList<>();
        Collections.addAll(remaining, questions);
        remaining.remove(question);
        questions = remaining.toArray(new Question[remaining.size()]);
    }

    public void setQuestions(Question[] array) {
        questions = array;
    }

    /**
     * Uses the same id, slide_number and questions keys that fromJson reads.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("slide_number", slideNumber);
        JSONArray questionsArray = new JSONArray();
        for (Question q : questions) questionsArray.put(q.toJson());
        json.put("questions", questionsArray);
        return json;
    }

    public static class AnswerMatch {
        public QuizOption answer;
        public boolean found;
    }

    public static class HtmlUtils {
        public static Spanned toSpanned(String s) {
            // Html.fromHtml can leave trailing line breaks after paragraph markup, and these are
            // trimmed away.
            return (Spanned) trimTrailingWhitespace(Html.fromHtml(s));
        }

        /**
         * When search is absent, lastIndexOf returns -1 and the replace throws. The exception is
         * caught and the input is returned unchanged.
         */
        static String replaceLast(String s, String search, String replace) {
            try {
                StringBuilder sb = new StringBuilder(s);
                sb.replace(s.lastIndexOf(search), s.lastIndexOf(search) + search.length(), replace);
                return sb.toString();
            } catch (Throwable ignored) {
            }
            return s;
        }

        /**
         * Removes the last ltr paragraph opening tag and the last closing paragraph tag, so the
         * output of Html.toHtml for a single paragraph becomes bare inline HTML.
         */
        static String stripParagraphTags(String in) {
            in = replaceLast(in, "<p dir=\"ltr\">", "");
            in = replaceLast(in, "</p>", "");
            return in;
        }

        public static String toHtmlString(Spanned content) {
            String contentHtml = Html.toHtml(content);
            contentHtml = stripParagraphTags(contentHtml);
            // Line breaks that Html.toHtml inserts are removed, so the stored HTML stays on one
            // line.
            return contentHtml.replaceAll("[\n\r]", "");
        }

        /**
         * Walks back from the end past whitespace. For "ab  ", i stops at 1 and the result is
         * "ab". All-whitespace input ends with i at -1 and gives an empty sequence, and null gives
         * "".
         */
        public static CharSequence trimTrailingWhitespace(CharSequence source) {

            if (source == null) return "";

            int i = source.length();

            do {
                --i;
            } while (i >= 0 && Character.isWhitespace(source.charAt(i)));

            return source.subSequence(0, i + 1);
        }
    }
}
