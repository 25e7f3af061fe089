/*
 * A transfer queue task that asks the presenter for one file. execute sends a
 * ResourceRequestMessage carrying the item's urn to the presenter endpoint through the owner
 * queue's transport.
 */
package com.talmedex.lekcher.api.nearby;

import com.talmedex.lekcher.api.protocol.message.filetransfer.ResourceRequestMessage;

public class FileRequestWork extends TransferQueue.QueueTask {

		private final NearbyConnector requester;

		FileRequestWork(TransferQueue owner, TransferQueue.QueueItem item) {
			super(owner, item);
			requester = createRequester();
		}

		private NearbyConnector createRequester() {
			return new NearbyConnector();
		}

		private void logMessage(String message) {
			getOwner().getTransport().log(message);
		}

		/**
		 * Records the endpoint on the item before sending; the request URN is the item's
		 * urn.
		 */
		private void requestFile(TransferQueue.QueueItem task, Endpoint endpoint) {
			logMessage("NearbyRetrieverWork:making file request: endpoint: "+endpoint);
			task.endpoint=endpoint;
			ResourceRequestMessage msg=new ResourceRequestMessage();
			msg.setUrn(task.urn);
			getOwner().getTransport().sendTo(msg,endpoint.getId());
		}

		@Override
		public void prepare() {
			requester.release();
			super.prepare();
		}

		@Override
		public void execute() {
			// The owner's transport must be an AttendeeEngine, or this cast throws
			// ClassCastException.
			requestFile(getItem(),
					((AttendeeEngine)this.getOwner().getTransport()).getPresenterEndpoint());
		}
	}
