/*
 * Screen for writing a new quiz question or editing an existing one: an inline question field,
 * plus a list of answers that can be dragged to reorder. Tapping the format button or focusing an
 * answer opens one shared rich-text overlay, editorText, filled from that field; closing the
 * overlay copies its text back. Saving runs validate, builds or updates the Question and hands it
 * to the host activity, which must implement QuestionFragmentListener. validate checks the
 * question text, the length of each answer and that an answer is marked correct, and points the
 * user at the first problem.
 */
package com.talmedex.lekcher.app.ui.tests.quiz;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.api.nearby.Question;
import com.talmedex.lekcher.api.nearby.QuizOption;
import com.talmedex.lekcher.api.nearby.Slide;
import com.talmedex.lekcher.app.ui.BaseFragment;
import com.talmedex.lekcher.app.ui.browse.TouchableCoverScreen;
import com.talmedex.lekcher.app.ui.snackbar.SnackbarHelper;

import io.github.mthli.knife.KnifeText;

public class QuestionEditorFragment extends BaseFragment {

	/**
	 * Shared overlay editor for both the question and the answers; the formatting, undo and redo
	 * buttons act only on this view.
	 */
	private KnifeText editorText;
	/**
	 * Inline question field; its HTML becomes the saved question text.
	 */
	private KnifeText questionText;
	private ImageButton textFormatButton;
	private RecyclerView answersRecyclerView;
	private LinearLayoutManager layoutManager;
	private AnswerEditorAdapter answersAdapter;
	private Button addAnswerButton;
	private TextView titleText;
	private Button cancelButton;
	private ImageButton undoButton;
	private ImageButton redoButton;
	private TouchableCoverScreen coverScreen;

	private QuestionFragmentListener listener;
	/**
	 * Position of the first invalid answer found by validate, read by showAnswerError.
	 */
	private int answerIndex = 0;
	private View rootView;
	/**
	 * Null for a new question until the first build; once set, later saves update this same object
	 * instead of creating another.
	 */
	private Question editedQuestion;
	private View editorScreen;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Attaching to a host that lacks the listener fails at once rather than when saving.
		if (context instanceof QuestionFragmentListener) {
			listener = (QuestionFragmentListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnQuestionFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, which adds the SAVE action.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Uses Menu.FIRST as the item id, which onOptionsItemSelected matches.
		MenuItem m = menu.add(Menu.FIRST, Menu.FIRST, 0, "SAVE");
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == Menu.FIRST) {
			saveQuestion();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onCreateView, so the adapter exists; a question with no answers yet
		// gets one empty answer row.
		if (answersAdapter.getAnswers().size()==0)
			addEmptyAnswer();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_question_editor, container, false);
		
		questionText = rootView.findViewById(R.id.stylable_body_text);
		textFormatButton = rootView.findViewById(R.id.text_format_button);
		addAnswerButton = rootView.findViewById(R.id.add_answer_button);
		
		View b;
		b = rootView.findViewById(R.id.save_button);
		b.setOnClickListener(this::onSaveButtonClick);
		
		b = rootView.findViewById(R.id.cancel_button);
		b.setOnClickListener(this::onCancelButtonClick);
		
		answersRecyclerView = rootView.findViewById(R.id.answers_recycler_view);
		layoutManager = new LinearLayoutManager(getContext());
		answersRecyclerView.setLayoutManager(layoutManager);
		// No detached views of type 1 are kept in the recycled pool, so each such row is created
		// fresh instead of reused.
		answersRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 0);
		
		answersAdapter = new AnswerEditorAdapter();

		// Set item touch call
		AnswerTouchCallback callback = new AnswerTouchCallback(answersAdapter);
		ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
		// The adapter gets the helper, and the helper is attached only after the adapter is set on
		// the list.
		answersAdapter.setItemTouchHelper(touchHelper);
		
		
		answersRecyclerView.setAdapter(answersAdapter);
		touchHelper.attachToRecyclerView(answersRecyclerView);

		TextView counterText;
		counterText = rootView.findViewById(R.id.char_counter_text);
		
		questionText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts against a limit of 1000 characters, using the same formatter as the
				// answer rows.
				counterText.setText(AnswerEditorAdapter.formatCounter(questionText.length(), 1000));
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		textFormatButton.setOnClickListener(this::onEditQuestionTextClick);
		
