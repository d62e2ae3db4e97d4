/*
 * Covers three screens. On the main screen, clicking layoutStick shows the help overlay and
 * clicking the overlay hides it. The agreement screen shows its text and loads the URL extra into
 * its WebView. Declining finishes without storing consent or starting anything, while agreeing
 * stores "agreement" in the "check" preferences and opens ActivityMain. The main menu's help item
 * opens ActivityHelp.
 */
package com.ixlero.smartstick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixlero.ble.PlayedStick;
import com.ixlero.smartstickonkr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void stickHelpOverlayOpensAndCloses() {
		new PlayedStick();
		ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
		View help = main.findViewById(R.id.layoutStickHelp);
		assertEquals(View.GONE, help.getVisibility());
		main.findViewById(R.id.layoutStick).performClick();
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());
	}

	@Test
	public void agreementShowsTextLoadsUrlAndStoresConsent() {
		Intent intent = new Intent().putExtra("URL", "https://files.example/policy.jpg");
		ActivityAgree agree = Robolectric.buildActivity(ActivityAgree.class, intent).setup().get();
		assertTrue(((TextView) agree.findViewById(R.id.tvAgreement)).getText().toString().startsWith("개인정보 수집"));
		assertEquals("https://files.example/policy.jpg", shadowOf((WebView) agree.findViewById(R.id.webView)).getLastLoadedUrl());

		// Declining finishes the screen, starts nothing and leaves the flag at its default of
		// false.
		agree.findViewById(R.id.btnAgreeNot).performClick();
		assertTrue(agree.isFinishing());
		assertEquals(null, shadowOf(agree).getNextStartedActivity());
		assertFalse(agree.getSharedPreferences("check", Context.MODE_PRIVATE).getBoolean("agreement", false));

		// A new instance is needed because the first one finished.
		agree = Robolectric.buildActivity(ActivityAgree.class, intent).setup().get();
		agree.findViewById(R.id.btnAgree).performClick();
		assertTrue(agree.getSharedPreferences("check", Context.MODE_PRIVATE).getBoolean("agreement", false));
		assertEquals(ActivityMain.class.getName(), shadowOf(agree).getNextStartedActivity().getComponent().getClassName());
		assertTrue(agree.isFinishing());
	}

	@Test
	public void helpOpensFromMainMenu() {
		new PlayedStick();
		ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_help));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityHelp.class.getName(), next.getComponent().getClassName());
		ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, next).setup().get();
		assertTrue(((TextView) help.findViewById(R.id.tvHelpSOS)).getText().toString().startsWith("SOS"));
	}
}
