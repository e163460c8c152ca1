// Stand-in for DanmakuFlameMaster: a SurfaceView that keeps the danmakus it is given and draws none.
package master.flame.danmaku.ui.widget;

import android.content.Context;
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
    }

    public void setCallback(DrawHandler.Callback callback) {
        mCallback = callback;
    }

    /** Takes the parser's danmakus and its timer, then reports prepared. */
    public void prepare(BaseDanmakuParser parser) {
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

    public void enableDanmakuDrawingCache(boolean enable) {
        mDrawingCache = enable;
    }

    public void start() {
        mStarted = mPrepared;
    }

    public void addDanmaku(BaseDanmaku item) {
        mDanmakus.addItem(item);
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
