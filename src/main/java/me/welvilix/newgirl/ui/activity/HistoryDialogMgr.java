/*
 * Manages two styled dialogs for a host screen: one pastes clipboard text and hands it to a
 * callback the caller supplies, and the other only closes. Each dialog is built the first time it
 * is shown and kept in a field, so later calls reopen the same instance with whatever state it
 * still holds. The import dialog works in two steps: the first button press (or a long press on
 * the text) pastes, and the second passes the pasted text to the callback and resets the dialog.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.R;

public class HistoryDialogMgr {
	private Dialog dialogCopy;

	private Dialog dialogImport;

	private Context context;

	/**
	 * Receives the pasted text; only the import dialog's second button press calls it.
	 */
	private WelvilixImport di;

	public HistoryDialogMgr(Context context, WelvilixImport di) {
		this.context = context;
		this.di = di;
	}

	public void showCopy() {
		if (dialogCopy == null) {
			dialogCopy = new CopyDialog(context);
		}
		dialogCopy.show();
	}

	public void showImport() {
		if (dialogImport == null) {
			dialogImport = new ImportDialog(context);
		}
		dialogImport.show();
	}

	public interface WelvilixImport {
		public void importGirl(String json);
	}

	public class ImportDialog extends Dialog implements View.OnClickListener {
		private Button btn_import;

		private TextView tv_text;

		/**
		 * Set once clipboard text has been placed in the text view, which switches the import
		 * button from pasting to submitting.
		 */
		private boolean pasteFlag = false;

		public ImportDialog(Context context) {
			super(context, R.style.MyDialog);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_import);
			findViewById(R.id.dialog_close).setOnClickListener(this);
			btn_import = (Button) findViewById(R.id.btn_import);
			tv_text = (TextView) findViewById(R.id.tv_text);
			btn_import.setOnClickListener(this);
			tv_text.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					paste();
					// Returning false reports the long press as not consumed.
					return false;
				}
			});
		}

		@SuppressWarnings("deprecation")
		private void paste() {
			// Uses the older text-only clipboard API, hence the deprecation suppression.
			ClipboardManager clip = (ClipboardManager) MyApp.app().getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence text = clip.getText();
			// nothing to paste when the clipboard holds no text
			if (text == null) {
				return;
			}
			String js = text.toString();

			tv_text.setText(js);
			btn_import.setText(R.string.import_ok);
			pasteFlag = true;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_close:
				dismiss();
				break;
			case R.id.btn_import:
				// Example: the first press calls paste. If the clipboard has text, the flag
				// becomes true and the label changes. The second press sends the text, clears the
				// view, restores the label and dismisses, so the next open starts empty. If the
				// clipboard is empty, the flag stays false and every press just retries the paste.
				if (pasteFlag) {
					di.importGirl(tv_text.getText().toString());
					tv_text.setText("");
					btn_import.setText(R.string.import_btn);
					pasteFlag = false;
					dismiss();
				} else {
					paste();
				}
				break;
			default:
				break;
			}
		}

	}

	public class CopyDialog extends Dialog implements View.OnClickListener {

		public CopyDialog(Context context) {
			super(context, R.style.MyDialog);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_copy);
			findViewById(R.id.btn_share).setOnClickListener(this);
			findViewById(R.id.dialog_close).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_close:
				dismiss();
				break;

			// Sharing does nothing here beyond closing the dialog.
			case R.id.btn_share:
				dismiss();
				break;
			default:
				break;
			}
		}

	}
}
