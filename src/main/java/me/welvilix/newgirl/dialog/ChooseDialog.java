/*
 * Shows a chooser with camera, gallery, cancel and close views, and the dialog itself handles
 * every click. Picking camera or gallery cancels the dialog and then starts MyCameraActivity or
 * PicShowActivity. Either way the path given to the constructor is passed on as the "dPath" extra.
 * Cancel and close only cancel the dialog.
 */
package me.welvilix.newgirl.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.ui.activity.PicShowActivity;
import me.welvilix.newgirl.ui.camera.MyCameraActivity;

public class ChooseDialog extends BaseDialog {

	private View layout_cam;
	private View layout_gal;
	private View tv_cancel;
	private View iv_close;

	/**
	 * Passed unchanged as the "dPath" extra to whichever activity is picked.
	 */
	private String path;
	private Context context;

	public ChooseDialog(Context context, String path) {
		super(context);

		this.context = context;
		this.path = path;
	}

	@Override
	protected void initView() {
		super.initView();
		// The layout must be set before the findViewById calls. Otherwise they return null and the
		// setOnClickListener calls below throw.
		setContentView(R.layout.dialog_choose);

		layout_cam = findViewById(R.id.layout_cam);
		layout_gal = findViewById(R.id.layout_gal);
		tv_cancel = findViewById(R.id.tv_cancel);
		iv_close = findViewById(R.id.iv_close);
		layout_cam.setOnClickListener(this);
		layout_gal.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		iv_close.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each branch cancels first. Cancel and close fall through to one branch that does nothing
		// else.
		switch (v.getId()) {
		case R.id.layout_cam:
			this.cancel();
			Intent cameraIntent = new Intent(context, MyCameraActivity.class);
			cameraIntent.putExtra("dPath", path);
			context.startActivity(cameraIntent);
			break;
		case R.id.layout_gal:
			this.cancel();
			Intent galleryIntent = new Intent(context, PicShowActivity.class);
			galleryIntent.putExtra("dPath", path);
			context.startActivity(galleryIntent);
			break;
		case R.id.tv_cancel:
		case R.id.iv_close:
			this.cancel();
			break;
		}
	}
}
