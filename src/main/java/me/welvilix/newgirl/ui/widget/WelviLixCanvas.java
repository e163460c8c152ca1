/*
 * Builds a dressed figure from a map of item groups keyed by DrawItemType, and loads each item's
 * bitmap from assets or from a cache file found through ImageLoader. The constructor gets layout
 * rects from DrawItemMgr, allocates the offscreen bitmaps, reads each group's item in use, places
 * the head relative to the body, applies the stored hue and draws both layers. Edits enter through
 * changeItem: it updates the item model, asks the loader to fetch the resource, and on success
 * redraws only the affected layer. CanvasEx is told about loading, network errors and colour
 * changes. onDraw only composites whatever drawBody and drawFace last left in bodyBm and faceBm.
 */
package me.welvilix.newgirl.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.ItemModel;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ColorFilterGenerator;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.rescache.ImageLoader;
import me.welvilix.rescache.ResCache;

/**
 * Composites a body layer and a head layer, each drawn from item bitmaps, into a fixed 640x1136
 * bitmap that is then scaled to cover the view, centred. Both layers share huePaint, so one hue or
 * grayscale filter tints the whole figure.
 */
public class WelviLixCanvas extends View {

	private HashMap<DrawItemType, GroupModel> mDataMap;
	private DrawItemMgr mDrawItemMgr;

	private Paint gPaint;
	private Paint cleaner;
	private List<ItemModel> mItemModels;

	private int mWidth;
	private int mHeight;
	private CanvasEx mEx;
	private AssetManager assMgr;

	/**
	 * The init order matters. initDrawMgr sets headRectF_src, which initCanvas needs to size
	 * faceBm. initPaints creates huePaint before initBgAndHue sets its filter. initResource sets
	 * resource paths and headRectF before prepareDraw and onDraw use them.
	 */
	public WelviLixCanvas(Context context, int dw, int dh,
			ImageLoader loader,HashMap<DrawItemType, GroupModel> dataMap,
			CanvasEx ex) {
		super(context);

		this.mWidth = dw;
		this.mHeight = dh;
		this.mDataMap = dataMap;
		this.mEx = ex;
		this.assMgr = context.getAssets();
		this.iLoader = loader;
		initDrawMgr();
		initPaints();
		initFlag();
		initCanvas();
		initResource();
		prepareDraw(null);
	}

	private RectF realRectF;

	private Bitmap realBm;
	private Canvas realCanvas;

	private ImageLoader iLoader;

	private void initPaints() {

		cleaner = new Paint();
		// CLEAR makes drawPaint wipe a whole bitmap to transparent before each layer is redrawn.
		cleaner.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		huePaint = new Paint();
		huePaint.setAntiAlias(false);
		huePaint.setFilterBitmap(true);
		huePaint.setDither(true);
		paint_p = new Paint();
		paint_p.setAntiAlias(false);
		paint_p.setFilterBitmap(true);
		paint_p.setDither(true);
	}

	private void initCanvas() {

		// The head layer has the size of the HAIR item's rect.
		faceBm = Bitmap.createBitmap((int) headRectF_src.width(),
				(int) headRectF_src.height(), Bitmap.Config.ARGB_8888);
		faceCanvas = new Canvas(faceBm);

		// Both bitmaps use the same 640x1136 space that DrawItemMgr gets, so item rects can be
		// drawn into them directly.
		bodyBm = Bitmap.createBitmap(640, 1136, Bitmap.Config.ARGB_8888);
		bodyCanvas = new Canvas(bodyBm);

		realBm = Bitmap.createBitmap(640, 1136, Bitmap.Config.ARGB_8888);
		realCanvas = new Canvas(realBm);
		// Covers dw x dh with 640x1136, keeping its aspect ratio and cropping the overflow, so the
		// figure is scaled like the pops (PopLayout: view width / 640) on views wider than the
		// design. On a 1080x2400 view, r is about 2.22, above 1.775, so the width is about 1352 px
		// and the left edge about -136 px, which crops the sides; a wider view crops top and bottom.
		float r = ((float) mHeight) / ((float) mWidth);
		if (r > (1136f / 640f)) {
			float rw = (mHeight * 640f / 1136f);
			float rl = (mWidth - rw) / 2f;
			float rr = rw + rl;
			realRectF = new RectF(rl, 0, rr, mHeight);
		} else {
			float rh = (mWidth * 1136f / 640f);
			float rt = (mHeight - rh) / 2f;
			float rb = rh + rt;
			realRectF = new RectF(0, rt, mWidth, rb);
		}

	}

