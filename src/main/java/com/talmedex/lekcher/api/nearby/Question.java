/*
 * Models a quiz question with its answer options and converts it to and from JSON with the keys
 * id, text and options. A question may be linked to a Slide, which gives its position for
 * buildDisplayText. clone makes a deep copy of the options under a new id from
 * Slide.uniqueTimestamp, and equals and hashCode compare id, text and the options element by
 * element.
 */
package com.talmedex.lekcher.api.nearby;

import android.text.Html;
import android.util.Log;

import androidx.annotation.Nullable;

import com.talmedex.lekcher.api.Clipboard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quiz card model (question and answer options)
 */
public class Question implements Clipboard.ClipboardContent, Serializable {
    private final long id;
    private String text;
    private QuizOption[] options;
    /**
     * Package-visible and left unset by the constructors and fromJson, so whoever places the
     * question on a slide must assign it.
     */
    Slide slide;

    public Question(long id, String text, QuizOption[] options){
        this.id=id;
        this.options=options;
        this.text=text;
    }


    /**
     * Each entry of the options array is read as a string and parsed by QuizOption.fromJson; a
     * missing id, text or options key throws JSONException.
     */
    protected static Question fromJson(String jsonStringSerialized) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonStringSerialized);
        JSONArray optionsSer = jsonObject.getJSONArray("options");
        QuizOption[] options = new QuizOption[optionsSer.length()];
        for(int k=0;k<optionsSer.length(); k++){
            options[k]=QuizOption.fromJson(optionsSer.getString(k));
        }
        return new Question(jsonObject.getLong("id"),
                jsonObject.getString("text"),
                options);

    }


    @Override
    public Question clone() {
        // The copy gets a fresh id and no slide, so it is not equal to the source.
        Question question = new Question(Slide.uniqueTimestamp(), text,null);
        List<QuizOption> listOpts = new ArrayList<>( options.length);
        for(QuizOption quizOption : options){
            listOpts.add(quizOption.clone());
        }
        question.options = listOpts.toArray(new QuizOption[0]);
        return question;
    }

    @Nullable public QuizOption findOption(long optionUid) {
        for(QuizOption option : options){
            // Scans in order and returns the first option with a matching id, or null.
            if(option.getId()==optionUid) return option;
        }
        return null;
    }

    public QuizOption[] getOptions() {
        return options;
    }

    public int getSlot() {
        // last decimal digit of the id; values above 7 are shifted down by two
        long code = Math.abs(id%10);
        if(code>7) return (int) (code-2);
        return (int) code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Question that = (Question) o;
        // Options are compared element by element with their own equals, not by array identity.
        return id == that.id &&
                 Arrays.equals(options, that.options) &&
                Objects.equals(text, that.text);
    }

    public long getId() {
        return  id;
    }

    public String buildDisplayText() {
        // Without a slide the question is shown as number 1.
        int indexOfQuestion = this.slide!=null? this.slide.indexOfQuestion(id) :0;
        StringBuilder sb = new StringBuilder();
        sb.append("Question number ").append(indexOfQuestion + 1).append(": ");
        sb.append( "\n ").append( getText());
        int counter=0;
        QuizOption[] options = getOptions();
        for(QuizOption option : options ){
            // Html.fromHtml turns option markup into plain text, and the separator goes between
            // options only; two options give "Answer number 1:A...or...\r\nAnswer number 2:B".
            sb.append("Answer number ").append(++counter).append(":").append(Html.fromHtml(option.getText()));
            if(counter<options.length) sb.append("...or...\r\n");
        }
        Log.d("Question", sb.toString());
        return sb.toString();
    }

    public String getText() {
        return text;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal questions get equal hash codes.
        int result = Objects.hash(id, text);
        result = 31 * result + Arrays.hashCode(options);
        return result;
    }

    public void setOptions(QuizOption[] options) {
        this.options = options;
    }

    public void setText(String text) {
        this.text = text;
    }


    protected JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("id",id);
        root.put("text",text);
        JSONArray optionsSer = new JSONArray();
        // Writes each option as a JSON object produced by QuizOption.toJson.
        for(QuizOption option: options) optionsSer.put(option.toJson());
        root.put("options",optionsSer);
        return root;
    }
}
