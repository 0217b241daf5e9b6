/*
 * Measures heart rate from the camera with the flash on: each preview frame's red channel is
 * shrunk to 1/8 size, coarsened to steps of 32 and summed, and that sum is compared with its own
 * exponentially smoothed value to mark the pulse as high or low. The camera thread (onCameraFrame
 * into Cartoonize) writes the shared timing and pulse state and posts chart work to the UI thread
 * through setHeartChart. setHeartChart counts beats and ends the run once 15 seconds of data after
 * a 2 second ramp-up have been plotted. The heart button starts or stops a run. Other buttons save
 * the chart as a JPEG through FileStore, open a picked image in a zoomable view, or show a help
 * image, and Back closes those overlays first.
 */
package com.garvivel.HeartBeatMonitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Activity that is both the OpenCV camera listener, receiving every preview frame, and the media
 * scanner client used by startScan.
 */
public class HeartBeatMonitor extends Activity implements CameraBridgeViewBase.CvCameraViewListener,
		MediaScannerConnection.MediaScannerConnectionClient {
	private static final String TAG = "OCVSample::Activity";
	private static final String FILE_TYPE = "image/*";

	private static final int REQ_PICK_IMAGE = 1;
	private String SCAN_PATH;
	private String IMAGE_PATH;
	public String[] allFiles;
	private MediaScannerConnection conn;
	private String sShotText;

	public static final int VIEW_MODE_RGBA = 0;
	public static final int VIEW_MODE_CARTOON = 11;
	/**
	 * Scale of the working copy of each frame: an 800x480 preview becomes 100x60, so 6000 pixels
	 * are summed per frame.
	 */
	public static final double RESIZE_RATIO = 0.125; // 1/8

	/**
	 * Cartoonize only processes the frame in VIEW_MODE_CARTOON; with any other value it returns
	 * mRgba unchanged.
	 */
	public static int viewMode = VIEW_MODE_CARTOON;
	private MyJavaCameraView mCameraView;

	private boolean bShootNow = false;
	private boolean bDisplayFPS = true;
	private boolean bDisplayTitle = false;

	private Scalar colorRed;
	private Scalar colorGreen;
	/**
	 * Measured in onCameraFrame and read by Cartoonize to scale both the smoothing factor and the
	 * chart update interval.
	 */
	private float mFPS = 30;
	private boolean mHeartBeatStart = false;	// trigger of Heart Beat
	private String displayText;
	private double dTextScaleFactor;
	private int iCamera = 0;
	private int iNumberOfCameras = 0;
	private long lFrameCount = 0;
	private long lMilliStart = 0;
	private long lMilliNow = 0;
	private long lMilliShotTime = 0;
	private byte[] byteColourTrackCentreHue; // assigned in onCameraViewStarted
	private int mWidth = 800;	// resolution width, default
	private int mHeight = 480;	// resolution height, default
	boolean mFlashon = false;
	boolean isTakingPic = false;

	private Mat mR, mG, mB, mA;
	private Mat mRgba_resize;
	private Mat mR_temp;
	private Mat mRgba;
	private Mat mRgbaTemp;
	private Size sMatSize;
	private Mat mGray;
	private List<Mat> mChannels;
	private Bitmap mResultBitmap;
	private Bitmap mOriginBitmap;
	private ImageView mOriginImageView;
	private PhotoViewAttacher mOriginAttacher;
	private ImageView mHelpImageView;
	private MediaScannerConnection mConnection;
	private ImageButton mTakePictureButton;
	private ImageButton mGalleryButton;
	private ImageButton mHelpButton;
	private ImageButton mHeartButton;
	private EditText mX;
	private EditText mY;
	private Button mAdd;
	private FileStore mFileStore;
	private Size mSize0;
	/**
	 * red_sum is the quantized red total of the current shrunk frame; red_sum_IIR is its smoothed
	 * baseline, where 0.0 means not yet seeded.
	 */
	private double red_sum = 0;
	private double red_sum_IIR = 0;
	private double red_sum_min = 99999999;
	private double red_sum_max = 0;
	private double mHeartRatio = 0;
	/**
	 * mBigHeart is the per-frame pulse state written by the camera thread; mPreviousBigHeart is
	 * the state as last seen by setHeartChart on the UI thread, which counts beats on its rising
	 * edges.
	 */
	private boolean mBigHeart = false, mPreviousBigHeart = false;
	/**
	 * mTime is in seconds since mTimeStart; the peak times are the times of the last accepted
	 * pulse state change.
	 */
	private double mTime = 0, mCurrentPeakTime = 0, mPreviousPeakTime = 0;
	private double mHeartBeatPeriod = 0, mHeartBeatPeriod_IIR = 0;
	/**
	 * Rising edges seen by setHeartChart; mHeartBeatAvg turns them into beats per minute.
	 */
	private int mNumHeartBeat = 0;
	private int mHeartBeatAvg = 0;
	private long mTimeStart = 0;
	private int mFrameNum = 0;

	/**
	 * Weight kept by the old smoothed value each frame; Cartoonize rewrites it from mFPS and never
	 * lets it exceed IIR_FACTOR_MAX.
	 */
	public static double IIR_FACTOR = 0.95;
	public static double IIR_FACTOR_MAX = 0.95;
	public static double IIR_FACTOR_MIN = 0.85;
	public static double IIR_FACTOR_HB = 0.75;

	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private GraphicalView mChartView;
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private XYSeries mCurrentSeries, mCurrentSeriesIIR;
	private XYSeriesRenderer mCurrentRenderer;

	private static TextView textHeartBeatRate = null;


	// StartApp
	private StartAppAd startAppAd = new StartAppAd(this);

	private static final int RAMP_UP_TIME = 2;	// skip first 2 seconds data
	private static final int MEASURE_PERIOD = 15; // in 15 seconds
	/**
	 * Both rising and falling edges must come at least this long after the last accepted edge, so
	 * a full high-low cycle takes at least 0.5 s.
	 */
	public static final double PERIOD_LIMIT = 0.25; // minimum time between peaks, in seconds

	/**
	 * Frames between routine chart updates, recomputed every frame in Cartoonize from mFPS.
	 */
	private static int SAMPLE_RATE = 3;

	/* Loads the OpenCV library */
	static {
		// initDebug loads the OpenCV native libraries bundled with the app when the class loads,
		// so onResume can enable the camera view without waiting for a separate loader.
		OpenCVLoader.initDebug();
	}

	/**
	 * On SUCCESS it enables the camera view so frames start arriving; onResume calls it directly
	 * with SUCCESS.
	 */
	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
			case LoaderCallbackInterface.SUCCESS:
			{
				mCameraView.enableView();
			} break;
			default:
			{
				super.onManagerConnected(status);
			} break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		iNumberOfCameras  = Camera.getNumberOfCameras();

		super.onCreate(savedInstanceState);
		// keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
		StartAppAd.showSplash(this, savedInstanceState);

		setContentView(R.layout.cartoon_camera_layout);
		// Preview frames from this view are delivered to onCameraFrame on the camera thread.
		mCameraView = (MyJavaCameraView) findViewById(R.id.java_surface_view0);
		mCameraView.setVisibility(SurfaceView.VISIBLE);
		mCameraView.setCvCameraViewListener(this);

		mOriginImageView = (ImageView)findViewById(R.id.origin_image);
		mOriginImageView.setVisibility(View.GONE);
		mHelpImageView = (ImageView) findViewById(R.id.help_image);
		mHelpImageView.setVisibility(View.GONE);
		mTakePictureButton = (ImageButton) findViewById(R.id.takepicture);
		mGalleryButton = (ImageButton) findViewById(R.id.gallery);
		mHelpButton = (ImageButton)findViewById(R.id.help);
		mHeartButton = (ImageButton)findViewById(R.id.heart);
		mFileStore = FileStore.getInstance(this);


		textHeartBeatRate = (TextView)findViewById(R.id.text);
		// The chart view is bound once to mDataset and mRenderer; setChart and setHeartChart
		// change those models and repaint the view.
		if (mChartView == null)	{
			LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
			mChartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);

			mRenderer.setClickEnabled(false);
			mRenderer.setSelectableBuffer(10);
			layout.addView(mChartView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			if (mDataset.getSeriesCount() > 0) 	{
			}
		} else {
			mChartView.repaint();
		}
		setChart();

		mHeartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting a run turns the preview and flash on and resets all run state.
				if (mHeartBeatStart == false)	{
					mCameraView.setVisibility(SurfaceView.VISIBLE);

					// retry the flash light after a 1 ms sleep
					if(mCameraView.ChangeFlashLight(true)==false)	{
						try {
							Thread.sleep(1);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						mCameraView.ChangeFlashLight(true);
					}
					// Zeroing the clocks makes onCameraFrame restart FPS and elapsed time on the
					// next frame. Zeroing red_sum_IIR makes Cartoonize reseed the baseline with
					// the next sample, and setChart then swaps in an empty series.
					mNumHeartBeat = 0;
					mPreviousPeakTime = 0;
					mBigHeart = false;
					mHeartBeatStart = true;
					lFrameCount  = 0;
					lMilliStart = 0;
					mTimeStart = 0;
					mFrameNum = 0;
					red_sum_IIR = 0;
					setChart();
				} else {
					// Stopping early uses the beats counted so far, e.g. 10 beats at mTime 10 s
					// gives 10/(10-2)*60 = 75.
					mHeartBeatAvg = (int)(mNumHeartBeat/(mTime-RAMP_UP_TIME)*60);
					textHeartBeatRate.setText(String.valueOf(mHeartBeatAvg));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					String timeStamp = sdf.format(new Date());
					mRenderer.setChartTitle(timeStamp + " Heart Rate: " + String.valueOf(mHeartBeatAvg));
					mRenderer.setChartTitleTextSize(30.0f);
					mChartView.repaint();

					// Clearing the flag stops onCameraFrame from calling Cartoonize on the
					// following frames.
					mHeartBeatStart = false;
					mCameraView.ChangeFlashLight(false);
					mCameraView.setVisibility(SurfaceView.GONE);

					// Reset so that the first high state of the next run counts as a rising edge.
					mPreviousBigHeart = false;

				}
			}
		});

		mTakePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While isTakingPic is set, onCameraFrame returns the last frame untouched;
				// onSavePicture clears the flag before it returns.
				isTakingPic = true;
				onSavePicture();

			}
		});

		mHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help image covers the screen; onBackPressed hides it and brings the buttons
				// back.
				hideButtons();
				mHelpImageView.setScaleType(ScaleType.CENTER_INSIDE);
				mHelpImageView.setVisibility(View.VISIBLE);
			}
		});

		mGalleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chooser opens on the app's folder under Pictures, and the pick comes back in
				// onActivityResult under REQ_PICK_IMAGE.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				Uri uri = Uri.parse(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES).getPath() + "/" + getString(R.string.app_name) + "/");
				intent.setDataAndType(uri, FILE_TYPE);
				startActivityForResult(Intent.createChooser(intent, "Open Folder"), REQ_PICK_IMAGE);
			}
		});
	}

	/**
	 * Any earlier connection is dropped first; the scan itself starts in onMediaScannerConnected
	 * once the new connection is up.
	 */
	private void startScan() {
		Log.d("Connected", "success"+conn);
		if(conn != null) {
			conn.disconnect();
		}
		conn = new MediaScannerConnection(this, this);
		conn.connect();
	}
	/**
	 * The result of scanning SCAN_PATH arrives in onScanCompleted.
	 */
	public void onMediaScannerConnected() {
		Log.d("onMediaScannerConnected", "success"+conn);
		conn.scanFile(SCAN_PATH, FILE_TYPE);
	}
	/**
	 * A non-null URI is opened with a GET_CONTENT intent; the finally block disconnects and clears
	 * conn in every case, so the next startScan begins fresh.
	 */
	public void onScanCompleted(String path, Uri uri) {
		try {
			Log.d("onScanCompleted", uri+"success"+conn);
			if (uri != null) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setData(uri);
				startActivity(intent);
			}
		}
		finally {
			conn.disconnect();
			conn = null;
		}
	}

	/**
	 * Replaces the plotted series with an empty one and resets axes and title, so each run starts
	 * on a blank 0 to 15 s chart that setHeartChart then appends to through mCurrentSeries.
	 */
	public void setChart()	{
		String seriesTitle = "Cardiograph";


		// Skipped on the first call, when no series exists yet.
		if (mCurrentSeries != null)
			mDataset.removeSeries(mCurrentSeries);


		XYSeries series = new XYSeries(seriesTitle);
		mDataset.addSeries(series);
		mCurrentSeries = series;
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(renderer);
		renderer.setPointStyle(PointStyle.CIRCLE);
		renderer.setFillPoints(true);
		renderer.setDisplayChartValues(false);
		renderer.setDisplayChartValuesDistance(10);
		renderer.setColor(Color.RED);


		mCurrentRenderer = renderer;

		// The x range matches setHeartChart's x values, which are seconds after the ramp-up.
		mRenderer.setXAxisMin(0);
		mRenderer.setXAxisMax(MEASURE_PERIOD);
		mRenderer.setZoomButtonsVisible(false);
		// Pan and zoom are off so the measuring window stays fixed on screen.
		mRenderer.setPanEnabled(false, false);
		mRenderer.setClickEnabled(false);
		mRenderer.setZoomEnabled(false, false);
		mRenderer.setShowGridY(true);
		mRenderer.setShowGridX(true);
		mRenderer.setFitLegend(true);
		mRenderer.setShowGrid(true);
		mRenderer.setZoomEnabled(false);
		mRenderer.setExternalZoomEnabled(false);

		// Clears the heart rate title left by the previous run.
		mRenderer.setChartTitle("");
		mRenderer.setChartTitleTextSize(30.0f);
		mChartView.repaint();

		mChartView.repaint();
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Enables the camera view on every resume by feeding SUCCESS to the loader callback.
		mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		super.onResume();
		// The chart view is created here only if onCreate has not already made it.
		if (mChartView == null)	{
			LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
			mChartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);
			layout.addView(mChartView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			if (mDataset.getSeriesCount() > 0) 	{
			}
		} else {
			mChartView.repaint();
		}
		startAppAd.onResume();
	}

	/**
	 * Used when a full-screen image is shown; showButtons undoes it.
	 */
	public void hideButtons()	{
		mTakePictureButton.setVisibility(View.GONE);
		mHeartButton.setVisibility(View.GONE);
		mGalleryButton.setVisibility(View.GONE);
		mHelpButton.setVisibility(View.GONE);
		textHeartBeatRate.setVisibility(View.GONE);
		mChartView.setVisibility(View.GONE);
	}

	public void showButtons()	{
		mTakePictureButton.setVisibility(View.VISIBLE);
		mHeartButton.setVisibility(View.VISIBLE);
		mGalleryButton.setVisibility(View.VISIBLE);
		mHelpButton.setVisibility(View.VISIBLE);
		textHeartBeatRate.setVisibility(View.VISIBLE);
		mChartView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Overlays close in order, the help image and then the picked image, before Back reaches
		// the ad library and the default handling.
		if(mHelpImageView.getVisibility() == View.VISIBLE) {
			mHelpImageView.setVisibility(View.GONE);
			showButtons();
		} else if(mOriginImageView.getVisibility() == View.VISIBLE) {
			mOriginImageView.setVisibility(View.GONE);
			showButtons();
		} else {
			startAppAd.onBackPressed();
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disabling the view stops frame delivery to this activity.
		if (mCameraView != null)
			mCameraView.disableView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Accepts the menu with no items added.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public void onCameraViewStarted(int width, int height) {
		lMilliShotTime = System.currentTimeMillis();

		byteColourTrackCentreHue = new byte[3];

		byteColourTrackCentreHue[0] = (byte) 27;  // hue for skin color
		byteColourTrackCentreHue[1] = (byte) 100; // light    for skin color
		byteColourTrackCentreHue[2] = (byte) 255; // saturated for skin color

		colorRed  = new Scalar(255,0,0,255);
		colorGreen  = new Scalar(0,255,0,255);

		mWidth = width;
		mHeight = height;

		mGray = new Mat();

		mR_temp = new Mat();

		mSize0 = new Size();
		mRgba = new Mat();
		mRgbaTemp = new Mat();
		sMatSize =  new Size();

		displayText = "";
		DisplayMetrics dm =getResources().getDisplayMetrics();
		int densityDpi = dm.densityDpi;
		// e.g. 480 dpi gives 480/240*0.9 = 1.8.
		dTextScaleFactor = (double)densityDpi/240 * 0.9;

		mRgba = new Mat(height, width, CvType.CV_8UC4);
		mRgbaTemp = new Mat(height, width, CvType.CV_8UC4);
		// For 800x480 this is 60 rows by 100 columns; the cast truncates, so 1080 rows give 135.
		mRgba_resize = new Mat((int)(height * RESIZE_RATIO), (int)(width * RESIZE_RATIO), CvType.CV_8UC4);
		mResultBitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		mChannels = new ArrayList<Mat>();

		mR = new Mat((int)(height * RESIZE_RATIO), (int)(width * RESIZE_RATIO), CvType.CV_8UC1);
		mG = new Mat((int)(height * RESIZE_RATIO), (int)(width * RESIZE_RATIO), CvType.CV_8UC1);
		mB = new Mat((int)(height * RESIZE_RATIO), (int)(width * RESIZE_RATIO), CvType.CV_8UC1);
		mA = new Mat((int)(height * RESIZE_RATIO), (int)(width * RESIZE_RATIO), CvType.CV_8UC1);

		mR_temp = new Mat((int)(height * RESIZE_RATIO), (int)(width * RESIZE_RATIO), CvType.CV_8UC1);
		mR = Mat.zeros((int)(height * RESIZE_RATIO), (int)(width * RESIZE_RATIO), CvType.CV_8UC1);
		mG = Mat.zeros((int)(height * RESIZE_RATIO), (int)(width * RESIZE_RATIO), CvType.CV_8UC1);
		mB = Mat.zeros((int)(height * RESIZE_RATIO), (int)(width * RESIZE_RATIO), CvType.CV_8UC1);
		mA = Mat.zeros((int)(height * RESIZE_RATIO), (int)(width * RESIZE_RATIO), CvType.CV_8UC1);
	}

	@Override
	public void onCameraViewStopped() {
		releaseMats();
	}

	/**
	 * Runs when the camera view stops; the mats must not be used again until onCameraViewStarted
	 * reallocates them.
	 */
	public void releaseMats() {
		mRgba.release();
		mRgbaTemp.release();

		mR_temp.release();
		mGray.release();

		mRgba_resize.release();
		mR.release();
		mG.release();
		mB.release();
		mA.release();

	}

	@Override
	public Mat onCameraFrame(Mat inputFrame) {


		// Keeps the frame frozen while a save is in progress.
		if(isTakingPic)	{
			return mRgba; // no changes to mRgba
		}

		// Mirrors around the vertical axis when iCamera is 1.
		if(iCamera ==1) // mirror the image
			Core.flip(inputFrame, inputFrame, 1);

		// Both clocks start on the first frame after launch or after the heart button resets them.
		if (lMilliStart==0)
			lMilliStart = System.currentTimeMillis();

		// Restarts the FPS window after 100 s so mFPS reflects recent frames; lMilliNow still
		// holds the previous frame's time here.
		if(lMilliNow - lMilliStart > 100000)	{
			lMilliStart = System.currentTimeMillis();
			lFrameCount = 0;
		}

		if(mTimeStart==0)
			mTimeStart = System.currentTimeMillis();

		// Processing works on this copy, so the camera's own input Mat is left as delivered.
		inputFrame.copyTo(mRgba);

		sMatSize.width = mRgba.width();
		sMatSize.height=  mRgba.height();

		// Outside a run the raw preview is shown and no pulse data is gathered.
		if(mHeartBeatStart)
			Cartoonize();

		lMilliNow = System.currentTimeMillis();
		++lFrameCount;
		// Average rate over the current window: 60 frames in 2000 ms gives 30 fps.
		mFPS  =  (float) (lFrameCount*1000) /(lMilliNow-lMilliStart);

		// A screen tap from onTouchEvent stamps the time of the next frame.
		if (bShootNow)	{ // user touch mobile during this frame
			lMilliShotTime = System.currentTimeMillis();
			bShootNow = false;
		}

		return mRgba;

	}

	/**
	 * Runs on the UI thread, posted by Cartoonize: it appends one chart point, swaps the heart
	 * icon and counts a beat on state changes, or ends the run once mTime is 15 s past the
	 * ramp-up.
	 */
	public void setHeartChart(){
		// The check uses mTime from before it is refreshed, so the last point plotted can land
		// slightly past 15 s before the next call ends the run.
		if(mTime-RAMP_UP_TIME < MEASURE_PERIOD)	{ // only display 15 seconds
			mTime = (System.currentTimeMillis() - mTimeStart)/1000f;
			// x is seconds after the ramp-up and y the red sum in millions, e.g. 1.2e6 is plotted
			// as 1.2.
			mCurrentSeries.add((float)(mTime-RAMP_UP_TIME), (float)red_sum/1e6f);
			mChartView.repaint();
			// Compares with the state seen at the previous UI update, not the previous frame.
			if(mPreviousBigHeart != mBigHeart)	{
				if(mBigHeart)
					mHeartButton.setImageResource(R.drawable.heart128);
				else
					mHeartButton.setImageResource(R.drawable.heart96);

				// Only low-to-high changes count as beats.
				if((mPreviousBigHeart==false) && (mBigHeart==true))	{
					mNumHeartBeat++;
					// e.g. 6 beats at mTime 6 s gives 6/(6-2)*60 = 90; the text only updates from
					// the fifth beat on.
					mHeartBeatAvg = (int)(mNumHeartBeat/(mTime-RAMP_UP_TIME)*60);
					if(mNumHeartBeat>4) // skip the first 4 beats
						textHeartBeatRate.setText(String.valueOf(mHeartBeatAvg));
				}
				mPreviousBigHeart=mBigHeart;
			}
		} else	{ // end of measurement
			// Same shutdown as the heart button's stop branch, with the title showing the last
			// average.
			mHeartBeatStart = false;

			mCameraView.ChangeFlashLight(false);
			mCameraView.setVisibility(SurfaceView.GONE);
			mPreviousBigHeart = false;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String timeStamp = sdf.format(new Date());
			mRenderer.setChartTitle(timeStamp + " Heart Rate: " + String.valueOf(mHeartBeatAvg));
			mRenderer.setChartTitleTextSize(30.0f);
			mChartView.repaint();
		}
	}

	/**
	 * The thread only posts setHeartChart to the UI thread, because chart and views must be
	 * touched there; each call queues one update.
	 */
	private void runHeartBeatThread()	{
		Thread t = new Thread() {
			public void run() {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setHeartChart();
					}

				});
			}
		};
		t.start();
	}

	/**
	 * Called from onCameraFrame during a run: it turns the frame into a quantized red sum, updates
	 * the smoothed baseline and pulse state, schedules chart updates, and replaces mRgba with a
	 * red-only blocky image.
	 */
	public Mat Cartoonize()	{
		// Frame counter used with SAMPLE_RATE to space out routine chart updates.
		++mFrameNum;
		switch(viewMode) {

		case VIEW_MODE_CARTOON: {
			// mSize0 is empty, so the 1/8 scale factors set the output size.
			Imgproc.resize(mRgba, mRgba_resize, mSize0, RESIZE_RATIO, RESIZE_RATIO, Imgproc.INTER_NEAREST);

			// use only the first channel
			Core.split(mRgba_resize, mChannels);

			// Channel 0 of the camera's RGBA frame is red.
			mR = mChannels.get(0);
			// quantize to steps of 32
			Core.convertScaleAbs(mR, mR_temp, 0.03125, 0);
			// convertScaleAbs rounds and saturates: 200 becomes 6.25, then 6, then 192, and 255
			// becomes 8, then 256 clipped to 255, so each pixel keeps one of nine levels.
			Core.convertScaleAbs(mR_temp, mR, 32.0, 0);

			// With 6000 pixels the sum is at most 6000*255 = 1.53e6.
			red_sum = Core.sumElems(mR).val[0];

			mTime = (System.currentTimeMillis() - mTimeStart)/1000f;

			// Below 30 fps the old value keeps less weight, e.g. 15 fps gives 15/30*0.95 = 0.475.
			if(mFPS<30)	{
				IIR_FACTOR = mFPS/30.0f*IIR_FACTOR_MAX;
			} else	{
				IIR_FACTOR = IIR_FACTOR_MAX;
			}

			// The cast applies to mFPS before the division: 30 fps gives 30/15+1 = 3, and 14.9 fps
			// gives 0+1 = 1.
			SAMPLE_RATE = (int)mFPS/MEASURE_PERIOD + 1;



			// The first sample seeds the baseline; after that, with factor 0.95, a baseline of
			// 1.0e6 and a sample of 1.2e6 give 1.01e6.
			if(red_sum_IIR==0.0)
				red_sum_IIR = red_sum;
			else
				red_sum_IIR = red_sum_IIR*IIR_FACTOR + red_sum*(1-IIR_FACTOR);

			// No pulse decisions are made during the first 2 seconds.
			if(mTime>=RAMP_UP_TIME)	{
				// The state decided for the previous frame. Only this thread writes mBigHeart, so a
				// chart update still waiting on the UI thread cannot make it stale.
				boolean lastBigHeart = mBigHeart;

				// The pulse counts as high whenever the frame's sum is above the baseline.
				if(red_sum>red_sum_IIR) {
					mBigHeart = true;
				}
				else {
					mBigHeart = false;
				}


				// Any edge, rising or falling, is timed from the last accepted edge; the first
				// edge only records its time.
				if(lastBigHeart!=mBigHeart) // changed
				{
					mCurrentPeakTime = mTime;
					if(mPreviousPeakTime==0)
						mPreviousPeakTime = mTime;
					else	{
						mHeartBeatPeriod = mCurrentPeakTime - mPreviousPeakTime;
						// e.g. edges at 3.00 s and 3.10 s: 0.10 is under 0.25, so the new state is
						// flipped back and the earlier time is kept.
						if(mHeartBeatPeriod>=PERIOD_LIMIT)	{
							mPreviousPeakTime = mTime;
						} else {
							mBigHeart = !mBigHeart; // reverse it
						}
					}
				}


				// update on change, otherwise every SAMPLE_RATE frames to reduce data volume
				if (lastBigHeart != mBigHeart || (mFrameNum%SAMPLE_RATE)==0 )
					runHeartBeatThread();

			}


			// only keep mR

			// set to 0
			mG = Mat.zeros((int)(mHeight * RESIZE_RATIO), (int)(mWidth * RESIZE_RATIO), CvType.CV_8UC1);
			// mG, mB and mA share one zeroed Mat, so the merged image keeps only red, with zero
			// alpha.
			mB = mG;
			mA = mG;

			List<Mat> array_to_merge = new ArrayList<Mat>();
			array_to_merge.add(mR);
			array_to_merge.add(mG);
			array_to_merge.add(mB);
			array_to_merge.add(mA);

			Core.merge(array_to_merge, mRgba_resize);

			// Nearest-neighbour upscaling back into mRgba gives 8x8 blocks; onCameraFrame returns
			// this image.
			Imgproc.resize(mRgba_resize, mRgba, mRgba.size(), 0, 0, Imgproc.INTER_NEAREST);

			String.format("%2.4f, %2.4f, %2.1f, %2.2f",(float) (red_sum_IIR/1e6), (float) (red_sum/1e6), (float) mNumHeartBeat, (float)(mHeartBeatPeriod)) ;
		}
		break;

		}
		// Returned unchanged when viewMode is not VIEW_MODE_CARTOON.
		return mRgba;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only flags the tap for onCameraFrame and returns false.
		bShootNow = true;
		return false;
	}

	/**
	 * Encodes at JPEG quality 100; the stream is closed in finally, and a close error is only
	 * logged.
	 */
	private byte[] getBytes(Bitmap bmp) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			return stream.toByteArray();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens a new scanner connection for each call, scans the path with a null MIME type and
	 * disconnects once the scan completes, so a saved file reaches the media store.
	 */
	private void scanFile(final String path) {
		mConnection = new MediaScannerConnection(this,
				new MediaScannerConnection.MediaScannerConnectionClient() {

			@Override
			public void onMediaScannerConnected() {
				Log.d(TAG, "scanning " + path);
				try {
					// A failing scan is only logged.
					mConnection.scanFile(path, null);
				} catch (Exception e) {
					Log.e(TAG , e.getMessage());
				}

			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				Log.d(TAG , "scan complete for " + path + " uri: " + uri);
				mConnection.disconnect();
			}
		});
		mConnection.connect();
	}

	private void showToast(final String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}


	@SuppressLint("SimpleDateFormat")
	public boolean onSavePicture() {
		Log.i(TAG,"onTouch event");


		// External sdcard location
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()) {
			// If the folder cannot be made, the exception is only logged and the save still goes
			// ahead.
			if (! mediaStorageDir.mkdirs()) {
				try {
					throw new CartoonCameraException("failed to create directory");
				} catch (CartoonCameraException e) {
					e.printStackTrace();
				}
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		String mediaFileUri = String.format("%s%sIMG_%s.jpg",
				mediaStorageDir.getAbsolutePath(), File.separator, timeStamp);

		// The chart is rendered to a bitmap, replacing the 800x480 bitmap made in
		// onCameraViewStarted.
		mResultBitmap = mChartView.toBitmap();

		// With nothing to render the user gets a toast and the frame freeze ends.
		if (mResultBitmap == null) {
			showToast("Nothing to save");
			isTakingPic = false;
		} else {

			mFileStore.saveMediaFile(getBytes(mResultBitmap), mSavePictureCallback);
			isTakingPic = false;

		}

		return false;
	}

	@SuppressLint("SimpleDateFormat")
	public void onTakeMyPicture() {
		Log.i(TAG,"onTouch event");
		final String fileName = "";

		if(iCamera==0) // back camera
			mCameraView.takePicture(fileName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only picks that carry a URI are shown; a cancelled pick with no data is ignored.
		if (requestCode == REQ_PICK_IMAGE && data != null && data.getData() != null) {
			Uri uri = data.getData();
			Log.d(TAG, uri.toString());
			showImage(uri);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Decodes in two passes, first reading only the dimensions and then decoding with a sample
	 * size. The stream is reopened because the first pass consumes it, and IOException goes to the
	 * caller.
	 */
	public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {
		Log.v(TAG, "reqWidth: " + reqWidth + " reqHeight: " + reqHeight);
		final ContentResolver cr = context.getContentResolver();

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = cr.openInputStream(uri);
		BitmapFactory.decodeStream(is, null, options);
		is.close();

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		is = cr.openInputStream(uri);
		final Bitmap res = BitmapFactory.decodeStream(is, null, options);
		is.close();

		return res;
	}

	/**
	 * Raises the step until the pixel count is at most 300000; reqWidth and reqHeight are only
	 * logged. e.g. 4000x3000: step 6 gives 3000/6*4000/6 = 333333, step 7 gives 428*4000/7 =
	 * 244571, so 7 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// An image already within the cap keeps step 1, full size.
		int inSampleSize = 1;

		Log.v(TAG, "width: " + width + " height: " + height);

		// shrink until the image has at most 300000 pixels
		while (height / inSampleSize * width / inSampleSize > 300000)
			inSampleSize++;

		Log.v(TAG, "inSampleSize: " + inSampleSize);

		return inSampleSize;
	}

	/**
	 * Reads the MediaStore orientation column of the first row; it returns -1 when the query gives
	 * no cursor or no rows, and closes the cursor in finally.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
				return -1;
			} finally {
				cursor.close();
			}
		}
		return -1;
	}

	private void showImage(Uri uri) {
		// Decoding runs off the UI thread; the result is shown in onPostExecute.
		new DecodeImageTask(this, uri).execute();
	}

	/**
	 * Decodes the picked image in the background against the preview's mWidth and mHeight, rotates
	 * it by the stored orientation and hands it to setOriginImageView on the UI thread.
	 */
	private class DecodeImageTask extends AsyncTask<Void, Void, Bitmap> {
		private Context mContext;
		private Uri mUri;

		public DecodeImageTask(Context context, Uri uri) {
			mContext = context;
			mUri = uri;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			Bitmap bitmap = null;
			try {
				bitmap = decodeSampledBitmapFromUri(mContext, mUri, mWidth, mHeight);

			} catch (IOException e) {
				e.printStackTrace();
				// A null result makes onPostExecute show an error toast.
				return null;
			}

			int orientation = getOrientation(mContext, mUri);
			// Both 0 and -1 leave the bitmap unrotated.
			if (orientation > 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				// Passing true filters the pixels while rotating.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result == null) {
				Toast.makeText(getApplicationContext(), "Error: unable to load image", Toast.LENGTH_LONG).show();
			} else {
				setOriginImageView(result);
			}
		}
	}

	/**
	 * Hides the buttons and preview, shows the bitmap fitted inside the view and attaches a
	 * PhotoViewAttacher for pinch zoom and pan; onBackPressed hides it again.
	 */
	private void setOriginImageView(Bitmap bitmap) {
		hideButtons();
		mOriginBitmap = bitmap;
		mCameraView.setVisibility(SurfaceView.GONE);
		mOriginImageView.setScaleType(ScaleType.CENTER_INSIDE);
		mOriginImageView.setVisibility(View.VISIBLE);
		mOriginImageView.setImageBitmap(bitmap);
		mOriginAttacher = new PhotoViewAttacher(mOriginImageView);
	}

	/**
	 * On success it shows the path and scans the file into the media store; on failure it shows
	 * the error message.
	 */
	private FileStore.Callback mSavePictureCallback = new FileStore.Callback() {

		@Override
		public void onSuccess(byte[] data, String path) {
			showToast("Saved to " + path);
			scanFile(path);
		}

		@Override
		public void onError(FileStore.FileStoreException e) {
			showToast("Error: " + e.getMessage());
		}
	};

	/**
	 * Checked exception that onSavePicture raises and logs when the save folder cannot be created.
	 */
	public static class CartoonCameraException extends Exception {
		public CartoonCameraException(String message) {
			super(message);
		}

		private static final long serialVersionUID = -320930445627116673L;
	}
}
