/*
 * Launches the activity once and checks its start state. The checks cover the OpenCV version, the
 * visible controls, the hidden help and picture images, and a chart with one empty red series over
 * an x span of 15. They also cover an enabled camera view, a rate text of 0, and a single log line
 * from the StartApp init.
 */
package com.garvivel.HeartBeatMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launchShowsMainScreen() {
		HeartBeatMonitor activity = Robolectric.buildActivity(HeartBeatMonitor.class).setup().get();

		// The OpenCV Java library on the test classpath must be exactly 4.9.0.
		assertEquals("4.9.0", Core.getVersionString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.java_surface_view0).getVisibility());
		for (int id : new int[] {R.id.heart, R.id.takepicture, R.id.gallery, R.id.help, R.id.text})
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.help_image).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.origin_image).getVisibility());
		LinearLayout chart = activity.findViewById(R.id.chart);
		// The chart layout must hold the chart view as its first child.
		assertTrue(chart.getChildAt(0) instanceof GraphicalView);
		XYMultipleSeriesDataset dataset = ReflectionHelpers.getField(activity, "mDataset");
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(activity, "mRenderer");
		assertEquals(1, dataset.getSeriesCount());
		assertEquals("Cardiograph", dataset.getSeriesAt(0).getTitle());
		assertEquals(0, dataset.getSeriesAt(0).getItemCount());
		assertEquals(Color.RED, renderer.getSeriesRendererAt(0).getColor());
		// Only the span of the x axis is checked, not where it starts.
		assertEquals(15, renderer.getXAxisMax() - renderer.getXAxisMin(), 0);
		// mEnabled belongs to OpenCV's camera view and is read by reflection.
		assertTrue(ReflectionHelpers.<Boolean>getField(activity.findViewById(R.id.java_surface_view0), "mEnabled"));
		assertEquals("0", ((TextView) activity.findViewById(R.id.text)).getText().toString());
		// The StartApp stub logs once per init under this tag, so exactly one entry means the SDK
		// was initialised once at launch.
		assertEquals(1, ShadowLog.getLogsForTag("StartApp").size());
	}
}
