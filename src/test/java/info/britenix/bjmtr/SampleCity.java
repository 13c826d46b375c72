package info.britenix.bjmtr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import routeserver.RouteServer;

/* Base of the tests: the stand-in server with the sample city of stubs/data, and the app installed and started as a user does. */
abstract class SampleCity {
	protected HttpServer server;
	protected BriteNixMetro app;

	@Before
	public void setUp() throws Exception {
		server = startServer();
		app = launchInstalled().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static HttpServer startServer() throws Exception {
		String surl = RuntimeEnvironment.getApplication().getString(R.string.surl);
		return RouteServer.start(Integer.parseInt(surl.substring(surl.indexOf(':') + 1)), new File("stubs/data"));
	}

	static Intent launcher() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	// Runs the main looper until cond holds, while background threads do their work.
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			Thread.sleep(20);
		}
		assertTrue("timed out", cond.getAsBoolean());
	}

	// Opens the app with no data: it opens updateManager, which installs the city from the server.
	static ActivityController<BriteNixMetro> launchInstalled() throws Exception {
		// a user who taps the screen is in touch mode, where no view takes the keys' focus
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		ActivityController<BriteNixMetro> main = Robolectric.buildActivity(BriteNixMetro.class, launcher()).setup();
		Intent update = shadowOf(main.get()).getNextStartedActivity();
		final updateManager manager = Robolectric.buildActivity(updateManager.class, update).setup().get();
		waitFor(manager::isFinishing);
		main.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	// A tap on a link of the map page, as its WebViewClient receives it.
	static void tapMap(BriteNixMetro app, String link) {
		WebView map = app.findViewById(R.id.routeMap);
		String url = shadowOf(map).getLastLoadedUrl();
		shadowOf(map).getWebViewClient().shouldOverrideUrlLoading(map, url.substring(0, url.lastIndexOf('/') + 1) + link);
	}

	static void click(BriteNixMetro app, int id) {
		app.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(BriteNixMetro app, int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	static boolean shown(BriteNixMetro app, int id) {
		return app.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
