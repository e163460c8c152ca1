/*
 * Creates at most one download dialog and one edit dialog per manager, each built on its first
 * show and then reused. Every show call reconfigures the download dialog: its listener, its two
 * buttons (a resource id of -1 hides one) and either a text message or a progress bar. The edit
 * dialog checks that its text is not empty and within an optional length limit before passing it
 * to OnBtnListener and closing. Cancelling either dialog clears its field, so the next show builds
 * a new instance.
 */
package me.welvilix.newgirl.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.dialog.BaseDialog;
import me.welvilix.newgirl.task.BtnListener;
import me.welvilix.newgirl.ui.widget.NumberProgressBar;

/**
 * 对话框管理类:编辑框、下载提示及进度框.
 */
public class DialogManager {
	// 有带取消确定按钮的下载提示内容框
	private DownDialog dialog_down;

	/**
	 * Created by the first showEditDialog call and cleared by cancelEditDialog.
	 */
	private EditDialog dialog_edit;

	// 上下文对象
	private final Context mContext;

	public DialogManager(Context context) {
		this.mContext = context;
	}

	/* 显示下载提示有按钮对话框,可显示更改内容 */
	public DownDialog getDownDialog(BtnListener listener) {
		// The listener is only used when the dialog is first built. The show methods set it again
		// afterwards, so a reused dialog gets the caller's current listener.
		if (dialog_down == null) {
			dialog_down = new DownDialog(mContext, listener);
			// Neither the back key nor a tap outside closes this dialog.
			dialog_down.setCanceledOnTouchOutside(false);
			dialog_down.setCancelable(false);
		}
		return dialog_down;
	}

	public void showDownTipDialog(int resId_content, int resIdBtn1,
			int resIdBtn2, BtnListener listener) {
		dialog_down = getDownDialog(listener);
		// A dialog that is already on screen is only reconfigured, not shown again. The setters
		// below work on the views that initView assigns.
		if (!dialog_down.isShowing()) {
			dialog_down.show();
		}
		dialog_down.setDownListener(listener);
		dialog_down.setBtnResId(resIdBtn1, resIdBtn2);
		dialog_down.setContentResId(resId_content);
	}

	public void showDownProgressDialog(int progress, int resIdBtn1,
			int resIdBtn2, BtnListener listener) {
		dialog_down = getDownDialog(listener);
		if (!dialog_down.isShowing()) {
			dialog_down.show();
		}
		dialog_down.setDownListener(listener);
		dialog_down.setBtnResId(resIdBtn1, resIdBtn2);
		// Switches the dialog to progress mode and hides the text; a later showDownTipDialog
		// switches it back.
		dialog_down.setProgress(progress);
	}

	/**
	 * 取消下载提示有按钮对话框
	 */
	public void cancelDownDialog() {
		// A dialog that exists but is not showing keeps both its instance and its field.
		if (dialog_down != null && dialog_down.isShowing()) {
			dialog_down.cancel();
			dialog_down = null;
		}
	}

	public void showEditDialog(String str, OnBtnListener listener) {
		if (dialog_edit == null) {
			dialog_edit = new EditDialog(mContext);
			dialog_edit.setCanceledOnTouchOutside(true);
			dialog_edit.setCancelable(true);
		}
		if (!dialog_edit.isShowing()) {
			dialog_edit.show();
		}
		dialog_edit.setContent(str, listener);
	}

	/**
	 * max only takes effect when the dialog is created here. An existing edit dialog keeps the
	 * limit it was built with, and the one-argument overload likewise reuses a dialog that was
	 * built with a limit.
	 */
	public void showEditDialog(String str, OnBtnListener listener, int max) {
		if (dialog_edit == null) {
			dialog_edit = new EditDialog(mContext, max);
			dialog_edit.setCanceledOnTouchOutside(true);
			dialog_edit.setCancelable(true);
		}
		if (!dialog_edit.isShowing()) {
			dialog_edit.show();
		}
		dialog_edit.setContent(str, listener);
	}

	public interface OnBtnListener {
		void onClick(String str);
	}

	/**
	 * 取消编辑对话框
	 */
	public void cancelEditDialog() {
		if (dialog_edit != null && dialog_edit.isShowing()) {
			dialog_edit.cancel();
			dialog_edit = null;
		}
	}

	/**
	 * 下载提示有按钮对话框+进度条,可改变按钮事件
	 */
	private class DownDialog extends BaseDialog {

		private TextView dialog_content;
		private NumberProgressBar numberbar;
		private Button btn1, btn2;

