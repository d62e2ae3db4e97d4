/*
 * Tests how ActivityIntro handles its permission request. answer() opens the intro, takes its last
 * request, grants the accepted permissions in the shadow app and hands the results to
 * onRequestPermissionsResult. With everything granted, the intro opens the agreement screen with
 * an https URL and finishes. Once the "agreement" flag is stored in the "check" preferences, a new
 * intro goes straight to ActivityMain. Any denial finishes the intro with nothing started beyond
 * the request.
 */
package com.ixlero.smartstick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixlero.ble.PlayedStick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class ActivityIntroTest {
	Application app = RuntimeEnvironment.getApplication();

	/** Answers the request: bluetooth for its first permission, others for the rest. */
	ActivityIntro answer(int bluetooth, int others) {
		ActivityIntro intro = Robolectric.setupActivity(ActivityIntro.class);
		PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		java.util.Arrays.fill(results, others);
		results[0] = bluetooth;
		// Granted results are also granted in the shadow app, so later permission checks agree
		// with the callback.
		for (int i = 0; i < results.length; i++) {
			if (results[i] == PackageManager.PERMISSION_GRANTED)
				shadowOf(app).grantPermissions(request.requestedPermissions[i]);
		}
		// Robolectric shows no permission dialog, so the result callback is called directly with
		// the request's own code.
		intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		// Lets work posted by the callback, such as starting the next screen, run before the test
		// looks.
		PlayedStick.idle();
		return intro;
	}

	@Test
	public void grantedOpensAgreementFirstThenMain() {
		ActivityIntro intro = answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(ActivityAgree.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("URL").startsWith("https://"));
		assertTrue(intro.isFinishing());

		// commit() writes the flag synchronously, before the next intro reads it.
		app.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putBoolean("agreement", true).commit();
		intro = Robolectric.setupActivity(ActivityIntro.class);
		PlayedStick.idle();
		assertEquals(ActivityMain.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deniedFinishes() {
		// Bluetooth granted with location and SMS denied is not enough either
		for (int bluetooth : new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED }) {
			// Every permission after the first is denied; the loop varies only the first.
			ActivityIntro intro = answer(bluetooth, PackageManager.PERMISSION_DENIED);
			assertTrue(intro.isFinishing());
			// the permission request is all that was started
			assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(intro).getNextStartedActivity().getAction());
			// After the request, the queue of started activities is empty.
			assertNull(shadowOf(intro).getNextStartedActivity());
		}
	}
}
