/*
 * Serves resource requests from peers. onReceiveRequest resolves the requested urn against the
 * current session's presentation origin. sendResource then sends a ResourceTransferMessage that
 * carries the payload id, followed by the file payload itself. If resolving or sending throws, a
 * RESOURCE_NOT_FOUND reply carrying the urn is sent instead. onTransferUpdate keeps mIsSending in
 * step with the status of each update it is given.
 */
package com.talmedex.lekcher.api.nearby;

import android.util.Log;

import androidx.annotation.NonNull;

import com.talmedex.lekcher.api.protocol.message.filetransfer.ResourceRequestMessage;
import com.talmedex.lekcher.api.protocol.message.filetransfer.ResourceTransferMessage;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;

import java.io.File;
import java.io.FileNotFoundException;

class ResourceSender {
    private static final String logTag = "ResourceSender";

    /**
     * Used for three jobs: protocol messages through sendTo, file payloads through its connections
     * client, and the session configuration through getConfig.
     */
    private NearbyEngine transport;

    /**
     * Each send overwrites this, so it holds only the most recently built payload id.
     */
    private long mCurrentSendingPayloadId;

    private boolean mIsSending = false;

    ResourceSender(NearbyEngine transport) {
        this.transport = transport;
    }

    /**
     * The message is sent before the payload so the receiver can tie the payload id to the urn
     * first. ResourceTransferQueue ignores transfer updates for a payload id until such a message
     * has supplied its urn. The slide index comes from the urn's variant.
     */
    private void sendResource(@NonNull String endpointId,
                              @NonNull ResourceUrn urn) {
        Log.e(logTag, "sendResource: to endpointID " + endpointId);

        File file = urn.getFile();
        // A null or missing file throws; onReceiveRequest catches that and answers with
        // RESOURCE_NOT_FOUND.
        if (file != null && file.exists()) {
            Payload payload;
            try {
                payload = Payload.fromFile(file);
                mCurrentSendingPayloadId = payload.getId();
                Log.e(logTag, "sendResource: mCurrentSendingPayloadId->  " + mCurrentSendingPayloadId);
                ResourceTransferMessage message = new ResourceTransferMessage();
                message.setStatus(ResultCode.SUCCESS);
                message.setPayloadId(payload.getId());
                message.setSlideIndex(urn.getVariant());
                message.setUrn(urn.asString());
                transport.sendTo(message, endpointId);

                transport.getConnectionsClient().sendPayload(endpointId,payload);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            throw new RuntimeException("Resource not backed by a file error");
        }
    }

    /**
     * SUCCESS, FAILURE and CANCELED clear the flag and IN_PROGRESS sets it. Any other status
     * leaves the flag unchanged and logs an empty status.
     */
    void onTransferUpdate(String endpointId,PayloadTransferUpdate update) {
        Log.e(logTag, "injectPayloadTransferUpdate " + update);
        Log.e(logTag, "injectPayloadTransferUpdate matched mCurrentSendingPayloadId " + mCurrentSendingPayloadId);
        String status = "";
        switch (update.getStatus()) {
            case PayloadTransferUpdate.Status.SUCCESS:
                mIsSending = false;
                status = "SUCCESS";
                break;
            case PayloadTransferUpdate.Status.FAILURE:
                mIsSending = false;
                status = "FAILURE";
                break;
            case PayloadTransferUpdate.Status.IN_PROGRESS:
                mIsSending = true;
                status = "IN_PROGRESS";
                break;
            case PayloadTransferUpdate.Status.CANCELED:
                mIsSending = false;
                status = "CANCELED";
                break;
        }
        Log.d(logTag, "Transfer status " + status);
    }

    /**
     * Synchronized, so requests are served one at a time and writes to mCurrentSendingPayloadId do
     * not interleave.
     */
    synchronized void onReceiveRequest(String endpointId, ResourceRequestMessage request) {
        Log.e(logTag, "onReceiveRequest: endpointId: " + endpointId);
        // The reply is prepared with the urn up front, so the error path below can send it.
        ResourceTransferMessage message = new ResourceTransferMessage();
        message.setUrn(request.getUrn());
        Log.d(logTag, "ACCEPTED SEND FILE");
        PresentationManager configuration = transport.getConfig();
        try {
            Session session = configuration.getSession();
            // The urn is resolved relative to the origin of the current session's presentation. A
            // missing session or resource throws into the catch below.
            ResourceUrn resource = configuration.openResource(request.getUrn()
                    , session.getPresentation().getOrigin());
            this.mIsSending = true;
            sendResource(endpointId, resource);

        }
        catch (Exception e) {
            e.printStackTrace();
            message.setStatus(ResultCode.RESOURCE_NOT_FOUND);
            transport.sendTo(message, endpointId);
        }
    }
}
