/*
 * Robolectric tests of TitleActivity's start-up and menu. With the default connectivity, the ad
 * view gets its ids and is visible, and the two buttons start CameraActivity and GalleryActivity.
 * With no active network, a caution dialog shows and the ad stays invisible. The options menu
 * shows a single item only once the stored login says connected, and confirming that item empties
 * the preferences.
 */
package com.tellerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import jp.co.nobot.libAdMaker.libAdMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {

	/**
	 * setup() runs create, start, postCreate, resume and visible, so views and any start-up dialog
	 * exist before the assertions.
	 */
	private TitleActivity start() {
		return Robolectric.buildActivity(TitleActivity.class).setup().get();
	}

	@Test
	public void onlineTheAdIsSetUpAndStartedAndTheButtonsOpenTheirScreens() {
		TitleActivity activity = start();
		libAdMaker ad = (libAdMaker) activity.findViewById(R.id.admakerview);
		assertEquals("YOUR_SITE_ID", ad.siteId);
		assertEquals("YOUR_ZONE_ID", ad.zoneId);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// No dialog is expected here because Robolectric's default connectivity reports an active
		// network.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		activity.findViewById(R.id.btnCapture).performClick();
		// getNextStartedActivity removes the intent it returns, so each button's intent is read
		// once, in the order the activities were started.
		assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btnGallery).performClick();
		assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Only the down action is dispatched; the test expects that alone to finish the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineTheCautionDialogShowsAndTheAdStaysOff() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Set before start(), because the assertions right after it expect the offline check to
		// have run during setup.
		shadowOf(cm).setActiveNetworkInfo(null);
		TitleActivity activity = start();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("CAUTION!", shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getText(R.string.no_internet).toString(), shadowOf(dialog).getMessage().toString());
		// INVISIBLE rather than GONE, so the view still takes its space in the layout.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.admakerview).getVisibility());
	}

	@Test
	public void deauthorizeShowsOnlyWhileConnectedAndRemovesTheLogin() {
		ActivityController<TitleActivity> controller = Robolectric.buildActivity(TitleActivity.class).setup();
		TitleActivity activity = controller.get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// A fresh RoboMenu is filled each time so that items from an earlier call don't count;
		// with nothing stored, no item is added.
		assertEquals(0, menu.size());

		SharedPreferences pref = activity.getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE);
		// commit() writes synchronously, so the next onCreateOptionsMenu already sees the
		// connected login.
		pref.edit().putString("oauth_token", "t").putString("oauth_token_secret", "s")
				.putBoolean("connected", true).putString(Const.SCREEN_NAME, "someone").commit();
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals(activity.getText(R.string.auth), menu.getItem(0).getTitle());

		// A true result means the item was handled; it leaves a confirmation dialog whose positive
		// button does the removal.
		assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drained in case the removal is posted to the main looper before it takes effect.
		shadowOf(Looper.getMainLooper()).idle();
		// The whole preference file must end up empty, not just the connected flag cleared.
		assertTrue(pref.getAll().isEmpty());
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Checked with hasVisibleItems, so an item that is kept but hidden also passes.
		assertFalse(menu.hasVisibleItems());
	}
}
