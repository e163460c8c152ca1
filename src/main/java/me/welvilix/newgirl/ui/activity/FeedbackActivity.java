/*
 * Shows one feedback conversation as plain text lines and adds the user's messages to it. refresh
 * rebuilds the whole list each time: the welcome text first, then the content of each reply in the
 * order the conversation gives. onClickEvent handles the back and send buttons.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.util.ToastUtil;

/**
 * The feedback conversation: the welcome message, then the replies of the default conversation;
 * the user writes and sends a message into it.
 */
public class FeedbackActivity extends Activity {

	private Conversation conversation;
	private ArrayAdapter<String> adapter;
	private EditText et_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// Fetched once and shared by refresh and the send button.
		conversation = new FeedbackAgent(this).getDefaultConversation();
		et_content = (EditText) findViewById(R.id.et_content);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.listview)).setAdapter(adapter);
		refresh();
	}

	private void refresh() {
		List<String> lines = new ArrayList<String>();
		// A welcome text that fails to parse is only logged; the list then starts with the
		// replies.
		try {
			lines.add(WelcomeReply.getWelcomeReply(this).getContent());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (Reply r : conversation.getReplyList()) {
			lines.add(r.getContent());
		}
		// Clearing first keeps lines from piling up over repeated refreshes.
		adapter.clear();
		adapter.addAll(lines);
	}

	public void onClickEvent(View v) {
		switch (v.getId()) {
		case R.id.title_btn_back:
			finish();
			break;
		case R.id.btn_ok:
			String text = et_content.getText().toString();
			// Empty input gets a toast and is neither added nor synced.
			if (TextUtils.isEmpty(text)) {
				ToastUtil.showToast(this, R.string.txt_not_null);
				return;
			}
			conversation.addUserReply(text);
			et_content.setText("");
			// Both callbacks are empty, so the list changes only when refresh runs.
			conversation.sync(new Conversation.SyncListener() {
				@Override
				public void onSendUserReply(List<Reply> replies) {
				}

				@Override
				public void onReceiveDevReply(List<DevReply> replies) {
				}
			});
			refresh();
			break;
		}
	}
}
