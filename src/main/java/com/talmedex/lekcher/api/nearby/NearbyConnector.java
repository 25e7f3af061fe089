/*
 * Drives one connection cycle to a nearby endpoint, retrying until it connects, fails or times
 * out. connect validates the setup, starts a three-minute timer and calls attemptConnect, which
 * after delayMillis calls the discovery manager's startPresence; the callback given to
 * startPresence picks the endpoint, either the target or one resolved by the discovery manager,
 * and connectTo sends the connection request 1200 ms later. Failed requests and rejections
 * increment setup.currentAttempts and loop back into attemptConnect until attemptLimit is reached.
 * Once cancelAttempts sets the cancelled flag, each pending step stops, and results reach the
 * caller only through the ConnectorListener.
 */
package com.talmedex.lekcher.api.nearby;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;

/**
 * Delayed steps scheduled by this class are posted to Handlers on the main looper, so they run on
 * the main thread.
 */
public class NearbyConnector {

    private static final String TAG = "NearbyConnector";

    public enum ConnectionMode {
        EXCLUSIVE, // Client connects only to the target endpoint
        ANYONE     // Client connects to any available endpoint
    }

    /**
     * Set once by connect. A non-null value makes any later connect call throw, and cancelAttempts
     * only sets cancelled when it is non-null.
     */
    private ConnectionSetup setup;
    /**
     * Delay in milliseconds before each discovery round that attemptConnect schedules, taken from
     * connect's delayMs.
     */
    private int delayMillis;
    /**
     * Assigned in connect, so each callback that reports through it assumes connect has already
     * run.
     */
    private ConnectorListener listener;
    /**
     * True after a successful connection result, until a disconnect or cancelAttempts. connect
     * throws while it is true, and onDisconnected only notifies the listener when it was true.
     */
    private boolean connected;

    /**
     * Once cancelAttempts sets it, attemptConnect, registerAvailabilityListener,
     * initiateConnection and onConnectionResult return without acting. Nothing in this class
     * clears it, so a connector serves a single cycle.
     */
    private boolean cancelled;
    /**
     * The endpoint last reported to the listener as connected; cancelAttempts disconnects from it.
     */
    @Nullable private Endpoint currentEndpoint;

    /**
     * Started in connect with a limit that ends in onTimeout. Refresh is called at each attempt
     * and connect step, and the timer is cancelled when a payload transfer update arrives or
     * attempts are cancelled.
     */
    private RetrievalTimer timer = new RetrievalTimer();

    /**
     * Listener of connection and payload events.
     */
    public static abstract class ConnectorListener extends PayloadCallback {

        /**
         * Notify the connections has been established to this endpoint.
         */
        public abstract void onConnected(Endpoint endpoint);

        /**
         * Notify the connection could not be established.
         */
        public abstract void onFailure(PresentationException ex);

        /**
         * Invoked when a endpoint don't respond
         */
        public abstract void onDisconnected(String endpoint);


    }

    /**
     * Parameters of one connection cycle. The connector reads the package-private fields directly
     * and advances currentAttempts itself, so two connectors sharing one setup would count their
     * attempts together.
     */
    public static class ConnectionSetup {

        /**
         * Number of counted failures after which attemptConnect reports failure; with 0, the first
         * attemptConnect fails at once.
         */
        int attemptLimit;
        /**
         * The connection target in EXCLUSIVE mode. In ANYONE mode it is passed to startPresence
         * and to the random-endpoint request.
         */
        @NonNull Endpoint targetEndpoint;
        @NonNull ConnectionMode mode;
        /**
         * connect requires its service and strategy to be non-null.
         */
        @NonNull public NearbyOptions options;

        /**
         * This is a value increased per each attempt of connection with an endpoint. When this
         * value reach the limit, the attempts should stop and notify the listener
         * <p>
         * Not a constructor param: Incremented for every new connection attempt.
         */
        private int currentAttempts;

        /**
         * Params to establish the connection.
         *
         * @param attemptLimit   the amount of attempts before considering the connection as
         *                       impossible
         * @param targetEndpoint the preferred endpoint
         * @param mode           the way how to handle incoming endpoints
         */
        public ConnectionSetup(@NonNull NearbyOptions options, int attemptLimit
                , @NonNull Endpoint targetEndpoint, @NonNull ConnectionMode mode) {

            this.attemptLimit = attemptLimit;
            this.targetEndpoint = targetEndpoint;
            this.mode = mode;
            this.options = options;
        }

