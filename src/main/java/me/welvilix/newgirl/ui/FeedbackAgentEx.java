/*
 * Opens the app's own FeedbackActivity in place of the feedback library's screen, using the stored
 * context; launch errors are printed, not thrown.
 */
package me.welvilix.newgirl.ui;

import android.content.Context;
import android.content.Intent;

import com.umeng.fb.FeedbackAgent;

import me.welvilix.newgirl.ui.activity.FeedbackActivity;

public class FeedbackAgentEx extends FeedbackAgent {
	private Context context;

	public FeedbackAgentEx(Context c) {
		super(c);
		context = c;
	}

	@Override
	public void startFeedbackActivity() {
		try {
			Intent i = new Intent();
			i.setClass(context, FeedbackActivity.class);
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
