package com.ixlero.smartstick;

import static org.junit.Assert.assertEquals;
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

	ActivityIntro answer(int result) {
		ActivityIntro intro = Robolectric.setupActivity(ActivityIntro.class);
		PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		java.util.Arrays.fill(results, result);
		if (result == PackageManager.PERMISSION_GRANTED)
			shadowOf(app).grantPermissions(request.requestedPermissions);
		intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		PlayedStick.idle();
		return intro;
	}

	@Test
	public void grantedOpensAgreementFirstThenMain() {
		ActivityIntro intro = answer(PackageManager.PERMISSION_GRANTED);
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(ActivityAgree.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("URL").startsWith("https://"));
		assertTrue(intro.isFinishing());

		app.getSharedPreferences("check", Context.MODE_PRIVATE).edit().putBoolean("agreement", true).commit();
		intro = Robolectric.setupActivity(ActivityIntro.class);
		PlayedStick.idle();
		assertEquals(ActivityMain.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deniedFinishes() {
		ActivityIntro intro = answer(PackageManager.PERMISSION_DENIED);
		assertTrue(intro.isFinishing());
		// the permission request is all that was started
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(intro).getNextStartedActivity().getAction());
	}
}
