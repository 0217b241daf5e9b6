/*
 * Drives the heart-rate measurement under Robolectric one frame at a time. Each frame advances the
 * fake uptime clock by 40 ms and builds a one-colour camera frame whose red level toggles with a
 * chosen period. It passes the frame to onCameraFrame, joins any threads that call started, and
 * idles the main looper so that posted chart updates land. The tests then read the chart series
 * and title by reflection, together with the heart icon, the rate text and the torch mode. They
 * check the ramp-up, beat counting, the fixed end, an early stop, a lagging UI, fast flicker,
 * frozen frames during a picture, and picture saving.
 */
package com.garvivel.HeartBeatMonitor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
	private static final int FRAME_MS = 40; // 25 frames per second
	private static final int BEAT_MS = 800; // 75 beats per minute
	private HeartBeatMonitor activity;
	private MyJavaCameraView view;
	private ImageButton heart;
	private TextView text;
	private boolean uiLags; // the UI thread runs the posted chart updates after every third frame only
	/**
	 * Counts frames only while uiLags is set, because the short-circuit in frame skips the
	 * increment otherwise; it is used to pick every third frame.
	 */
	private int frames;

	@Before
	public void launchWithBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Robolectric has no camera until one is registered; camera 0 facing back gives the bridge
		// a camera to open.
		ShadowCamera.addCameraInfo(0, info);
		activity = Robolectric.buildActivity(HeartBeatMonitor.class).setup().get();
		view = activity.findViewById(R.id.java_surface_view0);
		heart = activity.findViewById(R.id.heart);
		text = activity.findViewById(R.id.text);
		// The system reports the surface; the bridge then opens the camera.
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
	}

	/** The clock that the activity reads. */
	private static long now() {
		return SystemClock.uptimeMillis();
	}

	private Camera camera() {
		// Reflection reaches the field, which is declared in OpenCV's view class; it stays null
		// until surfaceChanged in the setup opens the camera.
		return ReflectionHelpers.getField(view, "mCamera");
	}

	private XYSeries series() {
		return ReflectionHelpers.getField(activity, "mCurrentSeries");
	}

	private String title() {
		return ReflectionHelpers.<XYMultipleSeriesRenderer>getField(activity, "mRenderer").getChartTitle();
	}

	/** One camera frame FRAME_MS after the last, its red level high for the first half of each period. */
	private Mat frame(int periodMs) throws InterruptedException {
		ShadowSystemClock.advanceBy(Duration.ofMillis(FRAME_MS));
		// With BEAT_MS 800, remainders below 400 give 224 and the rest give 96. For example, 1240
		// ms leaves 440, so that frame is dim.
		int red = now() % periodMs < periodMs / 2 ? 224 : 96;
		Camera.Size size = camera().getParameters().getPreviewSize();
		// The channels are red, 80, 80 and opaque, at the camera's preview size.
		Mat input = new Mat(size.height, size.width, CvType.CV_8UC4, new Scalar(red, 80, 80, 255));
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Mat out = activity.onCameraFrame(input);
		// The activity hands each chart update to a thread of its own that posts it to the UI thread.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t))
				t.join();
		// With uiLags off, the looper runs after every frame. With it on, the looper runs only
		// after frames 3, 6, 9 and so on, so posted updates queue up in between.
		if (!uiLags || ++frames % 3 == 0)
			shadowOf(getMainLooper()).idle();
		return out;
	}

	private Mat feed(double seconds, int periodMs) throws InterruptedException {
		Mat out = null;
		// The loop feeds whole frames until the clock reaches the end. For example, 9 seconds at
		// 40 ms is exactly 225 frames.
		for (long end = now() + (long) (seconds * 1000); now() < end;)
			out = frame(periodMs);
		return out;
	}

	private int rateInTitle() {
		// The whole title must match; group 1 is the rate that follows the date and time.
		Matcher m = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Heart Rate: (\\d+)").matcher(title());
		assertTrue(title(), m.matches());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void measurementChartsBeatsAndEndsAfterFifteenSeconds() throws InterruptedException {
		heart.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		long start = now();
		int beats = 0, icon = 0;
		// The loop runs until the activity hides the camera view. The 20 second bound makes a
		// measurement that never ends fail instead of looping forever.
		while (view.getVisibility() == View.VISIBLE && now() - start < 20000) {
			Scalar mean = Core.mean(frame(BEAT_MS));
			assertTrue(mean.val[0] > 0 && mean.val[1] == 0 && mean.val[2] == 0); // red only
			int shown = shadowOf(heart.getDrawable()).getCreatedFromResId();
			// A beat is counted only on the change to heart128, not for every frame that shows it.
			if (shown != icon && shown == R.drawable.heart128)
				beats++;
			icon = shown;
			if (now() - start < 2000) // the ramp-up never counts
				assertEquals(0, series().getItemCount());
			// the rate waits for the fifth beat
			assertEquals(beats < 5, "0".equals(text.getText().toString()));
		}
		// The end must come 17 to 17.5 seconds after the press, which fits 2 seconds of ramp-up
		// followed by 15 seconds of counting.
		assertTrue("ended " + (now() - start) + " " + title(), now() - start >= 17000 && now() - start < 17500);
		assertTrue(series().getItemCount() > 100);
		assertTrue(beats > 15);
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		int rate = rateInTitle();
		// Beats every 800 ms give 60000 / 800 = 75 per minute; up to 6 either way is accepted.
		assertTrue("rate " + rate, Math.abs(rate - 75) <= 6);
		assertEquals(String.valueOf(rate), text.getText().toString());
	}

	@Test
	public void secondPressStopsEarly() throws InterruptedException {
		heart.performClick();
		// Nine seconds is past the ramp-up and past the fifth beat, but before the measurement
		// would end by itself.
		feed(9, BEAT_MS);
		heart.performClick();
		int rate = rateInTitle();
		// The shorter run is allowed 8 either way instead of 6.
		assertTrue("rate " + rate, Math.abs(rate - 75) <= 8);
		assertEquals(String.valueOf(rate), text.getText().toString());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void beatsCountWhileChartUpdatesLag() throws InterruptedException {
		// Beats must still be counted right when chart updates reach the UI thread only every
		// third frame.
		uiLags = true;
		heart.performClick();
		feed(9, BEAT_MS);
		heart.performClick();
		int rate = rateInTitle();
		assertTrue("rate " + rate, Math.abs(rate - 75) <= 8);
	}

	@Test
	public void changesCloserThanAQuarterSecondAreUndone() throws InterruptedException {
		heart.performClick();
		// An 80 ms period toggles the level every 40 ms frame. The rate must stay positive and at
		// most 120, so not every toggle counts as a beat.
		feed(9, 2 * FRAME_MS); // the red level flips every frame
		int rate = Integer.parseInt(text.getText().toString());
		assertTrue("rate " + rate, rate > 0 && rate <= 120);
	}

	@Test
	public void framesStayWhilePictureIsTaken() throws InterruptedException {
		heart.performClick();
		Mat last = feed(3, BEAT_MS).clone();
		int points = series().getItemCount();
		// The field is set directly; afterwards each frame must equal the last one from before and
		// add no chart points.
		activity.isTakingPic = true;
		Mat out = feed(1, BEAT_MS);
		// Core.norm of the difference is 0 only when every pixel matches the saved clone.
		assertEquals(0, Core.norm(out, last), 0);
		assertEquals(points, series().getItemCount());
	}

	private File pictures() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				activity.getString(R.string.app_name));
	}

	@Test
	public void pictureButtonSavesTheChart() throws Exception {
		heart.performClick();
		feed(4, BEAT_MS);
		heart.performClick();
		// The chart is saved after the measurement has stopped. A JPEG file starts with the bytes
		// FF D8, which is checked below.
		activity.findViewById(R.id.takepicture).performClick();
		File[] files = pictures().listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("IMG_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
		byte[] jpeg = Files.readAllBytes(files[0].toPath());
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
		assertEquals("Saved to " + files[0].getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unwritableFolderGivesError() throws Exception {
		pictures().getParentFile().mkdirs();
		// A plain file stands where the folder should be, so mkdirs can't make it and the write
		// throws.
		pictures().createNewFile(); // a file where the folder should be
		activity.findViewById(R.id.takepicture).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error: "));
	}

	@Test
	public void takePictureWritesTheCameraJpeg() {
		File file = new File(activity.getCacheDir(), "photo.jpg");
		// The test expects the picture callback to have run before takePicture returns: the file
		// exists and the preview is on again.
		view.takePicture(file.getPath());
		assertTrue(file.exists());
		assertTrue(shadowOf(camera()).isPreviewing());
	}
}
