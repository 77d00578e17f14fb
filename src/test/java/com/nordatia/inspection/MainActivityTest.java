package com.nordatia.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startRestoresTheEmailAndOffersSettings() {
		RuntimeEnvironment.getApplication().getSharedPreferences("myData", Context.MODE_PRIVATE).edit()
				.putString("keyEmail", "inspector@example.com").commit();
		MainActivity activity = start();

		assertEquals("inspector@example.com",
				((EditText) activity.findViewById(R.id.etEmail)).getText().toString());
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
	}
}
