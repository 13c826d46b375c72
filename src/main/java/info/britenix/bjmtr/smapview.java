/*
 * Fills the whole screen with a zoomable WebView and loads one station's HTML page from the app's
 * files folder, taking the city and staid extras from the starting intent.
 */
package info.britenix.bjmtr;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/* Shows the map page of one station: assets/smap/<staid>.htm of the city's data. */
public class smapview extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		WebView smapView = new WebView(this);
		smapView.getSettings().setBuiltInZoomControls(true);
		setContentView(smapView);
		// The city code names a folder, so station 3 of bj loads <files>/bj/assets/smap/3.htm.
		File smapFile = new File(getFilesDir() + "/" + bundle.getString("city") + "/assets/smap/" + bundle.getString("staid") + ".htm");
		smapView.loadUrl("file://" + smapFile.getAbsolutePath());
	}
}
