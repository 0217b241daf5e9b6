/*
 * Builds the activity through create, start, resume and visible, then prints each named view's
 * class and whether it is visible, followed by the rate text. It asserts nothing, so it serves to
 * look at the screen, not to check it.
 */
package com.garvivel.HeartBeatMonitor;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would (create, start, resume) and prints its screen.
 * Run by the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		HeartBeatMonitor activity = Robolectric.buildActivity(HeartBeatMonitor.class).create().start().resume()
				.visible().get();
		String[] names = {"java_surface_view0", "origin_image", "help_image", "takepicture", "gallery", "help",
				"heart", "text", "chart"};
		System.out.println(activity.getString(R.string.app_name) + " screen:");
		for (String name : names) {
			// Ids are looked up by name at run time, so the names array must match the layout's
			// ids.
			View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
			// The name and class are padded to 20 and 22 characters so the output lines up in
			// columns.
			System.out.printf("  %-20s %-22s %s%n", name, view.getClass().getSimpleName(),
					view.getVisibility() == View.VISIBLE ? "visible" : "hidden");
		}
		System.out.println("  rate text: " + ((TextView) activity.findViewById(R.id.text)).getText());
	}
}
