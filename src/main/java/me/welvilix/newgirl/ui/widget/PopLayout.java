/*
 * Manages an editing layer where image pops are placed over the screen. Committed pops live in a
 * PopFrameView, while at most one focused pop at a time sits in a PopFocusView that can be
 * dragged, scaled and rotated. Selecting or tapping a pop first commits the current focused one
 * back to the frame through focusToPop. buildPao then loads the new bitmap from assets or the
 * image cache, fetching it first when needed. addPopView sizes the focus view from that bitmap,
 * and both touch listeners then edit the shared popLp, which focusToPop and getPops read back.
 */
package me.welvilix.newgirl.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.PaoModel;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.util.DensityUtil;
import me.welvilix.newgirl.util.DialogManager;
import me.welvilix.rescache.ImageLoader;
import me.welvilix.rescache.ResCache;

public class PopLayout extends RelativeLayout implements View.OnClickListener, PopFocusView.SvgRes {
    /**
     * Scale limits relative to the pop's default size; addPopView turns them into the minW/maxW
     * and minH/maxH bounds that resizing respects.
     */
    private static final float MAX_POP_SCALE = 3.0f;
    private static final float MIN_POP_SCALE = 0.3f;
    private static final int MARGIN_DP = 14;
    /**
     * Default position written by setDefault; a type it has no case for keeps whatever the
     * previous call left here.
     */
    private int defaultX = 0;
    private int defaultY = 0;

    private int pWidth;
    private int pHeight;
    private DialogManager dialogManager;
    private PopFrameView frameView;
    private PopFocusView focusView;
    private PopRes popRes;
    /**
     * Item groups for each type from DrawItemType.getPaopao(), copied from
     * DrawResourceMgr.groupMap at construction; used to turn an item id into its resource path.
     */
    private Map<DrawItemType, GroupModel> popMap;
    /**
     * Geometry of the focused pop. hasPao true makes addPopView reuse this saved box; false makes
     * it place the pop at its type's default position.
     */
    private PaoModel focusPao;

    private AssetManager assMgr;
    private ImageLoader iLoader;
    private Activity pActivity;
    private Runnable eTask;

    /**
     * Id of the focused item; focusToPop looks its path up again with it, so it must match an item
     * in focusType's group.
     */
    private String lastpao = null;

    private Bitmap bmFocus;
    private DrawItemType focusType;

    /**
     * Padding around the bitmap on every side of the focus view; popLp includes it, and focusToPop
     * subtracts it again.
     */
    private float popMargin;
    /**
     * Layout params of the focus view, shared by addPopView, both touch listeners, setFocusXY and
     * focusToPop.
     */
    private RelativeLayout.LayoutParams popLp;

    private boolean isGrey;
    /**
     * Size bounds including twice popMargin, plus the drag start box captured by setFocusXY.
     */
    private float maxW, maxH, minW, minH, fTop, fLeft, fBottom, fRight;

    /**
     * Width-to-height ratio of the scaled bitmap, e.g. 337.5 / 168.75 = 2.
     */
    float odds;
    private boolean needWrite;

    public PopLayout(Activity context, int screenWidth, int screenHeight, Runnable task, List<Pop> popListTemp, PopRes popRes) {
        super(context);
        this.pActivity = context;
        this.pWidth = screenWidth;
        this.pHeight = screenHeight;
        this.assMgr = pActivity.getAssets();
        this.iLoader = new ImageLoader(pActivity);
        this.eTask = task;
        this.popRes = popRes;

        this.popMap = new HashMap<DrawItemType, GroupModel>();
        // One entry per pop type; a type missing from groupMap maps to null, and addPop would then
        // throw on lookup.
        for (DrawItemType type : DrawItemType.getPaopao()) {
            this.popMap.put(type, DrawResourceMgr.groupMap.get(type));
        }
        this.dialogManager = new DialogManager(context);
        initLayout(popListTemp);
    }

    public void selectPop(String rid, DrawItemType popType) {
        // Only a change of type commits the current pop; reselecting within the same type replaces
        // the focused bitmap in place.
        if (!popType.equals(focusType)) {
            Pop pop = popInFrame(popType);
            if (pop != null) {
                // Hands focus within the frame to the first pop of the new type, if one is already
                // placed.
                frameView.changeFocus(pop);
            }
            if (focusView != null && focusView.hasPop()) {
                frameView.addPop(focusToPop());
            }
        }
        if (!TextUtils.isEmpty(rid)) {
            addPop(rid, popType);
        } else {
            if (focusView != null) {
                focusView.closeSvg();
            }
        }
    }

