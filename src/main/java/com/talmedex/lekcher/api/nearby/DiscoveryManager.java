/*
 * Tracks the endpoints that Nearby Connections discovery reports under one root (presenter)
 * endpoint, and reports changes to a single DiscoveryListener. startPresence stores the root and
 * retry callback, then calls startDiscovery. startDiscovery registers a callback whose found and
 * lost events pass through registerDiscoveredEndpoint and unregisterDiscoveredEndpoint into the
 * PresenceTree registry, and it routes the discovery task's outcome to onDiscoveryStarted or
 * onDiscoveryFailed. requestRandomEndpoint, listEndpoints and getEndpoint read that same registry.
 * stopDiscovery marks every entry lost, clear empties the registry, and reset drops the root and
 * the retry callback.
 */
package com.talmedex.lekcher.api.nearby;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class DiscoveryManager {
    private static final String logTag = DiscoveryManager.class.getSimpleName();

    static boolean debugLogging = false;
    /**
     * Read once when the class loads and read again on each startDiscovery call, so a changed
     * preference applies from the next start.
     */
    static boolean enabled = AppPreferences.isDebugConnectToPresenterOnly();

    /**
     * Run by scheduleRetryIfAvailable, and only once the registry holds a connection for the root
     * endpoint.
     */
    public interface RetryCallback {
        public void onRetry();
    }

    /**
     * Receives the endpoint that requestRandomEndpoint picks; it is called synchronously, before
     * that method returns.
     */
    public interface EndpointResolver {
        void onEndpointResolved(@Nullable Endpoint endpoint);
    }


    /**
     * Each call goes to the listener passed last to startDiscovery; that listener may be null, so
     * every call site checks it first.
     */
    public interface DiscoveryListener {

        public void onDiscoveryTimeout();
        public void onDiscoveryStopped();
        void onEndpointFound(Endpoint endpoint);
        void onEndpointLost(Endpoint endpoint);
        public void onDiscoveryStartedCallback();
        public void onDiscoveryError(PresentationException exception  , boolean fatal);
    }

    /**
     * Counts discovery attempts that failed because discovery was already running; it goes back to
     * zero only after passing three, so it accumulates across startDiscovery calls until then.
     */
    private int alreadyDiscoveringCount;

    private PresenceTree endpointRegistry = new PresenceTree();


    private Random random = new Random();

    @Nullable
    private DiscoveryListener discoveryListener;
    @Nullable
    private RetryCallback retryCallback;

    /**
     * Holds the options from the last startDiscovery; its service id filters which discovered
     * endpoints are registered.
     */
    private NearbyOptions discoveryOptions;

    /**
     * Returns true only when a retry callback is set and the registry reports a connection for
     * rootEndpoint; in that case the callback is run. onDiscoveryFailed treats true as "handled"
     * and reports no error.
     */
    private boolean scheduleRetryIfAvailable() {

        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        if(retryCallback == null) {
            return false;
        }
        if (!endpointRegistry.hasConnection(rootEndpoint)) {
            return false;
        }
        Runnable run = () -> {
            invokeRetryCallback();
        };

        if (System.currentTimeMillis() - startTimeMillis > 0) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(run , -5000);
        }
        return true;
    }

    private void log(String s) {
    }


    /**
     * All Nearby calls in this class go through the shared NearbyConnections instance.
     */
    private NearbyConnections getDiscoveryClient() {

        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        return NearbyConnections.getInstance();
    }

    private void invokeRetryCallback(){
        if(retryCallback!=null){
            retryCallback.onRetry();
        }
    }

    /**
     * Only ApiException failures are handled. Example: with alreadyDiscoveringCount at 3, a fourth
     * "already discovering" failure raises it to 4, resets it to 0 and sends onDiscoveryTimeout
     * instead of retrying. Below that limit, a retry is tried first, and a non-fatal error is sent
     * only if no retry could be scheduled. Any other status code goes straight to a non-fatal
     * error.
     */
    private void onDiscoveryFailed(Exception e) {
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            // The log message below marks this status as discovery already running.
            if (apiException.getStatusCode() == 8002) {
                log("startDiscovery:Already discovering...checkAvailableListeners");
                if (++alreadyDiscoveringCount > 3) {
                    alreadyDiscoveringCount = 0;
                    if (discoveryListener != null) {
                        discoveryListener.onDiscoveryTimeout();
                    }
                    return;
                }
                if (scheduleRetryIfAvailable()) {
                    return;
                }
                if (discoveryListener != null) {
                    discoveryListener.onDiscoveryError(new PresentationException(120,e),false);
                }
                return;
            }
            log("startDiscovery:onResult: FAILURE " + e.getMessage());
            if (discoveryListener == null) {
                return;
            }
            discoveryListener.onDiscoveryError(new PresentationException(120,e),false);
        }
    }


    /**
     * Ignores endpoints from other services, then adds the endpoint under the root. The three
     * outcomes in the RegisterResult are checked independently, so a single call can report a
     * found endpoint, a fatal error and several lost endpoints together.
     */
    private void registerDiscoveredEndpoint(String endpointId, String endpointName, String serviceId) {

        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        log("registerDiscoveredEndpoint: " + endpointName
                + " fro serviceId: " + serviceId);
        // discoveryOptions is set in startDiscovery before the Nearby call, so it is present by
        // the time Nearby reports endpoints.
        if (!serviceId.equals(discoveryOptions.service)) {
            return;
        }
        PresenceTree.RegisterResult result = endpointRegistry.addEndpoint(rootEndpoint, endpointId, endpointName);
        if (result.accepted) {
            if (discoveryListener != null) {
                discoveryListener.onEndpointFound(result.endpoint);
            }
            // A newly accepted endpoint may be what first gives the root a connection, so a retry
            // is attempted after each acceptance.
            scheduleRetryIfAvailable();
        }
        if (result.replaced && discoveryListener != null) {
            discoveryListener.onDiscoveryError(result.error, true);
        }
        HashSet<Endpoint> dropped = result.dropped;
        if (!dropped.isEmpty()) {
            for (Endpoint droppedEndpoint : dropped) {
                if (discoveryListener != null) {
                    discoveryListener.onEndpointLost(droppedEndpoint);
                }
            }
        }
    }

    private long startTimeMillis = 0;
    private Endpoint rootEndpoint;

    /**
     * The root and the retry callback are set together here and cleared together in reset.
     */
    private void setRootEndpoint(Endpoint rootEndpoint, RetryCallback retryCallback) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        this.retryCallback = retryCallback;
        this.rootEndpoint = rootEndpoint;
    }

    /**
     * Only ids the registry knew produce onEndpointLost; for an unknown id removeEndpoint returns
     * null and nothing is reported.
     */
    private void unregisterDiscoveredEndpoint(String id) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        log("unregisterDiscoveredEndpoint: " + id);
        Endpoint endpoint = endpointRegistry.removeEndpoint(id);
        if (endpoint != null) {
            if (discoveryListener != null) {
                discoveryListener.onEndpointLost(endpoint);

            }
        }
    }

    /**
     * Empties the registry but keeps the root, the retry callback and the listener; reset does the
     * opposite.
     */
    public void clear() {
        endpointRegistry.clear();
    }

    Endpoint getEndpoint(String endpointId) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        return endpointRegistry.getEndpoint(endpointId);
    }

    /**
     * Prefers the first connection of the presenter that is not yet accepted. Only when every
     * connection from the first list is accepted does it pick one uniformly at random from the
     * second list. Callers need that second list to be non-empty, because Random.nextInt(0) throws
     * IllegalArgumentException.
     */
    void requestRandomEndpoint(@NonNull Endpoint presenter, @NonNull EndpointResolver endpointResolver) {

        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        if (!presenter.isPresenter()) {
            throw new RuntimeException("Random endpoint need the root node (presenter)");
        }
        for (Endpoint endpoint : endpointRegistry.getConnections(presenter, false)) {
            if (!endpoint.isAccepted()) {
                endpointResolver.onEndpointResolved(endpoint);
                return;
            }
        }

        List<Endpoint> connections = endpointRegistry.getConnections(presenter, true);
        endpointResolver.onEndpointResolved(connections.get(random.nextInt(connections.size())));
    }

    List<Endpoint> listEndpoints(Endpoint.EndpointType type) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        return endpointRegistry.listByType(type, true);
    }

    /**
     * After this, scheduleRetryIfAvailable returns false until startPresence sets a new root and
     * callback; the registry and listener are kept.
     */
    void reset() {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        retryCallback =null;
        rootEndpoint =null;
    }

    /**
     * Replaces any earlier listener and options before the Nearby call. This method does not set a
     * root; startPresence is the path that does.
     */
    public void startDiscovery(@NonNull NearbyOptions options, @Nullable DiscoveryListener discoveryListener) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        startTimeMillis = System.currentTimeMillis();
        enabled = AppPreferences.isDebugConnectToPresenterOnly();
        log("NearbyPresence starting with options " + options);
        this.discoveryOptions = options;

        this.discoveryListener = discoveryListener;
        EndpointDiscoveryCallback discoveryCallback = new EndpointDiscoveryCallback() {
            @Override
            public void onEndpointFound(@NonNull String endpointId, DiscoveredEndpointInfo info) {
                log("startDiscovery:onEndpointFound:  " + endpointId);
                String endpointName = info.getEndpointName();
                String serviceId = info.getServiceId();
                registerDiscoveredEndpoint(endpointId, endpointName, serviceId);
            }

            @Override
            public void onEndpointLost(@NonNull String endpointId) {
                unregisterDiscoveredEndpoint(endpointId);

            }
        };
        // options.service is both the service id given to Nearby and the filter that
        // registerDiscoveredEndpoint applies to each found endpoint.
        Task<Void> discovery = getDiscoveryClient().startDiscovery(options.service,
                discoveryCallback, options.toDiscoveryOptions());

        discovery.addOnSuccessListener(
                        (v) -> {
                            onDiscoveryStarted(v);
                        })
                .addOnFailureListener(
                        (Exception e) -> {
                            onDiscoveryFailed(e);
                        });

    }

    private void onDiscoveryStarted(Void unused) {
        log("startDiscovery:onResult: SUCCESS ");
        if (discoveryListener != null) {
            discoveryListener.onDiscoveryStartedCallback();
        }
    }

    /**
     * The root is set before discovery starts, so endpoints reported right after the start are
     * placed under it.
     */
    public void startPresence(@NonNull NearbyOptions options, Endpoint presentationEndpoint
            , @Nullable DiscoveryListener discoveryListener,RetryCallback retryCallback) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        setRootEndpoint(presentationEndpoint,retryCallback);
        startDiscovery(options
                , discoveryListener);
    }

    /**
     * Entries are marked lost rather than removed; only clear empties the registry. The listener
     * is kept, and onDiscoveryStopped is sent only when notifyStopped is true.
     */
    public void stopDiscovery(boolean notifyStopped) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        log("stopDiscovery() Called");
        getDiscoveryClient().stopDiscovery();
        endpointRegistry.markAllLost();
        if (notifyStopped && this.discoveryListener != null) {
            this.discoveryListener.onDiscoveryStopped();
        }

    }
}
