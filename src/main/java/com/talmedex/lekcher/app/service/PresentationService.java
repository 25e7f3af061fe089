/*
 * Runs one nearby presentation mode at a time inside an Android service and relays session
 * progress to UI listeners. The outer mode field picks which of three long-lived session objects
 * (Presenter, Attendee, Viewer) is active. The start methods set it, and endSession or
 * Session.finish reset it to NONE. Each session callback stores a PresentationState and posts it
 * as a handler message tagged with the session's hashCode, so StateHandler can route it back and
 * call that session's listener on the main looper. When a session's file is ready, the service
 * goes foreground with a notification whose tap and Terminate action reopen the matching activity;
 * a 30-second shutdown timer can end the session passively.
 */
package com.talmedex.lekcher.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Endpoint;
import com.talmedex.lekcher.api.nearby.Presentation;
import com.talmedex.lekcher.api.nearby.PresentationCallback;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.ConnectionListener;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.PresenceMode;
import com.talmedex.lekcher.api.nearby.RemotePresentation;
import com.talmedex.lekcher.api.nearby.RetrievalTimer;
import com.talmedex.lekcher.api.nearby.SessionCallback;
import com.talmedex.lekcher.api.nearby.UserInfo;
import com.talmedex.lekcher.api.protocol.events.PresentationEvent;
import com.talmedex.lekcher.api.protocol.events.PresentationListener;
import com.talmedex.lekcher.app.ui.ActivityLauncher;

/**
 * Foreground service that runs a presenting, attending or viewing session.
 */
public class PresentationService extends Service implements PresentationListener {

    private final static String logTag = PresentationService.class.getSimpleName();
    /**
     * Actions are the package name plus ".action." plus a suffix, so resumeAction is
     * "com.talmedex.lekcher.app.service.action.resume". Resume and terminate are attached to the
     * notification intents below.
     */
    private static final String actionPrefix = PresentationService.class.getPackage().getName() + ".action.";

    public static final String terminateAction = actionPrefix + "terminate";

    public static final String newAction = actionPrefix + "new";

    public static final String resumeAction = actionPrefix + "resume";

    public static final String viewAction = actionPrefix + "view";

    public static final String watchAction = actionPrefix + "watch";

    /**
     * Returned from onBind; clients call getService() on it to reach this instance directly
     * in-process.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Created in onCreate on the main looper. Every state message passes through it, so listeners
     * are called on the main thread.
     */
    private StateHandler handler;

    /**
     * These session objects live as long as the service and are reused across sessions. Their
     * hashCodes are how StateHandler tells them apart.
     */
    private final Attendee attendee = new Attendee();
    private final Presenter presenter = new Presenter();
    private final Viewer viewer = new Viewer();

    public enum Mode {NONE, PRESENTING, ATTENDING, VIEWING, VIEWING_WATCHED}

    /**
     * Shared by the service and its inner sessions: set by startPresenting, attend and
     * startViewing, and reset to NONE by endSession and Session.finish. getPresentation and
     * getCurrentInfo read it to choose the active session.
     */
    private Mode mode = Mode.NONE;

    /**
     * One timer is reused for every countdown; startShutdownTimerTask cancels it before starting,
     * so only one countdown runs.
     */
    private RetrievalTimer shutdownTimer = new RetrievalTimer();

    public static long lastUpdate;

    @Override
    public void onCreate() {
        PresentationManager.getInstance().addListener(this);
        handler = new StateHandler(getMainLooper());
    }

    /**
     * Dispatches on the current mode. Presenter and attendee finish with the given reason, which
     * terminates the manager and posts PRESENTATION_FINISHED. Viewing only resets the stored
     * states without notifying listeners. Mode is NONE afterwards in every case and the foreground
     * notification is removed; with mode NONE only that removal runs.
     */
    private void endSession(StopReason reason) {
        switch (mode) {
            case PRESENTING:
                presenter.finish(reason);
                break;
            case ATTENDING:
                attendee.finish(reason);
                break;
            case VIEWING:
            case VIEWING_WATCHED:
                clearState();
                break;
            default:
                break;
        }
        mode = Mode.NONE;
        stopForegroundNotification();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The id "PRESENTATION_CHANNEL_1" must match the one passed to
            // NotificationCompat.Builder in showForegroundNotification, or the notification has no
            // channel on API 26+.
            NotificationChannel channel = new NotificationChannel("PRESENTATION_CHANNEL_1", name, importance);
            channel.setDescription(description);
            // A null sound keeps this low-importance channel silent, matching setSound(null) on
            // the notification itself.
            channel.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        log("Service destroyed");
        PresentationManager manager = PresentationManager.getInstance();
        // Terminates the shared manager singleton when the service goes away. Mode and session
        // listeners are not reset here.
        if (manager != null) manager.terminate();
    }

