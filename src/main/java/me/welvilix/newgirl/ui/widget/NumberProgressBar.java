package me.welvilix.newgirl.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The download progress bar of the download dialog (layout dialog_down).
 */
public class NumberProgressBar extends ProgressBar {

	public NumberProgressBar(Context context, AttributeSet attrs) {
		// Defaults to the horizontal bar style, since the plain ProgressBar default is a spinner.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}
}
