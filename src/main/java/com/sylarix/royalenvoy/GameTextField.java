/*
 * Turns text edits and editor actions into native key events, and hands certain hardware keys on
 * to a partner view. TextChangedListener compares the text before and after each change and
 * reports the difference as deletes followed by typed text. EditorActionListener reports an editor
 * action on its own text view as enter. The field keeps the input method's full-screen editor away
 * and forwards back, delete and enter to the view given by setView.
 */
package com.sylarix.royalenvoy;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.sylarix.util.Logger;

public class GameTextField extends EditText {
	private static final Logger log = new Logger(GameTextField.class.getSimpleName());

	public static class TextChangedListener implements TextWatcher {
		private static final Logger log = new Logger(TextChangedListener.class.getSimpleName());

		/**
		 * Holds the field's contents as of the last callback; afterTextChanged compares the new
		 * contents against it.
		 */
		private String text;

		private void deleteBackward() {
			log.debug("deleteBackward");

			Native.handleDeletePressed();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			log.verbose(String.format("beforeTextChanged: s=%s, start=%d, count=%d, after=%d", s.toString(), start, count, after));

			text = s.toString();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			log.verbose(String.format("onTextChanged: s=%s, start=%d, before=%d, count=%d", s.toString(), start, before, count));
		}

		@Override
		public void afterTextChanged(Editable s) {
			log.verbose(String.format("afterTextChanged: s=%s", s.toString()));

			// Relies on beforeTextChanged having stored the previous text. What follows the part
			// that both share is deleted, then the new tail is sent.
			int common = 0;
			while (common < text.length() && common < s.length() && text.charAt(common) == s.charAt(common))
				common++;
			// Never positive, since common cannot exceed the old length; its size is how many old
			// characters follow the shared prefix.
			int result = common - text.length();

			while (result < 0) {
				deleteBackward();
				result++;
			}

			// Growth is sent as the new tail: "ab" to "abcd" sends "cd", and "teh" to "the" sends
			// two deletes and then "he".
			if (s.length() > common) {
				// This local hides the field, which keeps the old contents until the last
				// assignment below.
				String text = s.subSequence(common, s.length()).toString();

				Native.handleKeyPressed(text);
			}

			text = s.toString();
		}
	}

	public static class EditorActionListener implements android.widget.TextView.OnEditorActionListener {
		private android.widget.TextView textView;

		public EditorActionListener(android.widget.TextView textView) {
			this.textView = textView;
		}

		@Override
		public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
			boolean result = true;

			log.verbose(String.format("onEditorAction: actionId=%d", actionId));

			// Only the text view given to the constructor yields enter and true; actions from any
			// other view return false and get default handling.
			if (textView == v) {
				Native.handleEnterPressed();
			} else {
				result = false;
			}

			return result;
		}
	}

	private View view;

	public GameTextField(Context context) {
		super(context);
	}

	public GameTextField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GameTextField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setView(View view) {
		this.view = view;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// The flag is added after the superclass has filled in imeOptions, which would overwrite it.
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		// The flag asks the input method not to switch to its full-screen extracted editor.
		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;

		return connection;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		log.verbose(String.format("onKeyDown: keyCode=%d", keyCode));

		boolean result = false;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Back moves focus to the partner view and then falls through, so, like delete and
			// enter, it is passed to that view's onKeyDown; setView must have been called before
			// any of these keys arrive.
			view.requestFocus();
		case KeyEvent.KEYCODE_DEL:
		case KeyEvent.KEYCODE_ENTER:
			result = view.onKeyDown(keyCode, event);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
}