    void log(String string) {
    }

    public Attendee getAttendee() {
        return attendee;
    }

    public Mode getMode() {
        return mode;
    }

    @Nullable
    public Presentation getCurrentInfo() {
        // Attending and presenting read the Presentation from the live nearby session, which stays
        // null until onFileReady. Viewing returns the data stored by Viewer.onLoaded, which is
        // null until loading succeeds. NONE gives null.
        switch (mode) {
            case ATTENDING:
            case PRESENTING:
                com.talmedex.lekcher.api.nearby.Session session = getPresentation();
                return session != null ? session.getPresentation() : null;
            case VIEWING:
            case VIEWING_WATCHED:
                return viewer.getPresentationData();
            default:
                return null;
        }
    }

    public Presenter getPresenter() {
        return presenter;
    }

    @Nullable
    public com.talmedex.lekcher.api.nearby.Session getPresentation() {
        // Viewing modes also return null, because only the presenter and the attendee hold a
        // nearby session.
        switch (mode) {
            case ATTENDING:
                return attendee.presentation;
            case PRESENTING:
                return presenter.presentation;
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is created on every start command, and re-creating it with the same id is
        // accepted by the system. Because it is created only here, on API 26+ the service needs a
        // start command before any session reaches onFileReady.
        createNotificationChannel();
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not read, so a null redelivery changes nothing.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the presenter and attendee listeners on unbind stops sessions from calling UI
        // objects that went away; the sessions themselves keep running.
        presenter.clearListener();
        attendee.clearListener();
        return super.onUnbind(intent);
    }

    public Viewer startViewing(long idRemote, @NonNull Mode type) {
        // Any other mode is rejected before state changes. Unlike attend, this does not end a
        // running presentation or attendance; it only switches mode.
        if (type != Mode.VIEWING && type != Mode.VIEWING_WATCHED)
            throw new RuntimeException("Allowed types are VIEWING and VIEWING_WATCHED");
        mode = type;
        // VIEWING maps to PresenceMode.self and VIEWING_WATCHED maps to PresenceMode.watched. The
        // result arrives later through Viewer.onLoaded or onError.
        viewer.requestViewing(idRemote, type == Mode.VIEWING ? PresenceMode.self : PresenceMode.watched);
        return viewer;
    }

    public void stopShutdownTimer() {
        clearShutdownTimer();
    }

    public void startShutdownTimer() {
        startShutdownTimerTask();
    }

    private void startShutdownTimerTask() {
        Log.d(logTag, "Shutdown timer started");
        shutdownTimer.cancel();
        // 30 * 1000 = 30000 ms. If stopShutdownTimer is not called within that time,
        // onAbsenceTimeout ends the session with StopReason.SYSTEM.
        shutdownTimer.start(30 * 1000, false, () -> {
            onAbsenceTimeout();
        });
    }

    private void onAbsenceTimeout() {
        Log.e(logTag, "Absence timeout: passively terminating presentation");
        endSession(StopReason.SYSTEM);
    }

    private void stopForegroundNotification() {
        // Passing true also removes the notification, not just the foreground status.
        stopForeground(true);
    }

    private void showForegroundNotification(com.talmedex.lekcher.api.nearby.Session session) {
        Presentation presentation = session.getPresentation();
        PendingIntent pendingIntent;
        PendingIntent pendingStopIntent;
        // Mode, not session type, picks the intents. ATTENDING reopens the attending screen with
        // the connection; any other mode opens the presenting screen with id and name. Within each
        // pair only the action differs: resumeAction for a tap, terminateAction for the Terminate
        // button.
        if (this.mode == Mode.ATTENDING) {
            Intent notificationIntent = ActivityLauncher.createAttendingIntent(this, presentation.getPresentationId(), getAttendee().getConnection(), resumeAction);
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Intent stopIntent = ActivityLauncher.createAttendingIntent(this, presentation.getPresentationId(), getAttendee().getConnection(), terminateAction);
            pendingStopIntent = PendingIntent.getActivity(this, 0, stopIntent, 0);
        } else {
            Intent notificationIntent = ActivityLauncher.createPresentingIntent(this, presentation.getPresentationId(), presentation.getName(), resumeAction);
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Intent stopIntent = ActivityLauncher.createPresentingIntent(this, presentation.getPresentationId(), presentation.getName(), terminateAction);
            pendingStopIntent = PendingIntent.getActivity(this, 0, stopIntent, 0);
        }

        // The title comes from the session type instead: PRESENTER sessions get the present title,
        // and any other type gets the attend title.
        int titleId = (session.getType() == com.talmedex.lekcher.api.nearby.Session.SessionType.PRESENTER) ? R.string.notification_present_title : R.string.notification_attend_title;
        Notification notification = new NotificationCompat.Builder(this, "PRESENTATION_CHANNEL_1")
                .setContentTitle(getString(titleId))
                .setContentText(presentation.getName())
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_logo_notification_24dp)
                .setContentIntent(pendingIntent)
                .setTicker(getString(R.string.notification_present_title))
                .addAction(R.drawable.ic_dialog_close_light, "Terminate", pendingStopIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSound(null)
                .build();

        // Calling startForeground again with the same id updates the existing notification instead
        // of adding a second one.
        startForeground(1001, notification);
    }

    private void clearShutdownTimer() {
        Log.d(logTag, "Shutdown timer stopped");
        shutdownTimer.cancel();
    }

    /**
     * Asynchronously start presenting
     *
     * @return a Presenter instance
     */
    public Presenter startPresenting(long presentationId, String name, UserInfo user,
                                     boolean open, boolean ome, boolean pim, String mode) {
        // Only ATTENDING blocks. NONE, VIEWING or an earlier PRESENTING are overwritten, and the
        // presenter object is reused. The String parameter mode shadows the field, hence
        // this.mode.
        if (this.mode == Mode.ATTENDING)
            throw new RuntimeException("Already running on mode " + this.mode.name() + ". Terminate before binding");

        this.mode = Mode.PRESENTING;
        presenter.startPresentation(presentationId, name, user, open, ome, pim, mode);
        return presenter;
    }

    public void terminate() {
        // The USER reason becomes visible through getStopReason on the presenter or the attendee.
        endSession(StopReason.USER);
    }

    public Attendee attend(RemotePresentation remote, com.talmedex.lekcher.api.nearby.Attendee connection) {
        // Any active session, including viewing, is ended with StopReason.USER first, which also
        // drops the foreground notification.
        if (this.mode != Mode.NONE) terminate();

        this.mode = Mode.ATTENDING;
        attendee.connect(remote, connection);
        return attendee;
    }

    @Override
    public void handlePresentationEvent(PresentationEvent event) {
    }

    public void clearState() {
        // States are assigned directly, so no message is sent and listeners are not told. The
        // stored error and nearby session are kept.
        attendee.state = PresentationState.NONE;
        presenter.state = PresentationState.NONE;
    }

    public enum StopReason {
        USER, SYSTEM, PRESENTER, ERROR, UNKNOWN;
    }

    private final class StateHandler extends Handler {

        StateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message message) {
            // Only code 10, as built by sendStateMessage, is handled. arg1 is turned back into the
            // state by ordinal, and arg2 is compared with each session's hashCode in the order
            // attendee, presenter, viewer. A message matching none is dropped.
            if (message.what == 10) {
                PresentationState value = PresentationState.values()[message.arg1];
                Session session;
                if (message.arg2 == attendee.hashCode()) {
                    session = attendee;
                } else if (message.arg2 == presenter.hashCode()) {
                    session = presenter;
                } else if (message.arg2 == viewer.hashCode()) {
                    session = viewer;
                } else return;

                session.dispatchState(value);
            }
        }
    }

