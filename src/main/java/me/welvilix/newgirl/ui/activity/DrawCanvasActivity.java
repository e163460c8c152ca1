/*
 * Runs the screen where a character is assembled from grouped image resources on layered canvas
 * views. Opening it, or the first window focus after each onStart, starts InitThread: it restores
 * selections from the autosave or a history entry, sizes the canvas and asks ImageLoader to
 * prepare the images. DrawHandler then builds the views and tabs, and the prepare callback
 * refreshes them. Swipes, taps, pager clicks and title buttons change the GroupModel objects that
 * groupMap and allGroupList share with DrawResourceMgr. Saving, sharing and unlocking render one
 * Bitmap and finish on DrawHandler messages, while onStop writes the autosave for drawings that
 * are not history entries.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.weibo.sdk.android.component.sso.tools.MD5Tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.DrawDefaultMgr;
import me.welvilix.newgirl.data.DrawImportMgr;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.data.WelvilixDBMgr.SavePhoto;
import me.welvilix.newgirl.dialog.ChooseDialog;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr.Item;
import me.welvilix.newgirl.ui.adapter.ResFragment;
import me.welvilix.newgirl.ui.adapter.ResPagerAdapter;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.util.AnalyAgent;
import me.welvilix.newgirl.ui.util.AnimationUtil;
import me.welvilix.newgirl.ui.util.AnimationUtil.AnimDone;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.util.ResInitUtil;
import me.welvilix.newgirl.ui.widget.CanvasFrameView;
import me.welvilix.newgirl.ui.widget.WelviLixCanvas;
import me.welvilix.newgirl.ui.widget.LoadingAniView;
import me.welvilix.newgirl.ui.widget.PopLayout;
import me.welvilix.newgirl.ui.widget.PopLayout.Pop;
import me.welvilix.newgirl.util.AndroidUtil;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.PhoneUtil;
import me.welvilix.newgirl.util.ResLockMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.UpdateUtils;
import me.welvilix.rescache.ImageLoader;

import org.json.JSONObject;

/**
 * Serves as the resource-init listener, the canvas callback, the pager click listener and the pop
 * callback, so WelviLixCanvas, ResFragment and PopLayout all report back to this one instance.
 */
