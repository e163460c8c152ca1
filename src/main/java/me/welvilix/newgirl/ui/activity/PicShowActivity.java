/*
 * Places an overlay image, decoded from the path in the "dPath" extra, over a photo the user picks
 * from the gallery, or over nothing if no photo is picked, then saves the result and shares it.
 * onCreate opens the system picker at once. onActivityResult then either shows the chosen photo
 * and sets isJPEG, or clears isJPEG when the picker returns without a result; either way it adds
 * the overlay view and wires up the buttons. Pressing done snapshots either the whole photo layout
 * (JPEG) or just the overlay view (PNG) and saves it on a background task. The saved file is then
 * sent to the media scanner and shared, and leaving through back or cancel deletes the dPath file.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.ui.util.AnalyAgent;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ShareUtils;
import me.welvilix.newgirl.ui.widget.SingleImageView;
import me.welvilix.newgirl.util.DensityUtil;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ToastUtil;

public class PicShowActivity extends Activity implements View.OnClickListener {
	private ImageView iv_pic;

	private SingleImageView singleImageView;

	private ImageButton ib_done;

	private ImageButton ib_cancel;

	private RelativeLayout layout_view;

	private RelativeLayout cLayout;

	private View loading_cam;

	private Context mContext;

	/**
	 * Overlay bitmap, decoded once in onCreate and handed to the SingleImageView.
	 */
	private Bitmap bmWelvilix;

	/**
	 * Temporary overlay file; delTemp deletes it and sets this to null, so it is deleted at most
	 * once.
	 */
	private String dPath;

	private static final int CHOOSE_PICTURE = 1;

	/**
	 * True when a gallery photo is shown; it decides both which view is captured and the output
	 * format.
	 */
	private boolean isJPEG;

	/**
	 * Snapshot taken in onClick; the save task consumes and recycles it.
	 */
	private Bitmap sivBm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dPath = getIntent().getStringExtra("dPath");

		if (TextUtils.isEmpty(dPath)) {
			// Without a path the screen closes before any layout is set.
			finish();
		} else {
			mContext = this;
			setContentView(R.layout.activity_picshow);
			iv_pic = (ImageView) findViewById(R.id.iv_pic);
			cLayout = (RelativeLayout) findViewById(R.id.preview);
			ib_done = (ImageButton) findViewById(R.id.ib_done);
			ib_cancel = (ImageButton) findViewById(R.id.ib_cancel);
			layout_view = (RelativeLayout) findViewById(R.id.layout_view);
			loading_cam = findViewById(R.id.loading_cam);
			findViewById(R.id.layout_root).setOnClickListener(this);
			
			bmWelvilix = BitmapFactory.decodeFile(dPath);
			getPicFromAlbum();
		}
	}

	private void getPicFromAlbum() {
		// Opens a content picker limited to image types; its result returns to onActivityResult
		// under CHOOSE_PICTURE.
		Intent openAlbumIntent = new Intent(

		Intent.ACTION_GET_CONTENT);

		openAlbumIntent.setType("image/*");

		startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK, such as cancelling the picker, falls back to overlay-only PNG
		// mode.
		if (resultCode == RESULT_OK) {
			if (requestCode == CHOOSE_PICTURE) {
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };

				// Resolves the content URI to a file path through the media store's DATA column; a
				// null or empty cursor, or one without that column, ends the screen.
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				if (cursor == null || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0
						|| !cursor.moveToFirst()) {
					ToastUtil.showToast(this, R.string.tip_read_fail);
					finish();
				} else {
					// The column is known to exist here, because a negative index was already
					// rejected above.
					int actual_image_column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

					String img_path = cursor.getString(actual_image_column_index);

					// Non-image paths show a toast and go back, which also deletes the overlay's
					// temporary file.
					if (!FileUtil.isImage(img_path)) {
						ToastUtil.showToast(this, R.string.tip_not_image);
						onBackPressed();
					} else {
						Bitmap bm = BitmapUtil.copressImage(img_path);
						// The photo is compressed first and then rotated by the angle BitmapUtil
						// reads for that path, so it is shown upright.
						bm = BitmapUtil.rotateBitmap(bm, BitmapUtil.getDigree(img_path));
						iv_pic.setImageBitmap(bm);
						isJPEG = true;
						addPaoView();
					}
				}
			}
		} else {
			isJPEG = false;
			addPaoView();
		}

	}

	/**
	 * The buttons are wired only here, so done and cancel do nothing until the picker has
	 * returned.
	 */
	private void addPaoView() {
		singleImageView = new SingleImageView(this, bmWelvilix);
		cLayout.addView(singleImageView);

		ib_done.setOnClickListener(this);
		ib_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ib_done) {
			loading_cam.setVisibility(View.VISIBLE);

			// Called before the snapshot, so the view is captured in its unfocused state.
			singleImageView.unfocus();
			sivBm = BitmapUtil.getBitmapFromView(isJPEG ? layout_view : singleImageView);
			// When no snapshot is produced, no save task starts.
			if (sivBm != null) {
				new CutViewTask().execute();
			}
		} else if (v.getId() == R.id.ib_cancel) {
			onBackPressed();
		}else if(v.getId() == R.id.layout_root){
			singleImageView.unfocus();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Deletes the temporary overlay file after the normal back handling.
		delTemp();
	}

	private void delTemp() {
		if (!TextUtils.isEmpty(dPath)) {
			File file = new File(dPath);
			if (file.exists()) {
				file.delete();
				dPath = null;
			}
		}
	}

	class CutViewTask extends AsyncTask<Void, Integer, String> {

		private File makeFile() {
			String dir = FileUtil.getDrawTempPath();
			// The name is the current time to the second, with an extension matching the format
			// that will be written.
			String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			name += isJPEG ? ".jpg" : ".png";

			File dirFile = new File(dir);
			if (!dirFile.exists())
				dirFile.mkdirs();

			String filepath = dir + File.separator + name;
			return new File(filepath);
		}

		private String saveJPEG() {
			String s = null;
			try {

				File file = makeFile();

				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				// JPEG at quality 80; the path is returned only if compression reports success.
				boolean isCompress = sivBm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
				bos.close();

				if (!sivBm.isRecycled()) {
					sivBm.recycle();
					sivBm = null;
				}

				if (isCompress) {
					s = file.getAbsolutePath();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}

		private String savePng() {
			String s = null;
			try {
				File file = makeFile();

				Paint paint_p = new Paint();
				paint_p.setAntiAlias(false);
				paint_p.setFilterBitmap(true);
				paint_p.setDither(true);

				// A full-screen ARGB canvas starts transparent, so the overlay is drawn at the
				// view's own position and the area around it stays clear in the PNG.
				Bitmap bm = Bitmap.createBitmap(DensityUtil.getScreenWidth(), DensityUtil.getScreenHeight(),
						Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bm);
				canvas.drawBitmap(sivBm, singleImageView.getX(), singleImageView.getY(), paint_p);

				if (!sivBm.isRecycled()) {
					sivBm.recycle();
					sivBm = null;
				}

				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				// PNG is lossless, so the quality value 80 has no effect on the output.
				boolean isCompress = bm.compress(Bitmap.CompressFormat.PNG, 80, bos);
				bos.flush();
				bos.close();

				if (!bm.isRecycled()) {
					bm.recycle();
				}

				if (isCompress) {
					s = file.getAbsolutePath();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Runs off the main thread; a null return means the save failed or threw.
			return isJPEG ? saveJPEG() : savePng();
		}

		@Override
		protected void onPostExecute(String result) {
			// On success, the scan broadcast makes the file visible to the gallery, the image is
			// shared, and going back deletes the temporary overlay file. A null or empty result
			// leaves the screen as it is.
			if (!TextUtils.isEmpty(result)) {
				Uri uri = Uri.fromFile(new File(result));
				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				sendBroadcast(intent);

				ShareUtils.shareImage(mContext, result);
				onBackPressed();
			}
		}

	}
}