    public class LocalBinder extends Binder {

        public PresentationService getService() {
            return PresentationService.this;
        }
    }

    public class Presenter extends Session {

        void startPresentation(long presentationId, String name, UserInfo user,
                               boolean open, boolean ome, boolean pim, String mode) {
            // Passes this presenter as the callback, so progress comes back as onFileReady (READY
            // plus notification), onComplete (STARTED) or onError.
            PresentationManager.getInstance().openPresentationAsync(presentationId, name, user, this, open, ome, pim, mode);
        }

        public void startPresenting() {
            try {
                // On failure the presenter finishes with ERROR, which terminates the manager,
                // posts FINISHED and resets mode to NONE.
                manager.startPresentation();
            } catch (PresentationException e) {
                e.printStackTrace();
                finish(StopReason.ERROR);
            }
        }

        public void endPresentation() {
            com.talmedex.lekcher.api.nearby.Session session = presentation;
            // Acts only when a session exists and its mode equals 3; otherwise nothing happens.
            // Any exception from the manager finishes the presenter with ERROR.
            if (session != null && session.getMode() == 3) {
                try {
                    manager.notifyPresentationStarted();
                } catch (Exception e) {
                    e.printStackTrace();
                    finish(StopReason.ERROR);
                }
            }
        }
    }

