/*
 * Runs the attendee side of a Nearby Connections session. It discovers presenters, connects to a
 * chosen one through a NearbyConnector, registers, and applies the protocol messages it receives.
 * It downloads presentation resources through a transfer queue, and when the strategy is
 * P2P_CLUSTER it also advertises itself so that other attendees can connect to it.
 * MessageDispatcher then relays messages from above to those attendees and passes their
 * registrations and quiz answers up through connectedEndpoint. The usual order is startSession,
 * then connectToPresenter, whose onConnected sends the registration, and then
 * downloadPresentationContents, which creates the transferQueue that resource events and file
 * payloads need.
 */
package com.talmedex.lekcher.api.nearby;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talmedex.lekcher.api.protocol.MessageBase;
import com.talmedex.lekcher.api.protocol.ProtocolMessageReceivedListener;
import com.talmedex.lekcher.api.protocol.events.ResourceEvent;
import com.talmedex.lekcher.api.protocol.message.attendee.AttendeeRegistrationMessage;
import com.talmedex.lekcher.api.protocol.message.attendee.PingResponseMessage;
import com.talmedex.lekcher.api.protocol.message.attendee.QuizAnswersMessage;
import com.talmedex.lekcher.api.protocol.message.attendee.RequestCurrentSlideMessage;
import com.talmedex.lekcher.api.protocol.message.filetransfer.GraphTransferMessage;
import com.talmedex.lekcher.api.protocol.message.filetransfer.ResourceRequestMessage;
import com.talmedex.lekcher.api.protocol.message.filetransfer.ResourceTransferMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.PageActionMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.PingMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.PresentationMetadataMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.QuizStatusMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.ResourceEventMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.SessionStatusMessage;
import com.talmedex.lekcher.api.protocol.message.presenter.WelcomeMessage;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttendeeEngine extends NearbyEngine{
	/**
	 * Set true only by the discovery-started callback and cleared in stopDiscovery; isDiscovering
	 * reads it.
	 */
	private boolean discovering = false;
    /**
     * Nulled after an error, a cancel or a loaded presentation, so each of those terminal
     * callbacks reaches the listener at most once.
     */
    private ConnectionListener downloadListener;
    /**
     * The presenter chosen in connectToPresenter and the target that connectToMesh reconnects to;
     * reset() nulls it so later reconnects stop.
     */
    private Endpoint presenterEndpoint;
    private PresentationManager.PresentationListListener discoveryListener;
	/**
	 * Built in the field initializer with this engine, so the dispatcher always reads the engine's
	 * live endpoints and config.
	 */
	private MessageDispatcher dispatcher = new MessageDispatcher(this);
	/**
	 * Set by the connector's onConnected; sendToPresenter and reset use this id, not
	 * presenterEndpoint.
	 */
	private Endpoint connectedEndpoint;
	private NearbyConnector rendezvousConnector;
	/**
	 * Must be non-null before a connection completes, because onConnected reads its name and uid
	 * type.
	 */
	private Attendee registrationInfo;
	/**
	 * Null until downloadPresentationContents runs for a session that is not ready locally; the
	 * instanceof checks below are false for null, so transfer events are dropped until then.
	 */
	private TransferQueue transferQueue;
	private long lastPingTime;
	/**
	 * Recorded by startSession so that scanPresenters can measure how long discovery has run.
	 */
	private long discoveryStartTime = 0;
	/**
	 * Rebuilt from scratch by each scanPresenters call and handed to the discovery listener.
	 */
	private List<RemotePresentation> presenters;

    /**
     * Relay helper: sends presenter messages down to the attendees connected to this device and
     * sends attendee messages up to connectedEndpoint.
     */
    public static class MessageDispatcher{
        final private AttendeeEngine engine;

        MessageDispatcher(AttendeeEngine engine) {
             this.engine = engine;
        }

        /**
         * Builds a fresh filtered list on each call, so a broadcast is not affected by endpoints
         * changing afterwards.
         */
        private List<Endpoint> getAttendeeEndpoints(){
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
            return engine.getAttendees();
        }
		/**
		 * With no attendee endpoints nothing is sent; each attendee receives a separate sendTo.
		 */
		private void broadcast(MessageBase message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			for (Endpoint next : getAttendeeEndpoints()) {
				engine.sendTo(message, next.getId());
			}
		}
		/**
		 * Any exception from the config turns into null, so callers treat a failing session lookup
		 * the same as no session.
		 */
		@Nullable
		private Session getActiveSession(){
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			try{
				return engine.getConfig().getSession();
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * Only a direct registration gets a metadata reply here. Clearing the flag before
		 * forwarding means the next node up sees it as indirect and does not reply to the attendee
		 * a second time.
		 */
		void handleRegistration(String endpointId, AttendeeRegistrationMessage message) throws PresentationException {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			Session session = getActiveSession();
			PresentationMetadataMessage reply = new PresentationMetadataMessage();
			if (session != null) {
				if (message.getHeader().isDirect()) {
					// host is receiving the message, change "direct" referred to itself
					// to "indirect", so it can be delivered to the presenter
					message.getHeader().setIsDirect(false);
					reply.setMetadata(session.getManifest());
					reply.setStatus(session.getMode());
					engine.sendTo(reply, endpointId);
				}
				// Needs connectedEndpoint to be set; see sendToPresenter.
				engine.sendToPresenter(message);
			} else {
				engine.log("handleConnectedEndpoint::Error, No active session!");
				// Without a session the attendee gets a reply with status -1 and no metadata, and
				// nothing is forwarded.
				reply.setStatus((byte) -1);
				engine.sendTo(reply, endpointId);
			}
		}
		void forwardGraphTransfer(GraphTransferMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			broadcast(message);
		}
		void forwardPageAction(PageActionMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			broadcast(message);
		}
		void forwardQuizAnswers(QuizAnswersMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			engine.sendToPresenter(message);
		}
		void forwardQuizStatus(QuizStatusMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			broadcast(message);
		}
		/**
		 * If there is no active session, getInfo throws a NullPointerException that the catch
		 * below absorbs, so no reply is sent.
		 */
		void replyCurrentSlide(String endpointId, RequestCurrentSlideMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			try {
				PageState actual = getActiveSession().getInfo();
				PageActionMessage replyMessage = new PageActionMessage();
				replyMessage.setPage(actual.page);
				replyMessage.setOverlayResource(actual.quizTag);
				engine.sendTo(replyMessage, endpointId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		void forwardResourceEvent(ResourceEventMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			broadcast(message);
		}
		void forwardSessionStatus(SessionStatusMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			broadcast(message);
		}
    }
    /**
     * Registers the listener on the inherited messageBuilder, so every byte payload the base class
     * decodes is handled by MessageListener.
     */
    AttendeeEngine(PresentationManager config, String serviceId, Context context){
    	super(config, serviceId, context);
        messageBuilder.setOnMessageReceivedListener(new MessageListener());
    }
    /**
     * Each handler applies the message to the local config first and then passes it to the
     * dispatcher, so attendees below this device see the same stream.
     */
    private class MessageListener extends ProtocolMessageReceivedListener {
		@Override
		public void onWelcomeMessage(String endpointId, WelcomeMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			// not used
		}
		@Override
		public void onResourceEventMessage(String endpointId, ResourceEventMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			// Action 19 queues the resource for download, 20 removes a slide resource and 21
			// dismisses one; every action is forwarded to attendees whatever its type.
			if (message.getActionType() == ResourceEvent.RESOURCE_ADDED_BY_PRESENTER) {
				ResourceUrn urn = ResourceUrn.parse(message.getUrn());
				// transferQueue is only created in downloadPresentationContents; before that, or
				// when the session was already local, there is no queue to take the download.
				if (transferQueue != null) {
					transferQueue.addEntry(message.getUrn(), message.isAttachment());
				}
			} else if (message.getActionType() == ResourceEvent.RESOURCE_REMOVED_BY_PRESENTER) {
				getConfig().removeSlideResource(message.getSlideNumber(), message.getUrn());
			} else if (message.getActionType() == ResourceEvent.RESOURCE_DISMISSED_BY_PRESENTER) {
				getConfig().dismissResource(message.getSlideNumber(), message.getUrn());
			}
			dispatcher.forwardResourceEvent(message);
		}
		@Override
		public void onGraphTransferMessage(String endpointId, GraphTransferMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			try {
				// Needs an active session with a presentation; if none exists the exception is
				// caught and the graph is not stored, but it is still forwarded below.
				long presentationId = getConfig().getSession().getPresentation().getPresentationId();
				int slideNumber = message.getSlideNumber();
				int index = message.getSlideIndex();
				// The urn combines presentation id, resource id, slide number and slide index, so
				// graphs on different slides or indexes get separate revisions.
				ResourceUrn urn = ResourceUrn.createRevision(ResourceUrn.ResourceType.Graph, "txt", presentationId, message.getResourceId(), slideNumber, index);
				byte[] payload = message.getPayload();
				// No backing file is passed, so the graph is stored from its payload bytes.
				urn = getConfig().storeResourceFrom(presentationId, PresenceMode.watched, urn.asString(), null, payload);
				// The event carries the urn returned by storeResourceFrom, not the one built
				// above.
				PresentationManager.getInstance().postResourceEvent(ResourceEvent.RESOURCE_ADDED_BY_PRESENTER, urn);
			} catch (Exception e) {
				e.printStackTrace();
			}
			dispatcher.forwardGraphTransfer(message);
		}
		@Override
		public void onResourceTransferMessage(String endpointId, ResourceTransferMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			// Resource messages arriving before a ResourceTransferQueue exists are dropped.
			if (transferQueue instanceof ResourceTransferQueue) {
				((ResourceTransferQueue)transferQueue).onResourceMessage(endpointId, message);
			}
		}
		@Override
		public void onPresentationMetadataMessage(String endpointId, PresentationMetadataMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			// An overload status carries no usable metadata; the endpoint goes back to the
			// connector to try the connection again.
			if (message.getStatus() == ResultCode.PEER_OVERLOAD.code) {
            	log("onPresentationMetadataMessage received: Session.STATUS_PEER_OVERLOAD");
				rendezvousConnector.onReconnect(endpointId);
			} else {
            	Log.d("AttendeeEngine", "onPresentationMetadataMessage");
				byte[] metadata = message.getMetadata();
				try {
					getConfig().onMetadataReceived(metadata, message.getStatus());
				} catch (PresentationException e) {
					e.printStackTrace();
					// A metadata error ends the download flow: the listener hears it once and is
					// then cleared.
					if (downloadListener != null) {
						downloadListener.onError(e);
						downloadListener = null;
					}
				}
			}
		}
		@Override
		public void onAttendeeRegistrationMessage(String endpointId, AttendeeRegistrationMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			// Only a registration sent straight from a connector carries a bound id, the id under
			// which the sender knows this device. This device adopts it as currentEndpointId and
			// clears it so the copy forwarded upward does not carry it.
			if (message.getBoundEndpointId() != null) {
				currentEndpointId = message.getBoundEndpointId();
				if (listener != null) {
					listener.onEndpointConnected(currentEndpointId);
				}
				message.setBoundEndpointId(null);
			}
			try {
				dispatcher.handleRegistration(endpointId, message);
			} catch (PresentationException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onSessionStatusMessage(String endpointId, SessionStatusMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			// Forwarded before local handling, so downstream attendees get the status even if the
			// local reaction fails.
			dispatcher.forwardSessionStatus(message);
			// Status 4 leads to notifyReady(true), which also terminates the session two seconds
			// later; status 3 reports onStarted; any other status is only forwarded.
			if (message.getStatus() == 4) {
				notifyReady(true);
			}else if (message.getStatus() == 3) {
                if (listener != null) {
				    listener.onStarted();
                }
			}
		}
		@Override
		public void onQuizAnswersMessage(String endpointId, QuizAnswersMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			dispatcher.forwardQuizAnswers(message);
		}
		@Override
		public void onPageActionMessage(String endpointId, PageActionMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			try {
				getConfig().sendPresenterCommand(message.getPage(), message.getOverlayResource());
			} catch (Exception e) {
				e.printStackTrace();
			}
			dispatcher.forwardPageAction(message);
		}
		@Override
		public void onQuizStatusMessage(String endpointId, QuizStatusMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			// START opens the quiz locally and FINISH calls notifyQuizFailed; any other status is
			// only forwarded.
			if (message.getStatus() == QuizStatusMessage.STATUS_START) {
				getConfig().notifyQuizOpened(message.getQuizId());
			} else if (message.getStatus() == QuizStatusMessage.STATUS_FINISH) {
				getConfig().notifyQuizFailed(message.getQuizId());
			}
			dispatcher.forwardQuizStatus(message);
		}
		@Override
		public void onRequestCurrentSlideMessage(String endpointId, RequestCurrentSlideMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			dispatcher.replyCurrentSlide(endpointId, message);
		}
		@Override
		public void onResourceRequestMessage(String endpointId, ResourceRequestMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			handleResourceRequest(endpointId, message);
		}
		@Override
		public void onPingMessage(String endpointId, PingMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			/* when the ping message is received notify the monitor */
			notifyEndpoint(endpointId);
			/* answer the ping */
			sendTo(getPingResponse(), endpointId);
		}
		@Override
		public void onPingResponseMessage(String endpointId, PingResponseMessage message) {
            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
			/* acknowledge the ping response */
			lastPingTime = System.currentTimeMillis();
		}
	}

	/**
	 * Clears endpoints left from an earlier run before starting, so the presenter list reflects
	 * only this discovery.
	 */
	private void startDiscovery() {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		DiscoveryManager discovery = getConnectionsClient().getDiscoveryManager();
		discovery.clear();
		discovery.startDiscovery(buildAdvertisingOptions(), new DiscoveryManager.DiscoveryListener() {
			@Override
			public void onDiscoveryStartedCallback() {
				log("startDiscovery:onResult: SUCCESS ");
				discovering = true;
				if (discoveryListener != null) {
					discoveryListener.onStart();
				}
			}
			@Override
			public void onDiscoveryError(PresentationException p, boolean isFatal) {
				log("startDiscovery:onResult: FAILURE " + p.getMessage());
				handleDiscoveryFailure(p);
				p.printStackTrace();
			}
			@Override
			public void onEndpointFound(Endpoint presenter) {
				// Each presenter found triggers a full rescan of the discovery manager's list
				// instead of appending one item.
				if (presenter.getType() == Endpoint.EndpointType.PRESENTER) {
					scanPresenters();
				}
			}
			@Override
			public void onEndpointLost(Endpoint endpoint) {
				// Losing an endpoint of any other type is ignored.
				if (endpoint.getType() == Endpoint.EndpointType.PRESENTER) {
					if (discoveryListener != null) {
						// A lost presenter is reported through onItem, with the display data it
						// was listed with, so that it equals the listed item.
						RemotePresentation item = new RemotePresentation();
						item.endpoint = endpoint;
						item.displayData = (PresenterSpecs) endpoint.getSpec();
						discoveryListener.onItem(item);
					}
				}
			}
			@Override
			public void onDiscoveryStopped() {
				if (discoveryListener != null) {
					discoveryListener.onCancel();
				}
			}
			@Override
			public void onDiscoveryTimeout() {
			}
		});
	}

	/**
	 * discovering is cleared before the manager is asked to stop, so isDiscovering reads false
	 * even while the stop is in progress.
	 */
	private void stopDiscovery() {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		log("stopDiscovery() Called");
		discovering = false;
		getConnectionsClient().getDiscoveryManager().stopDiscovery(true);
	}
	private void removeEndpoint(String endpointId) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		endpoints.remove(endpointId);
	}
	/**
	 * The queue is shut down but keeps its reference; the download listener hears onCancelled once
	 * and is cleared.
	 */
	private void releaseTransfers() {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		if (transferQueue != null) {
			transferQueue.shutdown();
		}
		if (downloadListener != null) {
			downloadListener.onCancelled();
			downloadListener = null;
		}
	}
	/**
	 * Connects to the presenter endpoint through a rendezvous connector.
	 * @param delay the delay before the connection attempt starts
	 */
	private void connectToMesh(int delay){
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		log("connectToMesh: make" + "Rendezvous" + "true");
		if (presenterEndpoint == null){
			// no presenter to connect to
			return;
		}
        // Cancels the earlier connector's attempts so only one connector keeps retrying.
        if (rendezvousConnector != null) rendezvousConnector.cancelAttempts();
		rendezvousConnector = new NearbyConnector();
		NearbyConnector.ConnectionSetup setup = new NearbyConnector.ConnectionSetup(buildAdvertisingOptions(),
				3,
				presenterEndpoint,
				NearbyConnector.ConnectionMode.ANYONE);
		NearbyConnector.ConnectorListener notification = new NearbyConnector.ConnectorListener() {
			@Override
			public void onFailure(PresentationException p) {
				p.printStackTrace();
				log("onConnectionResponse: FAILURE " + p.getMessage());
				// The listener is copied to a local so it cannot turn null between the check and
				// the call.
				EngineListener item = listener;
				if (item != null){
					item.onError(p);
				}
			}
			@Override
			public void onConnected(Endpoint presenterEndpoint) {
                // The parameter shadows the field of the same name; only connectedEndpoint
                // changes, and presenterEndpoint keeps its value.
                connectedEndpoint = presenterEndpoint;
				lastPingTime = System.currentTimeMillis();
				log("onConnected to peer:" + "make" + "Rendezvous: " + presenterEndpoint + " ");
                AttendeeRegistrationMessage msg = new AttendeeRegistrationMessage();
				msg.setName(registrationInfo.name);
				if (registrationInfo.email != null){
					msg.setEmail(registrationInfo.email);
				}
				msg.setUidType(registrationInfo.uidType);
				// The connected endpoint's id, as seen from here, travels in the registration and is
				// stripped again by the receiving node.
				msg.setBoundEndpointId(connectedEndpoint.getId());
                sendTo(msg, connectedEndpoint.getId());
			}
			@Override
			public void onDisconnected(String endpointId) {
				log("onDisconnected (NearbyConnector): " + endpointId + " ");
				// Any disconnect leads to a full reset and a reconnect after 1000 ms.
				resetConnection();
			}
			@Override
			public void onPayloadTransferUpdate(@NonNull String endpointId, @NonNull PayloadTransferUpdate update) {
				onTransferUpdate(endpointId, update);
			}
			@Override
			public void onPayloadReceived(@NonNull String endpointId, @NonNull Payload payload) {
				receivePayload(endpointId, payload);
			}
		};
		rendezvousConnector.connect(setup, delay, notification);
	}
	/**
	 * Posts to the main looper so listener callbacks run on the UI thread; the same handler later
	 * schedules the session terminate.
	 */
	private void notifyReady(boolean val) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> {
			notifyReadyDelayed(val, handler);
		});
	}

	/**
	 * Endpoints saved by addPresenter have type ATTENDEE, so they are included and receive
	 * broadcasts.
	 */
	private List<Endpoint> getAttendees(){
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		List<Endpoint> result = new ArrayList<>();
		for(Endpoint next: endpoints.values()){
			if (next.getType() == Endpoint.EndpointType.ATTENDEE){
				result.add(next);
			}
		}
		return result;
	}

	private NearbyOptions buildAdvertisingOptions() {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		NearbyOptions.Builder builder = new NearbyOptions.Builder();
		builder.setService(getServiceId()).setStrategy(STRATEGY);
		return builder.build();
	}

	/**
	 * Order matters: stop the pinger, drop all endpoints, report onStopped, then reconnect to
	 * presenterEndpoint after 1000 ms. When reset() has nulled presenterEndpoint, connectToMesh
	 * returns without connecting.
	 */
	private void resetConnection() {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		resetPinger();
		getConnectionsClient().stopAllEndpoints();
		endpoints.clear(); // remove all the known endpoints
		if (listener != null) {
			listener.onStopped();
		}
		connectToMesh(1000);
	}
	private boolean isP2pCluster() {
		if (NearbyEngine.STRATEGY == Strategy.P2P_CLUSTER) {
			return true;
		}
		return false;
	}

	private void refreshSession() {
		getConfig().terminate();
	}
	/**
	 * Availability is reported first, and the config is terminated 2000 ms later on the same
	 * handler.
	 */
	private void notifyReadyDelayed(boolean val, Handler handler) {
		EngineListener item = listener;
		if (item != null) {
			item.onAvailabilityChanged(val);
		}
		handler.postDelayed(()->{
			refreshSession();
		}, 2*1000);
	}
	private void notifyPresenters(){
		PresentationManager.PresentationListListener item = discoveryListener;
		if (item != null){
			item.onLoaded(presenters);
		}
	}
	private void onFileServerStarted(Void ignore){
		log("FileServer:onSuccessListener: OK listening");
	}
	private void onFileServerFailed(Exception e){
		log("FileServer:onFailureListener: FAILURE starting file server: " + e.getMessage());
		e.printStackTrace();
		String msg = e.getMessage();
		if (msg.contains("STATUS_ALREADY_ADVERTISING")) {
			// no special handling, advertising is stopped below in any case
		}
		// Advertising is stopped after any failure, whatever the message.
		getConnectionsClient().stopAdvertising();
	}

	/**
	 * Advertising stops at once and restarts 1000 ms later on the main thread; the restart does
	 * nothing unless the strategy is P2P_CLUSTER.
	 */
	private void prepareAdvertisingForFile() {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		log("FileServer:prepareAdvertisingForFile:");
		getConnectionsClient().stopAdvertising();
		// restart advertising after a short delay
        Runnable task = () -> {
            startFileServerAdvertising();
        };
		new Handler(Looper.getMainLooper()).postDelayed(task, 1000);
	}
	/**
	 * The endpoint is saved with type ATTENDEE, which is what makes getAttendees and the
	 * dispatcher's broadcasts include it.
	 */
	private void addPresenter(String endpointId, String endpointName){
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        Endpoint item = new Endpoint(endpointId, endpointName, Endpoint.EndpointType.ATTENDEE);
		saveEndpoint(item);
	}
	/**
	 * Endpoints whose spec is not PresenterSpecs data (null spec) are logged and left out of the
	 * list passed to the listener.
	 */
	private void scanPresenters(){
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        List<Endpoint> endpoints = getConnectionsClient().getDiscoveryManager()
        		.listEndpoints(Endpoint.EndpointType.PRESENTER);
        presenters = new ArrayList<>();
        for(Endpoint next: endpoints) {
			RemotePresentation item = new RemotePresentation();
			item.endpoint = next;
			PresenterSpecs specs = (PresenterSpecs)next.getSpec();
			if (specs != null){
				item.displayData = specs;
				presenters.add(item);
			}else{
	            log("startDiscovery(): Error decoding presenterAdvertisingSpecs, ignoring this endpoint");
			}
        }
        Runnable actualScan = () -> {
        	notifyPresenters();
        };
		// Milliseconds since startSession; for example, 1500 ms after discovery began, gap is 1500
		// and the listener is notified at once.
		long gap = (System.currentTimeMillis() - discoveryStartTime);
		if (gap > 0){
			actualScan.run();
		}else {
			new Handler(Looper.getMainLooper()).postDelayed(actualScan, -5000L);
		}
	}
	/**
	 * Called from createTransfer for each non-attachment file, so it can run several times in one
	 * download, restarting advertising each time.
	 */
	private void setReady(){
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        Log.d("AttendeeEngine", "setReady");
		prepareAdvertisingForFile();
		onReady();
		EngineListener sub = listener;
		if (sub != null){
			sub.onEndpointFound(connectedEndpoint);
		}
	}
	/**
	 * Discovery is stopped first so that discovering is already false when the listener's onError
	 * runs.
	 */
	private void handleDiscoveryFailure(PresentationException p) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		stopDiscovery();
		if (discoveryListener != null) {
			discoveryListener.onError(p);
		}
	}
	/**
	 * The advertised name comes from the session and presenterEndpoint; if that lookup fails,
	 * advertising is skipped.
	 */
	private void startFileServerAdvertising(){
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		if (!isP2pCluster()) {
			return;
		}
		String name;
		try{
			name = getConfig().getSession().toFileName(presenterEndpoint);
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		AdvertisingOptions.Builder b = new AdvertisingOptions.Builder();
		b.setStrategy(STRATEGY);
		getConnectionsClient().startAdvertising(
				name,
                getServiceId(),
                new ConnectionLifecycleCallback() {
                    @Override
                    public void onConnectionInitiated(@NonNull String endpointId, @NonNull ConnectionInfo connectionInfo) {
                        log("FileServer:onConnectionInitiated: endpointName: " + connectionInfo.getEndpointName() + ", endpointId: " + endpointId);
            			// Each incoming connection is accepted through the base connect and then
            			// saved as an endpoint under its advertised name.
            			connect(endpointId);
            			addPresenter(endpointId, connectionInfo.getEndpointName());
                    }
                    @Override
                    public void onConnectionResult(@NonNull String endpointId, @NonNull ConnectionResolution result) {
                        log("FileServer:onConnectionResult: endpointId: " + endpointId + " status: " + result.getStatus().toString());
                        if (result.getStatus().isSuccess()) {
                            log("FileServer: onConnectionResult: SUCCESS");
                        }else{
                            log("FileServer: acceptConnectionRequest: FAILURE");
                            // Only two status codes get a specific log line; every failed result
                            // removes the endpoint.
                            switch(result.getStatus().getStatusCode()){
                                case ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED:{
                                	log("// -> The connection was rejected by one or both sides.");
                                	break;
                                }
                                case ConnectionsStatusCodes.STATUS_ERROR:{
                                    log("// -> The connection broke before it was able to be accepted.");
                                	break;
                                }
                            }
                            removeEndpoint(endpointId);
                        }
                    }
                    @Override
                    public void onDisconnected(@NonNull String endpointId) {
                        log("FileServer:onDisconnected: endpointId: " + endpointId);
                        removeEndpoint(endpointId);
                    }
                },
                b.build())
        .addOnSuccessListener(this::onFileServerStarted)
        .addOnFailureListener(this::onFileServerFailed);
    }
    /// *********************************************************************************************
    /// * API API API API
    /// *********************************************************************************************

    /**
	 * Connects to the given presenter and registers this attendee.
	 * @param presenter the presenter of a presentation
	 * @param registrationInfo the attendee data sent on registration
	 * @param connectListener a callback interface for connection events
	 * @param downloadListener a callback interface for notification of download events
	 */
	public void connectToPresenter(@NonNull RemotePresentation presenter, @NonNull Attendee registrationInfo, EngineListener connectListener, ConnectionListener downloadListener) {
        // Clears currentEndpointId so that the next bound registration sets it again; the
        // connection attempt starts with no delay.
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		currentEndpointId = null;
		presenterEndpoint = presenter.endpoint;
		this.listener = connectListener;
		this.downloadListener = downloadListener;
		this.registrationInfo = registrationInfo;
		int delay = 0;
		connectToMesh(delay);
	}
	void stopDiscoveryNow(){
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		stopDiscovery();
	}
	/**
	 * Starts discovering nearby presenters; results are reported to the listener.
	 * @param listener receives the discovered presentations
	 * @param startActivity not used
	 */
	void startSession(PresentationManager.PresentationListListener listener, int startActivity) {
        // The start time must be recorded before discovery starts, because found endpoints trigger
        // scanPresenters, which reads it.
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        discoveryStartTime = System.currentTimeMillis();
		discoveryListener = listener;
		startDiscovery();
	}
	public String getUserName() {
		return registrationInfo != null ? registrationInfo.name : null;
	}

	@Nullable Endpoint getPresenterEndpoint() {
        // Returns the endpoint actually connected to, which stays null until onConnected runs.
        return connectedEndpoint;
	}
	/**
	 * Ignored while no ResourceTransferQueue exists; exceptions from the queue are logged and
	 * dropped.
	 */
	void onTransferUpdate(String endpointId, PayloadTransferUpdate update) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		if (transferQueue instanceof ResourceTransferQueue) {
				try {
					((ResourceTransferQueue)transferQueue).onPayloadTransferUpdate(endpointId, update);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
	boolean isDiscovering(){
		return discovering;
	}
	@Override
	protected void receivePayload(String endpointId, Payload payload) {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		if (payload.getType() == Payload.Type.BYTES) {
			/* client receive a NearbyEngine message */
			super.receivePayload(endpointId, payload);
		} else if (payload.getType() == Payload.Type.FILE) {
			/* client receive a file */
			if (transferQueue instanceof ResourceTransferQueue){
				((ResourceTransferQueue)transferQueue).onPayloadReceived(endpointId, payload);
			}
		}
	}
	void requestCurrentSlide(){
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		RequestCurrentSlideMessage message = new RequestCurrentSlideMessage();
		sendToPresenter(message);
	}
	@Override
	public void reset() {
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
		log("terminate() called");
		presenterEndpoint = null;
		if (rendezvousConnector != null){
			rendezvousConnector.cancelAttempts();
		}
		// This returns connectedEndpoint, the endpoint connected to, and not the presenterEndpoint
		// just cleared.
		Endpoint target = getPresenterEndpoint();
		if (target != null) {
			// Disconnects by connectedEndpoint's id, and only when a connection has completed.
			getConnectionsClient().disconnectFromEndpoint(target.getId());
		}
		releaseTransfers();
		super.reset();
	}
	void sendToPresenter(MessageBase message){
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        // connectedEndpoint is only set after a successful connection; calling this earlier throws
        // a NullPointerException.
        super.sendTo(message, connectedEndpoint.getId());
    }
	/**
	 * If the session is already ready locally, nothing is downloaded and the engine goes straight
	 * to setReady; otherwise a new queue replaces any earlier one.
	 */
	void downloadPresentationContents(long presentationId, @Nullable String urn){
        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);
        Log.d("AttendeeEngine", "downloadPresentationContents");
        boolean isLocal = getConfig().isSessionReady();
        if (isLocal){
        	setReady();
        }else{
            transferQueue = new ResourceTransferQueue(this);
            transferQueue.setListener(new TransferQueue.TransferListener() {
            	@Override
            	public void onError(int errorCode){
            		// Any queue error releases the transfers, which cancels the download listener,
            		// and then reports a PresentationException to the engine listener.
            		releaseTransfers();
            		EngineListener item = listener;
            		if (item != null){
            			item.onError(new PresentationException(136));
            		}
            	}
				@Override
				public void onFinished() {
					// The finish stops discovery with the flag false, unlike stopDiscovery, and
					// reports onDisconnected without clearing the download listener.
					getConnectionsClient().getDiscoveryManager()
							.stopDiscovery(false);
					if (downloadListener != null) {
						downloadListener.onDisconnected();
					}
				}
				@Override
				public void onQueueEmpty(TransferQueue q) {
					try {
						if (downloadListener != null) {
							Presentation presentation = getConfig().loadPresentationObject(
										presentationId, 
										PresenceMode.watched, 
										false);
							downloadListener.onPresentationLoaded(presentation);
							downloadListener = null;
						}
					} catch (PresentationException e) {
						e.printStackTrace();
						EngineListener item = listener;
						if (item != null) {
							item.onError(e);
						}
						return;
					}
					transferQueue.shutdown();
				}
				@Override
				public void onProgress(long complete, long total) {
					// Progress also counts as a sign of life, refreshing lastPingTime.
					lastPingTime = System.currentTimeMillis();
					if(downloadListener != null){
						// The listener receives total first and complete second.
						downloadListener.onProgress(total, complete);
					}
				}
				@Override
				public void onRetry(TransferQueue.QueueItem item, int attempt) {
				}
				@Override
				public ResourceUrn createTransfer(
							String endpointId, 
							String urn,
							File file, 
							byte[] payload,
							boolean isAttachment) {
					// Only non-attachment files are stored as resources and trigger setReady;
					// attachments return null.
					if(!isAttachment){
						log("Received resource as file: " + file.getAbsolutePath() + ", size: " + file.length());
						ResourceUrn result = getConfig().createResource(
										presentationId, 
										urn, 
										file);
	                    setReady();
						return result;
					}
					return null;
				}
			});
			if (downloadListener != null) {
				// onCompleted fires once the queue is set up, before any entry has been queued or
				// transferred.
				downloadListener.onCompleted();
			}
			// With a urn only that resource is queued; with null, addEntries is called with null
			// to queue entries in bulk.
			if (urn != null) {
				transferQueue.addEntry(urn, false);
			} else {
				transferQueue.addEntries(null, false);
			}
        }
    }
}