	private void initDrawMgr() {
		mDrawItemMgr = new DrawItemMgr(640, 1136, mDataMap);
		mItemModels = mDrawItemMgr.getItemModels();
		mouthM = mDrawItemMgr.getItemModel(DrawItemType.MOUTH);
		bodyRectF = mDrawItemMgr.getItemModel(DrawItemType.HAND).getRectF();

		// hairRectF has the hair rect's size placed at the origin, so the hair fills the whole
		// head layer.
		headRectF_src=new RectF(mDrawItemMgr.getItemModel(DrawItemType.HAIR).getRectF());
		hairRectF = new RectF(0f, 0f, headRectF_src.width(),
				headRectF_src.height());
		faceRectF = new RectF(mDrawItemMgr.getItemModel(DrawItemType.FACE)
				.getRectF());
	}

	private Bitmap faceBm;
	private Canvas faceCanvas;
	private Bitmap bodyBm;
	private Canvas bodyCanvas;
	private RectF bodyRectF;
	private RectF headRectF;
	private RectF headRectF_src;
	private RectF hairRectF;
	private RectF faceRectF;
	private ItemModel mouthM;

	/**
	 * The body position uses the HAND item's x and y unscaled, while the face offset is multiplied
	 * by headScale in resetFaceRect.
	 */
	float bodyY = 0f;
	float bodyX = 0f;
	float faceY = 0f;
	float faceX = 0f;
	private Paint huePaint;
	private Paint paint_p;
	

	private float headScale;
	private RectF mouthF;

	/**
	 * The value 359 is not treated as a hue; changeHue and initBgAndHue read it as the request for
	 * grayscale.
	 */
	public static final int MAX_VALUE = 359;
	public static final int MIN_VALUE = 0;

	private float mHueValue = 0f;
 

	private int mHue = 0;

	public static final int DRAW_TYPE_DEFAULT = 0;
	public static final int DRAW_TYPE_ANIM = 1;
	public static final int DRAW_TYPE_QUICK = 2;

	/**
	 * Places the head layer relative to the body. The group map must hold FACE and HAND groups,
	 * and headScale must already be set by initItem or doChangeItem. Example: a body at (100,
	 * 200), headScale 0.5, a face item at (40, 60) and faceRectF at left 80, top 100 give
	 * finalLeft 100-20-40 = 40 and finalTop 200-30-50 = 120.
	 */
	private void resetFaceRect() {
		GroupModel face = mDataMap.get(DrawItemType.FACE);
		GroupModel body = mDataMap.get(DrawItemType.HAND);

		// The items initItem draws.
		DrawResourceMgr.Item fItem = face.getItemInUse();
		DrawResourceMgr.Item bItem = body.getItemInUse();

		float fx = fItem.x;
		float fy = fItem.y;

		float bx = bItem.x;
		float by = bItem.y;
		bodyY = by;
		bodyX = bx;
		faceY = fy * headScale;
		faceX = fx * headScale;
		Log.d("demo1", "faceY:" + fy);
		// This puts the scaled face rect's top-left corner at (bodyX - faceX, bodyY - faceY). The
		// mouth rect below is mapped with the same offset and scale.
		float finalTop = bodyY - faceY - faceRectF.top * headScale;
		float finalLeft = bodyX - faceX - faceRectF.left * headScale;
		headRectF = new RectF(finalLeft, finalTop, finalLeft + headRectF_src.width()
				* headScale, finalTop + headRectF_src.height() * headScale);
		RectF mRect = mouthM.getRectF();
		float mt = finalTop + mRect.top * headScale;
		float ml = finalLeft + mRect.left * headScale;
		float mb = finalTop + mRect.bottom * headScale;
		float mr = finalLeft + mRect.right * headScale;
		mouthF = new RectF(ml, mt, mr, mb);
	}

