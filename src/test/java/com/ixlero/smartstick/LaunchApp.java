/*
 * Resolves the launcher activity from the package manager and builds it with the launch intent.
 * Every permission it requests is granted, first in the shadow app and then through the result
 * callback. The main looper is idled so the intro's navigation runs. The screen the intro started
 * is then built with its intent, and print walks its view tree depth first.
 */
package com.ixlero.smartstick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The start: what Android's launcher does, under Robolectric. Opens the manifest's launcher
 * activity, grants its permission request as a user would, lets its navigation run and prints the
 * screen that opened. Run it with the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the launcher component is not an Activity.
		Class<? extends Activity> first = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity intro = Robolectric.buildActivity(first, launcher).setup().get();

		PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
		int[] granted = new int[request.requestedPermissions.length];
		shadowOf(app).grantPermissions(request.requestedPermissions);
		java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		shadowOf(Looper.getMainLooper()).idle();

		// Expects the intro to have started a screen by this point.
		Intent next = shadowOf(intro).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity opened = Robolectric.buildActivity(screen, next).setup().get();
		System.out.println("Opened: " + screen.getSimpleName() + " (" + opened.getTitle() + ")");
		print(opened.getWindow().getDecorView());
	}

	/**
	 * Prints each shown TextView with text, including buttons, which extend TextView. Text is
	 * trimmed, cut to 80 characters plus "..." and put on one line; for example, 100 characters
	 * print as the first 80 followed by "...".
	 */
	static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			String text = ((TextView) view).getText().toString().trim();
			System.out.println("  " + (text.length() > 80 ? text.substring(0, 80) + "..." : text).replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
