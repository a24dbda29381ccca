/*
 * Runs a camera scanner screen: each preview frame, with the back camera's mounting angle, goes to
 * the native rotateAndRecognise, and results come back through the public callbacks
 * clearRecognisedSigns, addRecognisedSign and recognitionFinished, which must run in that order.
 * Results are built in a filling list and then copied into the list that is drawn and reported, so
 * drawing never sees a half-built set. The screen ends through finishWithResult, which returns the
 * recognised names in an Intent. A warning panel and a timed dialog switch recognitionEnabled on
 * and off, and a test mode feeds asset images instead of camera frames.
 */
package eu.quasara.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Opencvpart extends Activity implements CameraBridgeViewBase.CvCameraViewListener2 {

    private static final String TAG = "ScannerEntryPoint";

    /**
     * When true, recognitionFinished ends the screen as soon as a non-empty result arrives, but
     * only while recognitionEnabled is set.
     */
    static boolean REPORT_FIRST_RESULT = true;  //this results in a return after the first result is found
    
    static boolean TEST_WITH_IMAGES = false; //this makes touching the layout go forward in the image-testimages/ folder
    static boolean DRAW_RESULTS = false; //this draws the results of the current frame onto the  camera image
    
    private static int TIME_TILL_DIALOG = 10 * 1000; //10 seconds

	private boolean recognitionEnabled = false;	//recognition is turned off by default

    /**
     * Set in onCreate only after the native libraries load, which is why onPause and onDestroy
     * check it for null.
     */
    private CameraBridgeViewBase mOpenCvCameraView;
    /**
     * Both Mats are replaced each frame by the camera's own Mats, except in test mode, where the
     * test image is copied into mRgba.
     */
    private Mat mRgba;
    private Mat mGray;
    private int cameraHeight;
    private int cameraWidth;

    public native int rotateAndRecognise(long matAddrRgba, long matAddrGray, int angle);
    public native int init();
    public native int setRegionOfIntrest(int x, int y, int length);
    public native int convertNativeGray(long matAddrRgba, long matAddrGray);
    private ArrayList<RecognisedObject> recognisedSignes = new ArrayList<RecognisedObject>(); //the results of the last finished recognition
    private ArrayList<RecognisedObject> recognisedSignsFilling = new ArrayList<RecognisedObject>(); //the object which will be filled in future (if method is run async)

    private boolean recFillingRunning;  // do not draw currents while we are updateing

    /**
     * Angle passed to the native recogniser on every frame; onCameraViewStarted sets it, and test
     * mode forces it to 0.
     */
    int cameraRotation;

    public class RecognisedObject{
    	public Rect	area;
    	public String objName;
    	public RecognisedObject(Rect r,String text){
    		this.area = r;
    		this.objName = text;
    	}
    	
    	/**
    	 * Draws onto a Mat in region-of-interest coordinates, because onCameraFrame passes a
    	 * submat. The label goes 20 pixels below the box, so area (10,30,100,40) puts the text at
    	 * (10,90); tl() returns a new point, so moving it leaves area as it is.
    	 */
    	public void drawObject(Mat canvas){
    		Imgproc.rectangle(canvas, this.area.tl(), this.area.br(), 
    				new Scalar(0, 255, 0));
    		if (this.objName != null){
    			org.opencv.core.Point textPosition = this.area.tl();
    			textPosition.y += this.area.height + 20;
    			Imgproc.putText(canvas, this.objName, textPosition, Imgproc.FONT_HERSHEY_PLAIN, 2, new Scalar( 255, 0, 0), 4);
    		}
    	}
    }

    /**
     * Frame-pixel rectangle of the on-screen snap frame, computed in onCameraViewStarted and used
     * as the submat for drawing.
     */
    private Rect regionOfIntrest;
    private Rect regionOfIntrestRotated;
    long startRecTime;

    private void finishWithResult() {
    	finishWithResult(false, false);
    }
    
    /**
     * Builds the result Intent from recognisedSignes, the last finished set, not the one being
     * filled. "Recognised" is always present, even as an empty array, while "results" is set only
     * when at least one name exists. Removing the dialog callback first stops the timed dialog
     * from appearing after the screen closes.
     */
    private void finishWithResult(boolean callHistory, boolean loadOverview) {
    	dialogHandler.removeCallbacks(dialogShower);
        Intent data = new Intent();
        String[] names = {};
        List<String> recognisedIds = new ArrayList<String>();
        
        for (RecognisedObject ro : recognisedSignes) {
            recognisedIds.add(ro.objName);
		}
        
    	if (recognisedIds.size() > 0){
    		data.putExtra("results", true);
    	}
    	
    	if (callHistory) {
    	  data.putExtra("loadHistory", true);
    	}
    	
    	if (loadOverview) {
      	  data.putExtra("loadOverview", true);
        	}
    	
        data.putExtra("Recognised",recognisedIds.toArray(names));
        // An activity hosted inside a parent activity must set the result on the parent for the
        // caller to receive it.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, data);
        } else {
            getParent().setResult(Activity.RESULT_OK, data);
        }
        finish();
    }
    
    /**
     * On SUCCESS it does nothing; any other status falls through to the default handling of
     * BaseLoaderCallback.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    /**
     * Asset paths of test images, plus a wrapping index into them and the Mat currently served as
     * the frame.
     */
    ArrayList<String> availableFrames = new ArrayList<String>();
    int currentFrameIndex;
    Mat currentDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "called onCreate");

        // Native libraries must be loaded before the first native call, init(). Without them the
        // scanner ends at once with an empty result.
        boolean loaded = Utility.loadOpenCV(getApplicationContext());
        if (loaded) init();

        // Returning early after finishWithResult skips setContentView, so no view or camera is set
        // up when loading failed.
        super.onCreate(savedInstanceState);
        if (!loaded) { finishWithResult(); return; }
        setContentView(R.layout.activity_opencvpart);

        initLayout();

        if(TEST_WITH_IMAGES){
            initTestimages();
        }

        // Keeps the screen awake while scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mOpenCvCameraView = (CameraBridgeViewBase) findViewById(R.id.opencv_part_java_surface_view);
        mOpenCvCameraView.setCvCameraViewListener(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            // From Android M the camera permission is asked at run time; the view stays hidden and
            // disabled until onRequestPermissionsResult grants it.
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                mOpenCvCameraView.setVisibility(View.INVISIBLE);
                mOpenCvCameraView.disableView();
            } else {
                mOpenCvCameraView.setVisibility(View.VISIBLE);
                mOpenCvCameraView.enableView();
            }
        }
        else{
            mOpenCvCameraView.setVisibility(View.VISIBLE);
            mOpenCvCameraView.enableView();
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult to tell this request apart from others.
     */
    static final int MY_PERMISSIONS_REQUEST_CAMERA = 348354;
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mOpenCvCameraView.setVisibility(View.VISIBLE);
                    mOpenCvCameraView.enableView();

                } else {

                    finishWithResult();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

	@Override
    public void onResume()
    {
        super.onResume();
        mOpenCvCameraView.enableView();
    }

    public void onDestroy() {
        super.onDestroy();
        dialogHandler.removeCallbacks(dialogShower);
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Runs once the camera knows its frame size. The snap frame's view coordinates are scaled to
     * frame pixels: for a 1280-wide frame in a 640-wide view the factor is 2, so a snap view at
     * left 100, top 50, size 200x200 becomes the rectangle (200,100,400,400).
     */
    public void onCameraViewStarted(int width, int height) {
        mRgba = new Mat();
        mGray = new Mat();
        cameraHeight = height;
        cameraWidth = width;
        cameraRotation = getDisplayRotation();
        if(TEST_WITH_IMAGES){ //use image-testimges/*.jpg instead of camera frames
            cameraRotation = 0;
            loadNextTestImage();
        }


        JavaCameraView parent = (JavaCameraView) findViewById(R.id.opencv_part_java_surface_view);
        float scaleFactor = (float)width / (float)parent.getWidth();
        Log.d(TAG, "parent.getWidth: "+parent.getWidth());
        Log.d(TAG, "ScaleFactor: "+scaleFactor);

        ImageView snapper = (ImageView) findViewById(R.id.snap);
        regionOfIntrest = new Rect((int)(snapper.getLeft() *scaleFactor), (int)(snapper.getTop() *scaleFactor),
                (int)(snapper.getWidth()*scaleFactor), (int)(snapper.getHeight()*scaleFactor));
        // Only the width is passed as the length, so the native side gets a single side length for
        // the region.
        setRegionOfIntrest(regionOfIntrest.x, regionOfIntrest.y, regionOfIntrest.width);

    }

    public void onCameraViewStopped() {
    }
     
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        if(TEST_WITH_IMAGES){
            //use image-testimges/*.jpg instead of camera frames
            currentDrawable.copyTo(mRgba);
            Log.d("ImageTesting", "Mat width: "+mRgba.cols()+" height: "+mRgba.rows());
            Log.d("ImageTesting", "Converted.");
        }
        else{
            mRgba = inputFrame.rgba();
            mGray = inputFrame.gray();
        }

        // Recognition runs on every frame regardless of recognitionEnabled; that flag only decides
        // whether a result ends the screen.
        rotateAndRecognise(mRgba.getNativeObjAddr(), mGray.getNativeObjAddr(), cameraRotation);
        if(DRAW_RESULTS && !recFillingRunning){
            // The submat shares pixels with mRgba, so boxes drawn on it show up in the returned
            // frame, and release() frees only the submat header.
            Mat todraw = mRgba.submat(regionOfIntrest);
            for (RecognisedObject r : recognisedSignes) {
                // Re-checked inside the loop because a new fill may start while drawing.
                if(recFillingRunning) break;  // do not draw currents while we are updateing
                r.drawObject(todraw);
            }
            todraw.release();
        }
        return mRgba;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    /**
	 * means a new frame occured and the recognition is complete or running
	 */
	public void clearRecognisedSigns(){
		recFillingRunning = true;
        recognisedSignsFilling.clear();
    }
	
	/**
	 * Records the start time so that recognitionFinished can log how long the run took.
	 */
	public void recognitionStarted(){
		this.startRecTime = System.currentTimeMillis();
	}

	public void recognitionFinished(){
		long recTimeDelta = (System.currentTimeMillis() - this.startRecTime);
		Log.d(TAG, "Execution took "+recTimeDelta+" ms");
        // A shallow copy, so the next clearRecognisedSigns empties only the filling list and not
        // the reported results.
        recognisedSignes = (ArrayList<RecognisedObject>) recognisedSignsFilling.clone();
        recFillingRunning = false; //now the current fill can be drawn
        if(REPORT_FIRST_RESULT && this.recognitionEnabled && recognisedSignes.size() > 0){
            finishWithResult();
        }
    }
	
	/**
	 * The rectangle is in the same coordinates that drawObject uses, relative to the region of
	 * interest.
	 */
	public void addRecognisedSign(String text, int x, int y, int width, int height){
        Rect r = new Rect(x,y,width,height);

		RecognisedObject robj = new RecognisedObject( r, text );
		recognisedSignsFilling.add(robj);
	}

    Handler dialogHandler = new Handler();
    AlertDialog continueDialog = null;
    /**
     * Runs TIME_TILL_DIALOG ms after recognition is switched on. It turns recognition off and
     * shows the rescan/overview dialog; if that dialog is not built yet, it reposts itself for
     * another full delay.
     */
    Runnable dialogShower = new Runnable() {
		@Override
		public void run() {
			Opencvpart.this.recognitionEnabled = false;
            if (Opencvpart.this.continueDialog!=null) {
            	Opencvpart.this.continueDialog.show(); // show the dialog
            } else {
            	showContinueDialogDelayed(); //wait till it is initialzed
            }
		}
    };
    
    /**
     * Each path that enables recognition calls this, which restarts the countdown to the dialog.
     */
    private void showContinueDialogDelayed(){
    	dialogHandler.postDelayed(dialogShower,TIME_TILL_DIALOG);
    }
	
    private void initLayout(){
        Log.d(TAG,"Init Layout");
        TextView navtitle = (TextView) findViewById(R.id.nav_title);
        RelativeLayout navbar = (RelativeLayout) findViewById(R.id.navbar);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        }
        else{
            display.getSize(size);
        }

        int height = size.y;

        // Integer division rounds down first: a 1920-pixel-tall display gives (1920/100)*5 = 95,
        // not 96.
        navbar.getLayoutParams().height = (height / 100) * 5;
        navbar.requestLayout();
        navtitle.requestLayout();

        RelativeLayout cam = (RelativeLayout) findViewById(R.id.scanner_camera_rellayout);
        cam.getLayoutParams().height = size.y;
        cam.requestLayout();

        Typeface tf = Typeface.createFromAsset(getAssets(), "font/cbp.otf");
        navtitle.setTypeface(tf);

        ImageView backAction = (ImageView) findViewById(R.id.nav_action_back);
        backAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult();
            }
        });
        
        Intent it = getIntent();
        
	    // Dialog texts come from the launching Intent; item 0 is the rescan entry and item 1 the
	    // overview entry, which matches the switch below.
	    final String dialogText =  it.getStringExtra("dialogText");
	    final String dialogRescan =  it.getStringExtra("dialogRescan");
	    final String dialogOverview =  it.getStringExtra("dialogOverview");
        
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	
    	// set list
    	final String[] buttons = new String[]{dialogRescan,dialogOverview};
    	alertDialogBuilder.setItems(buttons, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Opencvpart.this.recognitionEnabled = true;
					Opencvpart.this.showContinueDialogDelayed();
					break;
				case 1:
					Opencvpart.this.finishWithResult(false, true);
					break;
				default:
					break;
				}
			}
    	});

		TextView title = new TextView(this);
		title.setText(dialogText);
		title.setBackgroundColor(Color.DKGRAY);
		title.setPadding(20, 20, 20, 20);
		title.setTextColor(Color.WHITE);
		title.setTextSize(20);
		alertDialogBuilder.setCustomTitle(title);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Opencvpart.this.recognitionEnabled = true;
				Opencvpart.this.showContinueDialogDelayed();
			}
		});

		continueDialog = alertDialogBuilder.create();

        // The warning panel is shown unless the caller passes showWarning "false"; recognition and
        // the dialog countdown start only when its button is pressed, while the else branch starts
        // them at once.
        if(!recognitionEnabled && (it.getStringExtra("showWarning") == null || !it.getStringExtra("showWarning").equals("false"))){
            final Button l = (Button) findViewById(R.id.hideLayout);
            l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout msg = (LinearLayout) findViewById(R.id.opencv_part_warning);
                    msg.setVisibility(View.INVISIBLE);
                    recognitionEnabled = true;
                    showContinueDialogDelayed();
                }
            });


            TextView warning_title = (TextView) findViewById(R.id.warning_title);
            warning_title.setTypeface(tf);
            l.setTypeface(tf);

            TextView warning_text = (TextView) findViewById(R.id.warning_text);
            tf = Typeface.createFromAsset(getAssets(), "font/cp.otf");
            warning_text.setTypeface(tf);

            try {
                navtitle.setText(it.getStringExtra("nav_title"));
                l.setText(it.getStringExtra("button"));
                warning_title.setText(it.getStringExtra("title"));
                warning_text.setText(it.getStringExtra("text"));

                // A missing "rtl" extra throws here, and the catch below logs it; the texts set
                // above are kept.
                if(it.getStringExtra("rtl").equals("true")){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                        l.setTextDirection(TextView.TEXT_DIRECTION_RTL);
                        warning_title.setTextDirection(TextView.TEXT_DIRECTION_RTL);
                        warning_text.setTextDirection(TextView.TEXT_DIRECTION_RTL);
                    }
                }
            }
            catch (Exception e){
                Log.w(TAG, e.toString());
            }

            Log.d(TAG, "Init Layout done");
        }
        else{
            LinearLayout msg = (LinearLayout) findViewById(R.id.opencv_part_warning);
            msg.setVisibility(View.INVISIBLE);
            recognitionEnabled = true;
            showContinueDialogDelayed();
            Log.d(TAG, "Init Layout done");
        }
    }

    /**
     * Collects every asset in "testimages" and makes a tap on the camera layout step to the next
     * image. The index starts at -1, so the first load shows entry 0.
     */
    private void initTestimages(){
        RelativeLayout imgView = (RelativeLayout) findViewById(R.id.scanner_camera_rellayout);
        AssetManager assetManager = getApplicationContext().getAssets();
        try {
            String[] list = assetManager.list("testimages");
            for(int i=0; i< list.length; i++){
                availableFrames.add("testimages/"+list[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        currentFrameIndex =  -1;
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextTestImage();
            }
        });
    }

    /**
     * Scales the asset image to cover the camera frame size, then center-crops it to exactly that
     * size. For a 1280x720 frame and a 1920x1080 image, the factor is 1080/720 = 1.5, which gives
     * 1280x720 with no crop. For a 1000x1000 image, scaling by height leaves it 720 wide, so the
     * factor becomes 1000/1280 and the resulting 1280x1280 image is cropped from y = 280.
     */
    private void loadNextTestImage(){
        int width = cameraWidth;
        int height = cameraHeight;
        currentFrameIndex++;
        // Wraps to the first image after the last one.
        if(currentFrameIndex >= availableFrames.size()) currentFrameIndex = 0;
        try {
            InputStream image = getAssets().open(availableFrames.get(currentFrameIndex));
            Bitmap bmp = BitmapFactory.decodeStream(image);
            image.close();
            Log.d("TESTIMAGES", "loading "+availableFrames.get(currentFrameIndex));
            currentDrawable = new Mat(bmp.getWidth(), bmp.getHeight(), CvType.CV_8UC3);
            Utils.bitmapToMat ( bmp, currentDrawable);
            Log.d("TESTIMAGES", "cropping "+availableFrames.get(currentFrameIndex));
            //crop for same image as in normal mode
            boolean crop_height = false;
            double scale_factor = (float)currentDrawable.rows()/height;
            //if scaling by height leaves the image too narrow, scale by width and crop the height instead
            if(currentDrawable.cols() / scale_factor < width) {
                scale_factor = (float)currentDrawable.cols()/width;
                crop_height = true;
            }
            Imgproc.resize(currentDrawable, currentDrawable, new Size(), 1.0/scale_factor, 1.0/scale_factor, Imgproc.INTER_LINEAR);
            Log.d("TESTIMAGES", "new Mat w>h h:"+currentDrawable.rows()+", w:"+currentDrawable.cols());

            //crop it
            Rect roi = new Rect();
            roi.height = height;
            roi.width = width;
            if(crop_height){
                //ok,its in the middle
                roi.x = 0;
                roi.y = (currentDrawable.rows() - height) / 2;
            }
            else{
                //ok its in the middle
                roi.y = 0;
                roi.x = (currentDrawable.cols() - width) / 2;
            }
            currentDrawable = currentDrawable.submat(roi);
            Log.d("TESTIMAGES", "loading "+availableFrames.get(currentFrameIndex));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* End of all initializers */

    private int getDisplayRotation(){
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRotation();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        return info.orientation;
    }

    /**
     * For 90 it swaps x/y and width/height; for 270 it also mirrors the new x against
     * parentHeight: (10,20,30,40) with parentHeight 480 becomes (420,10,40,30). Any other angle
     * returns r unchanged.
     */
    private Rect rotateRectangle(Rect r, int angle, int parentHeight){
        if(angle == 90) r = new Rect( r.y, r.x, r.height, r.width);
        else if(angle == 270) r = new Rect( parentHeight- r.height-r.y, r.x, r.height, r.width);
        return r;
    }
}
