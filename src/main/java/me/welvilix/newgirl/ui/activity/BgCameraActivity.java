/*
 * Runs a camera screen: it previews the front or back camera, overlays the picture named by the
 * "dPath" extra as a view the user can drag and resize, and on save merges the latest preview
 * frame with that overlay into a JPEG, then opens a share screen. surfaceCreated opens a camera
 * through turnCamera, and every preview frame is stored in yuvData. The touch listeners edit the
 * shared layout params fLp, which both place the overlay on screen and tell SavePicTask where to
 * draw it in the saved image. Only one camera is held at a time, and surfaceDestroyed flips
 * cameraPosition so that the next surfaceCreated reopens a camera of the same facing.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.welvilix.mygirl.face.ImageColor;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.ui.widget.CameraFocusView;
import me.welvilix.newgirl.util.DensityUtil;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.ToastUtil;

@SuppressWarnings("deprecation")
@SuppressLint("SimpleDateFormat")
public class BgCameraActivity extends Activity implements SurfaceHolder.Callback,
        View.OnClickListener{

    private ImageButton ib_turn,ib_flash;
    private ImageView btn_save;//take photo

    private SurfaceView surface;
    private SurfaceHolder mHolder;
    private Context mContext;

    private Camera mCamera;//camera
    /**
     * Path of the overlay picture, read from the "dPath" intent extra.
     */
    private String dPath;
    /**
     * Decoded overlay picture; BitmapFactory.decodeFile returns null when the path cannot be
     * decoded.
     */
    private Bitmap bmWelvilix;

    /**
     * Overlay view; it stays null until the window first gains focus.
     */
    private CameraFocusView focusView;
    private RelativeLayout cLayout;
    /**
     * Layout of the overlay inside cLayout, in pixels. The drag and scale listeners write it, and
     * SavePicTask reads it to place the overlay in the saved image.
     */
    private RelativeLayout.LayoutParams fLp;
    /**
     * Padding in pixels on each side of the picture inside the overlay view. It is included in
     * fLp's width and height.
     */
    private float popMargin;

    /**
     * Resize limits, relative to the starting half-size picture.
     */
    private static final float MIN_POP_SCALE = 0.5f;
    private static final float MAX_POP_SCALE = 3f;
    private static final int MARGIN_DP = 14;

    /**
     * Smallest and largest overlay view size allowed while scaling, padding included.
     */
    private float minW,minH,maxW,maxH;
    private static final int bgWidth = 480;
    private static final int bgHeight = 640;

    /**
     * Because it starts at 0, the first turnCamera call takes the else branch and opens a
     * back-facing camera.
     */
    private int cameraPosition = 0;//0 front,1 back
    private boolean isFlash = false;

    double PREVIEW_SIZE_FACTOR = 1.3;

    /**
     * Most recent preview buffer, replaced on every frame. It is read as 640x480 because
     * openCamera sets that preview size; it stays null until the first frame arrives.
     */
    private byte[] yuvData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the preview runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_bgcamera);
        mContext=this;

        ib_turn=(ImageButton)findViewById(R.id.ib_turn);
        ib_flash=(ImageButton)findViewById(R.id.ib_flash);
        surface=(SurfaceView)findViewById(R.id.surfaceView);
        btn_save=(ImageView)findViewById(R.id.btn_save);
        cLayout=(RelativeLayout)findViewById(R.id.layout_con);

        dPath=getIntent().getStringExtra("dPath");
        Log.d("demo2","dPath:"+dPath);
        bmWelvilix=BitmapFactory.decodeFile(dPath);

        mHolder=surface.getHolder();
        mHolder.addCallback(this);
        // Push buffers were required for camera preview on old Android versions; newer versions
        // ignore this call.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        ib_turn.setOnClickListener(this);
        ib_flash.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        // Tapping the preview outside the overlay takes focus off the overlay, so it stops
        // reacting to drags.
        surface.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        Camera.Parameters params;
        switch (v.getId()) {
            case R.id.ib_turn:
                turnCamera();
                break;
            case R.id.ib_flash:
                // Flash toggles between off and torch (continuous light); nothing happens while no
                // camera is open.
                if (mCamera==null) {
                    break;
                }
                // Torch is on, so switch the flash off.
                if (isFlash) {
                    params=mCamera.getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(params);
                    mCamera.startPreview();
                } else {
                    params=mCamera.getParameters();
                    // A camera without a torch (most front cameras) rejects the mode.
                    if (params.getSupportedFlashModes()==null
                            || !params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        break;
                    }
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(params);
                    mCamera.startPreview();
                }
                // Reached only after a mode was applied, so isFlash keeps matching the camera's
                // real flash state.
                isFlash=!isFlash;
                break;
            case R.id.btn_save:
                // The task reads whatever frame yuvData holds at the moment it runs.
                new SavePicTask().execute();
                break;
            case R.id.surfaceView:
                if (focusView!=null) {
                    focusView.unFocusPao();
                }
                break;
            default: break;
        }
    }

    /**
     * Opens the first camera whose facing is opposite to cameraPosition and records its facing. If
     * no camera matches, as on a single-camera device, the open camera and position stay
     * unchanged, but isFlash is still reset.
     */
    @SuppressWarnings("static-access")
    private void turnCamera() {
        Camera.CameraInfo camInfo=new Camera.CameraInfo();
        int cameraCount=Camera.getNumberOfCameras();
        for (int camIdx=0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx,camInfo);
            if (cameraPosition==1) {
                if (camInfo.facing == camInfo.CAMERA_FACING_FRONT) {
                    openCamera(camIdx);
                    cameraPosition=0;
                    break;
                }
            } else {
                if (camInfo.facing == camInfo.CAMERA_FACING_BACK) {
                    openCamera(camIdx);
                    cameraPosition=1;
                    break;
                }
            }
        }
        // A newly opened camera starts with its flash off, so the flag is cleared to match.
        isFlash=false;
    }

    /**
     * Always releases the current camera first, because an open camera must be released before
     * another one can be opened. On a failure the camera is released (mCamera null) and a tip
     * shows.
     */
    private void openCamera(int index) {
        try {
            releaseCamera();
            mCamera=Camera.open(index);
            Camera.Parameters params=mCamera.getParameters();
            params.setPictureFormat(ImageFormat.JPEG);
            // SavePicTask converts frames as exactly 640x480. If the camera rejects these sizes,
            // setParameters throws and the catch below releases the camera.
            params.setPreviewSize(640,480);
            params.setPictureSize(640,480);
            mCamera.setParameters(params);
            // Rotates the landscape sensor image to portrait on screen; SavePicTask applies the
            // same rotation to the saved frame.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mHolder);
            // Called on every preview frame; it keeps only a reference to the newest buffer.
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    yuvData=data;
                }
            });
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            releaseCamera();
            ToastUtil.showToast(mContext, R.string.tip_fail);
        }
    }

    /**
     * The overlay is added here, not in onCreate, because the surface has no size until layout;
     * bmWelvilix must have decoded successfully or this throws.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (focusView == null) {
                // The overlay starts at half the decoded size; for example, an 800x600 picture
                // gives w=400 and h=300.
                int w=bmWelvilix.getWidth()/2;
                int h=bmWelvilix.getHeight()/2;
                addPopView(w,h);
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    float odds;// aspect ratio

    /**
     * Builds the overlay view at w by h plus padding, sets the scale limits, and attaches the drag
     * and scale listeners. It is called once, because onWindowFocusChanged checks that focusView
     * is null.
     */
    private void addPopView(int w, int h) {
        // Width-to-height ratio kept while scaling, for example 400/300 = 1.33.
        odds=(float)w/h;
        popMargin=DensityUtil.dip2px(mContext,MARGIN_DP);
        // With w=400, h=300 and a padding of 28 px, the limits come to 256x206 minimum and
        // 1256x956 maximum.
        minW=w*MIN_POP_SCALE+2*popMargin;
        minH=h*MIN_POP_SCALE+2*popMargin;
        maxW=w*MAX_POP_SCALE+2*popMargin;
        maxH=h*MAX_POP_SCALE+2*popMargin;
        //照片添加border
        fLp=new RelativeLayout.LayoutParams((int)(w+2*popMargin),(int)(h+2*popMargin));

        int left=(surface.getWidth()-w)/2;// left+width+right=sw so right=sw-left-width
        int top=(surface.getHeight()-h)/2;
        fLp.leftMargin=left;
        fLp.topMargin=top;
        fLp.rightMargin=surface.getWidth()-fLp.leftMargin-fLp.width;
        fLp.bottomMargin=surface.getHeight()-fLp.topMargin-fLp.height;

        // reSet hands the picture to the view, which draws it and later returns it through
        // getBmShow for saving.
        focusView=new CameraFocusView(mContext);
        focusView.setMoveListener(new PaoMoveListener());
        focusView.setScaleListener(new PopScaleListener());
        focusView.reSet(bmWelvilix);

        cLayout.addView(focusView,fLp);
        focusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusView.focusPao();
            }
        });
        // The overlay starts focused, so it can be moved right away.
        focusView.focusPao();
    }

    /**
     * Drags the overlay by the finger's movement in raw screen coordinates, which do not shift as
     * the view itself moves. At touch-down it records the box's edges, and each move applies the
     * total offset from the down point to those edges.
     */
    class PaoMoveListener implements View.OnTouchListener {
        float lastX=0,lastY=0;
        float curX,curY;
        float downX,downY,upX,upY;
        float lX,lY;
        long firstTime;

        private boolean lastMovePao;

        int clickDistence=surface.getWidth()/8;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                lastMovePao=focusView.canMove();
            }
            // Touching an unfocused overlay focuses it, so the same gesture can start a drag.
            if (!focusView.canMove()) {
                focusView.focusPao();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    firstTime = new Date().getTime();
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // Records the box at touch-down so that moves are measured from it and do not
                    // add up.
                    setFocusXY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    curX=(int)(lastX+event.getRawX()-downX);
                    curY=(int)(lastY+event.getRawY()-downY);
                    lX=event.getRawX();
                    lY=event.getRawY();
                    layoutLogoShow(lX-downX,lY-downY);
                    break;
                case MotionEvent.ACTION_UP:
                    lastX=curX;
                    lastY=curY;
                    break;
            }
            return true;
        }
    }

    /**
     * Overlay edges recorded at the start of a drag.
     */
    float fTop,fBottom,fLeft,fRight;

    public void setFocusXY() {
        if (fLp != null) {
            fTop = fLp.topMargin;
            fLeft = fLp.leftMargin;
            fBottom = fTop + fLp.height;
            fRight = fLeft + fLp.width;
        }
    }

    /**
     * Moves the box recorded at drag start by dx and dy, keeping at least half the overlay inside
     * the surface on every side. For example, with an overlay 400 wide on a 1080-wide surface,
     * left is held between -200 and 880, and right is recomputed so the width is unchanged.
     */
    public void layoutLogoShow(float dx,float dy) {
        float l = fLeft+dx;
        float t = fTop+dy;
        float r = fRight+dx;
        float b = fBottom+dy;
        if (l < (0-fLp.width / 2)) {
            l = 0 - fLp.width / 2;
            r = l + fLp.width;
        } else if (l > surface.getWidth() - fLp.width / 2) {
            l = surface.getWidth() - fLp.width / 2;
            r = l + fLp.width;
        }
        if (t < (0-fLp.height / 2)) {
            t = 0 - fLp.height / 2;
            b = t + fLp.height;
        } else if (t > surface.getHeight() - fLp.height / 2) {
            t = surface.getHeight() - fLp.height / 2;
            b = t + fLp.height;
        }
        fLp.leftMargin = (int)l;
        fLp.topMargin = (int)t;
        // Right and bottom margins are kept in step, so left plus width plus right equals the
        // surface width.
        fLp.rightMargin = surface.getWidth()-(int)r;
        fLp.bottomMargin = surface.getHeight()-(int)b;
        focusView.requestLayout();
    }

    /**
     * Resizes the overlay about its center while it is focused. Each edge moves outward by the
     * finger's offset from where the touch began, with the aspect ratio kept.
     */
    class PopScaleListener implements View.OnTouchListener {
        float lastX,lastY,firstX,firstY,top,left,bottom,right;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (focusView.canMove()) {
                lastX=event.getRawX();
                lastY=event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        firstX=event.getRawX();
                        firstY=event.getRawY();
                        // Records the view's laid-out edges at touch-down; every move resizes from
                        // these.
                        top=focusView.getTop();
                        left=focusView.getLeft();
                        bottom=focusView.getBottom();
                        right=focusView.getRight();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        layoutLogoShow(lastX-firstX,lastY-firstY);
                        break;
                }
            }
            return true;
        }

        /**
         * Keeps the ratio by letting one axis drive the other. For example, with odds 1.33, dx=40
         * and dy=10, dx is greater than 13.3, so dy becomes 30. Each edge moves by that amount, so
         * the width grows by 2*dx.
         */
        private void layoutLogoShow(float dx,float dy) {
            if (dx>odds*dy) {
                dy=dx/odds;
            } else {
                dx=dy*odds;
            }
            float l = left - dx;
            float t = top - dy;
            float r = right + dx;
            float b = bottom + dy;
            // A size outside the limits is ignored as a whole, so the overlay keeps the last size
            // that was accepted.
            if (r - l < minW || r - l > maxW || b - t < minH || b - t > maxH) {
                return;
            }
            fLp.leftMargin = (int)l;
            fLp.topMargin = (int)t;
            fLp.rightMargin = (int)(surface.getWidth()-r);
            fLp.bottomMargin = (int)(surface.getHeight()-b);
            fLp.width = (int)(r-l);
            fLp.height = (int)(b-t);
            focusView.requestLayout();
        }
    }

    private Camera.Size getOptimalSize() {
        Camera.Size optimalSize=null;
        Camera.Parameters params=mCamera.getParameters();
        List<Camera.Size> prelist=params.getSupportedPreviewSizes();
        for (Camera.Size size:prelist) {
            Log.i("ttttttttttttttttttttttttt","prelist:"+size.height+":"+size.width+"->"+size.height*1f/size.width);
        }
        List<Camera.Size> piclist=params.getSupportedPictureSizes();
        for (Camera.Size size:piclist) {
            Log.i("ttttttttttttttttttttttttt","piclist:"+size.height+":"+size.width+"->"+size.height*1f/size.width);
        }
        Log.i("ttttttttttttttttttttttttt","surface:"+surface.getHeight()+":"+surface.getWidth()+"->"+surface.getHeight()*1f/surface.getWidth());
        return optimalSize;
    }

    /**
     * Builds the final image off the main thread and returns its file path, or null if it fails.
     */
    private class SavePicTask extends AsyncTask<Void,Integer,String> {

        @Override
        protected String doInBackground(Void... params) {
            String filePath=null;
            try {
                String dir=FileUtil.getDrawPath()+File.separator+"face";
                // The name is a timestamp to the second.
                String name=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+".jpg";
                File file;
                File dirFile=new File(dir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                filePath=dir+File.separator+name;
                file=new File(filePath);
                //yuv convert
                int[] temppixels=new int[640*480];
                ImageColor.YUVtoARBG(yuvData, 640, 480, temppixels);
                if (temppixels!=null && temppixels.length>0) {
                    Bitmap bitmap=Bitmap.createBitmap(temppixels,640,480, Bitmap.Config.ARGB_8888);
                    Matrix matrix=new Matrix();
                    float scale=(float)surface.getHeight()/(float)bitmap.getHeight();
                    // The front camera is rotated the other way and mirrored horizontally, so the
                    // saved image matches the mirrored preview on screen. The back camera gets the
                    // same 90-degree turn as the display. Either way the result is 480x640.
                    if (cameraPosition==0) {
                        matrix.setRotate(-90);
                        matrix.postScale(-1,1);
                    } else {
                        matrix.setRotate(90);
                    }
                    Bitmap rotated=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
                    bitmap.recycle();
                    // 背景
                    Bitmap bm = Bitmap.createBitmap(surface.getWidth(),surface.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint_p=new Paint();
                    paint_p.setAntiAlias(false);
                    paint_p.setFilterBitmap(true);
                    paint_p.setDither(true);
                    RectF rectF=new RectF(0,0,bm.getWidth(),bm.getHeight());
                    // draw view&back
                    Canvas canvas=new Canvas(bm);
                    // The rotated frame is stretched to fill the whole surface size, without
                    // keeping its aspect ratio.
                    canvas.drawBitmap(rotated,null,rectF,paint_p);
                    rotated.recycle();
//        draw welvilix
                    int top = fLp.topMargin+(int)popMargin;
                    int left = fLp.leftMargin+(int)popMargin;
                    int bottom = fLp.bottomMargin+(int)popMargin;
                    int right = fLp.rightMargin+(int)popMargin;
                    int rWidth = fLp.width-(int)popMargin*2;
                    int rHeight = fLp.height-(int)popMargin*2;
                    float dLeft = left;
                    float dTop = top;
                    float dRight = left + rWidth;
                    float dBottom = top + rHeight;
                    rectF=new RectF(dLeft,dTop,dRight,dBottom);
                    // The bitmap the focus view shows: a mirror tap (iv_rotate) recycles bmWelvilix.
                    canvas.drawBitmap(focusView.getBmShow(),null,rectF,paint_p);

                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                    // Quality 100 means the least JPEG compression.
                    boolean isCompress=bm.compress(Bitmap.CompressFormat.JPEG,100,bos);
                    bos.flush();
                    bos.close();
                    bm.recycle();
                    // If compression fails, null is returned, so onPostExecute does nothing.
                    if (!isCompress) {
                        filePath=null;
                    }
                } else {
                    filePath=null;
                }
            } catch (Exception e) {
                Log.d("demo2","e:"+e);
                e.printStackTrace();
                filePath=null;
            }
            return filePath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            // Only a successful save leads on: the camera is released, the share screen opens, and
            // this screen closes. On failure the user stays on the camera screen.
            if (!TextUtils.isEmpty(filePath)) {
                releaseCamera();
                share(filePath);
                finish();
            }
        }
    }

    /**
     * Chooses CnShareActivity or ShareActivity from the system language; both get the same extras.
     */
    private void share(String path) {
        String sysLang=LangUtils.getSysLang();
        boolean isChinese=LangUtils.isChinese(sysLang);
        if (isChinese) {
            Intent intent = new Intent(this, CnShareActivity.class);
            intent.putExtra("imgPath", path);
            intent.putExtra("content", getString(R.string.share_txt_title));
            intent.putExtra("title_tx", "title_tx");
            intent.putExtra("title_save", "title_save");
            startActivity(intent);
        }else {
            Intent intent=new Intent(this, ShareActivity.class);
            intent.putExtra("imgPath", path);
            intent.putExtra("content",getString(R.string.share_txt_title));
            intent.putExtra("title_tx", "title_tx");
            intent.putExtra("title_save", "title_save");
            startActivity(intent);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
       // turnCamera flips the facing. This reopens the camera used before because surfaceDestroyed
       // flipped cameraPosition first.
       turnCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // After each surface change, one autofocus runs; on success, initCamera switches to
        // continuous focus where the camera supports it.
        if(mCamera != null){
            mCamera.autoFocus(new Camera.AutoFocusCallback(){
                @Override
                public void onAutoFocus(boolean success, Camera camera){
                    if(success){
                        initCamera();
                        camera.cancelAutoFocus();
                    }
                }
            });
        }
    }

    /**
     * Enables continuous picture focus where available and makes sure the preview is running.
     */
    private void initCamera(){
        Camera.Parameters parameters = mCamera.getParameters();

        // A camera without continuous focus (many front cameras) rejects the mode.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        mCamera.startPreview();
        mCamera.cancelAutoFocus();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing the camera here also flips cameraPosition. For example, with the back camera
        // open (1), the position flips to 0, and the next surfaceCreated's turnCamera opens the
        // back camera again. If no camera was open, the position is left alone.
        if (mCamera != null) {
            releaseCamera();
            cameraPosition=cameraPosition==1?0:1;
        }
    }

    /**
     * The preview callback is cleared first so no frame arrives during teardown. Setting mCamera
     * to null makes repeated calls do nothing and lets the other methods see that no camera is
     * held.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
