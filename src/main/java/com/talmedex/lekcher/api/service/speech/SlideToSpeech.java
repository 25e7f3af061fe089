/*
 * Reads a presentation slide or a quiz question aloud with Android TextToSpeech, optionally
 * translating it first into the device language with Firebase ML Kit. A caller registers a request
 * tied to a fragment, and the fragment's lifecycle observer starts speakRequest. speakRequest
 * creates the engine lazily, extracts the text on a one-thread executor, and then either speaks
 * the text directly or runs it through language identification, model download and translation.
 * Requests stay in the requests map by id until setStatus ends them, and every status goes through
 * mainHandler to the single StatusListener.
 */
package com.talmedex.lekcher.api.service.speech;

import static com.talmedex.lekcher.api.service.speech.SlideToSpeech.SpeechStatus.ERROR;
import static com.talmedex.lekcher.api.service.speech.SlideToSpeech.SpeechStatus.FINISHED;
import static com.talmedex.lekcher.api.service.speech.SlideToSpeech.SpeechStatus.STARTED;
import static com.talmedex.lekcher.api.service.speech.SlideToSpeech.SpeechStatus.TEXT_STRIP;
import static com.talmedex.lekcher.api.service.speech.SlideToSpeech.TextMode.RAW_TEXT;
import static com.talmedex.lekcher.api.service.speech.SlideToSpeech.TextMode.TRANSLATED_TEXT;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.talmedex.lekcher.api.nearby.InstrumentLog;
import com.talmedex.lekcher.api.nearby.JobThreadFactory;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.SlideSet;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentification;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Acts as the engine's init listener, so onInit runs once the TextToSpeech created in speakRequest
 * is ready.
 */
public class SlideToSpeech implements TextToSpeech.OnInitListener {

    private static String logTag = SlideToSpeech.class.getSimpleName();
    /**
     * A no-argument Handler binds to the looper of the thread that builds this object, so listener
     * callbacks run on that thread.
     */
    private Handler mainHandler = new Handler();
    private TextToSpeech tts;
    private FirebaseTranslator translator;
    private StatusListener listener;
    private final Context context;
    /**
     * Holds the id of the most recently registered request. onInit resumes it once the engine is
     * ready, and speakRequest clears it when the engine already exists.
     */
    private String pendingId;