	/**
	 * refresh sets this and drawPic clears it. Until the next frame, changeItem and changeHue
	 * return without doing anything.
	 */
	private boolean isRuning;

	private void initFlag() {
		isRuning = false;
		emojiFlag = false;
	}

	private boolean emojiFlag;

	private void initResource() {

		for (ItemModel m : mItemModels) {
			initItem(m);
		}
		resetFaceRect();
		initBgAndHue();
	}

	private void initItem(ItemModel m) {
		GroupModel gm = mDataMap.get(m.getType());
		if (gm.getResList().size() == 0) {// 组件无内容，直接跳过
			return;
		}
		// An out-of-range subIndex is clamped to the last item of the list in use. It is not reset.
		DrawResourceMgr.Item item = gm.getItemInUse();
		m.setResPath(item.rid);
		if (m.getType() == DrawItemType.HAND) {
			// The head scale comes from the body item in use, so changing the body can resize the
			// head.
			headScale = (float) item.scale;//读取头部缩放
		}
		m.setOtPix(gm.getOffset());
		gm.setOffset(m.getOtPix());
		if (m.getType() == DrawItemType.EMOJI) {
			// A sub-index of 0 means no emoji. Any other index shows the emoji in place of the
			// face features.
			emojiFlag = !(gm.getSubIndex() == 0);
		}
	}