        @NonNull
        @Override
        public String toString() {
            return "ConnectionSetup{" +
                    "attempts=" + attemptLimit +
                    ", targetEndpoint=" + targetEndpoint +
                    ", mode=" + mode +
                    ", currentAttempts=" + currentAttempts +
                    ", options=" + options +
                    '}';
        }
    }


    /**
     * Handles the endpoint chosen in ANYONE mode. A discovered endpoint is connected to, and an
     * undiscovered one triggers a new discovery round without counting an attempt. A null endpoint
     * ends the cycle with failure code 115.
     */
    private void onEndpointAvailable(Endpoint endpoint) {
        if (endpoint != null) {
            if (endpoint.isDiscovered()) {
                connectTo(endpoint);
            } else {
                attemptConnect();
            }
        } else {
            handleFailedConnection(new PresentationException(115));
        }
    }


    /**
     * Runs through the callback given to startPresence. reset is called before the cancelled
     * check, so the discovery manager is reset even when the cycle was cancelled meanwhile.
     */
    private void registerAvailabilityListener(DiscoveryManager discoveryManager) {
        discoveryManager.reset();
        if (cancelled)
            return;

        ConnectionMode mode = setup.mode;
        logDebug("registerOnTreeAvailableListener " + mode);
        if (mode == ConnectionMode.EXCLUSIVE) {
            connectTo(setup.targetEndpoint);
        } else if (mode == ConnectionMode.ANYONE) {
            // ANYONE lets the discovery manager pick an endpoint, passing the target along; the
            // answer comes back through onEndpointAvailable.
            discoveryManager.requestRandomEndpoint(setup.targetEndpoint, new DiscoveryManager.EndpointResolver() {
                @Override
                public void onEndpointResolved(Endpoint endpoint) {
                    NearbyConnector.this.onEndpointAvailable(endpoint);
                }
            });

        }
    }

    /**
     * Starts a discovery round with the setup's options and target. The final lambda lets
     * registerAvailabilityListener pick the endpoint, while the listener turns discovery errors
     * and timeouts into retries or failures.
     */
    private void requestConnection(DiscoveryManager discoveryManager) {
        discoveryManager.startPresence(setup.options, setup.targetEndpoint, new DiscoveryManager.DiscoveryListener() {
            // Discovery start, found, lost and stopped events are ignored; the endpoint is chosen
            // in registerAvailabilityListener instead.
            @Override
            public void onDiscoveryStartedCallback() {

            }

            @Override
            public void onDiscoveryError(PresentationException ex, boolean fatal) {
                // Only non-fatal errors lead to another attempt. Fatal errors notify the listener
                // and cancel the attempts.
                if (fatal) {
                    handleFailedConnection(ex);
                    ex.printStackTrace();
                } else {
                    // continue next attempt
                    getClient().getDiscoveryManager().stopDiscovery(false);
                    // Non-fatal errors retry without incrementing currentAttempts, so they do not
                    // use up attemptLimit; only the retrieval timer bounds them.
                    attemptConnect();
                }
            }

            @Override
            public void onEndpointFound(Endpoint endpoint) {

            }

            @Override
            public void onEndpointLost(Endpoint endpoint) {

            }

            @Override
            public void onDiscoveryStopped() {

            }

            // A discovery timeout stops discovery and starts another round. Like a non-fatal
            // error, it does not count toward attemptLimit.
            @Override
            public void onDiscoveryTimeout() {
                getClient().getDiscoveryManager().stopDiscovery(false);
                attemptConnect();
            }
        }, () -> registerAvailabilityListener(discoveryManager));
    }




    /**
     * Posts the task on the main looper after the given delay. A new Handler is made per call and
     * not kept, so the task cannot be removed later.
     */
    private void postDelayedTask(final Runnable task, final int delayMillis) {
        // The first stack frame of a fresh Exception is the frame of the method creating it, so
        // the instrument log receives this call site. When InstrumentLog is disabled, null is
        // passed and no exception is built.
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(task, delayMillis);
    }


    /**
     * Attempts the connection to the given endpoint after a short delay.
     *
     * @param endpoint The endpoint with whom try to connect.
     */
    private void connectTo(final Endpoint endpoint) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        timer.refresh();

