/*
 * Robolectric tests of the activity's screen states. They cover opening a picture through the
 * gallery chooser, the error shown when it can't be read, and the help screen. Back presses undo
 * each state in turn before the activity finishes. launch makes AsyncTask work run on the calling
 * thread and open idles the main looper, so each result is on screen when open returns.
 */
package com.garvivel.HeartBeatMonitor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private HeartBeatMonitor activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(HeartBeatMonitor.class).setup().get();
		// AsyncTask work now runs inline, so anything the activity starts in one has finished
		// before the asserts run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	/** Presses the gallery button and answers the chooser with the file's Uri. */
	private void open(File file) {
		activity.findViewById(R.id.gallery).performClick();
		// The gallery button must start a chooser that wraps a GET_CONTENT request for any image
		// type. Both layers are checked before the result is answered.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The answer is RESULT_OK with the file's Uri as data, as a real picker would return it.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Idling runs whatever the result handling posted to the main thread.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void openedPictureIsSampledDownAndShown() throws IOException {
		File file = new File(activity.getCacheDir(), "big.png");
		// A blank 1000 x 800 PNG, large enough to be sampled down.
		ImageIO.write(new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "png", file);
		open(file);

		assertEquals(View.VISIBLE, visibility(R.id.origin_image));
		// While an opened picture is shown, the heart button is hidden.
		assertEquals(View.GONE, visibility(R.id.heart));
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.origin_image)).getDrawable()).getBitmap();
		// 1000 x 800 is 800000 pixels; halved on each side it is 200000, at most 300000.
		assertEquals(500, shown.getWidth());
		assertEquals(400, shown.getHeight());
	}

	@Test
	public void undecodablePictureGivesError() {
		// Robolectric's bitmaps decode any bytes, so the Uri names a file that is not there.
		open(new File(activity.getCacheDir(), "gone.png"));

		assertEquals("Error: unable to load image", ShadowToast.getTextOfLatestToast());
		// After the failure the main screen stays as it was: there is no picture and the heart is
		// still shown.
		assertEquals(View.GONE, visibility(R.id.origin_image));
		assertEquals(View.VISIBLE, visibility(R.id.heart));
	}

	@Test
	public void helpAndBack() throws IOException {
		activity.findViewById(R.id.help).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.help_image));
		// The help screen hides every control, including the rate text.
		for (int id : new int[] {R.id.heart, R.id.takepicture, R.id.gallery, R.id.help, R.id.text})
			assertEquals(View.GONE, visibility(id));

		// Each back press undoes one state, first help and then the opened picture. Only a press
		// on the main screen finishes the activity.
		activity.onBackPressed();
		assertEquals(View.GONE, visibility(R.id.help_image));
		assertEquals(View.VISIBLE, visibility(R.id.help));

		File file = new File(activity.getCacheDir(), "small.png");
		// A small picture that only serves to reach the picture state.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		open(file);
		activity.onBackPressed();
		assertEquals(View.GONE, visibility(R.id.origin_image));
		assertEquals(View.VISIBLE, visibility(R.id.gallery));
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
