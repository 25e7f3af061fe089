/*
 * Receiving side of resource transfers. Three Nearby inputs are joined by payload id into a
 * ResourceState: the ResourceTransferMessage that names the urn, the FILE payload, and the
 * transfer updates. Updates become ResourceEvents posted on PresentationManager. A success that
 * has its payload delivers the file through deliverEntry and may raise the concurrency limit; a
 * failure, or a success without a payload, requeues the entry by urn. The worker thread turns each
 * queued item into a FileRequestWork.
 */
package com.talmedex.lekcher.api.nearby;

import androidx.collection.SimpleArrayMap;

import com.talmedex.lekcher.api.protocol.events.ResourceEvent;
import com.talmedex.lekcher.api.protocol.message.filetransfer.ResourceTransferMessage;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;

import java.io.File;

public class ResourceTransferQueue extends TransferQueue {

    /**
     * Keyed by Nearby payload id; getOrCreateState adds entries and only shutdown removes them.
     */
    private final SimpleArrayMap<Long, ResourceState> resourcesById = new SimpleArrayMap<>();

    ResourceTransferQueue(NearbyEngine transport) {
        super(transport);
    }

    /**
     * Cancels every tracked payload through the engine before forgetting it; the base shutdown
     * then stops the worker and drops pending and active entries.
     */
    @Override
    public void shutdown() {

        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        for (int i = 0; i < resourcesById.size(); i++) {
            getTransport().cancelPayload(resourcesById.keyAt(i));

        }

        resourcesById.clear();
        super.shutdown();
    }

    /**
     * The TransferQueue constructor calls this before this class's field initialisers run, so it
     * must not touch resourcesById.
     */
    @Override
    public TransferQueue.EntryFactory createEntryFactory() {

        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        return new ResourceEntryFactory();
    }

    class ResourceEntryFactory implements TransferQueue.EntryFactory {
        @Override
        public FileRequestWork createEntry(TransferQueue queue, QueueItem item) {

            InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

            return new FileRequestWork(queue, item);
        }
    }







    /**
     * completed means START was emitted and listener.onFinished was called for this payload, not
     * that the file is done. resource is filled once the file is delivered.
     */
    private static class ResourceState {
        boolean completed;

        Payload payload;
        boolean attachment;
        String urn;
        String endpointId;
        boolean paused;
        ResourceUrn resource;
    }