        logDebug("Will try to connect to: " + endpoint.toString());
        Handler handler = new Handler(Looper.getMainLooper());
        // The request is sent 1200 ms later, on the main thread, unless the attempts were cancelled
        // meanwhile.
        handler.postDelayed(() ->
                initiateConnection(endpoint, handler)
                , 1200);
    }

    private void logDebug(String str) {
        Log.d(TAG, str);
    }


    /**
     * Entry point of each round. It stops if cancelled and fails with code 124 once the count
     * reaches the limit. Otherwise it schedules discovery after delayMillis.
     */
    private void attemptConnect() {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        timer.refresh();

        if (cancelled)
            return;
        // The check uses equality. With attemptLimit 3, the counter goes 0, 1, 2, 3 over three
        // counted failures, and the call made after the third counted failure reports failure.
        if (setup.currentAttempts == setup.attemptLimit) {
            handleFailedConnection(new PresentationException(124));
            return;
        }


        logDebug("connect: ConnectionSetup: " + setup);
        DiscoveryManager discovery = getClient().getDiscoveryManager();
        postDelayedTask(() ->
                requestConnection(discovery)
                , delayMillis);
    }

    private NearbyConnections getClient() {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        return NearbyConnections.getInstance();
    }

    /**
     * Records the endpoint so cancelAttempts can disconnect from it, then notifies the listener.
     */
    private void setConnectedEndpoint(Endpoint endpoint) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        currentEndpoint = endpoint;
        listener.onConnected(endpoint);
    }

    /**
     * The listener is notified before cancelAttempts runs, so onFailure happens before the timer
     * stops and before any disconnect is requested.
     */
    private void handleFailedConnection(PresentationException ex) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        logDebug("handleFailedConnection:onResult: FAILURE " + ex.getMessage());
        listener.onFailure(ex);
        cancelAttempts();
    }


    /**
     * Fires when the retrieval timer expires. It ends the cycle with a failure, unless the
     * attempts were cancelled already.
     */
    private void onTimeout() {
        logDebug(" ** TIMEOUT! ");
        // handleFailedConnection sets cancelled, so a timeout that fires after a failure or a
        // cancel produces no second onFailure.
        if (!cancelled)
            handleFailedConnection(new PresentationException(124));
    }

    /**
     * Status 8003 is treated as already being connected and is reported as success. Any other
     * failure counts an attempt and starts a new round, and codes 8007 and 8011 get extra cleanup
     * first.
     */
    private void onConnectFailure(Endpoint endpoint, Exception e) {
        boolean alreadyConnected = false;
        if (e instanceof ApiException) {
            if (((ApiException) e).getStatusCode() == 8003) {
                alreadyConnected = true;
            }else if (((ApiException) e).getStatusCode() == 8007) {

                // For 8007, Bluetooth is switched off, and discovery and all endpoints are stopped
                // before the retry.
                BluetoothController.setBluetoothEnabled(false);
                getClient().getDiscoveryManager().stopDiscovery(false);
                getClient().stopAllEndpoints();

            }else if (((ApiException) e).getStatusCode() == 8011) {
                // For 8011, only discovery is stopped before the retry.
                getClient().getDiscoveryManager().stopDiscovery(false);

            }
        }

        if (alreadyConnected) {
            logDebug("Already connected to " + endpoint + " ... continue");
            setConnectedEndpoint(endpoint);
        } else {
            e.printStackTrace();
            logDebug("OnFailureListener: Connection to " + endpoint + " failed");
            logDebug("OnFailureListener: Continue attempt# " + setup.currentAttempts);
            // Incremented before attemptConnect, so this failure already counts when the limit is
            // checked.
            setup.currentAttempts++;
            attemptConnect();
        }

    }

    /**
     * Sends the connection request unless cancelled. The lifecycle callback accepts the
     * connection, maps the result to success, retry or failure, and forwards payload events. A
     * request that fails outright goes to onConnectFailure.
     */
    private void initiateConnection(Endpoint endpoint, Handler handler) {
        if (cancelled)
            return;
         getClient().requestConnection("addressee", endpoint.getId(), new ConnectionLifecycleCallback() {
            // Accepts with a payload callback that forwards payloads to the listener. Each
            // transfer update also cancels the retrieval timer, so the time limit stops applying
            // once data is moving.
            private void acceptConnection(String endpoint) {
                getClient().acceptConnection(endpoint, new PayloadCallback() {
                    @Override
                    public void onPayloadReceived(@NonNull String endpoint, @NonNull Payload payload) {
                        listener.onPayloadReceived(endpoint, payload);
                    }

                    @Override
                    public void onPayloadTransferUpdate(@NonNull String endpoint, @NonNull PayloadTransferUpdate update) {
                        timer.cancel();
                        listener.onPayloadTransferUpdate(endpoint, update);
                    }
                });
            }

            @Override
            public void onConnectionInitiated(@NonNull String endpointId, @NonNull ConnectionInfo connectionInfo) {
                // Discovery stops once a connection is being set up. The accept is posted 200 ms
                // later on the same main-looper handler that sent the request.
                getClient().getDiscoveryManager().stopDiscovery(false);
                logDebug("onConnectionInitiated: " + endpointId);
                handler.postDelayed(() -> acceptConnection(endpointId), 200);
            }

                @Override
                public void onConnectionResult(@NonNull String endpointId, @NonNull ConnectionResolution result) {
                    logDebug("onConnectionResult: isCanceled " + cancelled);
                    // connected is stored before the cancelled check, so a late success after
                    // cancellation still sets the flag, and a later onDisconnected reports it.
                    connected = result.getStatus().isSuccess();
                    if (cancelled)
                        return;

                    if (connected) {

                        // The endpoint that accepted us may not be the one we initially wanted to
                        // connect with, so prefer the known endpoint matching the accepted id
                        Endpoint matchedEndpoint = getClient().getDiscoveryManager().getEndpoint(endpointId);
                        setConnectedEndpoint(matchedEndpoint != null ? matchedEndpoint : endpoint);
                    } else {
                        if (result.getStatus().getStatusCode() == ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED) {

                            // Mark that endpoint and try again
                            endpoint.setAccepted(true);
                            logDebug("onConnectionResult: STATUS_CONNECTION_REJECTED by " + endpointId + " -> Try again ");
                            // A rejection counts as an attempt and starts a new round; the
                            // rejecting endpoint is first marked through setAccepted.
                            setup.currentAttempts++;
                            attemptConnect();
                        } else {

                            logDebug("onConnectionResult: FAILED 001 ");
                            // Any other unsuccessful status ends the cycle with code 125, carrying
                            // the status text.
                            PresentationException ex = new PresentationException(125
                                    , "Connection to endpoint failed " + result.getStatus().toString());
                            handleFailedConnection(ex);
                        }
                    }
                }

                @Override
                public void onDisconnected(@NonNull String endpoint) {
                    logDebug("onDisconnected: ** endpoint " + endpoint + " isConnected: " + connected);
                    // Only a connection that succeeded ends the cycle here; a disconnect while not
                    // connected just clears the flag.
                    if (connected) {
                        cancelAttempts();
                        listener.onDisconnected(endpoint);
                    }
                    connected = false;
                }

            }
        ).addOnFailureListener(e -> onConnectFailure(endpoint, e));
    }

    /**
     * Cancels the timer and clears connected. Once connect has run, it also sets cancelled and
     * disconnects from the recorded endpoint; before that, it only stops the timer and clears the
     * flag.
     */
    void cancelAttempts() {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        timer.cancel();
        connected = false;
        logDebug("cancelAttempts :: disconnecting from endpoint");
        if (setup != null) {
            // Stops any further attempt
            cancelled = true;
            if (currentEndpoint != null) {
                getClient().disconnectFromEndpoint(currentEndpoint.getId());
            }
        }
    }

    void release(){
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
    }
    /**
     * Attempts a connection as described by the given setup. A connector can only be used once.
     */
    public void connect(@NonNull final ConnectionSetup connectionSetup, int delayMs, @NonNull ConnectorListener listener) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        // The connected check comes first, so a second connect on a connected instance reports
        // that it is connected.
        if (connected)
            throw new RuntimeException("Already connected");

        if (setup != null)
            throw new RuntimeException("You cant call connect twice on the same Connector instance");

        // Missing options throw before any field is stored, so the same instance can still be
        // connected with valid options.
        if (connectionSetup.options.service == null)
            throw new RuntimeException("NearbyOptions service cannot be null");

        if (connectionSetup.options.strategy == null)
            throw new RuntimeException("NearbyOptions strategy cannot be null");

        setup = connectionSetup;

        this.listener = listener;
        delayMillis = delayMs;

        // On timeout the connection fails
        timer.startTimeout(3 * 60 * 1000, () -> onTimeout());

        // The timer started just above allows 3 * 60 * 1000 = 180000 ms for the whole cycle. The
        // first round starts in this call, and its discovery waits delayMs.
        attemptConnect();
    }

    private boolean pending = false;
    /**
     * When pending, stops all endpoints and discovery, then starts a new round through
     * attemptConnect, which still honours cancelled and the attempt limit.
     */
    void onReconnect(String endpoint) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        if (pending) {
            getClient().stopAllEndpoints();
            getClient().getDiscoveryManager().stopDiscovery(false);
            attemptConnect();
        }
    }

}
