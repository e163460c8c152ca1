package me.welvilix.newgirl.ui.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.bean.CopyItem;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.ItemModel;
import me.welvilix.newgirl.ui.widget.DrawItemMgr;
import me.welvilix.newgirl.ui.widget.PopLayout;
import me.welvilix.newgirl.ui.widget.WelviLixCanvas;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.rescache.ImageLoader;
import me.welvilix.rescache.ResCache;

public class BitmapUtil {

	/** Size of the figure layers, as in WelviLixCanvas. */
	private static final int REAL_W = 640;
	/**
	 * Aspect 1136 / 640 = 1.775, which the cover rect in render compares against.
	 */
	private static final int REAL_H = 1136;
	/** Longest side copressImage decodes to at most. */
	private static final int MAX_SIDE = 1280;

	/**
	 * Whether the part file is among the assets.
	 */
	public static boolean checkResByAss(AssetManager am, String path) {
		// Same test as checkThumbByAss; the two names are kept for their callers.
		return inAss(am, path);
	}

	/**
	 * Whether the thumbnail is among the assets.
	 */
	public static boolean checkThumbByAss(AssetManager am, String path) {
		return inAss(am, path);
	}

	private static boolean inAss(AssetManager am, String path) {
		if (am == null || TextUtils.isEmpty(path)) {
			return false;
		}
		try {
			InputStream is = am.open(path);
			is.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Decodes an asset; null for a null, empty or missing path.
	 */
	public static Bitmap getSrcBmByAss(AssetManager am, String path) {
		return decodeAss(am, path, null);
	}

	/**
	 * Decodes an asset, sampled down as far as it stays at least w x h.
	 */
	public static Bitmap getSrcBmByAss(int w, int h, AssetManager am, String path) {
		if (!inAss(am, path)) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Bounds-only pass: no pixels are decoded; only outWidth and outHeight are filled in.
		decodeAss(am, path, opts);
		int s = 1;
		// A 2000x3000 asset for 640x960 gets s = 2, giving 1000x1500, because 500 is less than 640
		// at s = 4. With w or h at 0 or below, s stays 1.
		while (w > 0 && h > 0 && opts.outWidth / (s * 2) >= w
				&& opts.outHeight / (s * 2) >= h) {
			s *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = s;
		return decodeAss(am, path, opts);
	}

	private static Bitmap decodeAss(AssetManager am, String path, BitmapFactory.Options opts) {
		if (am == null || TextUtils.isEmpty(path)) {
			return null;
		}
		try {
			InputStream is = am.open(path);
			Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
			is.close();
			return bm;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Decodes a file; null for a null path or an unreadable file.
	 */
	public static Bitmap getBitmapByPath(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * A new horizontally mirrored copy; bm is left as it is.
	 */
	public static Bitmap convertBitmap(Bitmap bm) {
		return mirror(bm, -1f, 1f);
	}

	/**
	 * A new vertically mirrored copy; bm is left as it is.
	 */
	public static Bitmap convertBitmapex(Bitmap bm) {
		return mirror(bm, 1f, -1f);
	}

	private static Bitmap mirror(Bitmap bm, float sx, float sy) {
		if (bm == null) {
			return null;
		}
		Matrix m = new Matrix();
		m.setScale(sx, sy);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}

	/**
	 * Renders the drawing as DrawCanvasActivity shows it at w x h: the photo background (JPEG
	 * only), the figure of WelviLixCanvas, then the pops of PopFrameView.
	 * 
	 * @param png true: transparent background; false: opaque, photoBG stretched over it
	 */
	public static Bitmap realWelviLix(HashMap<DrawItemType, GroupModel> map,
			List<PopLayout.Pop> pops, int w, int h, String photoBG, boolean png) {
		return render(map, pops, w, h, photoBG, png, MyApp.app().getAssets());
	}

	private static Bitmap render(HashMap<DrawItemType, GroupModel> map,
			List<PopLayout.Pop> pops, int w, int h, String photoBG, boolean png,
			AssetManager am) {
		ImageLoader loader = new ImageLoader(MyApp.app());
		// Items and layer rects as WelviLixCanvas.initDrawMgr/initItem/resetFaceRect.
		DrawItemMgr mgr = new DrawItemMgr(REAL_W, REAL_H, map);
		List<ItemModel> models = mgr.getItemModels();
		// Copies, so the rects below can change without touching the models of mgr.
		RectF bodyRectF = new RectF(mgr.getItemModel(DrawItemType.HAND).getRectF());
		RectF headSrc = new RectF(mgr.getItemModel(DrawItemType.HAIR).getRectF());
		// The face bitmap is exactly the hair rect's size, so hair is drawn from its top-left
		// corner.
		RectF hairRectF = new RectF(0f, 0f, headSrc.width(), headSrc.height());
		RectF faceRectF = new RectF(mgr.getItemModel(DrawItemType.FACE).getRectF());

		float headScale = 0f;
		boolean emoji = false;
		for (ItemModel m : models) {
			GroupModel gm = map.get(m.getType());
			int size = gm.getResList().size();
			// An empty group keeps its model's defaults.
			if (size == 0) {
				continue;
			}
			DrawResourceMgr.Item item = gm.getItemInUse();
			m.setResPath(item.rid);
			if (m.getType() == DrawItemType.HAND) {
				// Stays 0 when the HAND group is empty, and the head rect is then empty.
				headScale = (float) item.scale;
			}
			m.setOtPix(gm.getOffset());
			if (m.getType() == DrawItemType.EMOJI) {
				// The emoji shows only when a sub-item other than the first is chosen.
				emoji = gm.getSubIndex() != 0;
			}
		}
		GroupModel face = map.get(DrawItemType.FACE);
		GroupModel body = map.get(DrawItemType.HAND);
		DrawResourceMgr.Item fItem = face.getItemInUse();
		DrawResourceMgr.Item bItem = body.getItemInUse();
		// Puts the face item's anchor, scaled, onto the body item's point. Body (320, 200), face
		// item (50, 40), scale 0.5 and a face rect at (100, 80) give left = 320 - 25 - 50 = 245
		// and top = 200 - 20 - 40 = 140.
		float top = bItem.y - fItem.y * headScale - faceRectF.top * headScale;
		float left = bItem.x - fItem.x * headScale - faceRectF.left * headScale;
		RectF headRectF = new RectF(left, top, left + headSrc.width() * headScale,
				top + headSrc.height() * headScale);

		Bitmap bodyBm = Bitmap.createBitmap(REAL_W, REAL_H, Bitmap.Config.ARGB_8888);
		ItemModel hand = mgr.getItemModel(DrawItemType.HAND);
		drawBm(new Canvas(bodyBm), loadRes(loader, am, hand.getResPath(), hand), hand.getRectF(), null);

		Bitmap faceBm = Bitmap.createBitmap((int) headSrc.width(), (int) headSrc.height(),
				Bitmap.Config.ARGB_8888);
		Canvas faceCanvas = new Canvas(faceBm);
		for (ItemModel m : models) {
			DrawItemType t = m.getType();
			// With an emoji, the types for which WelviLixCanvas.inFace is true are left out.
			// Without one, only EMOJI is left out.
			boolean show = emoji ? !WelviLixCanvas.inFace(t) : t != DrawItemType.EMOJI;
			if (t == DrawItemType.HAND || !show) {
				continue;
			}
			String path = m.getResPath();
			if (path != null && path.contains("Face_Emoji_")) {
				// Emoji faces are files on disk and are drawn over the whole face rect.
				drawBm(faceCanvas, BitmapFactory.decodeFile(path), faceRectF, null);
			} else {
				drawBm(faceCanvas, loadRes(loader, am, path, m),
						t == DrawItemType.HAIR ? hairRectF : m.getRectF(), null);
			}
		}

		// Hue of the HAND group: 359 is greyscale, which also greys the photo and the pops.
		int hue = body.getHue();
		boolean grey = hue == WelviLixCanvas.MAX_VALUE;
		Paint huePaint = newPaint();
		huePaint.setColorFilter(grey ? greyFilter()
				: ColorFilterGenerator.adjustHue(hue > 179 ? hue - 360 : hue));
		Bitmap realBm = Bitmap.createBitmap(REAL_W, REAL_H, Bitmap.Config.ARGB_8888);
		Canvas realCanvas = new Canvas(realBm);
		realCanvas.drawBitmap(bodyBm, null, bodyRectF, huePaint);
		realCanvas.drawBitmap(faceBm, null, headRectF, huePaint);
		// Both are already drawn onto realBm.
		bodyBm.recycle();
		faceBm.recycle();

		Paint paint = newPaint();
		if (grey) {
			paint.setColorFilter(greyFilter());
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		if (!png) {
			// White first, so the transparent parts of the photo stay opaque.
			canvas.drawColor(Color.WHITE);
			if (!TextUtils.isEmpty(photoBG)) {
				drawBm(canvas, BitmapFactory.decodeFile(photoBG), new RectF(0f, 0f, w, h), paint);
			}
		}
		// The cover rect of WelviLixCanvas.initCanvas.
		RectF realRectF;
		// Covers the output and trims the longer axis. At 640x1280 (2.0 > 1.775) the figure is
		// about 721 wide, and roughly 40 px are cut off each side.
		if (((float) h) / ((float) w) > ((float) REAL_H / REAL_W)) {
			float rw = h * (float) REAL_W / REAL_H;
			float rl = (w - rw) / 2f;
			realRectF = new RectF(rl, 0, rw + rl, h);
		} else {
			// At 1280x1136 the figure is 2272 high, with 568 px cut off above and below.
			float rh = w * (float) REAL_H / REAL_W;
			float rt = (h - rh) / 2f;
			realRectF = new RectF(0, rt, w, rh + rt);
		}
		canvas.drawBitmap(realBm, null, realRectF, newPaint());
		realBm.recycle();

		// Pops as PopFrameView.drawPop.
		if (pops != null) {
			for (PopLayout.Pop pop : pops) {
				Bitmap bm = loadRes(loader, am, pop.path, null);
				if (bm == null) {
					continue;
				}
				if (pop.convert) {
					Bitmap c = convertBitmap(bm);
					bm.recycle();
					bm = c;
				}
				Matrix matrix = new Matrix();
				// Order matters: scale to the rect size, rotate about the rect's own centre, then
				// move to its top-left.
				matrix.setScale((float) pop.rect.width() / bm.getWidth(),
						(float) pop.rect.height() / bm.getHeight());
				matrix.postRotate(pop.degrees, pop.rect.width() / 2f, pop.rect.height() / 2f);
				matrix.postTranslate(pop.rect.left, pop.rect.top);
				canvas.drawBitmap(bm, matrix, paint);
				bm.recycle();
			}
		}
		return out;
	}

	/**
	 * A resource from the assets or the download cache; item != null samples an asset to the
	 * item size as WelviLixCanvas.getBitmap does.
	 */
	private static Bitmap loadRes(ImageLoader loader, AssetManager am, String path, ItemModel item) {
		ResCache cache = loader.getResCache(path);
		if (cache == null) {
			return null;
		}
		if (!cache.inAss()) {
			return getBitmapByPath(cache.getCachePath());
		}
		return item == null ? getSrcBmByAss(am, path)
				: getSrcBmByAss(item.getiWidth(), item.getiHeight(), am, path);
	}

	private static void drawBm(Canvas canvas, Bitmap bm, RectF rect, Paint paint) {
		if (bm != null) {
			canvas.drawBitmap(bm, null, rect, paint);
			// drawBm recycles what it is given, so a bitmap must not be used again after being
			// passed in.
			bm.recycle();
		}
	}

	private static Paint newPaint() {
		Paint p = new Paint();
		// Anti-aliasing is off; filtering smooths the scaled bitmaps.
		p.setAntiAlias(false);
		p.setFilterBitmap(true);
		p.setDither(true);
		return p;
	}

	private static ColorMatrixColorFilter greyFilter() {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		return new ColorMatrixColorFilter(cm);
	}

	/**
	 * Off-screen render of an imported drawing (style 0: gmListDy, else gmListJxd) at 640x1136.
	 * Parts are picked by CopyItem.subId; offsets and the pop are in ImportUtil's 1080x1920
	 * units. The shared resource groups are not changed.
	 * 
	 * @return null when cm is null, the resources are not loaded or drawing fails
	 */
	public static Bitmap buildPic(CopyModel cm, AssetManager am) {
		// A null cm gives a null list and so a null result.
		List<GroupModel> list = cm == null ? null
				: (cm.style == 0 ? DrawResourceMgr.gmListDy : DrawResourceMgr.gmListJxd);
		if (list == null) {
			return null;
		}
		try {
			HashMap<DrawItemType, GroupModel> map = new HashMap<DrawItemType, GroupModel>();
			for (GroupModel gm : list) {
				DrawItemType type = gm.getType();
				List<DrawResourceMgr.Item> items = gm.getResList();
				int index = 0;
				CopyItem ci = cm.getCopyItem(type.getTypeName());
				if (ci != null && !TextUtils.isEmpty(ci.subId)) {
					index = indexOf(items, ci.subId);
					// An id that is not visible is looked up among the hidden items; an id found
					// in neither falls back to the first item.
					if (index < 0 && indexOf(gm.getHideList(), ci.subId) >= 0) {
						items = gm.getHideList();
						index = indexOf(items, ci.subId);
					}
					index = Math.max(index, 0);
				}
				GroupModel g = new GroupModel(type, items, index);
				if (ci != null) {
					// Scaled from 1920 to 1136 units: 960 becomes 568.
					g.setOffset(ci.offset * REAL_H / ImportUtil.DEFAULT_H);
				}
				if (type == DrawItemType.HAND) {
					g.setHue(cm.hue);
				}
				map.put(type, g);
			}
			List<PopLayout.Pop> pops = new ArrayList<PopLayout.Pop>();
			if (cm.pModel != null && !TextUtils.isEmpty(cm.pModel.id)) {
				for (GroupModel gm : list) {
					DrawResourceMgr.Item item = DrawItemType.isPaopao(gm.getType())
							? gm.getItemById(cm.pModel.id) : null;
					if (item != null) {
						PopLayout.Pop pop = new PopLayout.Pop();
						pop.path = item.rid;
						pop.type = gm.getType();
						// 540 of 1080 becomes 540 * 640 / 1080 = 320.
						int l = (int) (cm.pModel.left * REAL_W / ImportUtil.DEFAULT_W);
						int t = (int) (cm.pModel.top * REAL_H / ImportUtil.DEFAULT_H);
						pop.rect = new Rect(l, t,
								l + (int) (cm.pModel.width * REAL_W / ImportUtil.DEFAULT_W),
								t + (int) (cm.pModel.height * REAL_H / ImportUtil.DEFAULT_H));
						try {
							// ImportUtil.pao2copyPop carries the rotation in text.
							pop.degrees = Float.valueOf(cm.pModel.text);
						} catch (Exception e) {
							// Text that is not a number means no rotation.
							pop.degrees = 0f;
						}
						pops.add(pop);
						// Only the first paopao group that holds the id adds a pop.
						break;
					}
				}
			}
			// Always 640x1136 with an opaque white background and no photo.
			return render(map, pops, REAL_W, REAL_H, null, false, am);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static int indexOf(List<DrawResourceMgr.Item> items, String id) {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				// Called on id, which is never empty here, so items with a null id just don't
				// match.
				if (id.equals(items.get(i).id)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Writes bm to dir/name (PNG for a ".png" name, else JPEG) at once.
	 * 
	 * @param h when not null gets what=999 with obj=the path, or 777 on failure
	 * @return the absolute path, or null on failure
	 */
	public static String saveImage(Context context, Bitmap bm, String dir, String name, Handler h) {
		return saveImage(bm, dir, name, h, 999);
	}

	/**
	 * Like saveImage(Context, Bitmap, String, String, Handler), but success sends what=888 (the
	 * only type used is 1).
	 */
	public static String saveImage(Context context, Bitmap bm, String dir, String name, Handler h,
			int type) {
		return saveImage(bm, dir, name, h, 888);
	}

	private static String saveImage(Bitmap bm, String dir, String name, Handler h, int what) {
		// Lower-cased first, so ".PNG" also gives PNG.
		Bitmap.CompressFormat format = name.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		String path = write(bm, dir, name, format);
		if (h != null) {
			// On failure obj is null and what is 777.
			h.sendMessage(h.obtainMessage(path != null ? what : 777, path));
		}
		return path;
	}

	private static String write(Bitmap bm, String dir, String name, Bitmap.CompressFormat format) {
		if (bm == null || TextUtils.isEmpty(dir)) {
			return null;
		}
		File d = new File(dir);
		// An existing folder is used as it is; one that cannot be created ends the write.
		if (!d.isDirectory() && !d.mkdirs()) {
			return null;
		}
		File f = new File(d, name);
		try {
			FileOutputStream os = new FileOutputStream(f);
			// PNG ignores the quality value; JPEG is written at 100.
			boolean ok = bm.compress(format, 100, os);
			os.close();
			return ok ? f.getAbsolutePath() : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Saves bm as a PNG in the cache folder; h gets 999 with the path (777 on failure).
	 */
	public static void saveTmp(Context context, Bitmap bm, Handler h) {
		// Fixed name: each call overwrites the previous file.
		saveImage(context, bm, context.getCacheDir().getAbsolutePath(), "hd_image.png", h);
	}

	/**
	 * Writes bm as a PNG whatever the name's extension, creating dir.
	 */
	public static boolean savePng(Bitmap bm, String dir, String name) {
		return write(bm, dir, name, Bitmap.CompressFormat.PNG) != null;
	}

	/**
	 * Copies a picked photo, downsampled and turned upright, into the draw temp folder.
	 * 
	 * @return the copy's path, or srcPath when it cannot be read or written
	 */
	public static String photo2bg(String srcPath) {
		Bitmap bm = rotateBitmap(copressImage(srcPath), getDigree(srcPath));
		String path = write(bm, FileUtil.getDrawTempPath(), "bg_" + System.currentTimeMillis()
				+ ".jpg", Bitmap.CompressFormat.JPEG);
		if (bm != null) {
			bm.recycle();
		}
		// Falls back to the original when decoding or writing failed.
		return path == null ? srcPath : path;
	}

	/**
	 * Recolours bm in place (it must be mutable): each pixel gets hue hsv[0] (degrees), its
	 * saturation and value are multiplied by hsv[1] and hsv[2]; alpha stays.
	 */
	public static void convertColorHSVColor(Bitmap bm, float[] hsv) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		int[] pix = new int[w * h];
		bm.getPixels(pix, 0, w, 0, 0, w, h);
		float[] p = new float[3];
		for (int i = 0; i < pix.length; i++) {
			Color.colorToHSV(pix[i], p);
			// The hue is replaced, not shifted.
			p[0] = hsv[0];
			// Clamped: saturation 0.8 with a factor of 1.5 gives 1.0, not 1.2.
			p[1] = Math.min(1f, p[1] * hsv[1]);
			p[2] = Math.min(1f, p[2] * hsv[2]);
			pix[i] = Color.HSVToColor(Color.alpha(pix[i]), p);
		}
		bm.setPixels(pix, 0, w, 0, 0, w, h);
	}

	/**
	 * Decodes a picture file sampled down to at most MAX_SIDE px on its longest side.
	 * 
	 * @return null when the file cannot be decoded
	 */
	public static Bitmap copressImage(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// A file that is not a picture leaves the bounds at -1.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int s = 1;
		// 4000x3000 gives s = 4 and 1000x750; a power of two, as the decoder expects.
		while (Math.max(opts.outWidth, opts.outHeight) / s > MAX_SIDE) {
			s *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = s;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Clockwise degrees that turn the picture upright, from its EXIF orientation; 0 when unknown.
	 */
	public static int getDigree(String path) {
		if (TextUtils.isEmpty(path)) {
			return 0;
		}
		try {
			int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (o) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Mirrored and transposed orientations also give 0.
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * A copy rotated clockwise by degrees; bm itself when it is null or no turn is needed.
	 */
	public static Bitmap rotateBitmap(Bitmap bm, int degrees) {
		// Multiples of 360, including 0 and -360, return bm itself.
		if (bm == null || degrees % 360 == 0) {
			return bm;
		}
		Matrix m = new Matrix();
		m.setRotate(degrees);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}

	/**
	 * Turns a camera picture so it lies as the screen showed it: upright by its EXIF, then back
	 * by the device orientation ori (0, 90, 180 or 270, as the camera screens snap it). For the
	 * front camera at 90/270 this is 180 degrees off, which the callers' vertical mirror makes
	 * up for.
	 */
	public static Bitmap rotateBitmapEx(Bitmap bm, String path, int ori) {
		// EXIF 90 at ori 90 gives 0; EXIF 90 at ori 0 gives 90; EXIF 0 at ori 270 gives 90.
		return rotateBitmap(bm, (getDigree(path) - ori + 360) % 360);
	}

	/**
	 * A copy of what the view shows now; null when it has no size. It draws into a new bitmap and
	 * leaves the view's own drawing cache alone, which FaceActivity keeps for its magnifier (and
	 * which destroying would recycle); FaceActivity also calls this from a worker thread.
	 */
	public static Bitmap getDrawingCache(View v) {
		if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) {
			return null;
		}
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm;
	}

	/**
	 * A copy of what the view shows now, at its current size (as the camera screens'
	 * getViewBitmap); null when it has no size.
	 */
	public static Bitmap getBitmapFromView(View v) {
		if (v == null) {
			return null;
		}
		// Focus and pressed highlights would otherwise be captured.
		v.clearFocus();
		v.setPressed(false);
		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);
		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);
		float alpha = v.getAlpha();
		v.setAlpha(1.0f);
		if (color != 0) {
			// A cache built with a background colour is dropped, so it is rebuilt with 0
			// (transparent).
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cache = v.getDrawingCache();
		// Copied, because destroyDrawingCache below releases the cache.
		Bitmap bitmap = cache == null ? null : Bitmap.createBitmap(cache);
		v.destroyDrawingCache();
		// Restores everything that was changed above.
		v.setAlpha(alpha);
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);
		return bitmap;
	}

	public static Bitmap resizedBitmap(Bitmap bm, int w, int h) {
		return Bitmap.createScaledBitmap(bm, w, h, true);
	}
}
