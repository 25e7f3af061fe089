/*
 * This fragment runs the attendee side of a presentation. Once the presentation service is bound,
 * it follows the attendee's state changes and shows a loading overlay, a reconnect alert, a
 * waiting or ended cover, or the slides themselves. It also listens to the presentation manager.
 * Page and resource events are posted to the UI thread, where they move the pager or add and
 * refresh graph drawings. The nested overlay listens for download progress until onDestroy, while
 * the fragment's own registration ends in onStop, which also starts the service's shutdown timer.
 * onCreateView must run before onServiceBound, because the latter uses the overlay and endpoint
 * text it creates.
 */
package com.talmedex.lekcher.app.ui.render;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.TApplication;
import com.talmedex.lekcher.api.nearby.Attendee;
import com.talmedex.lekcher.api.nearby.Endpoint;
import com.talmedex.lekcher.api.nearby.PageState;
import com.talmedex.lekcher.api.nearby.PresentationException;
import com.talmedex.lekcher.api.nearby.PresentationManager;
import com.talmedex.lekcher.api.nearby.RemotePresentation;
import com.talmedex.lekcher.api.nearby.ResourceUrn;
import com.talmedex.lekcher.api.nearby.Session;
import com.talmedex.lekcher.api.protocol.events.PresentationEvent;
import com.talmedex.lekcher.api.protocol.events.PresentationListener;
import com.talmedex.lekcher.api.protocol.events.QuizEvent;
import com.talmedex.lekcher.api.protocol.events.QuizListener;
import com.talmedex.lekcher.api.protocol.events.ResourceEvent;
import com.talmedex.lekcher.api.protocol.events.ResourceListener;
import com.talmedex.lekcher.app.service.PresentationService;
import com.talmedex.lekcher.app.ui.render.draw.DrawCanvas;
import com.talmedex.lekcher.app.ui.render.draw.Drawing;
import com.talmedex.lekcher.app.ui.widgets.ProgressView;
import com.talmedex.libs.ui.screen.ScreenInfo;
import com.talmedex.libs.ui.utils.UiUtils;

import java.text.MessageFormat;

public class AttendeeFragment extends BaseViewerFragment implements PresentationListener, ResourceListener, QuizListener{

	/**
	 * A full-size overlay inflated into the given container and kept hidden until show is called.
	 * It stays registered with the presentation manager so that it can turn retrieve updates into
	 * a percentage.
	 */
	private static class LoadingOverlay implements ResourceListener{
		private View overlayView;
		private final TextView messageText;
		private final TextView percentText;
		private ProgressView progressView;
		private Button cancelButton;

		LoadingOverlay(@NonNull ViewGroup placeHolder, @NonNull LayoutInflater layoutInflater){

			// The view is inflated without a parent, so its layout params come from the addView
			// call below instead.
			overlayView = layoutInflater.inflate(R.layout.attendee_retriever_and_binder_layout, null);
			overlayView.setVisibility(View.GONE);
			progressView = overlayView.findViewById(R.id.progress);
			messageText = overlayView.findViewById(R.id.message_text);
			percentText = overlayView.findViewById(R.id.pct_text);
			// The bar starts indeterminate because no byte counts are known until the first
			// retrieve update arrives.
			progressView.setIndeterminate(true);

			cancelButton = overlayView.findViewById(R.id.cancel_action_button);
			cancelButton.setTag(this);

			View animContainer = overlayView.findViewById(R.id.loading_animation_container);
			animContainer.setVisibility(View.VISIBLE);
			placeHolder.addView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The overlay registers itself for download progress; the fragment removes it in
			// onDestroy.
			PresentationManager.getInstance().addListener(this);
		}

		/**
		 * The logo is reset to fully transparent and faded in over 500 ms, so the fade replays on
		 * every show.
		 */
		private void showLogoAnimation(View overlay){
			overlay.setVisibility(View.VISIBLE);
			View logo = overlay.findViewById(R.id.logo);
			logo.setAlpha(0f);
			logo.animate().alpha(1f).setDuration(500);
		}

		/**
		 * Puts the bar back into indeterminate mode; this is called when a new retrieval is
		 * announced.
		 */
		private void resetProgress(){
			progressView.setIndeterminate(true);
		}

		/**
		 * Clears the progress view as well as hiding it, so the next show does not start from an
		 * old value.
		 */
		void hide(){
			overlayView.setVisibility(View.GONE);
			progressView.clearProgress();
		}

