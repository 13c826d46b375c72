/*
 * Checks route searches and the kept data package against the local server that SampleCity starts.
 * Tests move, delete or restore bj/bj_en.zip and stop the server to choose between a server
 * answer, the app's offline lookup and an error. Because downloads run on background threads
 * against the real clock, results are polled with waitFor rather than asserted right after a
 * click.
 */
package info.britenix.bjmtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RouteTest extends SampleCity {
	private File cityPackage() {
		return new File(app.getFilesDir(), "bj/bj_en.zip");
	}

	/**
	 * With no field active, the two taps fill origin and then destination and start the search.
	 * The wait also ends on any dialog, so error outcomes return too.
	 */
	private void route(String ori, String des) throws Exception {
		tapMap(app, "selectStation-" + ori);
		tapMap(app, "selectStation-" + des);
		waitFor(() -> shown(app, R.id.scrRes) || ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void installsCityDataAndUpdatesFromMore() throws Exception {
		assertTrue(cityPackage().isFile());
		assertTrue(new File(app.getFilesDir(), "bj/assets/stations_v5.xml").isFile());
		// With the server stopped, the More button's update must fail: updateManager stays open on
		// errNoConnection and the kept package keeps its size.
		server.stop(0);
		long size = cityPackage().length();
		click(app, R.id.btSCMore);
		updateManager manager = Robolectric.buildActivity(updateManager.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TextView msg = (TextView) ((ViewGroup) manager.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> msg.getText().toString().equals(manager.getString(R.string.errNoConnection)));
		assertFalse(manager.isFinishing());
		assertEquals(size, cityPackage().length());
	}

	@Test
	public void routeFromServerAndOffline() throws Exception {
		// Without the kept package the route is fetched from the server, and the summary reads 4
		// stops with 1 change.
		cityPackage().renameTo(new File(app.getFilesDir(), "kept.zip"));
		route("1", "5");
		assertEquals("Total 4 stops, change 1 times", text(app, R.id.txSummary));
		assertEquals("16 min", text(app, R.id.txTime));
		assertEquals("05:30", text(app, R.id.txFirst));
		assertEquals("23:00", text(app, R.id.txLast));
		assertEquals("Adult ¥6 Concession ¥3", text(app, R.id.txFare));
		assertEquals(" Adult ¥5.5 Student ¥2.75 Concession ¥2.5", text(app, R.id.txFareSJT));
		assertEquals(3, ((TableLayout) app.findViewById(R.id.tbRoute)).getChildCount());

		server.stop(0);
		// With the package restored and the server down, the new destination must be found
		// offline.
		new File(app.getFilesDir(), "kept.zip").renameTo(cityPackage());
		click(app, R.id.desText);
		tapMap(app, "selectStation-4");
		waitFor(() -> text(app, R.id.txSummary).startsWith("Total 3 stops"));
		assertEquals("Change to Line 2", ((TextView) ((ViewGroup) ((TableLayout) app.findViewById(R.id.tbRoute)).getChildAt(1)).getChildAt(2)).getText().toString());
	}

	@Test
	public void noConnectionAndNoRoute() throws Exception {
		server.stop(0);
		File kept = new File(app.getFilesDir(), "kept.zip");
		cityPackage().renameTo(kept);
		route("2", "5");
		assertEquals(app.getString(R.string.errNoConnection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(shown(app, R.id.viewLoading));
		kept.renameTo(cityPackage());
		// The reset clears the previous dialog; otherwise route would return at once on the old
		// errNoConnection.
		ShadowAlertDialog.reset();
		route("1", "6");
		assertEquals(app.getString(R.string.errNoRoute), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(shown(app, R.id.viewLoading));
	}

	@Test
	public void newerRouteWinsOverEarlierDownload() throws Exception {
		cityPackage().delete();
		tapMap(app, "selectStation-1");
		tapMap(app, "selectStation-5");
		Thread.sleep(1000); // the first download's result waits in the main queue
		// the server is busy a while, so the second answer comes after the first result is handled
		server.createContext("/busy", exchange -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) { }
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		// HttpServer's default executor runs exchanges one at a time on a single thread, so the
		// 1.5 s sleep in /busy delays every later request.
		new Thread(() -> {
			try {
				new URL("http://localhost:" + server.getAddress().getPort() + "/busy").openStream().close();
			} catch (IOException e) { }
		}).start();
		// The short pause lets /busy reach the server before the second route request does.
		Thread.sleep(200);
		// performClick without idling keeps the first result queued, so the check passes only if
		// the newer destination wins.
		app.findViewById(R.id.desText).performClick();
		tapMap(app, "selectStation-4");
		waitFor(() -> text(app, R.id.txSummary).startsWith("Total 3 stops"));
	}

	@Test
	public void criteriaAndSwap() throws Exception {
		cityPackage().delete();
		route("1", "5");
		click(app, R.id.btCriteria);
		// Picking the third criterion must redo the search: the last train becomes 23:45 in
		// yellow, and the button shows c2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> text(app, R.id.txLast).equals("23:45"));
		assertEquals(Color.YELLOW, ((TextView) app.findViewById(R.id.txLast)).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) app.findViewById(R.id.txTime)).getCurrentTextColor());
		assertEquals(R.drawable.c2, shadowOf(app.findViewById(R.id.btCriteria).getBackground()).getCreatedFromResId());

		click(app, R.id.btCriteria);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Harbour", text(app, R.id.oriText));
		assertEquals("Lakeside", text(app, R.id.desText));
		waitFor(() -> text(app, R.id.txTime).equals("16 min") && text(app, R.id.txLast).equals("23:00"));
	}

	@Test
	public void resultPanelSwapsStopsAndSlides() throws Exception {
		route("1", "5");
		TableLayout stops = app.findViewById(R.id.tbRoute);
		click(app, R.id.btSWResult);
		assertTrue(shown(app, R.id.scrRes2));
		assertFalse(shown(app, R.id.scrRes1));
		assertEquals(3, stops.getChildCount());
		click(app, R.id.btSWResult);
		assertEquals(5, stops.getChildCount());
		click(app, R.id.btSWResult);
		assertTrue(shown(app, R.id.scrRes1));
		assertFalse(shown(app, R.id.scrRes2));

		RelativeLayout panel = app.findViewById(R.id.scrRes);
		click(app, R.id.btHideResult);
		assertEquals(-panel.getHeight(), ((RelativeLayout.LayoutParams) panel.getLayoutParams()).bottomMargin);
		// A non-zero height keeps the margin check from passing trivially with 0.
		assertTrue(panel.getHeight() > 0);
		click(app, R.id.btShowResult);
		assertEquals(0, ((RelativeLayout.LayoutParams) panel.getLayoutParams()).bottomMargin);
	}

	@Test
	public void backCancelsRouteDownload() throws Exception {
		cityPackage().delete();
		tapMap(app, "selectStation-1");
		tapMap(app, "selectStation-5");
		long now = SystemClock.uptimeMillis();
		// A back press whose down and event times match is a short press. During a download it
		// leaves the summary empty and does not finish the app.
		app.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(app, R.id.txSummary));
		assertFalse(app.isFinishing());
	}
}
