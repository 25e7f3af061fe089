// Replacement for the Knife rich-text editor (io.github.mthli.knife), which no registry serves.
package io.github.mthli.knife;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the Knife rich-text editor, which no registry serves: an EditText that toggles
 * bold, italic, underline, strikethrough, bullet and quote spans on the selection, keeps an
 * undo/redo history of its text and writes its content as HTML. Only the members the app calls.
 */
public class KnifeText extends EditText {
    public static final int FORMAT_BOLD = 0x01;
    public static final int FORMAT_ITALIC = 0x02;
    public static final int FORMAT_UNDERLINED = 0x03;
    public static final int FORMAT_STRIKETHROUGH = 0x04;
    public static final int FORMAT_BULLET = 0x05;
    public static final int FORMAT_QUOTE = 0x06;

    /**
     * Each text change, typed or set, stores a full copy of the text here with no size limit,
     * while Knife keeps a bounded history.
     */
    private final List<CharSequence> history = new ArrayList<>();
    private int historyIndex;
    private boolean restoring;

    public KnifeText(Context context) {
        this(context, null);
    }

    /**
     * The attributes only reach EditText here; Knife's own settings, such as bullet and quote
     * colour or history size, are not read, so bullets and quotes keep the platform spans'
     * defaults.
     */
    public KnifeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearHistory();
        addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (restoring) return;
                while (history.size() > historyIndex + 1) history.remove(history.size() - 1);
                history.add(new SpannableStringBuilder(s));
                historyIndex = history.size() - 1;
            }

            @Override public void afterTextChanged(Editable s) {}
        });
    }

    public void bold(boolean valid) { style(valid, new StyleSpan(Typeface.BOLD), FORMAT_BOLD); }

    public void italic(boolean valid) { style(valid, new StyleSpan(Typeface.ITALIC), FORMAT_ITALIC); }

    public void underline(boolean valid) { style(valid, new UnderlineSpan(), FORMAT_UNDERLINED); }

    public void strikethrough(boolean valid) { style(valid, new StrikethroughSpan(), FORMAT_STRIKETHROUGH); }

    public void bullet(boolean valid) { paragraph(valid, new BulletSpan(), FORMAT_BULLET); }

    public void quote(boolean valid) { paragraph(valid, new QuoteSpan(), FORMAT_QUOTE); }

    public boolean contains(int format) {
        int start = getSelectionStart(), end = getSelectionEnd();
        for (Object span : getEditableText().getSpans(start, end, Object.class)) {
            if (formatOf(span) == format && getEditableText().getSpanStart(span) <= start
                    && getEditableText().getSpanEnd(span) >= end) {
                return true;
            }
        }
        return false;
    }

    public void clearFormats() {
        Editable text = getEditableText();
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            if (formatOf(span) != 0) text.removeSpan(span);
        }
    }

    public boolean undoValid() { return historyIndex > 0; }

    public boolean redoValid() { return historyIndex < history.size() - 1; }

    public void undo() { if (undoValid()) restore(--historyIndex); }

    public void redo() { if (redoValid()) restore(++historyIndex); }

    /** Clears the undo/redo history, keeping the current text as its start. */
    public void clearHistory() {
        history.clear();
        history.add(new SpannableStringBuilder(getText()));
        historyIndex = 0;
    }

    /**
     * Android's Html.toHtml writes the markup here, not Knife's own parser, so bullet and quote
     * tags follow the platform's format.
     */
    public String toHtml() {
        return Html.toHtml(getEditableText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
    }

    private void restore(int index) {
        restoring = true;
        setText(history.get(index));
        setSelection(length());
        restoring = false;
    }

    private static int formatOf(Object span) {
        if (span instanceof StyleSpan) {
            int style = ((StyleSpan) span).getStyle();
            return style == Typeface.BOLD ? FORMAT_BOLD : style == Typeface.ITALIC ? FORMAT_ITALIC : 0;
        }
        if (span instanceof UnderlineSpan) return FORMAT_UNDERLINED;
        if (span instanceof StrikethroughSpan) return FORMAT_STRIKETHROUGH;
        if (span instanceof BulletSpan) return FORMAT_BULLET;
        if (span instanceof QuoteSpan) return FORMAT_QUOTE;
        return 0;
    }

    private void style(boolean valid, Object span, int format) {
        apply(valid, span, format, getSelectionStart(), getSelectionEnd());
    }

    /** Bullet and quote cover the whole lines of the selection. */
    private void paragraph(boolean valid, Object span, int format) {
        String text = getEditableText().toString();
        int start = text.lastIndexOf('\n', Math.max(getSelectionStart() - 1, 0));
        int end = text.indexOf('\n', getSelectionEnd());
        apply(valid, span, format, start < 0 || getSelectionStart() == 0 ? 0 : start + 1,
                end < 0 ? text.length() : end);
    }

    private void apply(boolean valid, Object span, int format, int start, int end) {
        Editable text = getEditableText();
        if (valid) {
            if (start < end) text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return;
        }
        for (Object old : text.getSpans(start, end, Object.class)) {
            if (formatOf(old) != format) continue;
            int oldStart = text.getSpanStart(old), oldEnd = text.getSpanEnd(old);
            text.removeSpan(old);
            // The parts of the old span outside the selection keep their format.
            if (oldStart < start) text.setSpan(copy(old), oldStart, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            if (oldEnd > end) text.setSpan(copy(old), end, oldEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    private static Object copy(Object span) {
        if (span instanceof StyleSpan) return new StyleSpan(((StyleSpan) span).getStyle());
        if (span instanceof UnderlineSpan) return new UnderlineSpan();
        if (span instanceof StrikethroughSpan) return new StrikethroughSpan();
        if (span instanceof BulletSpan) return new BulletSpan();
        return new QuoteSpan();
    }
}