		// An answer gaining focus opens the overlay editor for that answer's field.
		answersAdapter.setFocusListener(this::onAnswerFocusChange);

		// Returning false leaves editor actions to the default handling.
		questionText.setOnEditorActionListener((view, id, event) -> false);

		addAnswerButton.setOnClickListener(this::onAddAnswerClick);
		
		Question q;
		Bundle args = getArguments();
		// An existing question is loaded only after questionText and answersAdapter exist, since
		// setQuestion fills both.
		if (args!=null && (q = (Question) args.getSerializable("question_to_edit"))!=null)
			setQuestion(q);
		
		// Must run before any overlay can open, because the overlay's views and its button
		// handlers are bound here.
		bindViews();
		
		return rootView;
	}
	
	@Override
	public void onBackPressed() {
		// With the overlay open, Back closes it with a null field, so its edits are dropped; a
		// second Back pops the screen.
		if (isEditorVisible())
			closeEditor(null);
		else {
			FragmentActivity parent = getActivity();
			if (parent != null) {
				FragmentManager fm = parent.getSupportFragmentManager();
				fm.popBackStack();
			}
		}
	}
	
	/**
	 * Touching the cover closes the overlay and copies its text into the field it was opened for.
	 */
	private void onCoverTouched(EditText field) {
		closeEditor(field);
	}

	private void onCancelButtonClick(View view) {
		closeScreen();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	private void onEditQuestionTextClick(View view) {
		openAnswerEditor(getString(R.string.edit_question_text_title), questionText);
	}
	
	private void onAddAnswerClick(View view) {
		// validate(false) checks the question text and each existing answer but not that one is
		// correct, so rows can be added before a right answer is chosen.
		if (!validate(false))
			return;

		addEmptyAnswer();
	}

	private void onSaveButtonClick(View view) {
		saveQuestion();
	}

	private void onAnswerFocusChange(View v, boolean hasFocus) {
		if (hasFocus)
			openAnswerEditor(getString(R.string.edit_answer_text_title), (EditText) v);
	}
	
	private void onAnswerEditCancel(EditText field, View v) {
		closeEditor(field);
	}

	private void addEmptyAnswer() {
		// A new answer gets a unique timestamp id, empty text and is not correct. Focus goes to it
		// only when the question already has text, and that focus opens the overlay.
		QuizOption a = new QuizOption(Slide.uniqueTimestamp(), "", false);
		Editable s = questionText.getText();
		boolean requestFocus = (!s.toString().isEmpty());
		answersAdapter.addAnswer(a, requestFocus);

		// Brings the new last row into view, 20 pixels from the top edge.
		layoutManager.scrollToPositionWithOffset(answersAdapter.getItemCount() - 1, 20);
	}

	/**
	 * Returns null when validation fails; otherwise creates a Question with a fresh timestamp id
	 * or updates editedQuestion in place.
	 */
	private Question buildQuestion() {
		if (!validate(true))
			return null;

		int n = answersRecyclerView.getChildCount();
		QuizOption[] options = answersAdapter.getAnswers().toArray(new QuizOption[n]);
		// Drops IME composing spans before the text is turned into HTML.
		questionText.clearComposingText();
		// Create the question or update the edited one
		if (editedQuestion==null)
			editedQuestion = new Question(Slide.uniqueTimestamp(), questionText.toHtml(), options);
		else {
			editedQuestion.setText(questionText.toHtml());
			editedQuestion.setOptions(options);
		}
		return editedQuestion;
	}
	
	/**
	 * Validates, builds, and passes the question to the host activity; leaving the screen is left
	 * to the listener.
	 */
	private void saveQuestion() {
		if (!validate(true))
			return;

		Question q = buildQuestion();

		listener.addQuestion(q);
	}

	private void setQuestion(Question q) {
		// Set question for edit
		editedQuestion = q;
		Spanned s;
		// Stored text is HTML, turned into styled spans for display.
		s = Slide.HtmlUtils.toSpanned(q.getText());
		
		questionText.setText(s);
		
		answersAdapter.addQuestion(q);
	}
	
	private void bindBoldButton() {
		ImageButton bt;
		bt = rootView.findViewById(R.id.bold);
		bt.setOnClickListener(this::onBoldClick);
	}
	
	private void onBoldClick(View v) {
		// Each format button works the same way: the style is turned on when the current selection
		// lacks it and turned off when it has it.
		editorText.bold(!editorText.contains(KnifeText.FORMAT_BOLD));
	}

	private void bindBulletButton() {
		ImageButton b = rootView.findViewById(R.id.bullet);
		b.setOnClickListener(this::onBulletClick);
	}

	private void onBulletClick(View v) {
		editorText.bullet(!editorText.contains(KnifeText.FORMAT_BULLET));
	}

	private void bindClearButton() {
		ImageButton b = rootView.findViewById(R.id.clear);
		b.setOnClickListener(this::onClearClick);
	}

	private void onClearClick(View v) {
		editorText.clearFormats();
	}

	private void bindItalicButton() {
		ImageButton b = rootView.findViewById(R.id.italic);
		b.setOnClickListener(this::onItalicClick);
	}

	private void onItalicClick(View v) {
		editorText.italic(!editorText.contains(KnifeText.FORMAT_ITALIC));
	}

	private void bindLinkButton() {
		ImageButton b = rootView.findViewById(R.id.link);
		b.setOnClickListener(v -> {
			// Not implemented
		});
	}
	
	private void bindQuoteButton() {
		ImageButton b = rootView.findViewById(R.id.quote);
		b.setOnClickListener(this::onQuoteClick);
	}

	private void onQuoteClick(View v) {
		editorText.quote(!editorText.contains(KnifeText.FORMAT_QUOTE));
	}

	private void bindStrikethroughButton() {
		ImageButton b = rootView.findViewById(R.id.strikethrough);
		b.setOnClickListener(this::onStrikethroughClick);
	}

	private void onStrikethroughClick(View v) {
		editorText.strikethrough(!editorText.contains(KnifeText.FORMAT_STRIKETHROUGH));
	}

	private void bindUnderlineButton() {
		ImageButton b = rootView.findViewById(R.id.underline);
		b.setOnClickListener(this::onUnderlineClick);
	}

	private void onUnderlineClick(View v) {
		editorText.underline(!editorText.contains(KnifeText.FORMAT_UNDERLINED));
	}

	/**
	 * These buttons are kept in fields so the text watcher in bindViews can enable or disable
	 * them.
	 */
	private void bindUndoRedoButtons() {
		undoButton = rootView.findViewById(R.id.action_undo);
		undoButton.setOnClickListener(this::onUndoClick);

		redoButton = rootView.findViewById(R.id.action_redo);
		redoButton.setOnClickListener(this::onRedoClick);
	}

	private void onUndoClick(View v) {
		editorText.undo();
	}

	private void onRedoClick(View v) {
		editorText.redo();
	}

	private void bindViews() {
		editorScreen = rootView.findViewById(R.id.common_editor_screen);
		editorText = rootView.findViewById(R.id.common_editable_text);
		coverScreen = rootView.findViewById(R.id.editor_cover_screen);
		titleText = rootView.findViewById(R.id.edit_title_text);
		cancelButton = rootView.findViewById(R.id.edit_cancel_button);

		bindBoldButton();
		bindItalicButton();
		bindUnderlineButton();
		bindStrikethroughButton();
		bindBulletButton();
		bindQuoteButton();
		bindLinkButton();
		bindClearButton();
		bindUndoRedoButtons();
		
		editorText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// Refreshed after every change, so each button is enabled only while there is a
				// step to undo or redo.
				redoButton.setEnabled(editorText.redoValid());
				undoButton.setEnabled(editorText.undoValid());
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
	}

	
	/**
	 * Hiding uses the field's window token, so it needs a field that is attached to a window.
	 */
	private void hideKeyboard(EditText field) {
		Context context = getContext();
		if (context!=null) {
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager!=null)
				inputManager.hideSoftInputFromWindow(field.getWindowToken(), 0);
		}
	}
	
	private void showKeyboard(EditText field) {
		Context context = getContext();
		if (context!=null) {
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager!=null)
				inputManager.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	
	private void closeScreen() {
		FragmentActivity a = getActivity();
		if (a!=null) {
			FragmentManager fm = a.getSupportFragmentManager();
			fm.popBackStack();
		}
	}
	
	private int getAnswerContentLimit() {
		return getResources().getInteger(R.integer.quiz_answer_content_limit);
	}
	
	/**
	 * Copies the field's text and selection into the overlay and wires cancel and the cover to
	 * close it for this field. clearHistory runs after setText, so undo starts from the loaded
	 * text and cannot go back into another field's content.
	 */
	private void openAnswerEditor(String title, EditText field) {
		editorScreen.setVisibility(View.VISIBLE);
		titleText.setText(title);
		// Initialize with the text of field
		editorText.setText(field.getText());
		editorText.setSelection(field.getSelectionStart(), field.getSelectionEnd());
		// Cancel, like touching the cover, passes the field to closeEditor, so the overlay's text
		// is copied back.
		cancelButton.setOnClickListener(v -> onAnswerEditCancel(field, v));
		coverScreen.setTouchableListener(() -> onCoverTouched(field));
		editorText.requestFocus();
		editorText.clearHistory();
		showKeyboard(editorText);
	}
	
	private void showError(String msg) {
		// The snackbar is anchored to the add-answer button.
		SnackbarHelper.showSnackbarWithAction(
                addAnswerButton,
                msg,
                0, 0,
                null, null)
                .show();
	}
	
	/**
	 * A null field discards the overlay text. The error is cleared only when the field ends up
	 * non-empty, so an empty answer keeps its error mark.
	 */
	private void closeEditor(@Nullable EditText field) {
		editorText.clearComposingText();
		if (field!=null)
			field.setText(editorText.getText());
		editorScreen.setVisibility(View.GONE);
		editorText.clearFocus();
		/* The following clears the error after display.*/
		if (field!=null && field.getText().length()>0)
			field.setError(null); 
		hideKeyboard(editorText);
	}
	
	private void showAnswerError(boolean empty) {
		// Returns quietly when the row at answerIndex is not laid out, so no error mark appears.
		View v = layoutManager.findViewByPosition(answerIndex);
		if (v==null)
			return;
		
		EditText answerText = v.findViewById(R.id.stylable_body_text);
		answerText.requestFocus();
		answerText.setError(getString(empty? R.string.error_must_set_answer: R.string.error_text_too_long));
	}
	
	
	private boolean isEditorVisible() {
		return editorScreen.getVisibility()==View.VISIBLE;
	}

	/**
	 * check=true runs the full save check (an answer must exist and one must be correct); false
	 * checks only the question text and the answers already present. For answers ["A", "", "C"],
	 * answerIndex stops at 1 and that row is marked empty.
	 */
	private boolean validate(boolean check) {
		answerIndex = 0;
		Editable s = questionText.getText();
		String errorMessage = null;
		if (s.toString().trim().length() == 0) {
			questionText.setError(getString(R.string.error_enter_question));
			errorMessage = "Please enter the question";
		} else {
			// getChildCount counts attached row views, not adapter items.
			if (!check || (answersRecyclerView.getChildCount()!=0)) {
				boolean correctCheck = false;
				for (QuizOption a : answersAdapter.getAnswers()) {
					if (a.getText().trim().length() == 0 || a.getText().trim().length() > getAnswerContentLimit()) {
						boolean empty = (a.getText().trim().length() ==0);
						// A row that is not completely visible is scrolled to first, and a
						// one-shot scroll listener marks it after the first scroll callback and
						// then removes itself.
						if (answerIndex < layoutManager.findFirstCompletelyVisibleItemPosition()
								|| answerIndex > layoutManager.findLastCompletelyVisibleItemPosition()) 
							{
								answersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

									@Override
									public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
										showAnswerError(empty);
										answersRecyclerView.removeOnScrollListener(this); 
									}
								});
								
								layoutManager.scrollToPositionWithOffset(answerIndex, 20);
							}
						else
							showAnswerError(empty);
						
						// Stops at the first bad answer without a snackbar, so later answers and
						// the correct-answer check are skipped.
						return false;
					}
					if (a.isCorrect())
						correctCheck = true;
					++answerIndex;
				}
				if (check && !correctCheck)
					errorMessage = getString(R.string.error_select_right_answer);
			} else
				errorMessage = getString(R.string.error_add_a_answer);
		}

		// Snackbar errors cover the question text, a missing answer and a missing correct answer;
		// a bad answer is marked on its own row instead.
		if (errorMessage != null) {
			showError(errorMessage);

			return false;
		}

		return true;
	}
}