    /**
     * Source of Pop.popId; each focusToPop call takes the next value, including calls made only by
     * getPops.
     */
    int nextPopId = 0;

    public void addPop(String rid, DrawItemType popType) {
        // A newly added pop never reuses the old geometry, so addPopView places it by type
        // default.
        this.focusPao.hasPao = false;
        this.lastpao = rid;
        DrawResourceMgr.Item pItem = popMap.get(popType).getItemById(rid);
        if (pItem != null) {
            String rpath = pItem.rid;
            this.focusType = popType;
            buildPao(rpath);
        }
        frameView.invalidate();
    }

    public void changePop(String id, DrawItemType popType) {

    }

    public void unfocus() {
        if (focusView != null) {
            focusView.unFocusPao();
        }
    }

    /**
     * Moves the focus to the pop at the given point.
     */
    public boolean changeFocus(int x, int y) {
        Pop pop = frameView.changeFocus(x, y);

        return changeFocus(pop);
    }

    private boolean changeFocus(Pop pop) {
        if (pop != null) {
            // The previously focused pop goes back to the frame before its fields are overwritten
            // below.
            if (focusView != null && focusView.hasPop()) {
                frameView.addPop(focusToPop());
            }
            this.focusPao = pop.pModel;
            // hasPao true makes addPopView rebuild the focus view from the pop's saved box,
            // rotation and convert flag.
            this.focusPao.hasPao = true;
            this.lastpao = pop.pModel.id;
            this.focusType = pop.type;
            this.focusPao.convert = pop.convert;
            buildPao(pop.path);
            frameView.invalidate();
            return true;
        }
        return false;
    }

    private Pop popInFrame(DrawItemType type) {
        // Returns the first pop of the type in the frame's list, or null when the type or the list
        // is null.
        if (frameView.getPopList() != null && type != null) {
            for (Pop pop : frameView.getPopList()) {
                if (type.equals(pop.type)) {
                    return pop;
                }
            }
        }
        return null;
    }

    private void initLayout(List<Pop> popListTemp) {
        // The frame view is added first, so the focus view added later in addPopView draws above
        // it.
        this.frameView = new PopFrameView(pActivity, pWidth, pHeight, popListTemp);
        this.addView(frameView);
        focusPao = new PaoModel();
    }

    public void buildPao(final String rpath) {
        try {
            // A cache handle is needed to tell whether the path lives in assets or in the download
            // cache.
            ResCache cache = new ResCache(rpath, iLoader, null);
            bmFocus = getBitmap(rpath, cache);
            Log.d("demo2", "pop bm:" + rpath);
            // No bitmap yet for a non-empty path: fetch it asynchronously, and the task builds the
            // view once the file is ready.
            if (bmFocus == null && !TextUtils.isEmpty(rpath)) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        ResCache res = iLoader.getResCache(rpath);
                        bmFocus = getBitmap(rpath, res);

                        float w = bmFocus.getWidth();
                        float h = bmFocus.getHeight();
                        addPopView(w, h);
                    }
                };

                Runnable eTask = new Runnable() {

                    @Override
                    public void run() {

                    }
                };