		/**
		 * Called from onClick, and may be replaced through setDownListener between shows.
		 */
		private BtnListener listener;

		public DownDialog(Context context, BtnListener listener) {
			super(context);
			this.listener = listener;
		}

		@Override
		protected void initView() {
			setContentView(R.layout.dialog_down);
			dialog_content = (TextView) findViewById(R.id.dialog_content);
			numberbar = (NumberProgressBar) findViewById(R.id.numberbar);
			btn1 = (Button) findViewById(R.id.btn1);
			btn2 = (Button) findViewById(R.id.btn2);
		}

		private void setDownListener(BtnListener listener) {
			this.listener = listener;
		}

		public void setBtnResId(int resIdBtn1, int resIdBtn2) {
			setBtnResId(resIdBtn1, btn1);
			setBtnResId(resIdBtn2, btn2);
		}

		private void setBtnResId(int resId, Button btn) {
			// -1 means no button: the button is hidden with GONE, so it takes no space, and its
			// click handler is removed.
			if (resId != -1) {
				btn.setText(resId);
				btn.setOnClickListener(this);
				btn.setVisibility(View.VISIBLE);
			} else {
				btn.setOnClickListener(null);
				btn.setVisibility(View.GONE);
			}
		}

		/**
		 * Text mode shows the message and hides the progress bar, and setProgress does the
		 * reverse, so only one of them is visible at a time.
		 */
		public void setContentResId(int resId_content) {
			dialog_content.setVisibility(View.VISIBLE);
			numberbar.setVisibility(View.GONE);
			dialog_content.setText(resId_content);
		}

		public void setProgress(int progress) {
			dialog_content.setVisibility(View.GONE);
			numberbar.setVisibility(View.VISIBLE);
			numberbar.setProgress(progress);
		}

		@Override
		public void onClick(View v) {
			// Both buttons route here, and the view id picks which listener method runs. Clicks
			// are ignored while no listener is set.
			if (listener != null) {
				if (v.getId() == R.id.btn1) {
					listener.onBtn1Click();
				} else if (v.getId() == R.id.btn2) {
					listener.onBtn2Click();
				}
			}
		}
	}

	/**
	 * Edit dialog with a transparent style, where max is the allowed text length and -1 means no
	 * limit.
	 */
	private class EditDialog extends BaseDialog {

		Button btn_ok;
		RelativeLayout layout_edit;
		EditText et_content;

		OnBtnListener listener;
		String content;
		InputMethodManager imm;
		int max;

		public EditDialog(Context context) {
			super(context, R.style.Transparent);
			imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			max = -1;
		}
		
		public EditDialog(Context context, int max) {
			this(context);
			this.max = max;
		}

		public void setContent(String content, final OnBtnListener listener) {
			this.content = content;
			this.listener = listener;
			et_content.setText(content);
			// Puts the cursor after the preset text, so content must not be null.
			et_content.setSelection(content.length());
			et_content.setFocusable(true);
			et_content.setFocusableInTouchMode(true);
			et_content.requestFocus();
			// The keyboard is requested 998 ms later on a Timer thread. The timer cancels itself
			// after that single run, so its thread ends.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					imm.showSoftInput(et_content, 0);
					timer.cancel();
				}
			}, 998);
		}

		@Override
		protected void initView() {
			setContentView(R.layout.dialog_edit);
			layout_edit = (RelativeLayout) findViewById(R.id.layout_edit);
			btn_ok = (Button) findViewById(R.id.btn_ok);
			et_content = (EditText) findViewById(R.id.et_content);
			btn_ok.setOnClickListener(this);
			// A tap on the surrounding layout also reaches onClick, where it closes the dialog
			// without passing the text on.
			layout_edit.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_ok) {
				String str = et_content.getText().toString();
				// Empty text, or text longer than max, keeps the dialog open and shows a toast.
				// With max 10, "hello world" (11 characters) is rejected.
				if(TextUtils.isEmpty(str)){
					ToastUtil.showToast(mContext, R.string.txt_not_null);
				} else if(max != -1 && str.length() > max){
					ToastUtil.showToast(mContext, R.string.txt_too_len);
				} else {
					if(listener != null){
						listener.onClick(str);
					}
					// Goes through the outer manager so that dialog_edit is cleared and the next
					// showEditDialog builds a new dialog.
					cancelEditDialog();
				}
				
			} else if (v.getId() == R.id.layout_edit) {
				cancelEditDialog();
			}
		}
	}

}
