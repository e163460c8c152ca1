// Stand-in for DanmakuFlameMaster: a SurfaceView that keeps the danmakus it is given and draws the
// latest of them as still rows of text (no scrolling).
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuSurfaceView extends SurfaceView {
    private DrawHandler.Callback mCallback;
    private Danmakus mDanmakus = new Danmakus();
    private boolean mDrawingCache;
    private boolean mPrepared;
    private boolean mStarted;

    public DanmakuSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setCallback(DrawHandler.Callback callback) {
        mCallback = callback;
    }

    /** Takes the parser's danmakus and its timer, then reports prepared. */
    public void prepare(BaseDanmakuParser parser) {
        // Runs at once on the caller's thread and reports the timer only once, unlike the library,
        // which prepares on its draw thread and updates the timer every frame.
        Danmakus parsed = parser.getDanmakus();
        if (parsed != null) {
            mDanmakus.items.addAll(parsed.items);
        }
        mPrepared = true;
        if (mCallback != null) {
            mCallback.prepared();
            mCallback.updateTimer(parser.getTimer());
        }
    }

    /**
     * The flag is only stored and no cache is built.
     */
    public void enableDanmakuDrawingCache(boolean enable) {
        mDrawingCache = enable;
    }

    /**
     * Only sets a flag, and no draw thread starts as in the library.
     */
    public void start() {
        mStarted = mPrepared;
    }

    public void addDanmaku(BaseDanmaku item) {
        mDanmakus.addItem(item);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BaseDanmaku[] items = mDanmakus.items.toArray(new BaseDanmaku[0]);
        float y = 0;
        for (int i = Math.max(0, items.length - 8); i < items.length; i++) {
            BaseDanmaku d = items[i];
            paint.setTextSize(d.textSize > 0 ? d.textSize : 20);
            paint.setColor(d.textColor);
            paint.setShadowLayer(2, 1, 1, d.textShadowColor);
            y += paint.getTextSize() + d.padding * 2;
            canvas.drawText(String.valueOf(d.text), (i % 3) * getWidth() / 6f + d.padding, y, paint);
        }
    }

    public void release() {
        mStarted = false;
        mPrepared = false;
        mDanmakus = new Danmakus();
    }

    /** Everything parsed or added since it was made or released, oldest first. */
    public Danmakus getDanmakus() {
        return mDanmakus;
    }

    public boolean isStarted() {
        return mStarted;
    }
}