		void setCancelListener(View.OnClickListener onCancelClick){
			cancelButton.setOnClickListener(onCancelClick);
		}

		/**
		 * The message may be null. The text is set before the overlay becomes visible and the logo
		 * fade starts.
		 */
		void show(@Nullable String message){
			messageText.setText(message);
			overlayView.setVisibility(View.VISIBLE);
			showLogoAnimation(overlayView);
		}

		@Override
		public void handleResource(ResourceEvent event){
			if(event.getEventType() == ResourceEvent.RESOURCE_RETRIEVE_UPDATE){
				// The byte count is multiplied by 100 before dividing, so the result truncates to
				// a whole percent. For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
				int pct = (int) (event.getReceivedBytes() * 100 / event.getResourceLength());
				percentText.setText(MessageFormat.format("{0}%", pct));
				progressView.setProgress(pct);
			}
		}

	}

	/**
	 * Only the options button is used, so the right bar's width is one buttonSize plus the margin.
	 */
	@Override
	protected void setupMenuButtons() {
		setRightBarVisible(true);
		buttonCount = 1;
		getRightOptionsBar().getLayoutParams().width = buttonCount * buttonSize + margin;
		optionsButton.setOnClickListener(this::onOptionsClick);
		updateMenuVisibility(true);
	}

	/**
	 * Only Graph resources are drawn; any other type added by the presenter is ignored.
	 */
	private void dispatchGraphResource(ResourceUrn r) {
		if (r.getType() == ResourceUrn.ResourceType.Graph){
			drawGraph(r);
		}
	}