    /**
     * Only DONE and ERROR change the queue here: DONE delivers the file and counts toward the
     * concurrency increase, and ERROR retries by urn. If delivery throws, the exception is printed
     * and state.resource keeps its old value. Note the swap: this method takes total before
     * transferred, while ResourceEvent receives transferred before total. The payload id is 0
     * while no payload has been seen.
     */
    private void emitEvent(ResourceState state, byte eventCode, long totalBytes, long bytesTransferred, File resourceFile) {

        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        if(state == null) {
            return;
        }
        // Code 24 hands the finished resource over, code 25 retries the entry.
        if(eventCode == ResourceEvent.RESOURCE_RETRIEVE_DONE) {
            try {
                state.resource = deliverEntry(state.endpointId,state.urn,resourceFile,null,state.attachment);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            advanceConcurrency();
        }
        else if(eventCode == ResourceEvent.RESOURCE_RETRIEVE_ERROR)
            retryEntryById(state.urn);

        ResourceEvent  event = new ResourceEvent(eventCode,
                state.resource,
                bytesTransferred,totalBytes,
                state.payload!=null?state.payload.getId():0L);
        PresentationManager.getInstance().postEvent(event);
    }

    /**
     * Synchronized so the message and payload callbacks create a single state per id. A null urn
     * keeps any urn already stored, so a payload that arrives after the message does not erase it.
     * The endpoint id is overwritten on every call.
     */
    private synchronized ResourceState getOrCreateState(String endpointId,long id, String urn) {

        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        ResourceState state = resourcesById.get(id);
        if(state == null) {
            state = new ResourceState();
           resourcesById.put(id,state);
        }
        if(urn != null) {
            state.urn = urn;
        }
        state.endpointId = endpointId;
        return state;
    }

    /**
     * Only FILE payloads are tracked; other payload types are ignored here.
     */
    protected void onPayloadReceived(String endpointId, Payload payload) {

        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        if (payload.getType() == Payload.Type.FILE) {
            ResourceState state = getOrCreateState(endpointId, payload.getId(), null);
            state.payload = payload;
        }
    }

    /**
     * Updates for unknown payload ids, or for states that no message has named yet, are dropped,
     * so an update that arrives before the message is lost.
     */
    protected void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {


        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        long payloadId = update.getPayloadId();
        if (!resourcesById.containsKey(payloadId)) {
            return;
        }

        ResourceState state = resourcesById.get(payloadId);
        if(state.urn == null) {
            return;
        }
        switch (update.getStatus()) {
            // emitEvent retries only on ERROR, not on RETRY, so the retry here and in the FAILURE
            // case is made explicitly.
            case PayloadTransferUpdate.Status.SUCCESS: {
                if(state.payload == null) {
                    emitEvent(state,ResourceEvent.RESOURCE_RETRIEVE_RETRY,update.getTotalBytes(),
                            update.getBytesTransferred(),null);
                    retryEntryById(state.urn);
                    return;
                }
                // When no IN_PROGRESS update came first, START and onFinished are issued here, so
                // listeners see START before DONE and onFinished runs once per payload.
                if(!state.completed) {
                    emitEvent(state,ResourceEvent.RESOURCE_RETRIEVE_START,update.getTotalBytes()
                            ,update.getBytesTransferred(),
                            state.payload.asFile().asJavaFile());
                    listener.onFinished();
                    state.completed = true;
                }
                emitEvent(state, ResourceEvent.RESOURCE_RETRIEVE_DONE
                        , update.getTotalBytes(), update.getBytesTransferred(),state.payload.asFile().asJavaFile());
                break;
            }
            case PayloadTransferUpdate.Status.FAILURE: {
                emitEvent(state,ResourceEvent.RESOURCE_RETRIEVE_RETRY,update.getTotalBytes(),update.getBytesTransferred(),null);
                retryEntryById(state.urn);
                break;
            }
            case PayloadTransferUpdate.Status.IN_PROGRESS: {
                byte eventCode;
                // The first progress update marks the state started and paused, and emits START;
                // every later one emits UPDATE. onProgress is called on every update.
                if(!state.completed) {
                    state.paused = true;
                    listener.onFinished();
                    state.completed = true;
                    eventCode = ResourceEvent.RESOURCE_RETRIEVE_START;
                } else {
                    eventCode = ResourceEvent.RESOURCE_RETRIEVE_UPDATE;
                }
                listener.onProgress(update.getBytesTransferred(), update.getTotalBytes());
                emitEvent(state, eventCode,update.getTotalBytes(),update.getBytesTransferred(),null);
                break;
            }
        }
    }

    /**
     * On PEER_OVERLOAD the error is logged, the engine handles the overload for that endpoint, and
     * the urn is retried; no state is created. Otherwise the state is keyed by the announced
     * payload id. The attachment flag comes from the active work item for the urn, and stays false
     * if there is none.
     */
    protected void onResourceMessage(String endpointId, ResourceTransferMessage message) {

        InstrumentLog.logCall(InstrumentLog.enabled ? new Exception().getStackTrace()[0] : null);

        if (message.getStatus() == ResultCode.PEER_OVERLOAD) {
            onTransportError("Received PEER_OVERLOAD");
            getTransport().getConnectionsClient().handlePeerOverload(endpointId);
            retryEntryById(message.getUrn());
            return;
        }
        ResourceState state = getOrCreateState(endpointId, message.getPayloadId(), message.getUrn());
        FileRequestWork work = (FileRequestWork) getActiveEntry(message.getUrn());
        if(work!=null) {
            state.attachment = work.getItem().attachment;
        }
    }

}