                List<String> paths = new ArrayList<String>();
                paths.add(rpath);
                // The fetched path is then reopened through iLoader.getResCache so getBitmap sees
                // where it was stored.
                iLoader.prepareRes(paths, (Activity) getContext(), task, eTask);
            } else {
                float w = bmFocus.getWidth();
                float h = bmFocus.getHeight();

                addPopView(w, h);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null cache; otherwise it reads from assets by id or from the cache file
     * path.
     */
    private Bitmap getBitmap(String rid, ResCache res) {
        Bitmap drawBm = null;
        if (res != null) {
            if (res.inAss())
                drawBm = BitmapUtil.getSrcBmByAss(assMgr, rid);
            else {
                Log.d("demo2", "cpath:" + res.getCachePath());
                drawBm = BitmapUtil.getBitmapByPath(res.getCachePath());
            }
        }
        return drawBm;
    }

    private void addPopView(float w, float h) {
        // Sizes are designed for a 640-wide screen: on a 1080-wide screen coe is 1.6875, so a
        // 200x100 bitmap becomes 337.5x168.75.
        float coe = (float) pWidth / 640;
        Log.d("demo2", "coe:" + coe);
        float defaultHeight = h * coe;
        float defaultWidth = w * coe;
        odds = defaultWidth / defaultHeight;

        popMargin = DensityUtil.dip2px(pActivity, MARGIN_DP);

        // With popMargin 42 px and that 337.5-wide bitmap, minW is about 185 and maxW about 1096.
        minW = defaultWidth * MIN_POP_SCALE + popMargin * 2;
        minH = defaultHeight * MIN_POP_SCALE + popMargin * 2;
        maxW = defaultWidth * MAX_POP_SCALE + popMargin * 2;
        maxH = defaultHeight * MAX_POP_SCALE + popMargin * 2;

        float degrees = 0;
        boolean convert = false;
        if (this.focusPao.hasPao) {
            // The saved box covers the bitmap only, so popMargin is added on each side and every
            // margin is moved out by it.
            popLp = new RelativeLayout.LayoutParams(focusPao.width + (int) popMargin * 2, focusPao.height + (int) popMargin * 2);
            popLp.leftMargin = focusPao.left - (int) popMargin;
            popLp.topMargin = focusPao.top - (int) popMargin;
            popLp.bottomMargin = focusPao.bottom - (int) popMargin;
            popLp.rightMargin = focusPao.right - (int) popMargin;
            convert = focusPao.convert;
            try {
                // Degrees are stored as a string; an unparsable value leaves the rotation at 0.
                degrees = Float.valueOf(focusPao.degrees);
            } catch (Exception e) {
            }
        } else {
            popLp = new RelativeLayout.LayoutParams((int) (popMargin * 2 + defaultWidth), (int) (popMargin * 2 + defaultHeight));
            try {
                // If setDefault throws, for example on a null type, the catch centres the pop on
                // the screen.
                setDefault(focusType, (int) defaultWidth, (int) defaultHeight);
                popLp.leftMargin = defaultX;
                popLp.topMargin = defaultY;
            } catch (Exception e) {
                e.printStackTrace();
                popLp.leftMargin = (pWidth - (int) defaultWidth) / 2;
                popLp.topMargin = (pHeight - (int) defaultHeight) / 2;
            }
            // Right and bottom margins are derived so the box stays consistent with the screen
            // size, which focusToPop relies on.
            popLp.rightMargin = pWidth - popLp.leftMargin - popLp.width;
            popLp.bottomMargin = pHeight - popLp.topMargin - popLp.height;
        }
        // The focus view is created once and reused; later pops only swap its bitmap, params and
        // grey state.
        if (focusView == null) {
            focusView = new PopFocusView(pActivity, this);
            focusView.setMoveListener(new PaoMoveListener());
            focusView.setScaleListener(new PopScaleListener());
            focusView.setFocus(bmFocus, popLp, convert);
            focusView.setGrey(isGrey);
            this.addView(focusView);
        } else {
            focusView.setFocus(bmFocus, popLp, convert);
            focusView.setGrey(isGrey);
        }
        focusView.focusPao();
        focusView.setRotation(degrees);
    }

    /**
     * Horizontally centred per type at a fixed fraction of the height; for 1080x1920 and w 337,
     * HAT lands at (371, 192). TEXT sits 1.5 widths from the right edge.
     */
    private void setDefault(DrawItemType popType, int w, int h) {
        switch (popType) {
            case HAT:
                defaultX = (pWidth - w) / 2;
                defaultY = pHeight * 1 / 10;
                break;
            case JEW:
                defaultX = (pWidth - w) / 2;
                defaultY = pHeight * 2 / 10;
                break;
            case BAG:
                defaultX = (pWidth - w) / 2;
                defaultY = pHeight * 4 / 10;
                break;
            case MUFFLER:
                defaultX = (pWidth - w) / 2;
                defaultY = pHeight * 3 / 10;
                break;
            case TEXT:
                defaultX = pWidth - (int) ((w) * 1.5);
                defaultY = pHeight * 2 / 10;
                break;
            default:
                break;
        }
    }

    /**
     * Passes the grey state to the frame and focus views only when it actually changes.
     */
    public void setGrey(boolean isGrey) {
        if (this.isGrey != isGrey) {
            this.isGrey = isGrey;
            this.frameView.setGrey(isGrey);
            if (focusView != null) {
                focusView.setGrey(isGrey);
            }
        }
    }

    /**
     * A committed pop: its saved box, rotation, flip flag, resource path and type as held by the
     * frame.
     */
    public static class Pop {
        public Rect rect;
        public boolean convert;
        public float degrees;
        public PaoModel pModel;
        public String path;
        public int popId;
        public DrawItemType type;
    }

    /**
     * Converts popLp back to the bitmap box by removing the margin. With leftMargin 100, width 421
     * and popMargin 42, left is 142 and width 337. The rotation is kept in (-360, 360).
     */
    public Pop focusToPop() {
        int t = popLp.topMargin + (int) popMargin;
        int l = popLp.leftMargin + (int) popMargin;
        int b = popLp.bottomMargin + (int) popMargin;
        int r = popLp.rightMargin + (int) popMargin;

        int w = popLp.width - (int) popMargin * 2;
        int h = popLp.height - (int) popMargin * 2;

        Pop pop = new Pop();
        pop.popId = nextPopId++;
        pop.path = popMap.get(focusType).getItemById(lastpao).rid;
        pop.type = focusType;
        pop.degrees = focusView.getRotation() % 360.0f;
        PaoModel pModel = new PaoModel(lastpao, -1, String.valueOf(pop.degrees), null, t, l, b, r, w, h);
        Rect rect = new Rect(pModel.left, pModel.top, pModel.left + pModel.width, pModel.top + pModel.height);
        pop.pModel = pModel;
        pop.rect = rect;
        pop.convert = focusView.isConvert();
        return pop;
    }

    /**
     * Drags the focus view. Each move is measured from the raw down point and applied to the box
     * captured at down by setFocusXY.
     */
    class PaoMoveListener implements OnTouchListener {
        float downX, curX, lastX = 0;
        float downY, curY, lastY = 0;
        private boolean lastMovePao;
        int clickDistence = pWidth / 8;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastMovePao = focusView.canMove();
            }
            // A view that cannot move is refocused on every event, and the touch is still
            // consumed.
            if (!focusView.canMove()) {
                focusView.focusPao();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    firstTime = new Date().getTime();
                    downX = event.getRawX();
                    downY = event.getRawY();
                    setFocusXY();
                    break;
                case MotionEvent.ACTION_UP:
                    lastX = curX;
                    lastY = curY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    curX = (int) (lastX + event.getRawX() - downX);
                    curY = (int) (lastY + event.getRawY() - downY);
                    lX = event.getRawX();
                    lY = event.getRawY();
                    // Resolves to the outer layoutLogoShow, since this listener declares none.
                    layoutLogoShow(lX - downX, lY - downY);
                    break;
            }
            return true;

        }

        float upX;
        float upY;
        long firstTime;
        float lX;
        float lY;
    }

    /**
     * Scales and rotates the focus view from a handle. The size follows the ratio of the current
     * to the starting distance from the view centre.
     */
    class PopScaleListener implements OnTouchListener {
        float firstX, firstY, lastX, lastY, centerX, centerY, rSrc, rLast, degreesSrc, sinSrc, cosSrc, w, h;
        float left, top, bottom, right;

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            // Touches are consumed but ignored while the view cannot move.
            if (!focusView.canMove()) {
                return true;
            }

            lastX = event.getRawX();
            lastY = event.getRawY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    firstX = event.getRawX();
                    firstY = event.getRawY();

                    top = focusView.getTop();
                    left = focusView.getLeft();
                    bottom = focusView.getBottom();
                    right = focusView.getRight();
                    w = right - left;
                    h = bottom - top;
                    // The centre on screen, as the raw touch points are.
                    int[] at = new int[2];
                    getLocationOnScreen(at);
                    centerX = at[0] + (left + right) / 2;
                    centerY = at[1] + (top + bottom) / 2;
                    rSrc = (float) Math.sqrt((firstX - centerX) * (firstX - centerX) + (firstY - centerY)
                            * (firstY - centerY));
                    // These ratios let rorate compute the half-size as rLast times them, i.e. the
                    // start half-size scaled by rLast / rSrc.
                    sinSrc = w / 2 / rSrc;
                    cosSrc = h / 2 / rSrc;
                    // asin only returns -90 to 90 degrees, so the touch angle is measured from the
                    // vertical, mirrored above the centre as in rorate, and the current rotation is
                    // added so turning continues from where it is.
                    degreesSrc = (float) Math.toDegrees(Math.asin((firstX - centerX) / rSrc));
                    if (firstY - centerY < 0) {
                        degreesSrc = 180 - degreesSrc;
                    }
                    degreesSrc += focusView.getRotation();

                    break;
                case MotionEvent.ACTION_MOVE:
                    rLast = (float) Math.sqrt((lastX - centerX) * (lastX - centerX) + (lastY - centerY)
                            * (lastY - centerY));
                    rorate(firstX, firstY, lastX, lastY);
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            return true;
        }

        private void layoutLogoShow(float moveW, float moveH) {
            float l, r, t, b, x, y;
            if (moveW > odds * moveH) {
                x = moveW;
                y = x / odds;
            } else {
                y = moveH;
                x = y * odds;
            }

            l = left - x;
            t = top - y;
            r = right + x;
            b = bottom + y;

            if (r - l < minW || r - l > maxW || b - t < minH || b - t > maxH) {
                return;
            }
            popLp.leftMargin = (int) l;
            popLp.topMargin = (int) t;
            popLp.rightMargin = (int) (pWidth - r);
            popLp.bottomMargin = (int) (pHeight - b);
            popLp.width = (int) (r - l);
            popLp.height = (int) (b - t);

            focusView.requestLayout();
            focusView.setRotation(((float) Math.random()) * 360);
        }

        private void rorate(float x1, float y1, float x2, float y2) {
            float degreesLast = (float) Math.toDegrees(Math.asin((x2 - centerX) / rLast));
            if (y2 - centerY < 0) {
                degreesLast = 180 - degreesLast;
            }

            // E.g. w 400, h 200, rSrc 250 and rLast 500 give half-sizes 400 and 200, so each side
            // grows by 200 and 100, doubling the box.
            float wLast = Math.abs(rLast * sinSrc);
            float hLast = Math.abs(rLast * cosSrc);

            float x = (2 * wLast - w) / 2;
            float y = (2 * hLast - h) / 2;
            float l = left - x;
            float t = top - y;
            float r = right + x;
            float b = bottom + y;

            // Outside the size bounds the box is left alone, but the rotation still follows the
            // finger.
            if (Math.abs(r - l) < minW || Math.abs(r - l) > maxW || Math.abs(b - t) < minH || Math.abs(b - t) > maxH) {
                focusView.setRotation((degreesSrc - degreesLast) % 360);
                return;
            }

            popLp.leftMargin = (int) l;
            popLp.topMargin = (int) t;
            popLp.rightMargin = (int) (pWidth - r);
            popLp.bottomMargin = (int) (pHeight - b);
            popLp.width = (int) (r - l);
            popLp.height = (int) (b - t);

            focusView.requestLayout();
            focusView.setRotation((degreesSrc - degreesLast) % 360);
        }
    }

    /**
     * Removes every committed pop, closes the focus panel and notifies the owner.
     */
    public void clearPop() {
        frameView.clearFrame();
        if (focusView != null) {
            focusView.closeSvg();
        }
        popRes.clearPop();
    }

    /**
     * Callbacks to the owner: closing a type's panel and clearing all pops.
     */
    public interface PopRes {
        void closeSvg(DrawItemType popType);

        void clearPop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close) {
            if (focusView != null) {
                // After close, the next pop built gets default placement rather than the closed
                // one's box.
                focusPao = new PaoModel();
                focusPao.hasPao = false;
            }
        }
    }

    /**
     * Snapshots the box at drag start; skipped until addPopView has created popLp.
     */
    public void setFocusXY() {
        if (popLp != null) {
            fTop = popLp.topMargin;
            fLeft = popLp.leftMargin;
            fBottom = fTop + popLp.height;
            fRight = fLeft + popLp.width;
        }
    }

    public void layoutLogoShow(float moveW, float moveH) {
        float l, r, t, b;
        l = fLeft + moveW;
        t = fTop + moveH;
        r = fRight + moveW;
        b = fBottom + moveH;

        // The left edge is clamped so at least half the width stays on screen; for width 400 on
        // 1080 it stays within -200 to 880.
        if (l < -popLp.width / 2) {
            l = -popLp.width / 2;
            r = l + popLp.width;
        } else if (l > pWidth - popLp.width / 2) {
            l = pWidth - popLp.width / 2;
            r = l + popLp.width;
        }

        // The same half-on-screen clamp applies vertically, and the size never changes while
        // dragging.
        if (t < -popLp.height / 2) {
            t = -popLp.height / 2;
            b = t + popLp.height;
        } else if (t > pHeight - popLp.height / 2) {
            t = pHeight - popLp.height / 2;
            b = t + popLp.height;
        }

        popLp.leftMargin = (int) l;
        popLp.topMargin = (int) t;
        popLp.rightMargin = pWidth - (int) r;
        popLp.bottomMargin = pHeight - (int) b;
        focusView.requestLayout();
    }

    public List<Pop> getPops() {
        List<Pop> popList = new ArrayList<Pop>();
        // Frame pops come first, with the focused one appended as a fresh Pop with a new id.
        popList.addAll(frameView.getPopList());
        if (focusView != null) {
            if (focusView.hasPop()) {
                popList.add(focusToPop());
            }
        }

        return popList;
    }

    @Override
    public void closeSvg() {
        popRes.closeSvg(focusType);
    }
}