    public class Viewer extends Session implements PresentationCallback {

        /**
         * Set only by onLoaded; an error leaves the earlier value in place.
         */
        private Presentation presentationData;

        public Presentation getPresentationData() {
            return this.presentationData;
        }

        void requestViewing(long userInfo, PresenceMode mode) {
            // The parameter named userInfo is the remote id passed to startViewing.
            manager.loadPresentationAsync(userInfo, mode, this);
        }

        @Override
        public void onLoaded(Presentation presentation) {
            this.presentationData = presentation;
            setState(PresentationState.PRESENTATION_READY);
        }

        @Override
        public void onError(PresentationException error) {
            this.error = error;
            setState(PresentationState.PRESENTATION_ERROR);
        }
    }

    public class Attendee extends Session implements ConnectionListener {

        private Endpoint presentationInfo;
        private com.talmedex.lekcher.api.nearby.Attendee connection;
        /**
         * Percentage from 0 to 100 computed in onProgress and reset by clearPresentation.
         */
        private int progress;

        @Override
        void clearPresentation() {
            super.clearPresentation();
            progress = 0;
        }

        void connect(RemotePresentation remote, com.talmedex.lekcher.api.nearby.Attendee connection) {
            // Clears the error, session and progress of any earlier attendance before the new
            // connection's callbacks can arrive.
            clearPresentation();
            this.connection = connection;
            setState(PresentationState.ATTENDEE_PREPARING_CONNECTION);
            // This attendee is passed twice, as session callback and as connection listener, so
            // both streams update this object's state.
            PresentationManager.getInstance().connect(remote, connection, this, this);
        }

        public com.talmedex.lekcher.api.nearby.Attendee getConnection() {
            return connection;
        }

        @Nullable
        public Endpoint getPresentationInfo() {
            return presentationInfo;
        }

        @Nullable
        public String getPresentationName() {
            // Null until onFileReady supplies the endpoint.
            return presentationInfo == null ? null : presentationInfo.getId();
        }

        @Nullable
        public String getLocalUserName() {
            return PresentationManager.getInstance().getSessionController().getUserName();
        }

        @Override
        public void onPausedChanged(boolean paused) {
            // When paused, the attendee finishes with reason PRESENTER and drops the notification
            // directly, since finish does not. When not paused, the state becomes
            // ATTENDEE_DISCONNECTED_FROM_PRESENTER.
            if (paused) {
                finish(StopReason.PRESENTER);
                stopForegroundNotification();
            } else {
                setState(PresentationState.ATTENDEE_DISCONNECTED_FROM_PRESENTER);
            }
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onStarted() {
            setState(PresentationState.ATTENDEE_RECONNECTING_TO_PRESENTER);
        }

        @Override
        public void onProgress(long fileSize, long bytesSent) {
            // The long multiplication comes before the division to keep precision. For example,
            // 500 of 2000 bytes gives 500*100/2000 = 25. Zero bytes sent short-circuits to 0
            // without dividing.
            progress = bytesSent == 0 ? 0 : (int) (bytesSent * 100 / fileSize);
            Log.d("PresentationService", "RTR Progress " + progress);
        }

        @Override
        public void onCompleted() {
            setState(PresentationState.ATTENDEE_WILL_RETRIEVE_DATA);
        }

        @Override
        public void onError(PresentationException e) {
            this.error = e;
            setState(PresentationState.PRESENTATION_ERROR);
        }

        @Override
        public void onDisconnected() {
            setState(PresentationState.ATTENDEE_RETRIEVING_DATA);
        }

        @Override
        public void onPresentationLoaded(Presentation presentation) {
        }

        @Override
        public void onFileReady(com.talmedex.lekcher.api.nearby.Session presentation, Endpoint info) {
            // super stores the session, posts READY and shows the notification; the endpoint is
            // then kept for getPresentationInfo and getPresentationName.
            super.onFileReady(presentation, info);
            this.presentationInfo = info;
        }
    }