	private void initBgAndHue() {

		GroupModel bgm = mDataMap.get(DrawItemType.HAND);
		// A missing HAND group falls back to hue 0.
		int hue = bgm == null ? 0 : bgm.getHue();
		Log.d("demo1", "hue:" + hue);
		// Grayscale does not invalidate here, because the constructor and refresh draw anyway.
		// CanvasEx is told with draw set to false.
		if (hue == MAX_VALUE) {
			doGrayscale(false);
			mEx.changeColor(MAX_VALUE, false);
		} else {
			// Hues above 179 are shifted into the range -180 to -1, for example 270 becomes -90,
			// so the filter gets values from -180 to 179.
			if (hue > 179) {
				hue = hue - 360;
			}
			mHueValue = hue;
			huePaint.setColorFilter(ColorFilterGenerator.adjustHue(mHueValue));

		}
		mHue = hue;
	}

	

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		drawPic(canvas);
	}

	private void drawPic(Canvas canvas) {
		// realBm is cleared and rebuilt on every frame: the body first, then the head over it. The
		// result is scaled into realRectF with paint_p, which has no colour filter.
		realCanvas.drawPaint(cleaner);
		realCanvas.drawBitmap(bodyBm, null, bodyRectF, huePaint);
		realCanvas.drawBitmap(faceBm, null, headRectF, huePaint);
		canvas.drawBitmap(realBm, null, realRectF, paint_p);
		isRuning = false;
	}

	private boolean drawCheck(DrawItemType t) {
		// When an emoji is shown, brow, eye, nose and mouth are skipped and the emoji is drawn.
		// Otherwise only the emoji is skipped.
		return emojiFlag ? !inFace(t) : DrawItemType.EMOJI != t;
	}

	private boolean drawFaceCheck(DrawItemType t) {
		// HAND is left out of the head layer because drawBody draws it on the body layer.
		return (t != DrawItemType.HAND) && drawCheck(t);
	}

	public static boolean inFace(DrawItemType t) {
		return DrawItemType.BROW == t || DrawItemType.EYE == t
				|| DrawItemType.BROW == t || DrawItemType.NOSE == t
				|| DrawItemType.MOUTH == t;
	}

	public static boolean noHue(DrawItemType t) {
		return DrawItemType.MOUTH == t || DrawItemType.EYE == t
				|| DrawItemType.EMOJI == t;
	}

	public void changeItem(DrawItemType type, String resId, String drawableId) {
		changeItem(type, resId, drawableId, false);
	}

	/**
	 * Ignored while isRuning is set.
	 */
	public void changeItem(final DrawItemType type, final String resId,
			String drawableId, boolean isLeft) {
		if (isRuning)
			return;
		doChangeItem(type, resId, drawableId);
	}

	/**
	 * drawFace decodes a path containing "Face_Emoji_" straight from the file, so this path skips
	 * the loader. Only the head layer is redrawn.
	 */
	public void emojiFace(String resId) {
		emojiFlag = true;
		final ItemModel m = mDrawItemMgr.getItemModel(DrawItemType.EMOJI);
		m.setResPath(resId);
		m.inDisk = true;
		prepareDraw(m.getType());
		invalidate();
	}


	private void doChangeItem(final DrawItemType type, final String resId,
			final String drawableId) {
		// Choosing EMOJI with a null resId turns the emoji off. Choosing a face feature resets the
		// emoji group's sub-index to 0, so a later initItem also leaves the emoji off.
		if (type.equals(DrawItemType.EMOJI)) {
			if (resId == null) {
				emojiFlag = false;
			} else {
				emojiFlag = true;
			}
		}else if (inFace(type)) {
			GroupModel emoji=mDataMap.get(DrawItemType.EMOJI);
			emoji.setSubIndex(0);
			emojiFlag = false;
		} 
		final ItemModel m = mDrawItemMgr.getItemModel(type);
		m.setResPath(resId);
		// The mouth model also keeps a bitmap decoded from assets at the model's size.
		if (m.getType() == DrawItemType.MOUTH) {
			m.setBitmap(BitmapUtil.getSrcBmByAss(m.getiWidth(), m.getiHeight(),
					assMgr, resId));
		}

		// The head scale and placement are re-read on every edit, because a new body can change
		// them. If the HAND group is empty, the method returns before the new resource is fetched
		// or drawn.
		GroupModel gm = mDataMap.get(DrawItemType.HAND);
		if (gm.getResList().size() == 0) {// 组件无内容，直接跳过
			return;
		}
		DrawResourceMgr.Item item = gm.getItemInUse();
		headScale = (float) item.scale;//读取头部缩放
		resetFaceRect();

		final Runnable task = new Runnable() {
			@Override
			public void run() {
				mEx.netWorkError(false);
				prepareDraw(m.getType());
				invalidate();
				mEx.canvasLoading(false, null);
				Log.d("demo1", "res cache done:");
			}
		};
		final Runnable eTask = new Runnable() {
			@Override
			public void run() {
				mEx.netWorkError(true);
				mEx.canvasLoading(false, null);
			}
		};
		List<String> paths = new ArrayList<String>();
		paths.add(resId);
		// The view's context must be an Activity, or this cast throws. task redraws only the layer
		// for m's type; eTask only reports the error and hides loading.
		iLoader.prepareRes(paths, (Activity) getContext(), task, eTask);
	}

	/**
	 * null redraws both layers, HAND redraws the body only, and any other type redraws the head
	 * layer.
	 */
	private void prepareDraw(DrawItemType type) {
		if (type == null) {// 准备渲染完并初始化
			drawBody();
			drawFace();
		} else {// 编辑面部时
			if (type == DrawItemType.HAND) {
				drawBody();
			} else {
				drawFace();
			}
		}

	}

	/**
	 * Returns null when the loader has no cache entry, and callers then skip that item. Asset
	 * resources are decoded at the model's size, and others are decoded from the cache file.
	 */
	private Bitmap getBitmap(ItemModel m, ResCache cache) {
		Bitmap bm = null;
		if (cache != null) {
			if (cache.inAss()) {
				bm = BitmapUtil.getSrcBmByAss(m.getiWidth(), m.getiHeight(),
						assMgr, m.getResPath());
			} else {
				bm = BitmapUtil.getBitmapByPath(cache.getCachePath());
			}
		}
		return bm;
	}

	private void drawBody() {
		bodyCanvas.drawPaint(cleaner);
		ItemModel m = mDrawItemMgr.getItemModel(DrawItemType.HAND);
		ResCache cache = iLoader.getResCache(m.getResPath());
		Bitmap bm = getBitmap(m, cache);
		if (bm != null) {
			bodyCanvas.drawBitmap(bm, null, m.getRectF(), null);
			// The pixels are now in bodyBm, so the decoded bitmap is recycled. Each draw decodes a
			// fresh copy.
			bm.recycle();
		}
	}

	private void drawFace() {
		faceCanvas.drawPaint(cleaner);
		for (ItemModel m : mItemModels) {
			if (drawFaceCheck(m.getType())) {
				// Emoji files are drawn into the face rect, not into the emoji model's own rect.
				if (m.getResPath() != null
						&& m.getResPath().contains("Face_Emoji_")) {
					Bitmap bm = BitmapFactory.decodeFile(m.getResPath());
					if (bm != null) {
						faceCanvas.drawBitmap(bm, null, faceRectF, null);
						bm.recycle();
					}
				} else {
					ResCache cache = iLoader.getResCache(m.getResPath());
					Bitmap bm = getBitmap(m, cache);

					if (bm != null) {
						if (m.getType() == DrawItemType.HAIR) {
							faceCanvas.drawBitmap(bm, null, hairRectF, null);
						} else {
							faceCanvas.drawBitmap(bm, null, m.getRectF(), null);
						}
						bm.recycle();
					}
				}
			}
		}
	}

	/**
	 * Re-reads every group, recomputes the head placement and hue, then redraws both layers. Edits
	 * are blocked until the next onDraw.
	 */
	public void refresh() {
		isRuning = true;
		// 初始化所有组件资源
		initResource();
		// 渲染资源
		drawBody();
		drawFace();
		invalidate();
	}

	public float changeOffset(DrawItemType type, int dir) {
		final ItemModel m = mDrawItemMgr.getItemModel(type);
		// Any dir above 0 moves by +1; 0 and negative values move by -1. Returns the model's pixel
		// offset after the move.
		m.setOffset(dir > 0 ? m.getOffset() + 1 : m.getOffset() - 1);
		if (DrawItemType.MOUTH == type) {
			resetFaceRect();
		}
		prepareDraw(type);
		invalidate();
		return m.getOtPix();
	}

	public void changeHue(int hue) {
		if (isRuning)
			return;

		// CanvasEx gets the raw value before the shift, while mHue stores the shifted value;
		// grayscale stores 359.
		mEx.changeColor(hue, true);
		if (hue == MAX_VALUE) {

			doGrayscale(true);
		} else {
			if (hue > 179) {
				hue = hue - 360;
			}
			Log.d("demo1", "hue:" + hue);
			mHueValue = hue;
			huePaint.setColorFilter(ColorFilterGenerator.adjustHue(mHueValue));
			invalidate();
		}

		mHue = hue;
	}

	public void resetHue() {
		// Only the stored group hue is set to 0. huePaint keeps its filter until changeHue or
		// initBgAndHue runs.
		mDataMap.get(DrawItemType.HAND).setHue(0);
	}

	public void doGrayscale(boolean doAction) {
		ColorMatrix cm = new ColorMatrix();
		// A saturation of 0 removes all colour, and this filter replaces any hue filter on
		// huePaint.
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		huePaint.setColorFilter(f);
		if (doAction) {
			invalidate();
		}
	}

	public boolean isRuning() {
		return isRuning;
	}

	public interface CanvasEx {
		void setCanvasFg();
		void setCanvasBg();
		/**
		 * 动画是否显示
		 */
		void canvasLoading(boolean visible, String s);

		void changeColor(int progress, boolean draw);

		void netWorkError(boolean error);

	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * Draws the saved face photo at the FACE rect and the hair over it. Other face features are
	 * not drawn into the head layer here.
	 */
	private void drawPhotoFace() {
		faceCanvas.drawPaint(cleaner);
		ItemModel fm=mDrawItemMgr.getItemModel(DrawItemType.FACE);
		Bitmap face=BitmapFactory.decodeFile(SharedPreferenceUtil.readFaceTmp());
		Log.i("demo1", "face:"+face+"|faceCanvas:"+faceCanvas+"|fm"+fm);
		if (face != null) {
			faceCanvas.drawBitmap(face, null,fm.getRectF(), null);
			face.recycle();
		}
		ItemModel m = mDrawItemMgr.getItemModel(DrawItemType.HAIR);
		ResCache cache = iLoader.getResCache(m.getResPath());
		Bitmap bm = getBitmap(m, cache);
		if (bm != null) {
			faceCanvas.drawBitmap(bm, null, hairRectF, null);
		}
	}
	
	public void setFace(){
		drawPhotoFace();
		invalidate();
	}
}
