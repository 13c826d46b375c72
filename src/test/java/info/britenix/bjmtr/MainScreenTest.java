package info.britenix.bjmtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private HttpServer server;
	private BriteNixMetro app;

	@Before
	public void setUp() throws Exception {
		server = SampleCity.startServer();
		app = SampleCity.launchInstalled().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void mapAndLineList() {
		WebView map = app.findViewById(R.id.routeMap);
		assertTrue(shadowOf(map).getLastLoadedUrl(), shadowOf(map).getLastLoadedUrl().endsWith("/bj/assets/route_map_v5.htm"));
		LinearLayout lines = app.findViewById(R.id.lineDisp);
		assertEquals(4, lines.getChildCount());
	}
}