    /**
     * Maps the engine's utterance id, which is the request id passed to speak, back to a request.
     * These callbacks only post a status to the listener and don't go through setStatus, so they
     * change neither status nor finished.
     */
    private final UtteranceProgressListener utteranceListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String s) {
            Log.e(logTag, "UtteranceProgressListener: onStart");
            // A stopped or ended request has left the map, so get yields null here and
            // deliverStatus drops the update.
            SpeechRequest request = requests.get(s);
            SlideToSpeech.this.notifyStatus(request, STARTED);

        }

        @Override
        public void onDone(String s) {
            Log.e(logTag, "UtteranceProgressListener: onDone");
            SpeechRequest request = requests.get(s);
            SlideToSpeech.this.notifyStatus(request, FINISHED);
        }

        @Override
        public void onError(String s) {
            Log.e(logTag, "UtteranceProgressListener: onError");
            SpeechRequest request = requests.get(s);
            SlideToSpeech.this.notifyStatus(request, ERROR);
        }
    };

    /**
     * Has a single thread, so text extraction and every translation step run one at a time in
     * submission order.
     */
    private final ThreadPoolExecutor executor;
    /**
     * Static, so ids are unique across all instances in the process; the pre-increment makes the
     * first id "1".
     */
    private static int idCounter = 0;
    private static String nextId() {
        return String.valueOf(++idCounter);
    }
    /**
     * Holds only live requests: setStatus removes a request on FINISHED or ERROR, and stop removes
     * it before anything else.
     */
    private HashMap<String, SpeechRequest> requests;

    /**
     * Represents one speak job. Exactly one of slide or question is set, and the target language
     * comes from the device locale at creation. The source activity and fragment are held only
     * through weak references.
     */
    public static class SpeechRequest {
        public String id;
        private Question question;
        private SlideSet slide;
        public SpeechStatus status;
        private String strippedText;
        private String languageTag;
        public Exception error;
        private Locale locale;
        public boolean finished;
        private Integer languageCode;
        private TextMode textMode;
        private WeakReference<FragmentActivity> activityRef;
        private WeakReference<Fragment> fragmentRef;

        /**
         * Gates every pipeline step. It returns false once the request is finished, when the
         * target language is unsupported, or when either reference was cleared by the pause
         * observer. It also returns false when the activity is destroyed or the fragment is
         * detached or removing. Only a fragment in STARTED or RESUMED counts as active.
         */
        private boolean isActive() {
            if (activityRef == null) {return false;}
            if (fragmentRef == null) {return false;}
            if (finished) {return false;}
            if (languageCode == null) {return false;}
            FragmentActivity sourceActivity = activityRef.get();
            if ((sourceActivity == null) || sourceActivity.isDestroyed()) return false;
            Fragment sourceFragment = fragmentRef.get();
            if ((sourceFragment == null) || sourceFragment.isDetached() || sourceFragment.isRemoving()) {
                return false;
            }
            Lifecycle.State state = sourceFragment.getLifecycle().getCurrentState();
            return ((state == Lifecycle.State.RESUMED) || (state == Lifecycle.State.STARTED));
        }

        /**
         * Returns the target language named in its own language, e.g. a French locale gives
         * "français", or null when there is no translation code.
         */
        @Nullable
        public  String getLanguageName(){
            if (languageCode != null) {
                return locale.getDisplayLanguage(locale);
            }
            return null;
        }

        private SpeechRequest(FragmentActivity activity, Fragment fragment, TextMode textMode) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
            id = SlideToSpeech.nextId();
            this.locale = LocaleHelper.getLocale();
            // Null when FirebaseTranslateLanguage doesn't know the locale's language; isActive
            // then returns false, so registerRequest returns null.
            this.languageCode = FirebaseTranslateLanguage.languageForLanguageCode(locale.getLanguage());
            this.textMode = textMode;
        }

        private SpeechRequest(SlideSet slide, FragmentActivity activity, Fragment fragment, TextMode textMode) {
            this(activity, fragment, textMode);
            this.slide = slide;
        }

        private SpeechRequest(Question question, FragmentActivity activity, Fragment fragment, TextMode textMode) {
            this(activity, fragment, textMode);
            this.question = question;
        }
    }

    public enum SpeechStatus {
        READY, DISABLED, PREPARING, STARTED, FINISHED, ERROR,
        TEXT_STRIP, MODEL_DOWNLOAD
    }

    public interface StatusListener {
        void onStatusChanged(SpeechRequest request, SpeechStatus status);
    }

    /**
     * RAW_TEXT speaks the extracted text as it is; TRANSLATED_TEXT identifies the text's language
     * and first translates it into the request's target language.
     */
    public enum TextMode {
        RAW_TEXT, TRANSLATED_TEXT
    }

    /**
     * Returns the id to pass to stop, or null if the device language is unsupported or the
     * fragment isn't started.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Nullable
    public String startQuestion(Question question, FragmentActivity sourceActivity, Fragment sourceFragment, TextMode textMode) {
        SpeechRequest request = new SpeechRequest(question, sourceActivity, sourceFragment, textMode);
        return registerRequest(request);
    }

    /**
     * Works like startQuestion, but takes the text from the slide's PDF page.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Nullable
    public String startSlide(SlideSet slide, FragmentActivity sourceActivity, Fragment sourceFragment, TextMode textMode) {
        SpeechRequest request = new SpeechRequest(slide, sourceActivity, sourceFragment, textMode);
        return registerRequest(request);
    };

    private SlideToSpeech(Context context){
        this.context = context;
        // PdfBox-Android needs this setup with a context before SlideTextCallable loads a
        // document.
        com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(context);
        executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(
                1, new JobThreadFactory());
        requests = new HashMap<String, SpeechRequest>();
    };

    private void reportError(SpeechRequest request, Exception exception) {
        this.setStatus(request, ERROR, exception);
    }

    /*****************************************************************************************
     *  TextToSpeech engine management
     *****************************************************************************************/

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onInit(int status) {
        // Called before the status check; an engine that isn't bound (a failed init) gives null.
        Set<Locale> locales = tts.getAvailableLanguages();
        if (locales != null) {
            for (Locale l:locales){
                Log.e(logTag, "Locale " + l.toString());
            }
        }
        if (status == TextToSpeech.SUCCESS) {
            Log.e(logTag, "Initiated");
            int result;
            Locale languageLoc = LocaleHelper.getLocale();
            // The engine speaks in the device locale. If that locale's data is missing or
            // unsupported, the utterance listener is never attached and the pending request is not
            // resumed.
            result = tts.setLanguage(languageLoc);
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(logTag, "Language not supported");
            } else {
                Log.e(logTag, "Set Language");
                tts.setOnUtteranceProgressListener(utteranceListener);
                // This second pass through speakRequest finds tts set, so it takes the extraction
                // branch.
                String id = pendingId;
                if (id != null) {
                    SpeechRequest request = requests.get(id);
                    if (request != null) {
                        speakRequest(request);
                    }
                }
            }

        } else {
            Log.e(logTag, "Init failed");
        }
    }

    private void markPreparing(SpeechRequest request) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        setStatus(request, SpeechStatus.PREPARING, null);
    }

    /**
     * Extracts the text of one PDF page of the presentation's resource file, the page number being
     * slide.getPageCount(); runs on the executor.
     */
    private class SlideTextCallable implements Callable<String> {

        private SlideSet slide;

        SlideTextCallable(SlideSet slide) {
            this.slide = slide;
        }

        /**
         * Removes each comma-space-CRLF sequence, then every remaining LF, so "Body, \r\nmore"
         * becomes "Bodymore" while "a\r\nb" becomes "a\rb".
         */
        private String stripLineBreaks(String line) {
            line = line.replaceAll(", \r\n","");
            line = line.replaceAll("\n","");
            return line;
        }

        public String call() throws IOException  {
            Log.d(logTag, "Stripping text for slide " + slide.getPageCount());

            String result = "";
            com.tom_roush.pdfbox.pdmodel.PDDocument document = com.tom_roush.pdfbox.pdmodel.PDDocument.load(slide.getPresentation()
                    .getResource().getFile());
            try {
                com.tom_roush.pdfbox.text.PDFTextStripper stripper = new com.tom_roush.pdfbox.text.PDFTextStripper();

                // The start and end page are the same, so only that one page is read; PDFBox
                // numbers pages from 1.
                stripper.setStartPage(slide.getPageCount());
                stripper.setEndPage(slide.getPageCount());
                // A tab marks line ends so the split below can find them, and each piece is
                // re-joined with CRLF: "Title\tBody\t" yields "Title\r\nBody\r\n". Tabs already in
                // the page text split lines too.
                stripper.setLineSeparator("\t");

                // Orders the text by its position on the page rather than by content-stream order.
                stripper.setSortByPosition(true);

                StringBuilder sb = new StringBuilder();
                String extracted = stripper.getText(document);
                String[] textLines = extracted.split(stripper.getLineSeparator());
                for(String line:textLines){
                    line = stripLineBreaks(line);
                    sb.append(line);
                    sb.append("\r\n");
                    Log.d(logTag,"********************************************************************");
                    Log.d(logTag, line);
                    Log.d(logTag,"********************************************************************");
                }
                result = sb.toString();
            }  finally {
                // The document is closed even if extraction throws; a close failure is only
                // logged, so it replaces neither the result nor the original exception.
                if (document != null) {
                    try {
                        document.close();
                    } catch (IOException e) {
                        Log.e("PdfBox-Android-Sample", "Exception thrown while closing document", e);
                    }
                }
            }
            return result;
        }
    }

    private class QuestionTextCallable implements Callable<String> {

        private Question question;

        QuestionTextCallable(Question question) {
            this.question = question;
        }

        public String call()  {
            Log.d(logTag, "Stripping text for question " + question.getText());

            String result = question.buildDisplayText();
            Log.d(logTag, result);
            return result;
        }
    }

    /**
     * Runs on the main thread through the activity-scoped listener in both text modes. It stores
     * the text and reports TEXT_STRIP, and only RAW_TEXT speaks from here; a failed extraction
     * ends the request with ERROR.
     */
    private void onStripComplete(SpeechRequest request, Task<String> task) {
        if (task.isSuccessful()) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

            setStatus(request,TEXT_STRIP, null);
            request.strippedText = task.getResult();
            if (request.textMode == RAW_TEXT) {
                Log.e(logTag, "RAW 1010");
                speakText(request, request.strippedText);
            }
        } else {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

            setStatus(request, ERROR, task.getException());
        }
    }

    /**
     * First translation step, run on the executor. Empty text ends the request (FINISHED if
     * extraction succeeded, ERROR otherwise) and returns no task; any other text goes to language
     * identification, which yields a language tag.
     */
    private Task<String> translateStripped(SpeechRequest request, Task<String> task) {
        FirebaseLanguageIdentification languageIdentifier = FirebaseNaturalLanguage.getInstance().getLanguageIdentification();
        request.strippedText = task.getResult();
        if (request.strippedText == null || request.strippedText.equals("")) {
            if (task.isSuccessful()) {
                InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

                setStatus(request, FINISHED, null);
            } else {
                InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

                setStatus(request, ERROR, task.getException());
            }
            return null;
        };
        Log.d(logTag, " ## Stripped text ## ");
        Log.d(logTag, request.strippedText);
        return languageIdentifier.identifyLanguage(request.strippedText);
    }

    /**
     * Turns the identified tag into a translation language code. A tag that
     * FirebaseTranslateLanguage doesn't know gives null, which buildTranslator reports as ERROR; a
     * missing tag or an inactive request ends the request as FINISHED.
     */
    private Integer detectLanguage(SpeechRequest request, Task<String> task) {
        if (!request.isActive()) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
            Log.e(logTag, "FINISHED 5");
            setStatus(request, FINISHED, null);
            return null;
        }
        request.languageTag = task.getResult();
        if (request.languageTag != null) {
            return FirebaseTranslateLanguage.languageForLanguageCode(request.languageTag);
        } else {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
            Log.e(logTag, "FINISHED 6");
            setStatus(request, FINISHED, null);
            return null;
        }
    }

    /**
     * Builds a translator from the detected language to the request's target language and stores
     * it in the shared translator field before starting the model download.
     */
    private Task<Void> buildTranslator(SpeechRequest request, Task<Integer> task) {
        if (!request.isActive()) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
            Log.e(logTag, "FINISHED 7");
            setStatus(request, FINISHED, null);
            return null;
        }
        Integer languageCode = task.getResult();
        if (task.isSuccessful() && (languageCode != null)) {
            FirebaseTranslatorOptions options = new FirebaseTranslatorOptions.Builder()
                    .setSourceLanguage(languageCode)
                    .setTargetLanguage(request.languageCode)
                    .build();
            translator = FirebaseNaturalLanguage.getInstance().getTranslator(options);
            // The model is downloaded only over Wi-Fi.
            FirebaseModelDownloadConditions conditions = new FirebaseModelDownloadConditions.Builder().requireWifi().build();
            return translator.downloadModelIfNeeded(conditions);
        } else {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
            Log.e(logTag, "FINISHED 8");
            // Reached for an unknown source tag, and also after detectLanguage has already set
            // FINISHED; in that second case setStatus ignores this ERROR.
            setStatus(request, ERROR, new Exception("Could not determine " +
                    "source language"));
        }
        return null;
    }

    /**
     * Translates the text stored earlier in request.strippedText, using whichever translator the
     * translator field holds now.
     */
    private Task<String> downloadTranslation(SpeechRequest request, Task<Void> task)  {
        if (!request.isActive()) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
            Log.e(logTag, "FINISHED 9");
            setStatus(request, FINISHED, null);
            return null;
        }
        return translator.translate(request.strippedText);
    }

    /**
     * Final check before speaking, since the fragment may have paused while the text was prepared.
     * QUEUE_FLUSH drops anything the engine is speaking or has queued, and passing the request id
     * as the utterance id lets utteranceListener find the request.
     */
    private void speakText(SpeechRequest request, String text)  {
        if (!request.isActive()) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
            Log.e(logTag, "FINISHED 10");
            setStatus(request, FINISHED, null);
            return;
        }
        tts.speak(text,TextToSpeech.QUEUE_FLUSH,null, request.id );
    }

    /**
     * The first call only creates the engine. Every later call, including the one from onInit,
     * clears pendingId and starts the pipeline.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void speakRequest(SpeechRequest request) {
        // The engine is created lazily; onInit() resumes the pending request.
        if (tts == null) {
            tts = new TextToSpeech(context, this);
        } else {
            pendingId = null;
            if (!request.isActive()) {
                InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
                Log.e(logTag, "FINISHED 3");
                setStatus(request, FINISHED, null);
                return;
            }
            new Handler(request.activityRef.get().getMainLooper()).post(() -> markPreparing(request));

            // A request with a slide reads its PDF page; otherwise the question's display text is
            // used.
            final Callable<String> callable =
                    (request.slide != null) ?
                        new SlideTextCallable(request.slide) :
                        new QuestionTextCallable(request.question);
            final Task<String> futureText = Tasks.call(executor, callable);

            // Because the listener is tied to the activity, it is removed when the activity stops,
            // and onStripComplete isn't called after that.
            futureText.addOnCompleteListener(
                    request.activityRef.get(),
                    (@NonNull Task<String> stripTask) -> onStripComplete(request, stripTask));

            // Translation chains off the same extraction task, so onStripComplete still runs and
            // reports TEXT_STRIP alongside it. Every later step runs on the executor, and any
            // failure reaches reportError, which has no effect if an earlier step already ended
            // the request.
            if (request.textMode == TRANSLATED_TEXT) {
                futureText
                        .continueWithTask(executor, (@NonNull Task<String> stripTask) -> translateStripped(request, stripTask))
                        .continueWith(executor, (@NonNull Task<String> text) -> detectLanguage(request, text))
                        .continueWithTask(executor, (@NonNull Task<Integer> languageCode) -> buildTranslator(request, languageCode))
                        .continueWithTask(executor, (@NonNull Task<Void> download) -> downloadTranslation(request, download))
                        .addOnSuccessListener((@NonNull String translated) -> speakText(request, translated))
                        .addOnFailureListener((@NonNull Exception e) -> reportError(request, e));
            }
        };
    }

    /**
     * Removes the request first, so its utterance callbacks find nothing and no longer reach the
     * listener. Unknown or already finished ids are ignored. tts.stop halts whatever the engine is
     * speaking, not only this request's utterance.
     */
    public void stop(String speechRequestId) {
        SpeechRequest request = requests.remove(speechRequestId);
        if (request == null || request.finished) {
            return;
        }
        if ((tts != null) && (tts.isSpeaking())) {
            tts.stop();
        }
        Log.e(logTag, "FINISHED 2");
        setStatus(request, FINISHED, null);
    }

    /****************************************************
     * Status Management
     ****************************************************/

    private synchronized void notifyStatus(SpeechRequest request, SpeechStatus status) {
        // Posting means listeners always get status updates on mainHandler's thread, in the order
        // notifyStatus was called.
        Runnable runnable = () -> this.deliverStatus(request, status);
        mainHandler.post(runnable);
    }

    /**
     * The only place request.status is written. Once a request is finished, any later change is
     * ignored, and FINISHED or ERROR sets finished and drops the request from the map. For
     * example, a pipeline step that sets FINISHED after a pause makes a later reportError do
     * nothing.
     */
    private synchronized void setStatus(SpeechRequest request, SpeechStatus status, @Nullable Exception e) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        if (request.finished) {
            return;
        }
        Log.d(logTag, "Status change to " + status.name());
        request.error = e;
        if ((status == FINISHED) || (status == ERROR)) {
            request.finished = true;
            requests.remove(request.id);
        }
        request.status = status;
        notifyStatus(request, status);
    }

    /**
     * Checks the LocaleHelper language code against the translation languages; when it has none,
     * registerRequest refuses every request, RAW_TEXT included.
     */
    private boolean isLanguageSupported() {
        String language = LocaleHelper.getLanguageCode();
        Integer languageCode = FirebaseTranslateLanguage.languageForLanguageCode(language);
        return !(languageCode == null);
    }

    /**
     * Stores an active request, marks it pending for onInit and adds a lifecycle observer to the
     * fragment. Adding an observer to a STARTED or RESUMED lifecycle delivers ON_START at once,
     * which is how speakRequest first gets called.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Nullable
    private String registerRequest(SpeechRequest request) {
        String result = null;

        if (!isLanguageSupported()) {
            Log.d(logTag, "Device language is not supported for Translated TextToSpeech");
            return result;
        }

        if (request.isActive()) {
            requests.put(request.id, request);
            pendingId = request.id;
            LifecycleObserver observer = new LifecycleObserver() {

                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                public void startListener() {
                    speakRequest(request);
                }

                // On pause, the engine is stopped and the observer detached. Clearing the
                // references makes isActive false, so pipeline steps still in flight end the
                // request as FINISHED.
                @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                public void stopListener() {
                    if (tts != null) {
                        tts.stop();
                    }
                    if (request.fragmentRef != null) {
                        Fragment fragment = request.fragmentRef.get();
                        if (fragment != null) {
                            fragment.getLifecycle().removeObserver(this);
                            request.fragmentRef.clear();
                            request.fragmentRef = null;
                        }
                    }
                    if (request.activityRef != null) {
                        FragmentActivity activity = request.activityRef.get();
                        if (activity != null) {
                            activity.getLifecycle().removeObserver(this);
                            request.activityRef.clear();
                            request.activityRef = null;
                        }
                    }
                }
            };

            Fragment fragment = request.fragmentRef.get();
            if (fragment != null) {
                fragment.getLifecycle().removeObserver(observer);
                Lifecycle.State state = fragment.getLifecycle().getCurrentState();
                Log.d(logTag, "Fragment status: " + state.name());
                fragment.getLifecycle().addObserver(observer);
            }
            result = request.id;
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static SlideToSpeech create(Context context){
        return new SlideToSpeech(context);
    };

    /**
     * Drops an update when no listener is set or the request is null, the latter when an utterance
     * id is no longer in the map.
     */
    private void deliverStatus(SpeechRequest request, SpeechStatus status) {
        if ((listener != null) && (request != null)) {
            listener.onStatusChanged(request, status);
        }
    }

    /**
     * Holds one listener at a time; the field is read when a posted update runs, so updates posted
     * before a replacement go to the new listener.
     */
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }


}