public class DrawCanvasActivity extends FragmentActivity implements ResInitUtil.ResInitListener,
        WelviLixCanvas.CanvasEx, ResFragment.OnResClickListener, PopLayout.PopRes {

    /**
     * Intent extra that supplies resStyle, read only when no "save_id" extra is present.
     */
    public static final String BUNDLE_KEY_STYLE = "bundle_key_style";
    /**
     * Message codes handled by DrawHandler. HANDLER_RANDOM_D falls through into
     * HANDLER_CANVAS_INITED, and the handler also takes the literal codes 777, 888 and 999, so new
     * codes must not reuse any of these values.
     */
    public static final int HANDLER_SHAKE_DONE = 0;
    public static final int HANDLER_RANDOM = 2;
    public static final int HANDLER_CANVAS_INITED = 4;
    public static final int HANDLER_CANVAS_LAYOUT = 10;
    public static final int HANDLER_HIDE_LOAD = 11;
    public static final int HANDLER_RANDOM_D = 5;
    public static final int HANDLER_RES_LOAD = 6;
    public static final int HANDLER_UPLOAD_DONE = 7;
    public static final int HANDLER_FPREPARE_OK = 8;
    public static final int HANDLER_FPREPARE_FAIL = 9;
    public static final double DECOR_NULL_ODDS = 0.35;
    public static final long SHAKE_DELAYED = 700L;
    /**
     * SharedPreferences keys that onStop writes logoLeft and logoTop under, only when the value is
     * above -1.
     */
    private static final String LOGO_LEFT = "logo_left";
    private static final String LOGO_TOP = "logo_top";
    /**
     * True while the tab strip and pager show emojiGroupList instead of allGroupList. It becomes
     * true once the EMOJI group's subIndex is above 1.
     */
    private boolean isEmoji = false;
    private boolean saveFlag = false;
    /**
     * Both frame layers are built in InitThread at the canvas size; loadCanvas puts canvasBg under
     * mCanvas and canvasFg over the pop layer.
     */
    private CanvasFrameView canvasBg, canvasFg;
    private RelativeLayout canvasLayout;
    private ResPagerAdapter resAdapter;
    private ViewPager resPager;
    /**
     * Taken from DrawResourceMgr in initData; holds the same GroupModel objects as allGroupList,
     * so a change made through either one shows in both.
     */
    private HashMap<DrawItemType, GroupModel> groupMap;
    private List<GroupModel> allGroupList;
    /**
     * The groups whose type is not a standard face type. Their ids are renumbered from 0 whenever
     * emoji mode is switched on.
     */
    private List<GroupModel> emojiGroupList;
    private ImageView ivArrow;
    private DrawDefaultMgr defaultMgr;
    /**
     * Group that swipes act on and that initTabGroup selects again after rebuilding tabs. Set by
     * checkTab, and defaults to the first group of allGroupList.
     */
    private DrawItemType currentSubType;
    private AssetManager assMgr;
    private LinearLayout tabLayout;
    private HorizontalScrollView tabScroll;
    private DrawCanvasActivity mActivity;
    private WelvilixDBMgr dbMgr;
    private View resLayout;
    private RelativeLayout loadingLayout, loadingBg;
    private TextView tvTip;
    private View titleLayout, bottomLayout, badNetTips, hueLayout, editLayout, ivLoad;
    /**
     * controlFlag is true while the title and bottom bars show, colorFlag while the hue panel is
     * open, itemFlag while the resource panel is open, and loadingFlag while resource init runs,
     * which keeps showCanvas from starting.
     */
    private boolean controlFlag = true, colorFlag = false, itemFlag = false, loadingFlag = false;
    /**
     * -1 means a new drawing. saveHistory overwrites it with the id it gets back, and
     * uploadImgData captures the value it was given as a final copy.
     */
    private long save_id;
    private int save_type;
    private String style;
    private String resStyle;
    /**
     * True when the activity opened a saved entry; then onStop writes no autosave and initData
     * restores from history.
     */
    private boolean isHistory;
    /**
     * Measured in InitThread, or taken from the screen when the layout is not measured yet.
     * CanvasTouchListener derives its distance thresholds from canvasWidth.
     */
    private int canvasWidth, canvasHeight;
    private DrawHandler drawHandler;
    private SeekBar seekBarFont;
    private ImageLoader iLoader;
    private FragmentManager fm;
    private ImageView iv_error, colorIv, ivHelp;
    /**
     * Screen size in pixels from onCreate, handed to every new PopLayout.
     */
    private int width, height;
    /**
     * The pending tab-centering runnable; kept so a newer page change can cancel it before it
     * runs.
     */
    private Runnable tabSelector;
    private SoundPool soundPool;
    private boolean soundFlag = false;
    private List<ImageView> tabViewList;
    private WelviLixCanvas mCanvas;
    private PopLayout pop;
    /**
     * Keeps getCameraBg and doNext from starting a second render. Cleared by handler messages 777,
     * 888 and 999, or in getCameraBg when rendering gives no bitmap.
     */
    private boolean savingFlag = false;
    private ResLockMgr lMgr;
    private int lock;
    private boolean isCn = false;
    private View layoutHelp;
    private boolean firstHelp = false;
    /** soundId */
    private int shakeSound = -1, raw_kar = -1, raw_base = -1, raw_item = -1,
            raw_menu_select = -1, raw_shuffle = -1, raw_color = -1;
    private boolean shakeFlag = false;
    /**
     * Static, so it holds across instances until the next reset sets it to false. While true,
     * locked items can be picked without the unlock flow.
     */
    public static boolean sharedToday = false;
    /**
     * Both start at -1 and are written to preferences in onStop only when above -1.
     */
    private int logoLeft = -1, logoTop = -1;
    /**
     * Set by randomDraw and cleared in refreshView. While set, new random requests are ignored and
     * HANDLER_FPREPARE_OK clears all pops.
     */
    private boolean randomRun = false;
    /**
     * Tabs are sized so five and a half fit the scroll width. For example, a 1080 px strip gives
     * tabs (int)(1080 / 5.5) = 196 px wide, leaving half a tab visible at the edge.
     */
    public static final float COUNT_SUB_TITLE = 5.5f;
    public final static int FACE_REQUEST_CODE = 9;
    int dLast = -1;
    /**
     * rid of a locked item waiting to be unlocked. While it is non-null, handler message 888 opens
     * the unlock share instead of ChooseDialog.
     */
    private String unlock_id = null;
    boolean face = false;
    public final static int SHARE_ADD = 3;
    /**
     * Pops restored in initData; loadCanvas passes this list into each new PopLayout.
     */
    List<Pop> pList;

    /**
     * Error callback handed to ImageLoader.prepareRes and PopLayout. It shows the network error
     * panel, which calls rollBack on every group, and hides the loading animation.
     */
    Runnable eTask = new Runnable() {

        @Override
        public void run() {
            showNetError(true);
            showLoading(false, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means FragmentActivity restores no saved fragments; the pager fragments are
        // always created fresh by initTabGroup.
        super.onCreate(null);
        setContentView(R.layout.activity_canvas);
        mActivity = this;
        fm = getSupportFragmentManager();
        Intent intent = getIntent();
        save_id = intent.getLongExtra("save_id", -1);
        save_type = intent.getIntExtra("save_type", -1);
        style = intent.getStringExtra("style");
        Log.i("demo1", "style:"+style);
        firstHelp = SharedPreferenceUtil.readFirstHelp();
        // A save_id of -1 marks a new drawing with its style from BUNDLE_KEY_STYLE. Any other id
        // opens a history entry whose style is the "style" extra.
        if (save_id == -1) {
            resStyle = intent.getStringExtra(BUNDLE_KEY_STYLE);
            isHistory = false;
        } else {
            resStyle = style;
            isHistory = true;
        }
        // initView must run here because it creates drawHandler, which onStart's thread already
        // uses.
        initView();
        // Cleared so the first focus gain runs showCanvas.
        hasShowCanvas = false;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
    }

    @Override
    protected void onResume() {
        AnalyAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        AnalyAgent.onPause(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the load indicator before anything else. A helper thread posts HANDLER_HIDE_LOAD after
     * 3000 ms so the indicator is hidden even if canvas setup never posts HANDLER_CANVAS_LAYOUT.
     */
    @Override
    protected void onStart() {
        ivLoad.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                drawHandler.sendEmptyMessage(HANDLER_HIDE_LOAD);
                super.run();
            }
        }.start();

        assMgr = getAssets();
        dbMgr = new WelvilixDBMgr(mActivity);

        // When resources need init, loadingFlag stays true until onResInitDone, so focus changes
        // cannot start InitThread on resources that are not ready.
        if (DrawResourceMgr.needResInit()) {
            new ResInitUtil().resInit(this, false, PhoneUtil.isNew(this));
            loadingFlag = true;
        }

        // reset runs on every onStart, so a new SoundPool and a new ResLockMgr are created each
        // time the activity becomes visible; onStop releases the SoundPool.
        reset();

        super.onStart();
    }

    @Override
    protected void onStop() {
        // Cleared so the next focus gain after a restart runs showCanvas again and rebuilds the
        // canvas.
        hasShowCanvas = false;
        try {
            // Autosave applies only to new drawings. pList stays null when pop was never built,
            // for example when the activity stops before the canvas appears.
            if (!isHistory) {
                List<Pop> pList = null;
                if (pop != null) {
                    pList = pop.getPops();
                }
                dbMgr.autoSave(resStyle, groupMap, pList, photoBG);
            }
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        }

        if (logoLeft > -1) {
            SharedPreferenceUtil.putKeyInt(LOGO_LEFT, logoLeft);
        }
        if (logoTop > -1) {
            SharedPreferenceUtil.putKeyInt(LOGO_TOP, logoTop);
        }
        // The pool is released on every stop; reset builds a fresh one on the next onStart, so
        // sound ids are always reloaded before use.
        soundPool.release();
        Log.d("demo2", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        dbMgr.close();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    boolean hasShowCanvas;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs the canvas build once per start; later focus changes, such as after a dialog
        // closes, skip it because hasShowCanvas is true.
        if (hasFocus && !hasShowCanvas) {
            showCanvas();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Reads the sound setting, reloads all seven sounds into a one-stream pool so only one sound
     * plays at a time, resets panel states and unlock state, and clears sharedToday.
     */
    private void reset() {
        soundFlag = SharedPreferenceUtil.readSoundOn();
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        shakeSound = soundPool.load(this, R.raw.shake, 1);
        raw_base = soundPool.load(this, R.raw.base, 1);
        raw_item = soundPool.load(this, R.raw.item, 1);
        raw_kar = soundPool.load(this, R.raw.karca, 1);
        raw_menu_select = soundPool.load(this, R.raw.menu_select, 1);
        raw_shuffle = soundPool.load(this, R.raw.shuffle, 1);
        raw_color = soundPool.load(this, R.raw.color, 1);
        resetAnim();
        sharedToday = false;
        lMgr = new ResLockMgr();
    }

    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.title_btn_back:
                playMusic(raw_base);
                finish();
                break;
            case R.id.title_btn_color:
                showHue();
                break;
            case R.id.title_btn_help:
                // Toggles the HAND group's hue between 0 and WelviLixCanvas.MAX_VALUE: a hue at
                // MAX_VALUE becomes 0, and any other value becomes MAX_VALUE. The seekbar, canvas
                // and group are set together so they stay in step.
                int hue = groupMap.get(DrawItemType.HAND).getHue();
                if (hue == WelviLixCanvas.MAX_VALUE) {
                    hue = 0;
                } else {
                    hue = WelviLixCanvas.MAX_VALUE;
                }
                seekBarFont.setProgress(hue);
                mCanvas.changeHue(hue);
                groupMap.get(DrawItemType.HAND).setHue(hue);
                break;
            case R.id.title_btn_random:
                // Random is ignored while the canvas animates. An open hue panel is closed, and an
                // open resource panel is closed with forcedOpt so a running animation cannot block
                // it.
                if (!mCanvas.isRuning()) {
                    if (colorFlag) {
                        showHue();
                    }
                    if (itemFlag) {
                        showRes(true);
                    }
                    randomDraw();
                }
                break;
            case R.id.title_btn_share:
                getCameraBg();
                break;
            case R.id.iv_default:
                seekBarFont.setProgress(0);
                mCanvas.changeHue(0);
                groupMap.get(DrawItemType.HAND).setHue(0);
                break;
            case R.id.iv_black:
                seekBarFont.setProgress(WelviLixCanvas.MAX_VALUE);
                mCanvas.changeHue(WelviLixCanvas.MAX_VALUE);
                groupMap.get(DrawItemType.HAND).setHue(WelviLixCanvas.MAX_VALUE);
                break;
            case R.id.bottom_arrow:
                showRes(false);
                break;
            // Closing the help overlay stores that it was seen, so later opens do not show it. The
            // tap target below also starts face capture, which finishes this activity.
            case R.id.layout_help:
                layoutHelp.setVisibility(View.INVISIBLE);
                SharedPreferenceUtil.editFirstHelp(false);
                break;
            case R.id.iv_help_click:
                layoutHelp.setVisibility(View.INVISIBLE);

                getFace();
                SharedPreferenceUtil.editFirstHelp(false);
                break;
        }
    }

    /**
     * Looks up the FACE and HAIR groups' selected items by their subId and passes their rid paths
     * plus resStyle to FaceCameraActivity. It then finishes this activity, so onStop writes the
     * autosave. A group or item missing from the map would throw here.
     */
    private void getFace() {
        String facePath, hairPath;
        GroupModel face = groupMap.get(DrawItemType.FACE);
        GroupModel hair = groupMap.get(DrawItemType.HAIR);

        facePath = face.getItemById(face.getSubId()).rid;
        hairPath = hair.getItemById(hair.getSubId()).rid;
        Intent intent = new Intent();
        intent.setClass(this, FaceCameraActivity.class);
        intent.putExtra("facePath", facePath);
        intent.putExtra("hairPath", hairPath);
        intent.putExtra("resStyle", resStyle);
        startActivity(intent);
        finish();
    }

    /**
     * Unfocuses any pop, renders the full picture with the photo background and saves it as a
     * timestamped .png with drawHandler and a trailing 1 as arguments. savingFlag and the loading
     * view stay set until drawHandler gets a result message.
     */
    private void getCameraBg() {
        if (!savingFlag) {
            if (pop != null) {
                pop.unfocus();
            }
            playMusic(raw_kar);
            savingFlag = true;
            showLoading(true, getString(R.string.draw_loading_tx));

            Bitmap bm = null;
            try {
                bm = BitmapUtil.realWelviLix(groupMap, pop.getPops(), canvasWidth,
                        canvasHeight, photoBG, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When rendering fails, savingFlag and the loading view are reset at once.
            if (bm != null) {
                // The file name carries a yyyyMMdd_HHmmss stamp, so two saves in the same second
                // get the same name.
                DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String path = FileUtil.getDrawPath();
                BitmapUtil.saveImage(mActivity, bm, path, "WelviLix_"
                        + format.format(new Date()) + ".png", drawHandler, 1);
            } else {
                savingFlag = false;
                showLoading(false, null);
            }
        }
    }

    /**
     * Resets hue to 0 on the seekbar, canvas and HAND group before picking a random preset, so the
     * random look is always drawn in default color.
     */
    private void randomDraw() {
        if (!randomRun) {
            randomRun = true;
            seekBarFont.setProgress(0);
            mCanvas.resetHue();
            groupMap.get(DrawItemType.HAND).setHue(0);
            playMusic(raw_shuffle);
            randomMap();
        }
    }

    /**
     * Puts the panels back to their start state: hue panel hidden, resource panel and both bars
     * shown, and running animations cleared.
     */
    private void resetAnim() {
        colorFlag = false;
        colorIv.setBackgroundResource(R.drawable.tab_select_none);
        hueLayout.clearAnimation();
        hueLayout.setVisibility(View.INVISIBLE);

        itemFlag = true;
        resLayout.clearAnimation();
        resLayout.setVisibility(View.VISIBLE);
        ivArrow.clearAnimation();

        controlFlag = true;
        titleLayout.clearAnimation();
        bottomLayout.clearAnimation();
        titleLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editLayout
                .getLayoutParams();
        // A bottom margin of 0 returns the edit layout to its laid-out place after earlier slide
        // animations changed it.
        lp.bottomMargin = 0;
        editLayout.requestLayout();
    }

    /**
     * Does nothing while any AnimationUtil animation runs. Hiding runs animation 11 and sets
     * INVISIBLE only in its done callback; showing sets VISIBLE first so animation 12 can be seen.
     * colorFlag flips to match.
     */
    private void showHue() {
        if (!AnimationUtil.isRuning()) {
            if (colorFlag) {
                AnimDone ad = new AnimDone() {
                    @Override
                    public void onAnimDone() {
                        hueLayout.setVisibility(View.INVISIBLE);
                    }
                };
                AnimationUtil.startAnimation(hueLayout, 11, ad);
                colorIv.setBackgroundResource(R.drawable.tab_select_none);
                colorFlag = false;
            } else {
                hueLayout.setVisibility(View.VISIBLE);
                AnimationUtil.startAnimation(hueLayout, 12);
                colorIv.setBackgroundResource(R.drawable.tab_select);
                colorFlag = true;
            }
        }
    }

    /**
     * Showing the error also calls rollBack on every group in allGroupList; hiding only changes
     * visibility.
     */
    private void showNetError(boolean flag) {
        if (flag) {
            badNetTips.setVisibility(View.VISIBLE);
            for (GroupModel group : allGroupList) {
                group.rollBack();
            }
        } else {
            badNetTips.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Slides the edit layout out by the resource panel height when the panel is open, or back in
     * when it is closed, and turns the arrow to match. forcedOpt skips the running-animation
     * check.
     */
    private void showRes(boolean forcedOpt) {
        if (!AnimationUtil.isRuning() || forcedOpt) {
            if (itemFlag) {
                AnimationUtil.startAnimation(ivArrow, 15);
                AnimationUtil.resBottomOut(editLayout, resLayout.getHeight(),
                        resLayout.getHeight());
            } else {
                AnimationUtil.startAnimation(ivArrow, 16);
                AnimationUtil.resBottomIn(editLayout, resLayout.getHeight(), 0);
            }
            itemFlag = itemFlag ? false : true;
        }
    }

    /**
     * Toggles the title and bottom bars. When hiding with the hue panel open, the hue panel
     * animates out first and its callback starts the title animation. When showing, the title
     * comes first and its callback brings the hue panel back.
     */
    private void showControl() {
        if (!AnimationUtil.isRuning()) {
            if (controlFlag) {
                final AnimDone adTitle = new AnimDone() {
                    @Override
                    public void onAnimDone() {
                        titleLayout.setVisibility(View.INVISIBLE);
                    }
                };
                // How far the edit layout slides depends on whether the resource panel is open, so
                // the panel keeps its place relative to the bottom bar.
                if (itemFlag) {
                    AnimationUtil.resBottomOut(editLayout, editLayout.getHeight(),
                            editLayout.getHeight());
                } else {
                    AnimationUtil.resBottomOut(editLayout, bottomLayout.getHeight(),
                            editLayout.getHeight());
                }
                if (colorFlag) {
                    AnimDone ad = new AnimDone() {
                        @Override
                        public void onAnimDone() {
                            AnimationUtil.startAnimation(titleLayout, 11, adTitle);
                            hueLayout.setVisibility(View.INVISIBLE);
                        }
                    };
                    AnimationUtil.startAnimation(hueLayout, 11, ad);
                } else {
                    AnimationUtil.startAnimation(titleLayout, 11, adTitle);
                }
            } else {
                if (itemFlag) {
                    AnimationUtil.resBottomIn(editLayout, editLayout.getHeight(), 0);
                } else {
                    AnimationUtil.resBottomIn(editLayout, bottomLayout.getHeight(),
                            resLayout.getHeight());
                }
                if (colorFlag) {
                    AnimDone ad = new AnimDone() {
                        @Override
                        public void onAnimDone() {
                            hueLayout.setVisibility(View.VISIBLE);
                            AnimationUtil.startAnimation(hueLayout, 12, null);
                        }
                    };
                    titleLayout.setVisibility(View.VISIBLE);
                    AnimationUtil.startAnimation(titleLayout, 12, ad);
                } else {
                    titleLayout.setVisibility(View.VISIBLE);
                    AnimationUtil.startAnimation(titleLayout, 12, null);
                }
            }
            controlFlag = controlFlag ? false : true;
        }
    }

    /**
     * Binds all views once per activity. It also creates drawHandler and iLoader here on the UI
     * thread, so the handler delivers messages on the main looper.
     */
    private void initView() {
        titleLayout = findViewById(R.id.title_layout);
        bottomLayout = findViewById(R.id.bottom_layout);
        resPager = (ViewPager) findViewById(R.id.res_pager);
        ivArrow = (ImageView) findViewById(R.id.bottom_arrow);
        tabScroll = (HorizontalScrollView) findViewById(R.id.tab_scroll);
        tabLayout = (LinearLayout) findViewById(R.id.tab_layout);
        canvasLayout = (RelativeLayout) findViewById(R.id.canvas_layout);
        resLayout = findViewById(R.id.res_layout);
        editLayout = findViewById(R.id.edit_layout);
        tvTip = (TextView) findViewById(R.id.tv_tip);
        badNetTips = findViewById(R.id.layout_error);
        iv_error = (ImageView) findViewById(R.id.iv_error);
        loadingBg = (RelativeLayout) findViewById(R.id.loading_bg);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        hueLayout = findViewById(R.id.draw_color_layout);
        seekBarFont = (SeekBar) findViewById(R.id.seekbar_font);
        ivLoad = findViewById(R.id.iv_load);
        ivHelp = (ImageView) findViewById(R.id.iv_help);
        layoutHelp = findViewById(R.id.layout_help);

        colorIv = (ImageView) findViewById(R.id.title_iv_color);
        // The help and error images follow the system language: Chinese gets the _c and _cn
        // versions.
        isCn = LangUtils.isChinese(LangUtils.getSysLang());
        if (isCn) {
            ivHelp.setImageResource(R.drawable.help_c);
            iv_error.setImageResource(R.drawable.unconnected_cn);
        } else {
            ivHelp.setImageResource(R.drawable.help_e);
            iv_error.setImageResource(R.drawable.unconnected);
        }
        if (firstHelp) {
            layoutHelp.setVisibility(View.VISIBLE);
        }
        drawHandler = new DrawHandler();
        iLoader = new ImageLoader(mActivity, drawHandler);
    }

    /**
     * Runs on InitThread, not the UI thread. Every group first gets its position as id and is
     * reset to no color, zero offset and index 0, so any value not restored later keeps these
     * defaults. Groups that are not standard faces also go into emojiGroupList, which is rebuilt
     * on each call.
     */
    private void initData() {
        if (DrawResourceMgr.needResBuild()) {
            DrawResourceMgr.buildStyleResource(resStyle);
        }
        allGroupList = DrawResourceMgr.itemTypes;
        groupMap = DrawResourceMgr.groupMap;

        int groupId = 0;
        emojiGroupList = new ArrayList<GroupModel>();
        for (GroupModel group : allGroupList) {
            group.setId(groupId++);
            group.setColorModel(DrawResourceMgr.NONE_COLOR);
            group.setOffset(0);
            group.setSubIndex(0);
            if (!DrawItemType.isStandardFace(group.getType())) {
                emojiGroupList.add(group);
            }
        }
        pList = new ArrayList<PopLayout.Pop>();
        // Restore writes selections into the same shared groupMap objects, so what it finds
        // overrides the defaults set above.
        if (!isHistory) {
            // Restores selections and pops into groupMap and pList, and fills savedPhoto with the
            // saved photo background.
            saveFlag = dbMgr.restoreAutoSave(resStyle, groupMap, pList, savedPhoto);
        } else {
            // Restores the history entry given by save_id and save_type instead of the autosave.
            saveFlag = dbMgr.restoreHistory(resStyle, groupMap, pList, save_id, save_type, savedPhoto);
        }

        // The saved photo is used only when no photo was picked and the picker was not cancelled;
        // noPhoto keeps a cancelled pick from bringing back the old background.
        if (TextUtils.isEmpty(photoBG) && !noPhoto) {
            photoBG = savedPhoto.photoBG;
        }
        // A restored pop looks up its item by id in the current resources to get its path; when
        // the group or item is missing, the pop keeps its stored path.
        if (pList != null) {
            for (Pop pop : pList) {
                GroupModel pGroup = groupMap.get(pop.type);
                if (pGroup != null) {
                    Item i = pGroup.getItemById(pop.pModel.id);
                    if (i != null) {
                        pop.path = i.rid;
                    }
                }
            }
        }
        // Both are kept across restarts of the same activity: the preset manager is built once,
        // and the last selected tab type survives.
        if (defaultMgr == null) {
            defaultMgr = new DrawDefaultMgr(mActivity, resStyle);
        }
        if (currentSubType == null) {
            currentSubType = allGroupList.get(0).getType();
        }
    }

    /**
     * Starts InitThread only when resource init is not running; onResInitDone calls this again
     * once it ends.
     */
    public void showCanvas() {
        if (!loadingFlag) {
            hasShowCanvas = true;
            new InitThread().start();

        }
    }

    /**
     * Runs on the UI thread from HANDLER_CANVAS_INITED. The seekbar is set before loadCanvas
     * because the new PopLayout reads its progress to decide on grey.
     */
    @SuppressWarnings("deprecation")
    private void setupCanvas() {
        initColorNew();
        loadCanvas();
        // EMOJI indexes 0 and 1 are special entries (resClick opens face capture for 1), so only a
        // real emoji at index 2 or above switches to the emoji tab set.
        isEmoji = (groupMap.get(DrawItemType.EMOJI).getSubIndex() > 1);
        try {
            initTabGroup(isEmoji);
        } catch (java.lang.NullPointerException e) {
            e.printStackTrace();
        }

        // After 360 ms HANDLER_CANVAS_LAYOUT hides the load indicator.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(360);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                drawHandler.sendEmptyMessage(HANDLER_CANVAS_LAYOUT);
                super.run();
            }
        }.start();
    }

    /**
     * User drags recolor the canvas live, but the HAND group stores the hue only when tracking
     * stops. Calls to setProgress from code arrive with fromUser false, so they never change the
     * canvas here.
     */
    private void initColorNew() {
        int progress = groupMap.get(DrawItemType.HAND).getHue();
        seekBarFont.setProgress(progress);
        seekBarFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                groupMap.get(DrawItemType.HAND).setHue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mCanvas.changeHue(progress);
                }
            }
        });
    }

    /**
     * Ids are renumbered 0..n-1 within the active list so group id, pager position and tab index
     * all refer to the same group. The old adapter is cleared first, and the new one gets
     * allGroupList plus the isEmoji flag.
     */
    private void initTabGroup(boolean isEmoji) {
        int i = 0;
        List<GroupModel> subGroups;
        if (isEmoji) {
            subGroups = emojiGroupList;
        } else {
            subGroups = allGroupList;
        }
        for (GroupModel group : subGroups) {
            group.setId(i++);
        }
        if (resAdapter != null) {
            resAdapter.clear();
        }
        resAdapter = new ResPagerAdapter(fm, allGroupList, this);
        resPager.setAdapter(resAdapter);
        resAdapter.setGroupList(isEmoji);
        resAdapter.notifyDataSetChanged();
        resAdapter.gridCheckAll();

        initTabs(subGroups);
        // Reselects the current type; when that type is not in the active list, setCurrentSubType
        // logs the failure and leaves the pager unchanged.
        setCurrentSubType(groupMap.get(currentSubType));
    }

    /**
     * Uses the group's id as pager position and tab index. Any exception, for example when sGroup
     * is null, is caught and logged.
     */
    private void setCurrentSubType(final GroupModel sGroup) {
        try {
            resPager.setCurrentItem(sGroup.getId());
            checkTab(sGroup.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds one tab per group at the width from COUNT_SUB_TITLE. A tab click first reopens the
     * resource panel if it is closed, then selects the group.
     */
    @SuppressLint("InflateParams")
    private void initTabs(final List<GroupModel> subGroups) {
        tabLayout.removeAllViews();
        final int width = (int) (tabScroll.getWidth() / COUNT_SUB_TITLE);
        tabViewList = new ArrayList<ImageView>();

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        for (final GroupModel sGroup : subGroups) {
            View itemView = inflater.inflate(R.layout.item_sub, null);
            ImageView iv = (ImageView) itemView.findViewById(R.id.res_item_iv);
            View layout = itemView.findViewById(R.id.res_item_layout);
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            lp.width = width;
            layout.setLayoutParams(lp);

            iv.setImageResource(sGroup.getTabRes());

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!itemFlag) {
                        showRes(false);
                    }
                    setCurrentSubType(sGroup);
                }
            });
            tabLayout.addView(itemView);
            tabViewList.add(iv);
        }
        // Page positions outside the tab list are ignored; a valid one plays the select sound,
        // centers the tab and highlights it.
        resPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (position >= 0 && position < subGroups.size()) {
                    playMusic(raw_menu_select);
                    animateToTab(position);
                    checkTab(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Cancels any pending centering, then posts one that centers the tab. For example, a tab at
     * left 600 and 196 px wide in a 1080 px strip scrolls to 600 - (1080 - 196) / 2 = 158.
     */
    @SuppressWarnings("deprecation")
    private void animateToTab(final int position) {
        final View tabView = tabLayout.getChildAt(position);

        if (tabSelector != null) {
            tabScroll.removeCallbacks(tabSelector);
        }
        tabSelector = new Runnable() {
            public void run() {
                final int scrollPos = tabView.getLeft()
                        - (tabScroll.getWidth() - tabView.getWidth()) / 2;
                tabScroll.smoothScrollTo(scrollPos, 0);
                tabSelector = null;
            }
        };
        tabScroll.post(tabSelector);
    }

    /**
     * Highlights only the tab at index and sets currentSubType from whichever list is active, so
     * index must be a valid position in that list.
     */
    private void checkTab(int index) {
        int i = 0;
        for (ImageView iv : tabViewList) {
            if (i++ == index) {
                iv.setBackgroundResource(R.drawable.tab_select);
            } else {
                iv.setBackgroundResource(R.drawable.tab_select_none);
            }
        }
        if (isEmoji) {
            currentSubType = emojiGroupList.get(index).getType();
        } else {
            currentSubType = allGroupList.get(index).getType();
        }
    }

    /**
     * Rebuilds the stack in z-order: background frame, canvas, a new PopLayout over the restored
     * pList, then the foreground frame on top.
     */
    private void loadCanvas() {
        canvasLayout.removeAllViews();
        canvasLayout.addView(canvasBg);
        canvasLayout.addView(mCanvas);
        pop = new PopLayout(mActivity, width, height, eTask, pList, this);
        pop.setGrey(seekBarFont.getProgress() == WelviLixCanvas.MAX_VALUE);
        canvasLayout.addView(pop);
        canvasLayout.addView(canvasFg);

        mCanvas.setOnTouchListener(new CanvasTouchListener());

    }

    /**
     * Applies a random preset from DrawDefaultMgr; a null preset leaves everything unchanged. HAIR
     * and HAND then get a random index of (int)(random * (size - 1)), for example 0 to 3 for a
     * list of 5. All selected paths are prepared and finish through prepareFrames and refreshView.
     */
    private void randomMap() {
        CopyModel cm = defaultMgr.getRandom();
        if (cm != null) {
            DrawImportMgr.modelImport(cm, groupMap, null, mActivity);
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    prepareFrames();
                }
            };
            List<String> paths = new ArrayList<String>();
            for (GroupModel group : allGroupList) {

                if (needRandom(group.getType())) {
                    int index = (int) (Math.random() * (group.getResList().size() - 1));
                    group.setSubIndex(index);
                }

                // Paths come from getListInUse rather than getResList, so the prepared images
                // match what the canvas draws.
                String path = group.getListInUse().get(group.getSubIndex()).rid;
                paths.add(path);
            }
            iLoader.prepareRes(paths, this, task, eTask);

            // Switches the tab set to follow the preset's emoji selection, using the same index
            // threshold as setupCanvas.
            GroupModel eGroup = groupMap.get(DrawItemType.EMOJI);
            // Same rule as in setupCanvas: only an EMOJI index above 1 switches to the emoji tab set.
            if (eGroup.getSubIndex() > 1) {
                if (!isEmoji) {
                    int i = 0;
                    for (GroupModel group : emojiGroupList) {
                        group.setId(i++);
                    }
                    isEmoji = true;
                    initTabGroup(isEmoji);
                }
            } else {
                if (isEmoji) {
                    int i = 0;
                    for (GroupModel group : allGroupList) {
                        group.setId(i++);
                    }
                    isEmoji = false;
                    initTabGroup(isEmoji);
                }
            }
        }
    }

    private boolean needRandom(DrawItemType type) {
        return type.equals(DrawItemType.HAIR) || type.equals(DrawItemType.HAND);
    }

    /**
     * Resets frame color to 0, redraws all three layers, hides loading, rechecks every grid cell,
     * and ends the random run so randomDraw can run again.
     */
    private void refreshView() {
        changeColor(0, false);
        canvasFg.invalidate();
        canvasBg.invalidate();
        mCanvas.refresh();
        showLoading(false, null);
        if (resAdapter != null) {
            resAdapter.gridCheckAll();
        }
        randomRun = false;
    }

    /**
     * Posts HANDLER_FPREPARE_OK from a separate thread, so the ImageLoader callback never runs the
     * refresh itself; the handler does it on the main thread.
     */
    private void prepareFrames() {
        new Thread() {
            @Override
            public void run() {
                drawHandler.sendEmptyMessage(HANDLER_FPREPARE_OK);
                super.run();
            }
        }.start();
    }

    /**
     * Plays only when the sound setting was on at the last reset. The sound plays once at full
     * volume and normal rate, on a short-lived thread.
     */
    private void playMusic(final int soundID) {

        if (soundFlag) {
            new Thread() {
                public void run() {
                    if (soundID != -1) {
                        soundPool.play(soundID, 1, 1, 0, 0, 1);
                    }
                }

            }.start();
        }
    }

    /**
     * Adds the animation only when none is present, so repeated show calls never stack views. A
     * blank or null text leaves the previous tip showing; hiding removes the animation.
     */
    private void showLoading(boolean flag, String text) {
        if (flag) {
            if (loadingLayout.getChildCount() == 0) {
                loadingBg.setVisibility(View.VISIBLE);
                LoadingAniView aniview = new LoadingAniView(mActivity,
                        loadingLayout.getWidth(), loadingLayout.getHeight());
                loadingLayout.addView(aniview);
                if (text != null && !text.trim().equals("")) {
                    tvTip.setText(text);
                }
                aniview.startAni();
            }
        } else {
            loadingLayout.removeAllViews();
            loadingBg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Renders the current look like getCameraBg does, but with false as the last argument to
     * realWelviLix.
     */
    private Bitmap getBitmap() {
        return BitmapUtil.realWelviLix(groupMap, pop.getPops(), canvasWidth,
                canvasHeight, photoBG, false);
    }

    /**
     * Same steps as getCameraBg, except that it renders through getBitmap, saves a .jpg and passes
     * no trailing argument to saveImage.
     */
    @SuppressLint("SimpleDateFormat")
    private void doNext() {
        if (!savingFlag) {
            if (pop != null) {
                pop.unfocus();
            }
            playMusic(raw_kar);
            savingFlag = true;
            showLoading(true, getString(R.string.draw_loading_tx));

            Bitmap bm = getBitmap();

            if (bm != null) {
                DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String path = FileUtil.getDrawPath();
                BitmapUtil.saveImage(mActivity, bm, path, "WelviLix_"
                        + format.format(new Date()) + ".jpg", drawHandler);
            }
        }
    }

    /**
     * Stores the current groups, pops and photo as a history entry with the image path as
     * thumbnail, and keeps the returned id in save_id.
     */
    private void saveHistory(String thumb) {
        Log.i("test", "thumb:" + thumb);
        save_id = dbMgr.saveHistory(DrawResourceMgr.resStyle, groupMap,
                pop.getPops(), thumb, photoBG);
    }

    /**
     * On a background thread, turns the saved entry into JSON and uploads it only when its MD5
     * differs from the last upload or the photo background changed. A response with status "1" and
     * a non-empty mykey is stored as a HallItem. Any exception ends the thread quietly.
     */
    private void uploadImgData(final long save_id, final String path) {
        new Thread() {

            @Override
            public void run() {
                try {
                    CopyModel cm = dbMgr.restoreCopyModel(DrawResourceMgr.resStyle,
                            save_id, mActivity);
                    String js = ImportUtil.cModel2json(cm);
                    if (jsUpCheck(js) || photoCheck()) {
                        Log.d("demo2", "check upload");
                        // Both markers are written before the network call is made.
                        SharedPreferenceUtil.editLastUploadJs(MD5Tools.toMD5(js));
                        SharedPreferenceUtil.editLastPhoto(photoBG);
                        if (!TextUtils.isEmpty(js)) {
                            // ifcontent is "1" only when the pop model has non-empty text, and
                            // that text is sent as content.
                            String ifcontent = "0";
                            String content = "";
                            if (cm.pModel != null) {

                                String text = cm.pModel.text;

                                if (!TextUtils.isEmpty(text)) {
                                    ifcontent = "1";
                                    content = text;
                                }
                            }
                            byte[] bytes = readPhoto(path);

                            if (bytes != null && bytes.length > 0) {
                                String photo = BASE64Util.encoded(bytes);
                                String result = NetworkUtil.uploadImgData(mActivity, js,
                                        ifcontent, content, photo);
                                Log.i("demo1", "result:" + result);

                                String mykey = null;
                                if (!TextUtils.isEmpty(result)) {
                                    JSONObject json = new JSONObject(result);
                                    String status = json.optString("status");
                                    if ("1".equals(status)) {
                                        JSONObject msg = json.optJSONObject("msg");
                                        if (msg != null) {
                                            mykey = msg.optString("mykey");
                                            String createtime = msg
                                                    .optString("createtime");
                                            if (!TextUtils.isEmpty(mykey)) {
                                                HallItem hi = new HallItem();
                                                hi.setMykey(mykey);
                                                hi.setUid(AndroidUtil.getUdid(mActivity));
                                                hi.setVersion(UpdateUtils
                                                        .getVersionName(mActivity));
                                                hi.setLikeNum(0);
                                                hi.setJs(js);
                                                hi.setCreatetime(createtime);
                                                hi.setCategory(0);
                                                dbMgr.saveXq(hi);
                                            }
                                        }
                                    }
                                }
                                // Sent whenever the photo bytes were read, even when no key came
                                // back, so setUploadKey can get a null key.
                                Message msg = new Message();
                                msg.what = HANDLER_UPLOAD_DONE;
                                msg.obj = new UpTmp(save_id, mykey);
                                drawHandler.sendMessage(msg);

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Reads the whole file with one read call and returns null when the file is missing, fewer
     * bytes than its length arrive, or reading throws.
     */
    protected byte[] readPhoto(String path) {
        File file = new File(path);
        if (file.exists()) {

            long len = file.length();
            byte[] bytes = new byte[(int) len];

            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(new FileInputStream(file));
                int r = bis.read(bytes);
                if (r != len)
                    return null;
                return bytes;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bis != null)
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        return null;
    }

    /**
     * True when the MD5 of js differs from the stored value of the last upload.
     */
    private boolean jsUpCheck(String js) {
        String last = SharedPreferenceUtil.readLastUploadJs();
        // The stored value is written with toMD5 and compared here the same way.
        if (last.equals(MD5Tools.toMD5(js))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * True when photoBG differs from the last uploaded photo background.
     */
    private boolean photoCheck() {
        String photo = SharedPreferenceUtil.readLastPhoto();
        if (photo.equals(photoBG)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The share screen follows the system language: CnShareActivity for Chinese, ShareActivity
     * otherwise, with the same extras.
     */
    private void share(String path) {
        boolean isChinese = LangUtils.isChinese(LangUtils.getSysLang());
        if (isChinese) {
            Intent intent = new Intent(this, CnShareActivity.class);
            intent.putExtra("imgPath", path);
            intent.putExtra("content", getString(R.string.share_txt_title));
            intent.putExtra("title_tx", "title_tx");
            intent.putExtra("title_save", "title_save");
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("imgPath", path);
            intent.putExtra("content", getString(R.string.share_txt_title));
            intent.putExtra("title_tx", "title_tx");
            intent.putExtra("title_save", "title_save");
            startActivity(intent);
        }
    }

    /**
     * Saves a render with a _tmp.jpg suffix and remembers rid. When the handler gets message 888
     * with unlock_id set, it opens the unlock share; with no bitmap, nothing is saved or
     * remembered.
     */
    private void unlock(String rid) {
        Bitmap bm = getBitmap();
        if (bm != null) {
            DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String path = FileUtil.getDrawPath();
            BitmapUtil.saveImage(mActivity, bm, path, "WelviLix_"
                    + format.format(new Date()) + "_tmp.jpg", drawHandler, 1);
            unlock_id = rid;
        }
    }

    /**
     * Opens the unlock screen for the current system language with the locked rid and image path,
     * then clears unlock_id so the next 888 opens ChooseDialog.
     */
    private void unlockShare(String path) {
        boolean isChinese = LangUtils.isChinese(LangUtils.getSysLang());
        if (isChinese) {
            Intent intent = new Intent(this, CnUnlockActivity.class);
            intent.putExtra("content", getString(R.string.share_content));
            intent.putExtra("rid", unlock_id);
            intent.putExtra("imgPath", path);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, UnlockActivity.class);
            intent.putExtra("content", getString(R.string.share_content));
            intent.putExtra("rid", unlock_id);
            intent.putExtra("imgPath", path);
            startActivity(intent);
        }
        unlock_id = null;
    }

    /**
     * Resource init has finished, so showCanvas may now start InitThread.
     */
    @Override
    public void onResInitDone() {
        loadingFlag = false;
        showCanvas();
    }

    @Override
    public void setCanvasBg() {
    }

    public void cacheBg() {
    }

    @Override
    public void setCanvasFg() {
    }

    public void cacheFg() {
    }

    /**
     * Applies progress to both frame layers. Pops turn grey only at MAX_VALUE; pop can be null
     * before the canvas is built.
     */
    @Override
    public void changeColor(int progress, boolean draw) {
        canvasBg.setColor(progress, draw);
        canvasFg.setColor(progress, draw);
        if (pop != null) {
            pop.setGrey(progress == WelviLixCanvas.MAX_VALUE);
        }
    }

    /**
     * Thresholds are fixed when the listener is built in loadCanvas. With canvasWidth 1080, a
     * swipe needs over 154 px and a tap must stay under 135 px on each axis.
     */
    class CanvasTouchListener implements View.OnTouchListener {
        float firstX = 0, lastX = 0, firstY = 0, lastY = 0;
        long firstTime = 0;
        int runDistence = canvasWidth / 7, clickDistence = canvasWidth / 8;
        int lClick = canvasWidth / 6, rClick = canvasWidth / 6 * 5;
        boolean runFlag = false;
        boolean isPop = false;

        @SuppressWarnings("deprecation")
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates are updated on every event, so the click and swipe checks
            // always measure from the down point to the latest point.
            lastX = event.getRawX();
            lastY = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    firstX = event.getRawX();
                    firstY = event.getRawY();
                    // A touch that lands on a pop gives it focus, and later moves drag that pop
                    // instead of swiping items. Pops are hit in the canvas' coordinates, not the
                    // screen's.
                    isPop = pop.changeFocus((int) event.getX(), (int) event.getY());
                    if (isPop) {
                        pop.setFocusXY();
                    } else {
                        pop.unfocus();
                    }
                    // Each gesture starts with no swipe fired and a new start time.
                    runFlag = false;
                    firstTime = new Date().getTime();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A gesture that began on a pop only moves that pop; otherwise moves are
                    // checked for item swipes.
                    if (isPop) {
                        pop.layoutLogoShow(lastX - firstX, lastY - firstY);
                    } else {
                        touchView();
                    }
                    break;
                // Only a short, nearly still touch counts as a tap on release.
                case MotionEvent.ACTION_UP:
                    if (clickCheck()) {
                        doClick();
                    }
                    break;
            }
            return true;
        }

        private boolean clickCheck() {
            long clickTime = new Date().getTime() - firstTime;
            int distenceX = (int) (lastX - firstX);
            int distenceY = (int) (lastY - firstY);
            // A tap must be shorter than 500 ms and stay within clickDistence on both axes. A drag
            // that already fired a swipe (runFlag) never counts as a tap.
            return !runFlag && clickTime < 500 && Math.abs(distenceX) < clickDistence
                    && Math.abs(distenceY) < clickDistence;
        }

        /**
         * Like clickCheck but needs more than 500 ms and holds only while the control bars are
         * hidden.
         */
        private boolean longClickCheck(){
            long clickTime = new Date().getTime() - firstTime;
            int distenceX = (int)(lastX - firstX);
            int distenceY = (int)(lastY - firstY);
            return !runFlag&&
                    clickTime > 500 && Math.abs(distenceX) < clickDistence &&
                    Math.abs(distenceY) < clickDistence && !controlFlag;
        }
        /**
         * Taps toggle the bars only when the canvas is not animating and the touch did not start
         * on a pop.
         */
        private void doClick() {
            if (!mCanvas.isRuning()&&!isPop)
                showControl();
        }

        /**
         * A swipe to the right (positive distance) moves to the previous item and wraps to the
         * last; a swipe to the left moves to the next and wraps to the base. For EMOJI the base is
         * 2, skipping the special entries: with 6 items, going back from 2 wraps to 5, and going
         * forward from 5 wraps to 2.
         */
        private void touchOnX(int distenceX) {
            playMusic(raw_item);
            runFlag = true;
            GroupModel group = groupMap.get(currentSubType);
            int index = group.getSubIndex();
            boolean isleft;
            if (distenceX > 0) {
                isleft = true;
            } else {
                isleft = false;
            }
            final boolean needAdd = DrawItemType.EMOJI.equals(currentSubType);
            int baseIndex = needAdd ? 2 : 0;
            if (isleft) {
                if (--index < baseIndex || index >= group.getResList().size())
                    index = group.getResList().size() - 1;
            } else {
                index++;
                if (index >= group.getResList().size() || index < baseIndex)
                    index = baseIndex;
            }
            Item item = group.getResList().get(index);
            // A locked item starts the unlock flow and the selection stays as it was, unless it
            // was shared today or lMgr accepts the id.
            if (item.isLock() && !sharedToday && !lMgr.check(item.id)) {
                unlock(item.id);
            } else {
                group.setSubIndex(index);
                resAdapter.gridCheck(groupMap.get(currentSubType).getId(), index);
                if (item.isFaceEmoji) {
                    mCanvas.emojiFace(item.rid);
                } else {
                    mCanvas.changeItem(currentSubType, item.rid, item.mask, isleft);
                }
                // Selecting a real emoji switches the tab set to emoji mode if it is not already
                // on.
                if (DrawItemType.EMOJI.equals(group.getType()) && index >= baseIndex) {
                    if (!isEmoji) {
                        int i = 0;
                        for (GroupModel gm : emojiGroupList) {
                            gm.setId(i++);
                        }
                        isEmoji = true;
                        initTabGroup(isEmoji);
                    }
                }
            }
        }

        /**
         * Only items with moveFlag react to vertical swipes; the offset the canvas returns is
         * stored on the group so it is saved.
         */
        private void touchOnY(int distenceY) {
            runFlag = true;
            GroupModel model = groupMap.get(currentSubType);
            Item item = model.getListInUse().get(model.getSubIndex());
            if (item.moveFlag) {
                playMusic(raw_color);
                float otPix = mCanvas.changeOffset(currentSubType, distenceY);
                model.setOffset(otPix);
            }
        }

        private void touchView() {
            // runFlag makes one drag fire at most one swipe action. It is cleared only on
            // ACTION_DOWN.
            if (!mCanvas.isRuning() && !runFlag && !AnimationUtil.isRuning()
                    && !DrawItemType.isPaopao(currentSubType)) {
                // Horizontal distance is checked first, so a diagonal swipe past the threshold on
                // both axes changes the item rather than the offset.
                int distenceX = (int) (lastX - firstX);
                int distenceY = (int) (lastY - firstY);
                if (Math.abs(distenceX) > runDistence) {
                    touchOnX(distenceX);
                } else if (Math.abs(distenceY) > runDistence) {
                    touchOnY(distenceY);
                }
            }
        }

    }

    /**
     * Created in initView on the UI thread, so every case below runs on the main thread, whichever
     * thread sent the message.
     */
    @SuppressLint("HandlerLeak")
    public class DrawHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_SHAKE_DONE:
                    shakeFlag = false;
                    break;
                // Removes any queued duplicate random requests after handling one; randomDraw also
                // ignores calls while randomRun is set.
                case HANDLER_RANDOM:
                    randomDraw();
                    drawHandler.removeMessages(HANDLER_RANDOM);
                    break;
                // Falls through on purpose: queued random requests are dropped and then the canvas
                // is set up again, as for HANDLER_CANVAS_INITED.
                case HANDLER_RANDOM_D:
                    drawHandler.removeMessages(HANDLER_RANDOM);
                case HANDLER_CANVAS_INITED:
                    setupCanvas();
                    break;
                case HANDLER_RES_LOAD:
                    showLoading(true, null);
                    break;
                // Stores the upload key, possibly null, against the history entry it was uploaded
                // from.
                case DrawCanvasActivity.HANDLER_UPLOAD_DONE:
                    UpTmp up = (UpTmp) msg.obj;
                    dbMgr.setUploadKey(up.save_id, up.up_key);
                    break;
                // Drops duplicate refresh messages. Pops are cleared only when a random preset is
                // being applied, then the views refresh.
                case HANDLER_FPREPARE_OK:
                    drawHandler.removeMessages(HANDLER_FPREPARE_OK);
                    if (pop != null) {
                        if (randomRun) {
                            pop.clearPop();
                        }
                    }
                    refreshView();

                    break;
                // Ends a save without a result: clears the saving state and any pending unlock.
                case 777:
                    savingFlag = false;
                    unlock_id = null;
                    showLoading(false, null);
                    break;
                // obj carries the saved image path, which goes to the unlock share when an unlock
                // is pending and to ChooseDialog otherwise.
                case 888:
                    String tmp = (String) msg.obj;
                    savingFlag = false;
                    showLoading(false, null);
                    if (unlock_id != null) unlockShare(tmp); else new ChooseDialog(mActivity, tmp).show();
                    break;
                // obj carries the saved image path; it is stored as the history thumbnail before
                // the share screen opens.
                case 999:
                    String path = (String) msg.obj;
                    saveHistory(path);
                    share(path);
                    savingFlag = false;
                    showLoading(false, null);
                    break;
                case HANDLER_CANVAS_LAYOUT:
                    ivLoad.setVisibility(View.INVISIBLE);
                    break;
                case HANDLER_HIDE_LOAD:
                    ivLoad.setVisibility(View.INVISIBLE);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Clears the group's selected id and marks cell 0 in its grid.
     */
    @Override
    public void closeSvg(DrawItemType type) {
        GroupModel model = groupMap.get(type);
        if (model != null) {
            model.setSubId(null);
            resAdapter.gridCheck(model.getId(), 0);
        }

    }

    /**
     * Resets every bubble-type group to index 0 and marks its first grid cell.
     */
    @Override
    public void clearPop() {
        for (GroupModel group : allGroupList) {
            if (DrawItemType.isPaopao(group.getType())) {
                group.setSubIndex(0);
                resAdapter.gridCheck(group.getId(), 0);
            }
        }
    }

    @Override
    public void netWorkError(boolean flag) {
        showNetError(flag);
    }

    /**
     * Set when the picker returns without RESULT_OK; initData then does not restore the saved
     * photo.
     */
    boolean noPhoto = false;

    /**
     * Opens the gallery picker for any image type; the result arrives in onActivityResult under
     * IMAGE_CODE.
     */
    private void getPhoto() {
        Intent getAlbum = new Intent(Intent.ACTION_PICK);
        getAlbum.setType(IMAGE_TYPE);
        startActivityForResult(getAlbum, IMAGE_CODE);
        noPhoto = false;
    }

    private final String IMAGE_TYPE = "image/*";
    private final int IMAGE_CODE = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("demo2", "request:" + requestCode + "|" + resultCode);
        // Any result other than RESULT_OK clears the photo and sets noPhoto, so initData does not
        // restore the saved photo.
        if (resultCode == RESULT_OK) {
            // Other request codes are ignored even with RESULT_OK; only the picker result changes
            // photoBG.
            if (requestCode == IMAGE_CODE) {
                Uri originalUri = data.getData(); // 得到uri，后面就是将uri转化成file的过程。
                String[] proj = {
                        MediaStore.Images.Media.DATA
                };
                Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);
                // A provider without the column, or with no row, leaves the background as it is.
                if (cursor != null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0
                        && cursor.moveToFirst()) {
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // The picked file path is turned into a background path by BitmapUtil.photo2bg
                    // and kept in photoBG.
                    photoBG = BitmapUtil.photo2bg(cursor.getString(column_index));
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            photoBG = new String();
            noPhoto = true;
        }
    }

    /**
     * Decodes the file and hands the bitmap to the background frame; a file that cannot be decoded
     * gives a null bitmap.
     */
    private void setBg(String path, boolean draw) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        canvasBg.setBm(bm, draw);
    }

    /**
     * An empty string means no photo background; render, autosave and history all read this field.
     */
    String photoBG = new String();
    /**
     * Filled by the restore calls in initData; its photoBG is used only when no photo was picked.
     */
    SavePhoto savedPhoto = new SavePhoto();

    /**
     * Confirms deleting face emojis from a group: a null item deletes every face emoji, otherwise
     * only the given one.
     */
    public class DelFaceDialog extends Dialog implements android.view.View.OnClickListener {

        private Button btnStart, btnCancel;
        private ImageView dialog_close;
        private GroupModel subGroup;
        private Item item;
        private TextView tvTip;
        public DelFaceDialog(Context context, GroupModel subGroup, Item item) {
            super(context, R.style.MyDialog);
            this.subGroup = subGroup;
            this.item = item;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_delete_face);
            btnStart = (Button) findViewById(R.id.btn_start);
            btnCancel = (Button) findViewById(R.id.btn_cancel);
            dialog_close = (ImageView) findViewById(R.id.dialog_close);
            tvTip = (TextView) findViewById(R.id.tv_d_tip);
            btnStart.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            dialog_close.setOnClickListener(this);
            if (item == null) {
                tvTip.setText(getString(R.string.face_del_all_text));
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btn_start:
                    Log.d("demo2","??list:"+subGroup.getResList().size());
                    // The selected id is saved and written back after the list changes, because
                    // resClick with index 0 below changes the selection.
                    String subId = subGroup.getSubId();
                    if (item == null) {
                        // Walks the list backwards so removing an item never shifts an element
                        // that is still to be visited.
                        for (int i = subGroup.getResList().size(); i > 0; i--) {
                            Item tmp = subGroup.getResList().get(i - 1);
                            if (tmp.isFaceEmoji) {
                                deleteTmpFile(tmp.rid);
                                subGroup.getResList().remove(tmp);
                            }
                        }
                        resClick(subGroup, 0);
                    }else{
                        deleteTmpFile(item.rid);
                        // When the deleted item is the selected one, index 0 is selected first so
                        // the selection never points at a removed item.
                        if (subGroup.getSubIndex() == item.index) {
                            resClick(subGroup, 0);
                        }
                        subGroup.getResList().remove(item);
                    }
                    // Renumbers item.index to match list positions after removal, because resClick
                    // and the comparison above rely on them matching.
                    int i =0;
                    for (Item im : subGroup.getResList()) {
                        im.index = i++;
                    }
                    subGroup.setSubId(subId);
                    resAdapter.gridNotify(subGroup.getId());
                    DrawResourceMgr.gmListDy = null;
                    DrawResourceMgr.gmListJxd = null;
                    dismiss();
                    break;
                case R.id.btn_cancel:
                    dismiss();
                    break;
                case R.id.dialog_close:
                    dismiss();
                    break;
            }
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }
    }

    /**
     * Deletes the file and a thumbnail of the same name under the draw path's face_emoji_thumb
     * folder. An empty path does nothing.
     */
    private void deleteTmpFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file != null) {
                file.delete();
                String thumb = FileUtil.getDrawPath() + File.separator +"face_emoji_thumb" + File.separator + file.getName();
                File tFile = new File(thumb);
                if (tFile != null) {
                    tFile.delete();
                }

            }
        }
    }
    /**
     * Carries the history id and the returned key from the upload thread to HANDLER_UPLOAD_DONE.
     */
    class UpTmp {
        long save_id;
        String up_key;

        public UpTmp(long save_id, String up_key) {
            this.save_id = save_id;
            this.up_key = up_key;
        }

    }
    /**
     * Handles long clicks only in the EMOJI group: a face emoji opens the single delete dialog,
     * and index 0 opens delete-all. Returns whether a dialog was shown.
     */
    @Override
    public boolean resLongClick(GroupModel subGroup, int index) {
        boolean handle = false;
        final DrawItemType type = subGroup.getType();
        final Item item = subGroup.getResList().get(index);
        if (DrawItemType.EMOJI.equals(type) && item.isFaceEmoji) {
            new DelFaceDialog(mActivity, subGroup, item).show();
            handle = true;
        }else if (DrawItemType.EMOJI.equals(type) && index == 0) {
            new DelFaceDialog(mActivity, subGroup, null).show();
            handle = true;
        }
        return handle;
    }

    /**
     * Returns true only when the selection changed. The face-capture entry, a locked item and a
     * click during canvas animation all return false. DelFaceDialog also calls this with index 0
     * to reset a group.
     */
    @Override
    public boolean resClick(final GroupModel subGroup, final int index) {
        // 如果正在播放动画，则不响应其他图标点击事件
        if (!mCanvas.isRuning()) {
            // 若需要跳过的不响应
            if (DrawItemType.isPaopao(subGroup.getType()) && subGroup.getSubIndex() == index) {
                return false;
            }
            // 取相应的组、当前item，如果是拍照按钮则不响应列表的监听事件
            if (DrawItemType.EMOJI.equals(subGroup.getType()) && index == 1) {
                getFace();
                return false;
            } else {
                final Item item = subGroup.getResList().get(index);
                if (item.isLock() && !sharedToday && !lMgr.check(item.id)) {
                    unlock(item.id);
                } else {
                    // 计算出所要显示的item，显示动画参数，显示该item
                    subGroup.setSubIndex(index);
                    playMusic(raw_item);
                    if (DrawItemType.isPaopao(subGroup.getType())) {
                        pop.selectPop(item.id, subGroup.getType());
                    } else if (DrawItemType.EMOJI.equals(subGroup.getType())) {
                        // Index 2 and above are real emojis and switch to emoji tabs; index 0
                        // switches back to the full tab set and draws that item.
                        if (index > 1) {
                            if (!isEmoji) {
                                int i = 0;
                                for (GroupModel group : emojiGroupList) {
                                    group.setId(i++);
                                }
                                isEmoji = true;
                                initTabGroup(isEmoji);
                            }
                            if (item.isFaceEmoji) {
                                mCanvas.emojiFace(item.rid);
                            } else {
                                mCanvas.changeItem(subGroup.getType(), item.rid, item.mask);
                            }
                        } else {
                            if (isEmoji) {
                                int i = 0;
                                for (GroupModel group : allGroupList) {
                                    group.setId(i++);
                                }
                                isEmoji = false;
                                initTabGroup(isEmoji);
                            }
                            mCanvas.changeItem(subGroup.getType(), item.rid, item.mask);
                        }
                    } else {
                        mCanvas.changeItem(subGroup.getType(), item.rid, item.mask);
                    }
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Lets the canvas show or hide the same loading animation the activity uses.
     */
    @Override
    public void canvasLoading(boolean flag, String text) {
        showLoading(flag, text);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ? super.onKeyDown(keyCode, event)
                : super.onKeyDown(keyCode, event);
    }

    /**
     * Runs initData off the UI thread and measures the canvas layout; a size under 1 px, which
     * means the layout is not measured yet, falls back to the screen size. Selected paths, except
     * face emojis, are queued for ImageLoader, and HANDLER_CANVAS_INITED is sent right away
     * without waiting for them.
     */
    class InitThread extends Thread {
        @Override
        public void run() {
            initData();
            canvasWidth = canvasLayout.getWidth();
            canvasHeight = canvasLayout.getHeight();
            if (canvasWidth < 1 || canvasHeight < 1) {
                DisplayMetrics metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);
                canvasWidth = metric.widthPixels;
                canvasHeight = metric.heightPixels;
            }
            canvasFg = new CanvasFrameView(mActivity, canvasWidth, canvasHeight);
            canvasBg = new CanvasFrameView(mActivity, canvasWidth, canvasHeight);
            mCanvas = new WelviLixCanvas(mActivity, canvasWidth, canvasHeight, iLoader,
                    groupMap, mActivity);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    prepareFrames();
                }
            };
            List<String> paths = new ArrayList<String>();
            for (GroupModel group : allGroupList) {
                Item item = group.getListInUse().get(group.getSubIndex());
                if (!item.isFaceEmoji) {
                    String path = item.rid;
                    paths.add(path);
                }
            }
            iLoader.prepareRes(paths, mActivity, task, eTask);
            drawHandler.sendEmptyMessage(HANDLER_CANVAS_INITED);
            super.run();
        }
    }

    /**
     * While flag is set, posts HANDLER_RANDOM every 800 ms. Once quit clears it, the loop ends and
     * posts HANDLER_RANDOM_D, which drops queued requests and sets up the canvas again.
     */
    class RandomThread extends Thread {
        boolean flag = true;
        final static int TIME = 800;

        public RandomThread() {
        }

        @Override
        public void run() {
            while (flag) {
                try {
                    drawHandler.sendEmptyMessage(HANDLER_RANDOM);
                    sleep(TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            drawHandler.sendEmptyMessage(HANDLER_RANDOM_D);
            super.run();
        }

        /**
         * Stops the loop after its current sleep and removes random requests already queued.
         */
        public void quit() {
            flag = false;
            drawHandler.removeMessages(HANDLER_RANDOM);
        }
    }
}
