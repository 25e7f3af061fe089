/*
 * Manages presentations kept on local storage and the one live nearby session built from them.
 * Stored presentations are listed, loaded, imported, styled and deleted here. A presenter session
 * is opened and advertised through the advertiser, and an attendee session is joined through the
 * attendee engine. The current session sits in one nullable field; most operations reach it
 * through getSession or requireSession, which throw coded exceptions when it is absent, and engine
 * error callbacks clear it. Resource files go into a per-presentation directory, and each change
 * is mirrored into a single-entry metadata cache. Quiz answers, quiz validity and slide changes
 * are announced as events to registered listeners and as protocol messages to connected devices.
 */
package com.talmedex.lekcher.api.nearby;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import common.core.io.util.FileUtils;
import common.core.io.util.StreamUtils;
import common.core.logging.android.util.Logger;

import com.talmedex.lekcher.api.TApplication;
import com.talmedex.lekcher.api.compression.GzipCodec;
import com.talmedex.lekcher.api.compression.ZipUtils;
import com.talmedex.lekcher.api.events.Event;
import com.talmedex.lekcher.api.events.EventDispatcher;
import com.talmedex.lekcher.api.events.Listener;
import com.talmedex.lekcher.api.nearby.ResourceUrn.ResourceType;
import com.talmedex.lekcher.api.protocol.MessageBase;
import com.talmedex.lekcher.api.protocol.events.PresentationEvent;
import com.talmedex.lekcher.api.protocol.events.QuizEvent;
import com.talmedex.lekcher.api.protocol.events.ResourceEvent;
import com.talmedex.lekcher.api.protocol.message.attendee.QuizAnswersMessage;
import com.talmedex.lekcher.api.protocol.message.filetransfer.GraphTransferMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.QuizStatusMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.SessionStatusMessage;
import com.talmedex.lekcher.api.service.speech.SlideToSpeech;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.libs.ui.device.DeviceInfo;
import com.talmedex.libs.ui.utils.UiUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Builds on LocalStorage, which supplies the context, the per-presentation and per-mode
 * directories, the cache directory, JSON reading and directory deletion used below. The
 * constructor is private, so instances come from the Builder, and the shared instance is fetched
 * from the application object by getInstance.
 */
public class PresentationManager extends LocalStorage {

    /**
     * Created only in connect's onEndpointFound, so it stays null on a presenter device. Readers
     * treat null as no tracking: submitQuizAnswers does nothing and getQuizValidity reports VALID.
     */
    private StateTracker quizTracker;
    /**
     * Null while no session is open. createSession and onMetadataReceived set it;
     * invalidateSession and terminate clear it. Most readers copy it into a local before the null
     * check, so the check and the later use see the same object.
     */
    @Nullable
    private Session session;
    /**
     * Every event handed to postEvent is delivered through this dispatcher to the listeners added
     * with addListener.
     */
    private final EventDispatcher listeners = new EventDispatcher();

    /**
     * Unpacks the archive into the directory of this id and mode. createResource calls it in
     * watched mode for a contents archive received from a presenter.
     */
    public void importPresentation(long presentationId, PresenceMode type, @NonNull File zipFile) throws PresentationException, IOException {
        File targetDir = getPresentationDir(presentationId, type, true);
        ZipUtils.unzip(zipFile, targetDir);
    }

    /**
     * Our non-persistence state cache
     */
    private PresentationMetadata localCache;

    /**
     * Drives the attendee side: discovery and live listing, connecting to a presenter, downloading
     * presentation contents and asking for the current slide.
     */
    @NonNull
    private final AttendeeEngine sessionController;

    /**
     * Drives the presenter side: advertising a session and sending every protocol message that
     * goes through sendMessage.
     */
    @NonNull
    private final Advertiser viewerController;

    /**
     * Both engines receive this manager and the same session name, which may be null if the
     * Builder was never given one.
     */
    private PresentationManager(Context context, String sessionName) {
        super(context);
        sessionController = new AttendeeEngine(this, sessionName, this.context);
        viewerController = new Advertiser(this, sessionName, this.context);
    }

    /**
     * Access the session controller.
     *
     * @return the SessionController instance
     */
    public AttendeeEngine getSessionController() {
        // Exposes the attendee engine itself, so callers share the instance this manager drives.
        return sessionController;
    }


    /* * * * * * * * * *
     * Service interface
     * * * * * * * * * */

    public ResourceUrn openResource(String urn, PresenceMode origin) throws Exception {
        // Resolves a URN to a local file. A file that already exists is kept as is. A missing
        // presentation file is replaced by the contents ZIP. For any other type, the URN string
        // itself is used as a file name inside the directory whose id is the URN's revision.
        ResourceUrn resource = ResourceUrn.parse(urn);
        if (resource.getFile() == null || !resource.getFile().exists()) {
            if (resource.getType() == ResourceType.Presentation) {
                // contentsZip is set either by createSession or by createResource, and holds the
                // ZIP file rather than a directory. The checks below reject an unset, missing,
                // directory or zero-length value.
                resource.setFile(contentsZip);
                if (resource.getFile() == null) {
                    throw new Exception("Backing file ZIP is null ::openResource");
                } else if (!resource.getFile().exists()) {
                    throw new Exception("Backing file ZIP does not exists ::openResource");
                } else if (resource.getFile().isDirectory()) {
                    throw new Exception("Backing file is a directory ::openResource");
                } else if (resource.getFile().length() == 0L) {
                    throw new Exception("Backing file is empty ::openResource");
                }
            } else {
                // The revision is passed where a presentation id is expected, matching
                // removeResource, which compares the revision against the session's presentation
                // id. resolveInside throws if the URN string would leave that directory.
                resource.setFile(resolveInside(getPresentationDir(resource.getRevision(), origin, true), urn));
            }
        }
        return resource;
    }

    /**
     * local lists self-created presentations from storage, watched lists sessions previously
     * joined, and live runs discovery through the attendee engine.
     */
    public enum ListCategory {
        local,
        watched,
        live
    }

    /**
     * Result callback for saveStyleAsync; only one of the two methods is called per operation.
     */
    public interface OperationCallback {
        void onSuccess();
        void onFailure(Exception error);
    }

    /**
     * Created lazily by getSlideToSpeech and then reused.
     */
    private SlideToSpeech slideToSpeech;

    /**
     * Set at the start of connect. Its email is sent as the attendee identifier with quiz answers.
     */
    private Attendee attendee;

    /**
     * The archive served for presentation resources in openResource: built from resource files by
     * createSession, or the received archive stored by createResource.
     */
    private File contentsZip;

    /**
     * Parses presentations and sessions from storage; used by loadPresentationObject,
     * loadPresentations and onMetadataReceived.
     */
    private final PresentationParser loader = new PresentationParser(this);

