package me.welvilix.newgirl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import me.welvilix.newgirl.R;

/**
 * Base of the app's dialogs: subclasses set their content in initView, which runs when the dialog
 * is first shown.
 */
public abstract class BaseDialog extends Dialog implements View.OnClickListener {

	public BaseDialog(Context context) {
		this(context, R.style.MyDialog);
	}

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after the base setup, once per dialog instance, when it is first shown.
		initView();
	}

	/**
	 * Empty by default, so a subclass may leave it out.
	 */
	protected void initView() {
	}
}
