/*
 * Shows a titled input box whose keyboard type, length limit and action key come from the engine's
 * EditBox codes, which are translated into Android input type and IME options. The constants must
 * keep the engine's numbering, since the codes arrive as plain ints. Either the OK button or the
 * keyboard action calls finishInput, which hands the text to Cocos2dxHelper and then closes the
 * dialog.
 */
package com.dx.xtol.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dx.xtol.R;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The game's text input: the settings are those of the Cocos2d-x EditBox, and the text goes back to the
 * engine on OK or on the keyboard's action.
 */
public class EditTextDialog extends Dialog {

	// EditBox input modes
	private static final int kEditBoxInputModeAny = 0;
	private static final int kEditBoxInputModeEmailAddr = 1;
	private static final int kEditBoxInputModeNumeric = 2;
	private static final int kEditBoxInputModePhoneNumber = 3;
	private static final int kEditBoxInputModeUrl = 4;
	private static final int kEditBoxInputModeDecimal = 5;
	private static final int kEditBoxInputModeSingleLine = 6;

	// EditBox input flags
	private static final int kEditBoxInputFlagPassword = 0;
	private static final int kEditBoxInputFlagSensitive = 1;
	private static final int kEditBoxInputFlagInitialCapsWord = 2;
	private static final int kEditBoxInputFlagInitialCapsSentence = 3;
	private static final int kEditBoxInputFlagInitialCapsAllCharacters = 4;

	// EditBox return types
	private static final int kKeyboardReturnTypeDone = 1;
	private static final int kKeyboardReturnTypeSend = 2;
	private static final int kKeyboardReturnTypeSearch = 3;
	private static final int kKeyboardReturnTypeGo = 4;

	private final String title;
	private final String content;
	private final int inputMode;
	private final int inputFlag;
	private final int returnType;
	private final int maxLength;
	private EditText input;

	public EditTextDialog(Activity activity, String title, String content, int inputMode, int inputFlag,
			int returnType, int maxLength) {
		super(activity);
		this.title = title;
		this.content = content;
		this.inputMode = inputMode;
		this.inputFlag = inputFlag;
		this.returnType = returnType;
		this.maxLength = maxLength;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_edit_text);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		input = (EditText) findViewById(R.id.et_input);
		// A maxLength of zero or less adds no filter, so the length is then unbounded.
		if (maxLength > 0) {
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		// Mode and flag bits are OR-ed together: for example, mode 1 with flag 2 gives a text
		// field for email addresses that capitalizes each word.
		input.setInputType(modeType() | flagType());
		// IME_FLAG_NO_EXTRACT_UI stops the full-screen extract editor, so in landscape the dialog
		// stays visible behind the keyboard.
		input.setImeOptions(imeAction() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// The text is set after the filter, so prefilled content longer than maxLength is cut by
		// it.
		input.setText(content);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any real action id finishes the input; IME_NULL, sent for the Enter key,
				// finishes only on key-down, so the matching key-up returns false and is not
				// handled twice.
				if (actionId != EditorInfo.IME_NULL || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
					finishInput();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishInput();
			}
		});
	}

	/**
	 * Unknown mode codes fall back to plain single-line text, the same as code 6; only code 0
	 * allows multiple lines.
	 */
	private int modeType() {
		switch (inputMode) {
		case kEditBoxInputModeAny:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		case kEditBoxInputModeEmailAddr:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		case kEditBoxInputModeNumeric:
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
		case kEditBoxInputModePhoneNumber:
			return InputType.TYPE_CLASS_PHONE;
		case kEditBoxInputModeUrl:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
		case kEditBoxInputModeDecimal:
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
		case kEditBoxInputModeSingleLine:
		default:
			return InputType.TYPE_CLASS_TEXT;
		}
	}

	/**
	 * Code 0 asks for a password field; unknown codes add nothing to the mode's type.
	 */
	private int flagType() {
		switch (inputFlag) {
		case kEditBoxInputFlagPassword:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		case kEditBoxInputFlagSensitive:
			return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		case kEditBoxInputFlagInitialCapsWord:
			return InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		case kEditBoxInputFlagInitialCapsSentence:
			return InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		case kEditBoxInputFlagInitialCapsAllCharacters:
			return InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
		default:
			return 0;
		}
	}

	/**
	 * Return type 0 or any unknown value gives IME_ACTION_NONE, so the keyboard shows no specific
	 * action key.
	 */
	private int imeAction() {
		switch (returnType) {
		case kKeyboardReturnTypeDone:
			return EditorInfo.IME_ACTION_DONE;
		case kKeyboardReturnTypeSend:
			return EditorInfo.IME_ACTION_SEND;
		case kKeyboardReturnTypeSearch:
			return EditorInfo.IME_ACTION_SEARCH;
		case kKeyboardReturnTypeGo:
			return EditorInfo.IME_ACTION_GO;
		default:
			return EditorInfo.IME_ACTION_NONE;
		}
	}

	/**
	 * The text is sent before dismissing; both the button and the keyboard action end here.
	 */
	private void finishInput() {
		Cocos2dxHelper.setEditTextDialogResult(input.getText().toString());
		dismiss();
	}
}
