/*
 * Drives the main screen of an app that SampleCity's setUp has freshly installed and launched for
 * each test. Taps on map links, clicks and key presses are each followed by running the main
 * looper. The resulting state is then read straight from views, preferences, dialogs, toasts or
 * started intents.
 */
package info.britenix.bjmtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends SampleCity {
	/**
	 * Dispatches only a key-down whose down time lies heldFor ms before its event time, so the app
	 * sees a press of that length without the test waiting. The looper is then idled so the key's
	 * posted work runs.
	 */
	private void key(int keyCode, long heldFor) {
		long now = SystemClock.uptimeMillis();
		app.dispatchKeyEvent(new KeyEvent(now - heldFor, now, KeyEvent.ACTION_DOWN, keyCode, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mapAndLineList() {
		WebView map = app.findViewById(R.id.routeMap);
		assertTrue(shadowOf(map).getLastLoadedUrl().endsWith("/bj/assets/route_map_v5.htm"));
		LinearLayout lines = app.findViewById(R.id.lineDisp);
		assertEquals(4, lines.getChildCount());
		assertEquals(Color.parseColor("#C23A30"), ((ColorDrawable) lines.getChildAt(0).getBackground()).getColor());

		// The menu key shifts the line list 84 dp to the left, so at density 1.5 its margin is
		// -126 px. Clicking any entry brings the margin back to 0.
		key(KeyEvent.KEYCODE_MENU, 0);
		int dp84 = (int) (84 * app.getResources().getDisplayMetrics().density);
		assertEquals(-dp84, ((RelativeLayout.LayoutParams) app.findViewById(R.id.scrLines).getLayoutParams()).leftMargin);
		lines.getChildAt(1).performClick();
		assertEquals(0, ((RelativeLayout.LayoutParams) app.findViewById(R.id.scrLines).getLayoutParams()).leftMargin);
	}

	@Test
	public void pickOriginAndDestination() {
		tapMap(app, "selectStation-1");
		assertEquals("Lakeside", text(app, R.id.oriText));
		// Clicking a field makes it active, which is shown in red. The back key closes the search
		// view, and the close button returns the field to black.
		click(app, R.id.oriText);
		assertEquals(Color.RED, ((EditText) app.findViewById(R.id.oriText)).getCurrentTextColor());
		click(app, R.id.oriButton);
		assertTrue(shown(app, R.id.searchView));
		key(KeyEvent.KEYCODE_BACK, 0);
		assertFalse(shown(app, R.id.searchView));
		click(app, R.id.btCloseTb);
		assertEquals(Color.BLACK, ((EditText) app.findViewById(R.id.oriText)).getCurrentTextColor());
		click(app, R.id.desButton);
		assertEquals(Color.RED, ((EditText) app.findViewById(R.id.desText)).getCurrentTextColor());
		tapMap(app, "selectStation-2");
		assertEquals("Old Market", text(app, R.id.desText));
	}

	@Test
	public void searchPlacesAndStations() {
		// Empty text lists all four entries, and each setText filters the list at once, with no
		// submit.
		click(app, R.id.btSearch);
		ListView list = app.findViewById(R.id.searchResult);
		assertEquals(4, list.getAdapter().getCount());
		EditText search = app.findViewById(R.id.searchText);
		search.setText("university");
		assertEquals(1, list.getAdapter().getCount());
		search.setText("museum");
		// Picking the first museum result puts the station Old Market into the origin and closes
		// the search view.
		list.performItemClick(null, 0, 0);
		assertFalse(shown(app, R.id.searchView));
		assertEquals("Old Market", text(app, R.id.oriText));
	}

	@Test
	public void favouriteStations() {
		click(app, R.id.btFav);
		assertEquals(app.getString(R.string.msgFavEmpty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		tapMap(app, "selectStation-4");
		click(app, R.id.oriText);
		// The toggle stores the active field's station ID, here 4, as Fav in the city's preference
		// file and switches its own image to favdel. Pressed again for the same station, it leaves
		// an empty string.
		click(app, R.id.btTogFav);
		assertEquals("4", app.getSharedPreferences("briteNixFavbj", 0).getString("Fav", ""));
		assertEquals(R.drawable.favdel, shadowOf(app.findViewById(R.id.btTogFav).getBackground()).getCreatedFromResId());

		// Activating the destination first makes the chosen favourite fill that field.
		click(app, R.id.desText);
		click(app, R.id.btFav);
		ShadowAlertDialog favs = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("University", favs.getItems()[0].toString());
		favs.clickOnItem(0);
		assertEquals("University", text(app, R.id.desText));

		click(app, R.id.btTogFav);
		assertEquals("", app.getSharedPreferences("briteNixFavbj", 0).getString("Fav", ""));
	}

	@Test
	public void nearestStation() {
		// Three presses cover three cases: GPS disabled gives the errNoGPS dialog, and GPS enabled
		// without a fix gives the msgGPSUpdating toast. Once a network location near 39.921,
		// 116.379 is known, University becomes the origin.
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(app, R.id.btNear);
		assertEquals(app.getString(R.string.errNoGPS), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(app, R.id.btNear);
		assertEquals(app.getString(R.string.msgGPSUpdating), ShadowToast.getTextOfLatestToast());

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.921);
		here.setLongitude(116.379);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		click(app, R.id.btNear);
		assertEquals("University", text(app, R.id.oriText));
	}

	@Test
	public void stationMap() {
		tapMap(app, "selectStation-3");
		click(app, R.id.oriText);
		click(app, R.id.btSMap);
		// Building smapview from the very intent the button started shows the station ID reaching
		// the file path.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("3", intent.getStringExtra("staid"));
		smapview page = Robolectric.buildActivity(smapview.class, intent).setup().get();
		// smapview gives its WebView no id, so the view is found as the first child of the content
		// frame.
		WebView view = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/bj/assets/smap/3.htm"));
	}

	@Test
	public void stationTab() {
		tapMap(app, "selectStation-2");
		// While the station tab is open, the mask shows, the show-result button hides, and a map
		// tap replaces the origin.
		click(app, R.id.btSCStation);
		assertTrue(shown(app, R.id.scrSCMask));
		assertFalse(shown(app, R.id.btShowResult));
		assertEquals(R.drawable.sstat, shadowOf(app.findViewById(R.id.oriButton).getBackground()).getCreatedFromResId());
		tapMap(app, "selectStation-5");
		assertEquals("Harbour", text(app, R.id.oriText));
		click(app, R.id.btSCMask);
		assertFalse(shown(app, R.id.scrSCMask));
		assertTrue(shown(app, R.id.btShowResult));
		assertEquals(Color.RED, ((EditText) app.findViewById(R.id.desText)).getCurrentTextColor());
		click(app, R.id.btSCStation);
		click(app, R.id.btSCRoute);
		assertFalse(shown(app, R.id.scrSCMask));
	}

	@Test
	public void adsShowAndHide() {
		assertFalse(shown(app, R.id.ads));
		// idleFor moves the looper's clock three seconds ahead and runs everything posted for that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shown(app, R.id.ads));
		assertTrue(shown(app, R.id.btHideAds));
		click(app, R.id.btHideAds);
		assertFalse(shown(app, R.id.ads));
		assertFalse(shown(app, R.id.btHideAds));
	}

	@Test
	public void backKeyShortAndLong() {
		key(KeyEvent.KEYCODE_BACK, 0);
		assertEquals(app.getString(R.string.msgLongPress), ShadowToast.getTextOfLatestToast());
		assertFalse(app.isFinishing());
		key(KeyEvent.KEYCODE_BACK, 800);
		assertTrue(app.isFinishing());
	}
}