    /**
     * Ordinals travel in Message.arg1, so states are identified by position within this process.
     */
    public enum PresentationState {
        NONE, PRESENTATION_ERROR, PRESENTATION_FINISHED, PRESENTATION_READY, PRESENTATION_STARTED, ATTENDEE_WILL_RETRIEVE_DATA,
        ATTENDEE_RETRIEVING_DATA, ATTENDEE_DISCONNECTED_FROM_PRESENTER, ATTENDEE_RECONNECTING_TO_PRESENTER, ATTENDEE_PREPARING_CONNECTION
    }

    public class Session implements SessionCallback {

        PresentationState state = PresentationState.NONE;
        com.talmedex.lekcher.api.nearby.Session presentation;
        PresentationException error;
        @Nullable
        StateListener listener;
        @Nullable
        MessageListener chatListener;
        /**
         * Captured once, when the service instance is constructed, because the sessions are
         * field-initialized with the service.
         */
        final PresentationManager manager = PresentationManager.getInstance();
        StopReason stopReason;

        Session() {
        }

        private void sendCurrentState() {
            sendStateMessage(this.state);
        }

        public void attachListener(StateListener listener) {
            this.listener = listener;
            setListener(listener, true);
        }

        /**
         * With send set to true, sendCurrentState is posted to the main looper and queues one more
         * state message. It reads this.state when it runs, not when posted, so the listener gets
         * the latest state.
         */
        public void setListener(StateListener listener, boolean send) {
            this.listener = listener;
            if (send) {
                // re-deliver the current state through the main looper
                PresentationService.this.handler.post(PresentationService.Session.this::sendCurrentState);
            }
        }

        /**
         * Ends the presentation and clears state
         */
        public void finish(StopReason reason) {
            // Stores the reason, terminates the shared manager, clears the error and session, then
            // posts FINISHED and resets the outer mode. The foreground notification is not touched
            // here.
            this.stopReason = reason;
            manager.terminate();
            clearPresentation();
            setState(PresentationState.PRESENTATION_FINISHED);
            mode = Mode.NONE;
        }

        @Override
        public void onError(PresentationException error) {
            this.error = error;
            setState(PresentationState.PRESENTATION_ERROR);
        }

        @Override
        public void onStatus(String string) {
            // Status strings reach the chat listener only when one is set; otherwise they are
            // dropped.
            if (chatListener != null) {
                chatListener.onMessage(string);
            }
        }

        @Override
        public void onComplete() {
            setState(PresentationState.PRESENTATION_STARTED);
        }

        @Override
        public void onFileReady(com.talmedex.lekcher.api.nearby.Session newSession, Endpoint info) {
            // The session is stored before READY is posted, so getPresentation returns it by the
            // time the listener runs. showForegroundNotification reads that session's
            // presentation.
            this.presentation = newSession;
            setState(PresentationState.PRESENTATION_READY);
            showForegroundNotification(presentation);
        }

        void sendStateMessage(PresentationState state) {
            // Each message carries the state's ordinal and this object's hashCode, which
            // StateHandler uses to find the sender. Delivery happens on the main looper whichever
            // thread sends.
            android.os.Message msg = handler.obtainMessage();
            msg.what = 10;
            msg.arg1 = state.ordinal();
            msg.arg2 = hashCode();
            handler.sendMessage(msg);
        }

        void setState(PresentationState state) {
            // The field changes at once, so getState returns the new value immediately, while the
            // listener hears later. Each message carries its own state, so rapid changes arrive in
            // order.
            this.state = state;
            sendStateMessage(state);
        }

        void clearPresentation() {
            this.error = null;
            this.presentation = null;
        }

        public PresentationException getError() {
            return error;
        }

        public com.talmedex.lekcher.api.nearby.Session getPresentation() {
            return presentation;
        }

        public PresentationState getState() {
            return state;
        }

        public StopReason getStopReason() {
            // Returns UNKNOWN until finish has run once. clearPresentation does not reset the
            // reason, so it carries over into later sessions.
            return stopReason == null ? StopReason.UNKNOWN : stopReason;
        }

        void dispatchState(PresentationState newState) {
            // Called on the main looper by StateHandler. Without a listener the update is dropped,
            // but the state stays readable through getState.
            if (this.listener != null) {
                this.listener.onStateChanged(newState);
            }
        }

        void clearListener() {
            listener = null;
        }

        public void setChatListener(@Nullable MessageListener listener) {
            chatListener = listener;
        }
    }

    public interface MessageListener {
        void onMessage(String message);
    }

    public interface StateListener {
        void onStateChanged(PresentationState state);
    }
}