    /**
     * Returns the persisted device identifier, drawing a random int only when the stored value is
     * 0. The value is written back every time, so later calls return the same number. For example,
     * stored 0 with a draw of 5821 saves 5821, and the next call returns 5821 without drawing. A
     * draw of 0 would be saved as 0, and the next call draws again.
     */
    private int generateSessionId() {
        int id = AppPreferences.getDeviceUniqueIdentifier();
        if (id == 0) {
            id = new Random().nextInt();
        }
        AppPreferences.setDeviceUniqueIdentifier(id);
        return id;
    }

    /**
     * Only live can report true, and only while the attendee engine is discovering. Local and
     * watched always report false.
     */
    public boolean supportsOrigin(ListCategory origin) {
        switch (origin) {
            case local:
                return false;
            case watched:
                return false;
            case live:
                return sessionController.isDiscovering();
            default:
                throw new RuntimeException("Invalid type " + origin);
        }
    }

    /**
     * Hands the page and listener to the attendee engine; the results reach the listener from
     * there, not from this method.
     */
    private void listLiveInto(int page, PresentationListListener listener) {
        sessionController.startSession(listener, page);
    }

    /**
     * Runs synchronously and tolerates a null listener. Unlike listWatched, it does not call
     * onStart and calls onLoaded even for an empty list. The metadata cache is cleared afterwards
     * on success and on failure alike.
     */
    private void listLocal(@Nullable PresentationListListener listener) {
        // The current stack frame is captured only when instrumentation is enabled, so a disabled
        // log costs no exception allocation.
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        try {
            List<TimeSource> presentations = loadPresentations(PresenceMode.self);
            if (listener != null) {
                listener.onLoaded(presentations);
                listener.onComplete();
            }
        } catch (PresentationException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e);
            }
        }
        clearCache();
    }

    /**
     * Needs a non-null listener. An empty result skips onLoaded but still ends with onComplete,
     * and a load failure ends with onError instead.
     */
    private void listWatched(PresentationListListener listener) {
        listener.onStart();
        try {
            List<TimeSource> presentations = loadPresentations(PresenceMode.watched);
            if (!presentations.isEmpty()) {
                listener.onLoaded(presentations);
            }
            listener.onComplete();
        } catch (PresentationException e) {
            e.printStackTrace();
            listener.onError(e);
        }
    }

    /**
     * Check if a presentation already exists.
     * @param presentationId the presentation ID
     * @param origin the presentation origin
     * @return true if this presentation is already available
     */
    private boolean hasPresentation(long presentationId, PresenceMode origin) {
        // A presentation counts as present only when its directory exists and contains the
        // manifest file named by the Manifest URN with a last part of -1. Any exception while
        // checking is logged and reported as absent.
        try {
            File dir = getPresentationDir(presentationId, origin, false);
            if (dir == null) {
                return false;
            }
            if (dir.exists()) {
                String fileName = ResourceUrn.buildUrn(ResourceType.Manifest, "dat", presentationId, 0L, 0, -1);
                File manifest = new File(dir, fileName);
                return manifest.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Changes the local session mode first and then broadcasts the same status byte to connected
     * devices. startPresentation uses 3 and terminate uses 4; connect also treats mode 3 as
     * started. Without a session it throws code 106 and sends nothing.
     */
    private void setSessionStatus(byte status) throws PresentationException {
        Session session = this.session;
        if (session == null) {
            throw new PresentationException(106);
        }
        session.setMode(status);
        SessionStatusMessage message = new SessionStatusMessage();
        message.setStatus(status);
        sendMessage(message);
    }

    /**
     * Clears whatever session is current at the time of the call; used by the engine error
     * callbacks.
     */
    private void invalidateCurrentSession() {
        invalidateSession(session);
    }

    /**
     * Clears the field only when the given session is the current one by equals. A null argument,
     * or a stale session from an earlier connection, leaves a newer current session in place.
     */
    private void invalidateSession(Session session) {
        logEvent("Invalidate session called");
        if (isDifferentSession(session)) {
            return;
        }
        this.session = null;
    }

    /**
     * Writes name, colour and badge into the cached metadata for this id. Any failure while
     * storing is wrapped as code 131 with the original message.
     */
    private void updateCache(long id, PresenceMode presenceMode, @Nullable String name, int colour, int badge) throws PresentationException {
        PresentationMetadata cache = getCache(id, presenceMode);
        try {
            cache.setStyle(name, colour, badge);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PresentationException(131, e.getMessage());
        }
    }

    /**
     * Compares both id and origin, so a watched copy with the same id does not match a self
     * presentation. It expects the session to hold a presentation.
     */
    private boolean isCurrentPresentation(long presentationId, PresenceMode origin) {
        Session session = this.session;
        boolean currentSession = false;
        if (session != null) {
            Presentation presentation = session.getPresentation();
            currentSession = presentation.getPresentationId() == presentationId && presentation.getOrigin() == origin;
        }
        return currentSession;
    }

    /**
     * Opens only self-created presentations and runs on the worker that openPresentationAsync
     * uses. Load failures go to the callback and stop here, and a missing presentation reports
     * code 110. The callback is optional throughout.
     */
    private void openPresentation(long presentationId,
                                  boolean clearOldState,
                                  SessionCallback callback,
                                  String title,
                                  UserInfo user,
                                  boolean registrationEnabled,
                                  boolean testMode,
                                  String place) {
        PresenceMode origin = PresenceMode.self;
        if (hasPresentation(presentationId, origin)) {
            Presentation presentation;
            try {
                // clearOldState is passed on as the loader's third argument, the same one
                // loadPresentation fixes to false.
                presentation = loadPresentationObject(presentationId, origin, clearOldState);
            } catch (PresentationException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(e);
                }
                return;
            }
            // The title typed in the setup (PresentationService passes it as
            // the name), so setName gives the session its title before it is created.
            presentation.setName(title);
            // createSession reports its own outcome through the same callback.
            createSession(presentation, user, callback, registrationEnabled, testMode, place);
        } else if (callback != null) {
            callback.onError(new PresentationException(110,
                "no presentation found with Id " + presentationId + " origin " + origin));
        }
    }

    /**
     * Like openPresentation, but for any origin and without creating a session. The loader's third
     * argument is always false, and the loaded object goes straight to the callback.
     */
    private void loadPresentation(long presentationId, PresenceMode origin, PresentationCallback callback) {
        if (hasPresentation(presentationId, origin)) {
            try {
                Presentation presentation = loadPresentationObject(presentationId, origin, false);
                if (callback != null) {
                    callback.onLoaded(presentation);
                }
            } catch (PresentationException e) {
                if (callback != null) {
                    callback.onError(e);
                }
                e.printStackTrace();
            }
        } else if (callback != null) {
            callback.onError(new PresentationException(110,
                "no presentation found with Id " + presentationId + " origin " + origin));
        }
    }

    /**
     * Status 3 is the started mode; it is stored on the session and broadcast to viewers.
     */
    public void startPresentation() throws PresentationException {
        setSessionStatus((byte) 3);
    }

    /**
     * requireSession throws a coded exception without declaring it, so a missing session lands in
     * the catch below like a send failure. Either way nothing is sent and the error is only
     * logged.
     */
    private void sendQuizAnswers(Slide question, String json) {
        try {
            requireSession();
            QuizAnswersMessage message = new QuizAnswersMessage();
            message.setQuizId(question.getId());
            message.setAttendeeUid(attendee.email);
            message.setJsonData(json);
            sessionController.sendToPresenter(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tracker records the answers and produces their JSON, which goes to the presenter through
     * sendQuizAnswers. Without a tracker, as on a presenter device, the submission is dropped.
     */
    public void submitQuizAnswers(Slide question, Map<Question, QuizOption> answers) {
        StateTracker tracker = quizTracker;
        if (tracker == null) {
            return;
        }
        // The lambda captures the question so the JSON given by the tracker is sent under that
        // quiz's id.
        tracker.markAnswered(question, answers, json -> sendQuizAnswers(question, json));
    }

    /**
     * Runs after the delay set up in terminate.
     */
    private void stopPresenting() {
        viewerController.reset();
    }

    /**
     * Ends the current session on either side. Status 4 is broadcast while a session exists; if
     * there is none, the exception is logged and the resets below still run. The attendee engine,
     * quiz tracker and answer registry are reset, and the session field is cleared last.
     */
    public void terminate() {
        logEvent("Terminate called");
        quizAnswers.clear();
        try {
            Session session = getSession();
            setSessionStatus((byte) 4);
            if (session.getType() == Session.SessionType.PRESENTER) {
                // For a presenter, the advertiser reset is posted 200 ms later on the main thread.
                // It therefore runs after the status-4 message was already handed to the
                // advertiser by setSessionStatus.
                new Handler(Looper.getMainLooper()).postDelayed(this::stopPresenting, 200L);
            }
        } catch (PresentationException e) {
            e.printStackTrace();
        }

        if (sessionController != null) {
            sessionController.reset();
        }
        if (quizTracker != null) {
            quizTracker.reset();
        }
        quizAnswers.clear();
        session = null;
    }

    private void logEvent(String message) {
        // Intentionally left empty.
    }

    /**
     * Copies the presentation's current name, colour and badge into the metadata cache. The
     * optional callback hears success or the coded failure.
     */
    private void saveStyle(Presentation presentation, OperationCallback callback) {
        try {
            updateCache(presentation.getPresentationId(),
                presentation.getOrigin(),
                presentation.getName(),
                presentation.getColor(),
                presentation.getBadge());
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (PresentationException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /**
     * A directory that cannot be found makes this return without calling the callback at all. Only
     * an actual deletion reports success. Exceptions are reported as code 139 wrapping the cause.
     */
    private void removeStoredPresentation(long id, PresenceMode origin, FileOperationListener callback) {
        try {
            File presentationDir = getPresentationDir(id, origin, false);
            if (presentationDir == null || !presentationDir.exists()) {
                return;
            }
            FileUtils.deleteDirectory(presentationDir);
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(new PresentationException(139, e));
            }
        }
    }

    /**
     * A slot number of -1 appends the resource to the slide set; any other number stores it at
     * that slot. When notify is set, listeners receive RESOURCE_ADDED_BY_PRESENTER. storeResource
     * passes the URN variant with notify on, and uploadGraph passes a fresh slot with notify off.
     */
    private void attachResource(ResourceUrn urn, SlideSet slide, int slideNumber, boolean notify) {
        if (urn == null) {
            throw new IllegalArgumentException("Resource cannot be null");
        }
        if (slide == null) {
            throw new IllegalArgumentException("Slide cannot be null");
        }
        if (slideNumber == -1) {
            slide.add(urn);
        } else {
            slide.put(slideNumber, urn);
        }
        if (notify) {
            postResourceEvent(ResourceEvent.RESOURCE_ADDED_BY_PRESENTER, urn);
        }
    }

    /**
     * Stops discovery immediately; closeOrigin uses it when the live list is closed.
     */
    private void clearSessionState() {
        sessionController.stopDiscoveryNow();
    }

    /**
     * Opens a presenter session for an already loaded presentation. It refuses with code 111 when
     * this same self presentation is the current one and is still being advertised. Otherwise it
     * replaces the session, prepares the contents ZIP, loads the quiz registry and starts
     * advertising.
     */
    private void createSession(Presentation presentation, UserInfo user, SessionCallback callback,
                               boolean registrationEnabled, boolean testMode, String place) {
        if (isCurrentPresentation(presentation.getPresentationId(), PresenceMode.self) && viewerController.isAdvertising() && callback != null) {
            callback.onError(new PresentationException(111));
            return;
        }
        // Translates advertiser events into callback calls. An error also drops the current
        // session, and onStarted means advertising began. onEndpointFound passes the session field
        // as it stands when the endpoint appears.
        NearbyEngine.EngineListener proxy = new NearbyEngine.EngineListener() {
            @Override
            public void onError(PresentationException error) {
                if (callback != null) {
                    callback.onError(error);
                }
                invalidateCurrentSession();
            }

            @Override
            public void onEndpointConnected(String message) {
                if (callback != null) {
                    callback.onStatus(message);
                }
            }

            @Override
            public void onAvailabilityChanged(boolean paused) {
                // not applicable
            }

            @Override
            public void onStarted() {
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onStopped() {
                // not applicable
            }

            @Override
            public void onEndpointFound(Endpoint endpoint) {
                if (callback != null) {
                    callback.onFileReady(session, endpoint);
                }
            }
        };
        // The new session replaces any previous one before anything is advertised, so the proxy
        // and the later steps see it.
        session = Session.create(presentation,
            user,
            DeviceInfo.from(context),
            registrationEnabled,
            testMode,
            place);
        try {
            // A failure to build the ZIP is only logged; contentsZip then keeps its previous value
            // and openResource reports a missing or empty file later.
            contentsZip = ensureContentsZip(presentation.getPresentationId(), presentation.getOrigin(), "pres_contents_" + presentation.getPresentationId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The answer registry is loaded from the new session before advertising begins, and
        // advertising then reports back through the proxy.
        quizAnswers.load(session);
        viewerController.beginAdvertising(session, proxy);
    }

    /**
     * Encode the current session into a token.
     * @return the token
     * @throws PresentationException if something goes wrong
     */
    String fetchSessionToken() throws PresentationException {
        // Encodes the current session together with the persisted device identifier. It throws
        // code 105 without a session and code 132 when encoding yields null.
        Session session = this.session;
        if (session == null) {
            throw new PresentationException(105);
        }
        String sid = session.toEncodedName(generateSessionId());
        if (sid == null) {
            throw new PresentationException(132);
        }
        return sid;
    }

    /**
     * The opened stream is closed by saveResource once it has been copied.
     */
    File copyResource(File dir, String name, File source) throws IOException {
        return saveResource(dir, name, new FileInputStream(source));
    }

    /**
     * Writes the stream to a file in the directory and closes both streams after copying.
     * resolveInside rejects names that leave the directory. The "" + name turns a null name into
     * the text "null".
     */
    File saveResource(File dir, String name, InputStream source) throws IOException {
        File file = resolveInside(dir, "" + name);
        Logger.debug("PresentationManager", "Saving resource file to " + file.getAbsolutePath());
        FileOutputStream dest = new FileOutputStream(file);
        StreamUtils.copy(source, dest);
        StreamUtils.closeOutput(dest);
        StreamUtils.closeInput(source);
        Logger.debug("PresentationManager", "Saving resource file done");
        return file;
    }

    /**
     * slideNumber is 1-based: slide 3 is read at index 2. A slide without quiz state gets a new
     * Slide with a unique timestamp id holding the questions; an existing one has the questions
     * added. The result is then stored through sendQuizUpdate. A missing slide throws code 126.
     */
    public void addAnswersToSlide(@NonNull Presentation presentation, int slideNumber, @NonNull Question... questions) throws PresentationException {
        SlideSet slide = presentation.getSlide(slideNumber - 1);
        if (slide == null) {
            throw new PresentationException(126);
        }
        Slide quizAnswers = slide.getState();
        if (quizAnswers == null) {
            quizAnswers = new Slide(Slide.uniqueTimestamp(), slideNumber, questions);
            slide.setState(quizAnswers);
        } else {
            for (Question a : questions) {
                quizAnswers.addQuestion(a);
            }
        }
        sendQuizUpdate(presentation, quizAnswers);
    }

    /**
     * Stores the quiz for its slide in the cached metadata; no message is sent here. The slide is
     * found from the quiz's 1-based number, for example number 1 at index 0. A missing slide gives
     * code 126 and a storage failure gives code 127.
     */
    public void sendQuizUpdate(@NonNull Presentation presentation, Slide quiz) throws PresentationException {
        PresentationManager presentations = PresentationManager.getInstance();
        PresentationMetadata presentationMetadata = presentations.getCacheOf(presentation);
        SlideSet slide = presentation.getSlide(quiz.getSlideNumber() - 1);
        if (slide == null) {
            throw new PresentationException(126);
        }
        try {
            presentationMetadata.setQuiz(slide, quiz);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PresentationException(127);
        }
    }

    /**
     * Store a resource file for a presentation
     * @param presentationId the presentation ID
     * @param origin self or watched
     * @param fileName the file name
     * @param backingFile the local backing file if available, otherwise see {@code backingData}
     * @param backingData the array of saved bytes for the backing file, requires {@code backingFile} to be null
     * @return the new {@link ResourceUrn} instance
     * @throws Exception on any error
     */
    ResourceUrn storeResourceFrom(
        long presentationId,
        PresenceMode origin,
        String fileName,
        @Nullable File backingFile,
        @Nullable byte[] backingData) throws Exception {
        // A given backing file takes priority; the byte array is read only when no file is passed.
        // The stream is closed here after storing, and the backing file is deleted once its bytes
        // are copied.
        InputStream inputStream;
        if (backingFile != null) {
            inputStream = new FileInputStream(backingFile);
        } else {
            inputStream = new ByteArrayInputStream(backingData);
        }
        ResourceUrn urn = storeResource(presentationId, origin, fileName, inputStream);
        StreamUtils.closeInput(inputStream);
        if (backingFile != null) {
            backingFile.delete();
        }
        return urn;
    }

    /**
     * Store a resource file for a presentation
     * @param presentationId the presentation ID
     * @param origin self or watched
     * @param fileName the file name
     * @param inputStream the stream of bytes for the backing file
     * @return the new {@link ResourceUrn} instance
     * @throws Exception on any error
     */
    private ResourceUrn storeResource(long presentationId, PresenceMode origin, String fileName, InputStream inputStream) throws Exception {
        // Copies a resource named by its URN into the presentation's directory. A page above 0
        // binds it to slide page minus 1 of the current session, which must belong to this
        // presentation id: page 2 means slide index 1. Page 0 or below only stores the file. The
        // caller keeps ownership of the stream and closes it.
        ResourceUrn urn = ResourceUrn.parse(fileName);
        SlideSet slide = null;
        if (urn.getPage() > 0) {
            Session session = getSession();
            if (session.getPresentation().getPresentationId() != presentationId) {
                throw new IllegalArgumentException("Wrong session for presentation Id");
            }
            slide = session.getPresentation().getSlide(urn.getPage() - 1);
        }
        File dir = getPresentationDir(presentationId, origin, true);
        File outFile = resolveInside(dir, fileName);
        FileOutputStream outputStream = new FileOutputStream(outFile);
        StreamUtils.copy(inputStream, outputStream);
        StreamUtils.closeOutput(outputStream);
        // The URN gets the absolute path of the written file, so later lookups do not depend on
        // the working directory.
        urn.setFile(new File(outFile.getAbsolutePath()));
        if (slide != null) {
            // The resource goes into the slot given by its variant, listeners are notified, and
            // then the metadata is updated.
            attachResource(urn, slide, urn.getVariant(), true);
            addResourceToSlide(slide, urn);
        }
        return urn;
    }

    /**
     * Builds dir/name and rejects it when its canonical path is not under the directory's
     * canonical path. For example, with dir /data/p, the name ../x resolves to /data/x and throws.
     * The separator added to the prefix also stops /data/p2/x from passing as inside /data/p. A
     * null dir is checked against the current working directory.
     */
    private static File resolveInside(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String basePath = (dir != null ? dir : new File("")).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Resource name points outside of its directory: " + name);
        }
        return file;
    }

    /**
     * Throws code 112 when the directory lookup fails and code 110 when the directory is missing.
     * It returns null when the directory exists but holds no manifest, and otherwise the parsed
     * JSON object.
     */
    JSONObject readManifest(long presentationId, PresenceMode origin) throws PresentationException {
        File dir;
        try {
            dir = getPresentationDir(presentationId, origin, false);
        } catch (Exception e) {
            throw new PresentationException(112, e.getMessage());
        }
        if(dir == null || !dir.exists()) {
            throw new PresentationException(110,
                "no presentation found with Id " + presentationId + " origin " + origin.name());
        }
        String fileName = ResourceUrn.buildUrn(ResourceType.Manifest, "dat", presentationId, 0L, 0, -1);
        File manifest = new File(dir, fileName);
        if (!manifest.exists()) {
            return null;
        }
        return (JSONObject) readJson(manifest, true);
    }

    /**
     * Writes the manifest JSON as text into the presentation's directory. The file is named by the
     * Manifest URN whose last part is 0, and any existing file of that name is overwritten.
     */
    File saveManifest(long presentationId, PresenceMode origin, JSONObject manifestData) throws PresentationException, IOException {
        File dir = getPresentationDir(presentationId, origin, true);
        String fileName = ResourceUrn.buildUrn(ResourceType.Manifest, "dat", presentationId, 0L, 0, 0);
        File manifest = new File(dir, fileName);
        Logger.debug("PresentationManager", "Saving presentation manifest to " + manifest.getAbsolutePath());
        FileWriter writer = new FileWriter(manifest);
        writer.write(manifestData.toString());
        StreamUtils.closeWriter(writer);
        Logger.debug("PresentationManager", "Saving presentation manifest done");
        return manifest;
    }

    /**
     * Returns null when the presentation has no resource or rendering throws an IOException, which
     * is only logged.
     */
    public Bitmap renderThumbnail(Presentation presentation, int page, SlideRenderer.PreviewMode mode) {
        ResourceUrn urn = presentation.getResource();
        if (urn != null) {
            try {
                return SlideRenderer.renderBitmap(getContext(), urn, page, mode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Get a Quiz that holds the answers received or nothing if no answer has been received
     * @param question the quiz we are interested into
     * @return the Quiz instance including potential answers or nothing
     */
    @Nullable
    public QuizRunner getQuizResult(Slide question) {
        // The registry holds runners for quizzes that were started. A quiz never started here
        // gives null.
        return quizAnswers.getRunner(question);
    }

    /**
     * The page matters only for live listing. Local and watched always return their full stored
     * lists.
     */
    public void listPresentationsFrom(ListCategory origin, int page, PresentationListListener<? extends TimeSource> listener) {
        switch (origin) {
            case local:
                listLocal(listener);
                break;
            case watched:
                listWatched(listener);
                break;
            case live:
                listLiveInto(page, listener);
                break;
            default:
                throw new RuntimeException("Invalid type " + origin);
        }
    }

    /**
     * Without a tracker every quiz reads as VALID; otherwise the tracker's recorded state is
     * returned.
     */
    public AnswerStatus getQuizValidity(Slide question) {
        StateTracker tracker = quizTracker;
        if (tracker == null) {
            return AnswerStatus.VALID;
        }
        return tracker.getState(question);
    }

    /**
     * Get a list of all presentations
     * @param origin the category to list
     * @param callback the callback lister
     */
    public void listPresentations(ListCategory origin, PresentationListListener<? extends TimeSource> callback) {
        // Always requests the first page, 0.
        listPresentationsFrom(origin, 0, callback);
    }

    /**
     * Get the current session, failing if there is none.
     * @return the session
     */
    @NonNull
    public Session getSession() {
        // requireSession throws coded exception 107 or 137 for a missing session or presentation,
        // so the value returned is the non-null field.
        requireSession();
        return session;
    }

    /**
     * Built once, from the application context rather than the given one. It stays null on
     * platform versions below Lollipop.
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SlideToSpeech getSlideToSpeech() {
        if (slideToSpeech == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            slideToSpeech = SlideToSpeech.create(context.getApplicationContext());
        }
        return slideToSpeech;
    }

    /**
     * Listeners are called through the dispatcher; no thread switch happens in this method.
     */
    void postEvent(Event event) {
        listeners.post(event);
    }

    /**
     * Readiness means that the marker file ok-contents-session-<session id> exists in the cache
     * directory, which createResource writes after importing contents. Without a session the
     * result is false.
     */
    boolean isSessionReady() {
        try {
            Session session = getSession();
            File file = new File(getCacheDirectory(), "ok-contents-session-" + session.getSessionId());
            return file.exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Send a message on our viewer endpoint
     * @param message the payload
     */
    void sendMessage(MessageBase message) {
        // Every message sent through here goes out via the advertiser, so it reaches devices
        // connected to this presenter.
        if (viewerController != null) {
            viewerController.send(message);
        }
    }

    public void openPresentationAsync(long presentationId,
                                      @NonNull String title,
                                      UserInfo user,
                                      SessionCallback callback,
                                      boolean clearOldState,
                                      boolean registrationEnabled,
                                      boolean testMode,
                                      String place
    ) {
        // openPresentation runs inside the runnable given to runAsync, so the callback is invoked
        // from there, not from the caller of this method.
        UiUtils.runAsync(() -> openPresentation(presentationId, clearOldState, callback, title, user, registrationEnabled, testMode, place));
    }

    public void saveStyleAsync(Presentation presentation, @Nullable OperationCallback callback) {
        // saveStyle runs inside the runnable, so the callback is invoked from wherever runAsync
        // executes it.
        UiUtils.runAsync(() -> saveStyle(presentation, callback));
    }

    /**
     * Marks the quiz VALID in the tracker, when there is one, so it can be answered. It also tags
     * the session with the quiz id and posts QUIZ_STARTED to listeners.
     */
    void notifyQuizOpened(long quizId) {
        if (quizTracker != null) {
            quizTracker.setStateById(quizId, AnswerStatus.VALID);
        }
        Session session = this.session;
        if (session != null) {
            session.setQuizTag(quizId);
        }
        postEvent(new QuizEvent(QuizEvent.QUIZ_STARTED, quizId));
    }
    /**
     * Stores one attendee's answer JSON under the quiz id in the registry that getQuizResult and
     * closeQuiz use.
     */
    void receiveQuizAnswers(long quizId, String attendeeUid, String json) {
        quizAnswers.addAnswers(quizId, attendeeUid, json);
    }

    /**
     * Only a VALID state becomes FAILED; any other state keeps its value. QUIZ_FINISHED is posted
     * in every case, and a listener failure is only logged.
     */
    void notifyQuizFailed(long quizId) {
        if (quizTracker != null && quizTracker.getStateById(quizId) == AnswerStatus.VALID) {
            quizTracker.setStateById(quizId, AnswerStatus.FAILED);
        }
        QuizEvent event = new QuizEvent(QuizEvent.QUIZ_FINISHED, quizId);
        try {
            postEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SneakyThrows lets it throw the checked CodedException without declaring it. Code 107 means
     * no session, and code 137 means a session without a presentation.
     */
    @SneakyThrows
    private void requireSession() {
        Session session = this.session;
        if (session == null) {
            throw new CodedException(107);
        } else if (session.getPresentation() == null) {
            throw new CodedException(137);
        }
    }

    /**
     * Removes a resource from slide page minus 1 of the given presentation; an unknown slide is
     * ignored silently. The slide entry goes first, then the file, then the metadata entry, whose
     * failure is only logged. RESOURCE_REMOVED_BY_PRESENTER is posted afterwards.
     */
    void removeResource(ResourceUrn changed, Presentation presentation) {
        SlideSet slide = presentation.getSlide(changed.getPage() - 1);
        if (slide == null) {
            return;
        }
        slide.removeItem(changed);
        File file = changed.getFile();
        if (file != null) {
            file.delete();
        }
        PresentationMetadata cache = getCacheOf(presentation);
        try {
            cache.removeResource(slide, changed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        postEvent(new ResourceEvent(ResourceEvent.RESOURCE_REMOVED_BY_PRESENTER, changed));
    }

    /**
     * Zips every resource named in the metadata from the presentation's directory into a file of
     * the given name in the cache directory. An existing file with that name is returned as is,
     * without checking its contents.
     */
    public File ensureContentsZip(long presentationId, PresenceMode origin, String zipName) throws Exception {
        PresentationMetadata metadata = getCache(presentationId, origin);
        Collection<String> names = metadata.getResourceNames();
        File zipFile = new File(getCacheDirectory(), zipName);
        if (zipFile.exists()) {
            return zipFile;
        }
        List<File> files = new ArrayList<>();
        File dir = getPresentationDir(presentationId, origin, true);
        for (String name : names) {
            files.add(new File(dir, name));
        }
        ZipUtils.zipFilesToFile(files, zipFile);
        return new File(zipFile.getAbsolutePath());
    }

    /**
     * Throws when there is no session and returns silently until contents are marked ready. After
     * that it stores the target slide and mode as the session's page state and posts
     * PAGE_STATE_CHANGE.
     */
    void sendPresenterCommand(int targetSlideNumber, String sessionModeName) {
        requireSession();
        if (!isSessionReady()) {
            return;
        }
        PageState pageState = new PageState(targetSlideNumber, sessionModeName);
        session.setInfo(pageState);
        postEvent(new PresentationEvent(PresentationEvent.PAGE_STATE_CHANGE, pageState, 0L));
    }

    /**
     * Releases the quiz's runner in the registry first, then tells connected devices with
     * STATUS_FINISH under the quiz id.
     */
    public void closeQuiz(Slide question) {
        quizAnswers.release(question);
        QuizStatusMessage statusMessage = new QuizStatusMessage();
        statusMessage.setStatus(QuizStatusMessage.STATUS_FINISH);
        statusMessage.setQuizId(question.getId());
        sendMessage(statusMessage);
    }

    /**
     * Callbacks for the list methods. Which of them fire depends on the category, as described on
     * listLocal, listWatched and the live engine.
     */
    public interface PresentationListListener<T extends TimeSource> {

        void onCancel();

        void onLoaded(List<T> data);

        void onItem(T item);

        void onError(PresentationException error);

        void onStart();

        void onComplete();
    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    public static class EmptyListListener<T extends TimeSource> implements PresentationListListener<T> {

        @Override
        public void onCancel() {
        }

        @Override
        public void onLoaded(List<T> data) {}

        @Override
        public void onItem(T item) {

        }

        @Override
        public void onError(PresentationException error) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onComplete() {

        }
    }

    /**
     * Check whether the given session is not the current one
     * @param session the session to compare
     * @return {@code true} if there is no current session or it differs
     */
    boolean isDifferentSession(Session session) {
        // Compares with equals, so an equal but separate Session object counts as the same
        // session.
        Session current = this.session;
        return current == null || !current.equals(session);
    }

    /**
     * Looks up the resource by id on slide page minus 1 of the current session, then removes it.
     * Each missing piece along the way makes it return silently, and removeResource applies its
     * own revision check.
     */
    void removeSlideResource(int page, String urn) {
        if (session == null) {
            return;
        }
        ResourceUrn resource = ResourceUrn.parse(urn);
        SlideSet slideSet = session.getPresentation().getSlide(page - 1);
        if (slideSet == null) {
            return;
        }
        ResourceUrn found = slideSet.findById(resource.getResourceId());
        if (found == null) {
            return;
        }
        removeResource(found);
    }

    /**
     * Clear the storage of locally created presentations.
     * @throws PresentationException if the storage cannot be accessed
     */
    public void deleteLocalPresentations() throws PresentationException {
        // Deletes the whole storage directory for self-created presentations.
        deleteDirectory(getStorageDir(PresenceMode.self));
    }

    public void addListener(Listener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(Listener listener) {
        listeners.removeListener(listener);
    }

    /**
     * Zips the same file list that ensureContentsZip would use and returns the size of what
     * zipFiles gives back. No file is written, and the work is repeated on every call.
     */
    public int getZippedSize(Presentation presentation) throws Exception {
        PresentationMetadata presentationMetadata = getCacheOf(presentation);
        Collection<String> names = presentationMetadata.getResourceNames();
        List<File> files = new ArrayList<>();
        File dir = getPresentationDir(presentation.getPresentationId(), presentation.getOrigin(),true);
        for (String name : names) {
            files.add(new File(dir, name));
        }
        return ZipUtils.zipFiles(files).size();
    }

    public static PresentationManager getInstance() {
        // Returns the manager held by the application object, not necessarily this one.
        return TApplication.getInstance().getPresentationManager();
    }

    public void notifyPresentationStarted() {
        // Reposts the page state stored on the session, so a listener added late can catch up.
        // getSession already performs the same check as requireSession.
        requireSession();
        Session session = getSession();
        PresentationEvent event = new PresentationEvent(PresentationEvent.PAGE_STATE_CHANGE, session.getInfo(), 0L);
        postEvent(event);
    }

    /**
     * slideNumber is 1-based, and a missing slide throws code 126. The questions leave the slide's
     * quiz state, and each is also removed from the cached metadata even when the slide had no
     * state. A metadata failure throws code 127.
     */
    public void removeAnswersFromSlide(@NonNull Presentation presentation, int slideNumber, @NonNull Question... questions) throws PresentationException {
        PresentationManager presentations = PresentationManager.getInstance();
        PresentationMetadata presentationMetadata = presentations.getCacheOf(presentation);
        SlideSet slide = presentation.getSlide(slideNumber - 1);
        if (slide == null) {
            throw new PresentationException(126);
        }
        Slide state = slide.getState();
        if (state != null) {
            for (Question r : questions) {
                state.removeQuestion(r);
            }
            // As in the manifest, a slide whose last question is removed has no quiz.
            if (state.getQuestions().length == 0) {
                slide.setState(null);
            }
        }
        try {
            for (Question aQ : questions) {
                presentationMetadata.removeQuestion(slide, aQ);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PresentationException(127);
        }
    }

    /**
     * @param resource the resource to remove
     */
    public void removeResource(ResourceUrn resource) {
        // Accepts only a resource whose revision equals the current presentation id. Without a
        // session, or with a resource of another presentation, it returns silently.
        Presentation presentation;
        long belongingId;
        long revision;
        try {
            presentation = getSession().getPresentation();
            belongingId = presentation.getPresentationId();
            revision = resource.getRevision();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (belongingId != revision) {
            return;
        }
        removeResource(resource, presentation);
    }

    /**
     * getSession throws when no session is open; otherwise the attendee engine is asked for the
     * current slide.
     */
    public void flushSession() {
        getSession();
        sessionController.requestCurrentSlide();
    }

    /**
     * Load a presentation.
     * @param id the presentation id
     * @param callback the result holder
     */
    public void loadOwnPresentation(long id, PresentationCallback callback) {
        // A shortcut for loading a self-created presentation on the worker used by
        // loadPresentationAsync.
        loadPresentationAsync(id, PresenceMode.self, callback);
    }

    public void loadPresentationAsync(long id, PresenceMode presenceMode, PresentationCallback callback) {
        // loadPresentation runs inside the runnable, so callbacks are invoked from wherever
        // runAsync executes it.
        UiUtils.runAsync(() -> loadPresentation(id, presenceMode, callback));
    }

    public void deletePresentation(Presentation presentation, FileOperationListener callback) {
        // Removes the stored directory for the presentation's id and origin; see
        // removeStoredPresentation for when the callback is skipped.
        removeStoredPresentation(presentation.getPresentationId(), presentation.getOrigin(), callback);
    }

    /**
     * Load a presentation
     * @param origin self or watched
     * @param id the presentation id
     * @return the {@link Presentation} instance
     * @throws PresentationException if anything goes wrong
     */
    Presentation loadPresentationObject(long id, PresenceMode origin, boolean quizResults) throws PresentationException {
        // Wraps any loader failure as code 112 with its message. A loaded presentation also gets
        // this device's screen information.
        Presentation presentation;
        try {
            presentation = loader.loadPresentation(origin, id, quizResults);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PresentationException(112, e.getMessage());
        }
        presentation.setLocalScreen(DeviceInfo.from(context));
        return presentation;
    }

    /**
     * Only closing live stops anything: discovery. Local and watched have no open state to close.
     */
    public void closeOrigin(ListCategory origin) {
        switch (origin) {
            case local:
                break;
            case watched:
                break;
            case live:
                clearSessionState();
                break;
            default:
                throw new RuntimeException("Invalid type " + origin);
        }
    }

    /**
     * Collects the context and optional session name, then passes them to the private constructor.
     */
    public static class Builder {
        private String sessionName;
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSessionName(String sessionName) {
            this.sessionName = sessionName;
            return this;
        }

        public PresentationManager build() {
            return new PresentationManager(context, sessionName);
        }
    }

    /**
     * Start a quiz on the given slide.
     * @param state the slide's state containing the Quiz
     * @param result the listener for the quiz results
     * @param demo whether to run with test data
     */
    public void setQuizStatus(Slide state, QuizRunner.Listener result, boolean demo) {
        // The session is tagged with the quiz id before any mode check, so getSession throws at
        // once when no session exists. Demo mode runs the quiz with local test data and sends
        // nothing.
        getSession().setQuizTag(state.getId());
        PresenterRegistry.DataMode mode;
        if (demo) {
            mode = PresenterRegistry.DataMode.TEST_TYPE_UIX;
            quizAnswers.startWithData(state, mode, result);
            return;
        }
        Session session = this.session;
        if (session == null) {
            return;
        }
        // Only outside test mode is a real quiz started and announced with status 10. A quiz that is
        // already running is not restarted. In test mode, fake data is generated locally and
        // nothing is sent.
        if (!session.isTestMode()) {
            QuizRunner quizRunner = quizAnswers.getRunner(state);
            if (quizRunner != null && quizRunner.isRunning()) {
                return;
            }
            quizAnswers.start(state, result);
            QuizStatusMessage statusMessage = new QuizStatusMessage();
            statusMessage.setStatus(QuizStatusMessage.STATUS_START);
            statusMessage.setQuizId(state.getId());
            sendMessage(statusMessage);
        } else { // generate fake data
            mode = PresenterRegistry.DataMode.TEXT_TYPE_FAKE_DATA;
            quizAnswers.startWithData(state, mode, result);
        }
    }

    /**
     * Records a connected attendee on the current session, which must exist, then posts
     * USER_CONNECTED.
     */
    void sendStatusUpdate(String userName, String userEmail, byte userImageType) {
        Session session = getSession();
        session.addAttendee(userName, userEmail, userImageType);
        postEvent(new PresentationEvent(PresentationEvent.USER_CONNECTED));
    }

    /**
     * Wraps the resource in an event of the given type and posts it to listeners.
     */
    void postResourceEvent(byte type, ResourceUrn resource) {
        postEvent(new ResourceEvent(type, resource));
    }

    /**
     * Finds the resource by id on slide page minus 1, as removeSlideResource does, but only posts
     * RESOURCE_DISMISSED_BY_PRESENTER; nothing is deleted.
     */
    void dismissResource(int page, String urn) {
        if (session == null) {
            return;
        }
        ResourceUrn qualified = ResourceUrn.parse(urn);
        SlideSet slideSet = session.getPresentation().getSlide(page - 1);
        if (slideSet == null) {
            return;
        }
        ResourceUrn found = slideSet.findById(qualified.getResourceId());
        if (found == null) {
            return;
        }
        postResourceEvent(ResourceEvent.RESOURCE_DISMISSED_BY_PRESENTER, found);
    }

    /**
     * Handles presentation metadata received from a presenter. The gzip payload is decompressed to
     * JSON and loaded as watched metadata. The current session is then replaced by an attendee
     * session loaded for that id and set to the given mode. Finally the presentation ZIP is
     * requested by its URN. Any failure becomes code 133 with the original message.
     */
    void onMetadataReceived(byte[] compressed, byte mode) throws PresentationException {
        Log.d("PresentationManager", "onPresentationMetadataMessage");
        try {
            String json = GzipCodec.decompressToString(compressed);
            JSONObject jo = new JSONObject(json);
            PresentationMetadata metadata = PresentationMetadata.load(jo, PresenceMode.watched);
            session = loader.loadSession(PresenceMode.watched, metadata.getId(), Session.SessionType.ATTENDEE);
            session.setMode(mode);
            getPresentationDirFor(session.getPresentation(), true);
            ResourceUrn req = ResourceUrn.create(ResourceType.Presentation, "zip", session.getPresentation().getPresentationId());
            sessionController.downloadPresentationContents(metadata.getId(), req.asString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new PresentationException(133, e.getMessage());
        }
    }

    /**
     * Completion callback for deletePresentation. It may stay silent when nothing was found to
     * delete.
     */
    public interface FileOperationListener {
        void onSuccess();
        void onError(PresentationException error);
    }

    /**
     * Load the presentations meta-data from storage
     * @param origin self or watched
     * @return the presentation collection
     * @throws PresentationException if something goes wrong
     */
    public List<TimeSource> loadPresentations(PresenceMode origin) throws PresentationException {
        // Lists the entries in the mode's storage whose names start with presentation. The id is
        // what remains after removing presentation-: for example, presentation-42 gives 42.
        // Watched entries load as attendee sessions and others as presentations. An entry failing
        // with a PresentationException is logged and skipped.
        List outList = new ArrayList<>();
        File presentationsDir = getStorageDir(origin);
        File[] files = presentationsDir.listFiles((dir, name) -> name.startsWith("presentation"));
        for (File manifest : files) {
            String manifestName = manifest.getName();
            manifestName = manifestName.replace("presentation-", "");
            try {
                if (origin == PresenceMode.watched) {
                    outList.add(loader.loadSession(origin,
                            Long.parseLong(manifestName), Session.SessionType.ATTENDEE));
                } else {
                    outList.add(loader.loadPresentation(origin, Long.parseLong(manifestName),false));
                }
            } catch (PresentationException e) {
                e.printStackTrace();
            }
        }
        return outList;
    }

    /**
     * Stores a graph as a new slot after the slide set's last index, without a local event. The
     * bytes, resource id, slot and page count are then sent to viewers, and the metadata is
     * updated last. The (byte) cast keeps only the low 8 bits, so slot 130 would be sent as -126.
     */
    public ResourceUrn uploadGraph(SlideSet slide, byte[] payload) throws Exception {
        requireSession();
        int newSlideNumber = slide.getLastIndex() + 1;
        ResourceUrn urn = ResourceWriter.writeBytesResource(this, slide, payload, newSlideNumber);
        attachResource(urn, slide, newSlideNumber, false);
        GraphTransferMessage message = new GraphTransferMessage();
        message.setPayload(payload);
        message.setResourceId(urn.getResourceId());
        message.setSlideIndex((byte) newSlideNumber);
        message.setSlideNumber((short) slide.getPageCount());
        sendMessage(message);
        addResourceToSlide(slide, urn);
        return urn;
    }

    /**
     * Imports a received contents archive into watched storage and makes it the archive
     * openResource serves. It then creates the ready marker that isSessionReady checks. Any
     * failure is logged and yields null, so callers must handle a null URN.
     */
    ResourceUrn createResource(long presentationId, String resourceName, @NonNull File compressedFile) {
        try {
            importPresentation(presentationId, PresenceMode.watched, compressedFile);
            ResourceUrn urn = ResourceUrn.parse(resourceName);
            urn.setFile(compressedFile);
            contentsZip = compressedFile;
            Session session = getSession();
            new File(getCacheDirectory(), "ok-contents-session-" + session.getSessionId())
                    .createNewFile();
            return urn;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null slide is ignored; otherwise the resource is recorded in the metadata of the slide's
     * presentation.
     */
    private void addResourceToSlide(SlideSet slide, ResourceUrn urn) throws Exception {
        if (slide == null) {
            return;
        }
        PresentationMetadata presentationInfo = getCacheOf(slide.getPresentation());
        presentationInfo.addResource(slide, urn);
    }


    /**
     * Keeps metadata for only one presentation, keyed by id alone. A different id replaces the
     * entry, while the origin is used only when an entry is created: with id 7 cached as self, a
     * request for 7 watched returns that same entry.
     */
    private PresentationMetadata getCache(long id, PresenceMode origin) {
        if (localCache == null || localCache.getId() != id) {
            localCache = new PresentationMetadata(id, origin);
        }
        return localCache;
    }

    /**
     * Dropping the entry makes the next getCache build fresh metadata.
     */
    void clearCache() {
        localCache = null;
    }

    /**
     * Uses the presentation's own id and origin as the cache key.
     */
    private PresentationMetadata getCacheOf(Presentation presentation) {
        return getCache(presentation.getPresentationId(), presentation.getOrigin());
    }

    /**
     * Registry of quiz runners and received answers. It is filled by receiveQuizAnswers and
     * setQuizStatus, read by getQuizResult and cleared by terminate.
     */
    private final PresenterRegistry quizAnswers = new PresenterRegistry();

    /**
     * Connect to a remote session
     * @param presentation the remote Presentation instance
     * @param user the user info
     * @param listener the listener for the initial exchange with the Presenter app
     * @param callback the session callback
     */
    public void connect(RemotePresentation presentation, Attendee user, ConnectionListener listener,
                        SessionCallback callback) {
        // Joins a remote presentation as an attendee. It fails with code 128 while any session is
        // open. The engine listener defined below turns engine events into callback and listener
        // calls and drops the session on errors. The session that onEndpointFound inspects is the
        // field as it stands when the endpoint appears.
        if (session != null) {
            if (callback != null) {
                callback.onError(new PresentationException(128));
            }
            return;
        }
        attendee = user;
        // Connecting needs either anonymous attendance or a user with an email. Otherwise it
        // fails with code 123.
        if (presentation.allowsAnonymousAttendance() || user != null && user.email != null) {
            NearbyEngine.EngineListener sessionListener = new NearbyEngine.EngineListener() {
                // Reports the engine error, then drops whichever session is current.
                @Override
                public void onError(PresentationException error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                    invalidateCurrentSession();
                }

                @Override
                public void onEndpointConnected(String message) {
                    if (callback != null) {
                        callback.onStatus(message);
                    }
                }

                @Override
                public void onAvailabilityChanged(boolean paused) {
                    if (listener != null) {
                        listener.onPausedChanged(paused);
                    }
                    invalidateCurrentSession();
                }

                @Override
                public void onStarted() {
                    if (session == null || session.getPresentation() == null) {
                        return;
                    }
                    session.setMode((byte) 3);
                    if (callback != null) {
                        callback.onComplete();
                    }
                }

                @Override
                public void onStopped() {
                    if (listener != null) {
                        listener.onStarted();
                    }
                }


                @Override
                public void onEndpointFound(Endpoint endpoint) {
                    if (session == null) {
                        if (callback != null) {
                            callback.onError(new PresentationException(129));
                        }
                        invalidateCurrentSession();
                        return;
                    }
                    Presentation sessionPresentation = session.getPresentation();
                    if (sessionPresentation == null) {
                        if (callback != null) {
                            callback.onError(new PresentationException(130));
                        }
                        invalidateCurrentSession();
                        return;
                    }
                    if (callback != null) {
                        callback.onFileReady(session, endpoint);
                    }
                    if (session.getMode() == 3) {
                        onStarted();
                    }
                    quizTracker = new StateTracker(sessionPresentation);
                }
            };
            // The attendee engine owns the connection from here and reports back through
            // sessionListener and the given connection listener.
            sessionController.connectToPresenter(presentation, user, sessionListener, listener);
        } else if (callback != null) {
            callback.onError(new PresentationException(123));
        }
    }
}