	/**
	 * Returns quietly when there is no drawing board. The drawing is built and added on the UI
	 * thread, and any exception while building it is printed and dropped, so the posted task never
	 * throws.
	 */
	private void drawGraph(ResourceUrn graphUrn){
		DrawCanvas drawingBoard = getDrawingBoard();
		if (drawingBoard == null){
			return;
		}
		UiUtils.runOnUi(() ->{
			try {
				drawingBoard.addDrawing(Drawing.fromResource(graphUrn, ScreenInfo.getInstance(getContext())));
				drawingBoard.invalidate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * When no presentation was captured and an activity is present, the activity is finished
	 * instead of joining. Otherwise the attendee stored by newInstance is read back from the
	 * arguments and passed to the service with the presentation.
	 */
	private void joinPresentation(){
		if (presentation == null){
			Activity activity = getActivity();
			if (activity != null){
				activity.finish();
				return;
			}
		}
		Bundle args = getArguments();
		if (args == null){
			throw new RuntimeException("Arguments cannot be null here");
		}
		Object attendee = args.getSerializable("attendee");
		getPresentationService().attend(presentation, (Attendee) attendee);
	}

	@Override
	protected void loadPresentation(PresentationService.Mode mode){


	}


	/**
	 * The pager first moves to the page index. A quiz tag such as "quiz:42" splits into ["quiz",
	 * "42"] and then moves the pager to the page for slide id 42, which overrides that index.
	 */
	private void showPageStatus(PageState pageStatus) {
		viewPager.setCurrentItem(pageStatus.page);
		String quizTag = pageStatus.quizTag;
		if (quizTag != null){
			String[] quizInfo = quizTag.split(":");
			if(quizInfo[0].startsWith("quiz")){
				long slideId = Long.parseLong(quizInfo[1]);
				selectQuizPage(slideId);
			}
		}
		showPresentation();
	}

	private void hideLoading(){
		loadingOverlay.hide();
	}

	private LoadingOverlay loadingOverlay;

	/**
	 * Shows the presentation name from onServiceBound and later the endpoint from
	 * updateEndpointText; it is hidden when the view is created.
	 */
	private TextView endpointText;

	/**
	 * Passes the session to the base viewer, then swaps the loading overlay for the waiting cover
	 * with its quit button.
	 */
	private void onPresentationReady(Session session){
		onPresentationDataReceived(session);
		loadingOverlay.hide();
		showWaitingScreen();
	}


	private void onOptionsClick(View view){
		togglePopover(Panel.OPTIONS);
	}

	/**
	 * Runs on the UI thread through handlePresentationEvent. Only page-state changes are acted on.
	 */
	private void dispatchPresentationEvent(PresentationEvent event) {
		if (event.getEventType() == PresentationEvent.PAGE_STATE_CHANGE) {
			showPageStatus(event.getCurrentPageStatus());
		}
	}


	/**
	 * An added resource is drawn if it is a graph; a removed one makes the board refresh that
	 * graph by its id.
	 */
	private void dispatchResourceEvent(ResourceEvent event) {
		if (event.getEventType() == ResourceEvent.RESOURCE_ADDED_BY_PRESENTER) {
			dispatchGraphResource(event.getResource());
		} else if (event.getEventType() == ResourceEvent.RESOURCE_REMOVED_BY_PRESENTER) {
			updateGraph(event.getResource());
		}
	}


	/**
	 * Receives the attendee's chat messages, as wired in onServiceBound.
	 */
	private void setStatusText(String message){
		debugSelfEndpointText.setText(message);
	}

	private View rootView;
	private void onCancelClick(View view){
		exitViewer(false);
	}

	/**
	 * Callbacks that arrive while the fragment is not attached are ignored. The loading overlay
	 * and reconnect alert are cleared first, so each state starts clean and re-shows only what it
	 * needs. Most cases return early; only PRESENTATION_READY and ATTENDEE_WILL_RETRIEVE_DATA
	 * reach updateEndpointText.
	 */
	private void onPresentationStateChanged(PresentationService.Attendee attendee, PresentationService service, PresentationService.PresentationState newState) {
		if (!isAdded() || isDetached() || isRemoving()) {
			return;
		}
		hideLoading();
		hideReconnectingAlert();

		String msg = null;

		Session session = attendee.getPresentation();

		if (session != null && session.getMode() == 3){
			showPresentation();
		}

		switch (newState){
			case PRESENTATION_STARTED:
				onPresentationReady(attendee.getPresentation());
				// If starting or flushing fails, the error is printed and the presentation is
				// still shown.
				try {
					getPresentationManager().startPresentation();
					// A late joiner asks the presenter for the page it is on.
					getPresentationManager().flushSession();
				} catch (PresentationException e) {
					e.printStackTrace();
				}
				showPresentation();
				setupMenuButtons();
				return;
			case NONE:
				// NONE with an app-level presentation still set means rejoin; without one, the
				// system-terminated cover is shown.
				if (TApplication.getInstance().currentPresentation != null){
					joinPresentation();
				}else{
					msg = getString(R.string.screen_terminated_by_system_message);
					showPresentationCover(msg);
					return;
				}
				return;
			case PRESENTATION_READY:
				onPresentationReady(attendee.getPresentation());
				break;
			case ATTENDEE_RECONNECTING_TO_PRESENTER:
				showReconnectingAlert();
				return;
			case ATTENDEE_RETRIEVING_DATA:
				loadingOverlay.show(getString(R.string.retrieving_data_text_label));
				return;
			case ATTENDEE_WILL_RETRIEVE_DATA:
				loadingOverlay.show(getString(R.string.retrieving_data_text_label));
				// Announcing a new retrieval also puts the bar back into indeterminate mode,
				// unlike ATTENDEE_RETRIEVING_DATA.
				loadingOverlay.resetProgress();
				break;
			case ATTENDEE_PREPARING_CONNECTION:
				showConnecting();
				return;
			case PRESENTATION_ERROR:
				showError(attendee.getError());
				return;
			case ATTENDEE_DISCONNECTED_FROM_PRESENTER:
				msg = getString(R.string.disconnected_text_label);
				showPresentationCover(msg);
				return;
			case PRESENTATION_FINISHED:
				// The presenter message is used unless the stop reason is SYSTEM. The app-level
				// presentation is then cleared, so a later NONE state shows the cover instead of
				// rejoining.
				msg = getString(service.getAttendee().getStopReason() != PresentationService.StopReason.SYSTEM ? R.string.screen_terminated_by_presenter_message : R.string.screen_terminated_by_system_message);
				showPresentationCover(msg);
				TApplication.getInstance().currentPresentation = null;
 				return;
			default:
				return;
		}
		updateEndpointText();
	}


	private void onWaitingQuitClick(View v){
		exitViewer(false);
	}

	private RemotePresentation presentation;
	/**
	 * The attendee stored here is the one joinPresentation reads back under the "attendee" key.
	 */
	public static AttendeeFragment newInstance(long id, String mode, @Nullable Attendee att) {
				AttendeeFragment f = new AttendeeFragment();
				Bundle args = new Bundle();
				args.putLong("presentation_id", id);
				args.putString("mode", mode);
				args.putSerializable("attendee", att);
				f.setArguments(args);
				return f;
			}

	/**
	 * Registers the fragment and stops the shutdown timer that onStop starts. The launch code
	 * defaults to -2, while lastUpdate is reset to -1 after every check, so an intent without the
	 * extra never matches. A matching code with a finished attendee clears the service state. The
	 * state listener is attached last, after the cancel action is in place.
	 */
	@Override
	protected void onServiceBound(PresentationService service) {
		getPresentationManager().addListener(this);
		service.stopShutdownTimer();
		PresentationService.Attendee attendee =  service.getAttendee();
		String presentationName = attendee.getPresentationName();
		endpointText.setText(presentationName == null ? "" : presentationName);

		debugSelfEndpointText.setText("");

		attendee.setChatListener(this::setStatusText);

		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = activity.getIntent();
			long launchCode = intent.getLongExtra("launchCode", -2);
			if (launchCode == PresentationService.lastUpdate){
				if (attendee.getState() == PresentationService.PresentationState.PRESENTATION_FINISHED){
					presentationService.clearState();
				}
			}
			PresentationService.lastUpdate = -1;
		}

		loadingOverlay.setCancelListener(this::onCancelClick);

		attendee.attachListener(state -> onPresentationStateChanged(attendee, service, state));
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// If the base view is null, none of the overlay or endpoint setup below happens.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null){
			return  null;
		}

		// The presentation is captured once, when the view is created; joinPresentation uses this
		// value.
		presentation = TApplication.getInstance().currentPresentation;

		FrameLayout overlayContainer = rootView.findViewById(R.id.attendee_retriever_and_binder_screen_container);
		loadingOverlay = new LoadingOverlay(overlayContainer, inflater);

		endpointText = rootView.findViewById(R.id.debug_connected_endpoint_text);
		endpointText.setVisibility(View.GONE);


		return rootView;
	}

	@Override
	public void handlePresentationEvent(PresentationEvent event) {
		UiUtils.runOnUi(() -> dispatchPresentationEvent(event));
	}

	@Override
	public void handleQuizEvent(QuizEvent event) {
		if (event.getEventType() == QuizEvent.QUIZ_STARTED){
			selectQuizPage(event.getQuizId());
		}
	}

	@Override
	public void handleResource(ResourceEvent event) {
		super.handleResource(event);
		if (event.getResource() == null){
			return;
		}
		UiUtils.runOnUi(() ->{
			dispatchResourceEvent(event);
		});
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		PresentationManager.getInstance().removeListener(loadingOverlay);
	}

	@Override
	public void onStop() {
		super.onStop();
		getPresentationManager().removeListener(this);
		PresentationService service = getPresentationService();
		if (service != null){
			service.startShutdownTimer();
		}
	}



	@Override
	void updateMenuVisibility(boolean enable) {
		super.updateMenuVisibility(enable);
		drawingModeButton.setVisibility(View.GONE);
		infoButton.setVisibility(View.GONE);
		colorSelector.setVisibility(View.GONE);
		thumbsButton.setVisibility(View.GONE);

		if (enable) {
			optionsButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
		} else {
			optionsButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	synchronized void setRightBarVisible(boolean visible) {
		getRightOptionsBar().setVisibility(visible ? View.VISIBLE : View.GONE);
		getRightOptionsBar().requestLayout();
	}

	/**
	 * Non-graph resources and a missing drawing board are both ignored.
	 */
	private void updateGraph(ResourceUrn r) {
		if (r.getType() != ResourceUrn.ResourceType.Graph){
			return;
		}
		DrawCanvas drawingCanvas = getDrawingBoard();
		if (drawingCanvas == null){
			return;
		}
		drawingCanvas.refreshGraph(r.getResourceId());
	}

	/**
	 * When the attendee has no endpoint, the previous text is kept.
	 */
	private void updateEndpointText() {
		Endpoint endpoint = presentationService.getAttendee().getPresentationInfo();
		if (endpoint != null) {
			endpointText.setText(endpoint.toString());
		}
	}

	private void showConnecting() {
 		showLoadingMessage(getString(R.string.screen_connecting_message));
	}

	private void showLoadingMessage(String message) {
		loadingOverlay.show(message);
	}

	private void showWaitingScreen() {
		View.OnClickListener quitAction = this::onWaitingQuitClick;
		fillPresentationCover(getString(R.string.screen_waiting_message), getString(R.string.waiting_quit_presentation_button), quitAction);
	}

	/**
	 * An index of -1 means the slide id is not in the pager, and the pager is left where it is.
	 */
	private void selectQuizPage(long slideId) {
		int index = pagerAdapter.getIndexForId(slideId);
		if (index != -1){
			viewPager.setCurrentItem(index);
		}
	}

}
