/*
 * Main screen of a metro route finder. It loads the city's stations and lines from XML, shows an
 * HTML route map in a WebView, and lets the user pick an origin and a destination by tapping the
 * map, searching, choosing a favourite or locating the nearest station. Once both are chosen,
 * loadRoute shows a route at once from a cached file or from the city's zip package, and also
 * starts a network download whose result replaces it later through a Handler. loadRouteXml fills
 * the summary and fare text, and loadRouteStation builds the station table and the routeIds
 * string, which updateMap hands to the map page's JavaScript. The selection fields, the highlight
 * state, the criteria and the station arrays are shared by nearly every method, and the arrays
 * must be filled by loadAllStations (run from onResume) before any station lookup.
 */
package info.britenix.bjmtr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.guohead.sdk.GuoheAdLayout;
import com.guohead.sdk.GuoheAdManager;
import com.guohead.sdk.GuoheAdStateListener;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Registered as a LocationListener by findNear, but the four callbacks are empty, so updates are
 * never acted on here; findNear reads the last known location instead.
 */
public class BriteNixMetro extends Activity implements LocationListener {
	
	/**
	 * Station ID of the chosen origin; the empty string, not null, means none is chosen, and every
	 * check in this class tests length() == 0.
	 */
	private String selectOri = ""; // stationID
	private String selectDes = "";
	/**
	 * Kept in step by hltStation(int), except one branch of selectStation that assigns 0 directly
	 * without moving the toolbar.
	 */
	private int hltStation = 0; // 0 - none, 1 - origin, 2 - destination
	/**
	 * In station mode (1) every pick goes to the origin and routeIds has the form "0,<id>,0".
	 */
	private int selectTab = 0; // 0 = route, 1 = station
	/**
	 * Path of the last route file whose summary had a total; loadRouteStation returns at once
	 * while it is empty.
	 */
	private String xmlFilename = "";
	private final Context context = this;
	/**
	 * When true the route table also lists stations the route only passes through, not just those
	 * with an action.
	 */
	private boolean tbFull = false;
	private LocationManager locationManager = null;
	static String filesdir; 
	/**
	 * Rebuilt by loadAllPOIs each time the search panel opens.
	 */
	private POI[] allPOIs = null;
	/**
	 * Length of the map file last loaded; showMap reloads the WebView only when the file's length
	 * differs from this.
	 */
	private long mapSize = 0;
	/**
	 * Same length check for the station file; set to 0 on a parse failure so the next onResume
	 * parses again.
	 */
	private long lastStationFileSize = 0;
	/**
	 * Space-separated favourite station IDs, persisted under "Fav" in a preferences file named per
	 * city.
	 */
	private String fav = "";
	/**
	 * Comma-separated station IDs sent to the map page; a leading "-" marks an interchange station
	 * and "0" is a filler in station mode.
	 */
	private String routeIds = "";
	/**
	 * Index picked in the criteria dialog (0 to 4); sent with the route request and part of the
	 * cache file name.
	 */
	private int criteria = 0;
	/**
	 * Tells the result list's click handler whether a position refers to the filtered spois array
	 * or to allPOIs.
	 */
	private boolean isSearching = false;
	/**
	 * Route download still pending, or null. handleMessage applies a result only while this is
	 * non-null, so clearing it in the lifecycle methods or on Back drops the result.
	 */
	private Thread downloadThread = null;
	
	/**
	 * These four are set from string resources in preLoad and are static, so they belong to the
	 * class, not to one instance.
	 */
	static String city;
	static String lang;
	static String currency;
	static String surl;
	/**
	 * Read in onCreate; sent with every route request and passed to the station map activity.
	 */
	private String Device_ID;
	
	@Override
    public void onDestroy() {
		// Clearing the pending download makes a late handler message a no-op once the activity is
		// gone.
		downloadThread = null;
		if (locationManager != null) locationManager.removeUpdates(this);
		try {
			// Any Error thrown by the ad library is swallowed so that super.onDestroy still runs.
			GuoheAdManager.finish(this);
		} catch (Error e) {}
		super.onDestroy();
    }
	
	@Override
    protected void onStop() {
		// Same cleanup as onPause: drop the pending download and stop location updates.
		downloadThread = null;
		if (locationManager != null) locationManager.removeUpdates(this);
    	super.onStop();
    }

    @Override
    protected void onPause() {
    	// A download that ends while paused is ignored, because handleMessage needs downloadThread
    	// to be non-null.
    	downloadThread = null;
		if (locationManager != null) locationManager.removeUpdates(this);
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Runs on every resume; it only reparses when the station file's length changed, and opens
    	// the update manager if the file is missing.
    	loadAllStations();
    	MobclickAgent.onResume(this);
    }
    
    protected void preLoad() {
		// Must run before any method that builds a path, URL or preference name from city, lang or
		// surl.
		city = getString(R.string.city);
		surl = getString(R.string.surl);
		lang = getString(R.string.lang);
		currency = getString(R.string.currency);
		// The preference file name includes the city, so each city keeps its own favourites.
		SharedPreferences settings = getSharedPreferences("briteNixFav" + city, Context.MODE_PRIVATE);
		fav = settings.getString("Fav", "");
    }
    
	/* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the analytics agent check for updates on any network, not only Wi-Fi.
		MobclickAgent.setUpdateOnlyWifi(false);
        MobclickAgent.update(this);
        GuoheAdManager.init(getResources().getString(R.string.adsID));
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		// filesdir points to external storage when it is mounted, otherwise to internal storage;
		// the zip package and the station map activity use it, while the station, map and POI
		// files are read from getFilesDir().
		String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
        	filesdir = getFilesDir().getAbsolutePath();
        } else {
        	filesdir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BriteNixMetro/").getAbsolutePath();
        }
		preLoad();
		
		Device_ID = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
		Log.e("briteNix", "Welcome, " + Device_ID);
		// Pixel density factor used to turn density-independent sizes into pixels; at density 2.0,
		// 54 units becomes 108 px.
		dspscale = getResources().getDisplayMetrics().density;
		
		// The hide-ads button stays invisible until onReceiveAd reveals it.
		findViewById(R.id.btHideAds).setVisibility(View.INVISIBLE);
		
		EditText oriText = (EditText)findViewById(R.id.oriText);
		// First tap highlights the origin field; a tap while it is already highlighted opens the
		// station search. The destination field and both buttons below follow the same two-step
		// rule.
		oriText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (hltStation == 1) {
					showSearch();
				} else {
					hltStation(1);
				}
			}
        });
		EditText desText = (EditText)findViewById(R.id.desText);
		desText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (hltStation == 2) {
					showSearch();
				} else {
					hltStation(2);
				}
			}
        });
		
        Button oriButton = (Button)findViewById(R.id.oriButton);
        oriButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (hltStation == 1) {
					showSearch();
				} else {
					hltStation(1);
				}
				
			}
        });
        Button desButton = (Button)findViewById(R.id.desButton);
        desButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (hltStation == 2) {
					showSearch();
				} else {
					hltStation(2);
				}
				
			}
        });

        // Opens a dialog with the criteria list, a cancel button and a swap button.
        Button criteriaButton = (Button)findViewById(R.id.btCriteria);
        criteriaButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		        AlertDialog.Builder alert = new AlertDialog.Builder(context);
		        alert.setTitle(getString(R.string.msgCriteria)); 
		        String[] criterias = context.getResources().getStringArray(R.array.msgCriteriaItem);
		       	alert.setItems(criterias, new DialogInterface.OnClickListener() {
		       		public void onClick(DialogInterface dialog, int whichButton) {
		       			// The tapped index becomes the criteria and picks the matching button
		       			// icon; the switch covers indexes 0 to 4.
		       			criteria = whichButton;
		       			switch (criteria) {
		       			case 0: findViewById(R.id.btCriteria).setBackgroundResource(R.drawable.c0); break;
		       			case 1: findViewById(R.id.btCriteria).setBackgroundResource(R.drawable.c1); break;
		       			case 2: findViewById(R.id.btCriteria).setBackgroundResource(R.drawable.c2); break;
		       			case 3: findViewById(R.id.btCriteria).setBackgroundResource(R.drawable.c3); break;
		       			case 4: findViewById(R.id.btCriteria).setBackgroundResource(R.drawable.c4); break;
		       			}
		       			// Recomputes the route only if both stations are set and differ; see
		       			// loadRouteInfo.
		       			loadRouteInfo();
		       		}
		       	});
		       	
		       	alert.setNeutralButton(getString(R.string.msgCancel), null);
		       	// Swaps the station IDs and the field texts, with tmp holding the old origin text.
		       	// A field whose new ID is empty shows its placeholder: with origin "A" and no
		       	// destination, the origin field shows the origin placeholder and the destination
		       	// field shows "A".
		       	alert.setPositiveButton(getString(R.string.msgSwap), new DialogInterface.OnClickListener() {
		       		public void onClick(DialogInterface dialog, int which) {
		       			String tmp = selectOri;
		       			selectOri = selectDes;
		       			selectDes = tmp;
		       			EditText oriField = (EditText)findViewById(R.id.oriText);
		       			EditText desField = (EditText)findViewById(R.id.desText);
		       			tmp = oriField.getText().toString();
		       			if (selectOri.length() == 0) {
		       				oriField.setText(getString(R.string.msgOrigin));
		       			} else {
		       				oriField.setText(desField.getText().toString());
		       			}
		       			if (selectDes.length() == 0) {
		       				desField.setText(getString(R.string.msgDestination));
			       		} else {
			       			desField.setText(tmp);
			       		}
		       			// Reapplies the colours and toolbar state for the swapped IDs while
		       			// keeping the same field highlighted.
		       			hltStation(hltStation);
		       			loadRouteInfo();
		       		}
		       	});
		       	
				alert.show();
				
			}
        });

        Button hideResultButton = (Button)findViewById(R.id.btHideResult);
        hideResultButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideRouteInfo();
			}
        });
        Button showResultButton = (Button)findViewById(R.id.btShowResult);
        showResultButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showRouteInfo();
			}
        });

        // Cycles three views: summary, then compact station table, then full table with passing
        // stations, then back to the summary with a compact table again.
        Button swapResultButton = (Button)findViewById(R.id.btSWResult);
        swapResultButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				View scrRes1 = findViewById(R.id.scrRes1);
				View scrRes2 = findViewById(R.id.scrRes2);
				Animation anim_in  = new AlphaAnimation(0.0f, 1.0f);
				Animation anim_out = new AlphaAnimation(1.0f, 0.0f);
		        anim_in.setDuration(300);
		        anim_out.setDuration(300);
		        if (scrRes2.getVisibility()==View.GONE) {
					scrRes2.setAnimation(anim_in);
					scrRes2.setVisibility(View.VISIBLE);
					scrRes1.setAnimation(anim_out);
					scrRes1.setVisibility(View.GONE);
		        } else {
		        	// The full-table step is skipped when no route file has loaded yet, so the
		        	// cycle returns straight to the summary.
		        	if (!tbFull && xmlFilename.length() != 0) {
		        		tbFull = true;
		        		loadRouteStation();
		        	} else {
		        		tbFull = false;
		        		loadRouteStation();
						scrRes2.setAnimation(anim_out);
						scrRes2.setVisibility(View.GONE);
						scrRes1.setAnimation(anim_in);
						scrRes1.setVisibility(View.VISIBLE);
		        	}
		        }
			}
        });
        
		Button searchButton = (Button)findViewById(R.id.btSearch);
		searchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showSearch();
			}
		});
		Button closeTbButton = (Button)findViewById(R.id.btCloseTb);
		closeTbButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hltStation(0);
			}
		});
        Button favButton = (Button)findViewById(R.id.btFav);
        favButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectFav();
			}
        });
        Button toggleFavButton = (Button)findViewById(R.id.btTogFav);
        toggleFavButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleFav();
			}
        });
        Button smapButton = (Button)findViewById(R.id.btSMap);
        smapButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showSMapView();
			}
        });
        Button hideAdsButton = (Button)findViewById(R.id.btHideAds);
        hideAdsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideAds();
			}
        });
        Button nearButton = (Button)findViewById(R.id.btNear);
        nearButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				findNear();
			}
        });
        
        
        Button routeTabButton = (Button)findViewById(R.id.btSCRoute);
        routeTabButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectTab(0);
			}
        });
        Button stationTabButton = (Button)findViewById(R.id.btSCStation);
        stationTabButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectTab(1);
			}
        });
        Button moreButton = (Button)findViewById(R.id.btSCMore);
        moreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(BriteNixMetro.this, updateManager.class);
				startActivity(i);
			}
        });
        // Tapping the mask over the station tab returns to route mode and highlights the
        // destination.
        Button maskButton = (Button)findViewById(R.id.btSCMask);
        maskButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectTab(0);
				hltStation(2);
			}
        });
	
		// Full-width, content-height parameters for the ad view added to the footer.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		final LinearLayout footer = (LinearLayout) findViewById(R.id.ads);
		GuoheAdLayout adlayout = new GuoheAdLayout(this);
		adlayout.setListener(new GuoheAdStateListener() {
			@Override
			public void onClick() {
			}

			@Override
			public void onFail() {
				Log.e("", "AD RCV ERR");
			}
			
			@Override
			public void onRefreshAd() {
			}
			
			@Override
			public void onReceiveAd() {
				// While the footer is still hidden, each received ad posts one reveal of the
				// footer and its hide button 3 seconds later.
				if (findViewById(R.id.ads).getVisibility() != View.VISIBLE) {
					final Handler handler = new Handler();
					final Runnable runnable = new Runnable() {
					public void run() {
						findViewById(R.id.ads).setVisibility(View.VISIBLE);
						findViewById(R.id.btHideAds).setVisibility(View.VISIBLE);
						Log.e("", "AD RCV2");
                        handler.removeCallbacks(this);
					}};
					handler.postDelayed(runnable, 3000);
				}
				RelativeLayout rl = (RelativeLayout)findViewById(R.id.scrView);
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)rl.getLayoutParams();
				// Every received ad lifts the main view's bottom edge by 54 density-independent
				// units so the footer does not cover it.
				p.setMargins(0, 0, 0, (int)(54 * dspscale));
				rl.setLayoutParams(p);
				Log.e("", "AD RCV");
			}
		});
		adlayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		footer.addView(adlayout, params);
        
	}
	
	private void hideAds() {
		// Undoes onReceiveAd. A later received ad finds the footer not visible and shows it again
		// after its delay.
		findViewById(R.id.ads).setVisibility(View.GONE);
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.scrView);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)rl.getLayoutParams();
		p.setMargins(0, 0, 0, 0);
		rl.setLayoutParams(p);
		findViewById(R.id.btHideAds).setVisibility(View.INVISIBLE);
	}
	
	private void selectTab(int tb) {
		// Route mode: routeIds becomes "origin,destination" and the highlight goes to the
		// destination if it is empty, else to the origin. With origin "12" and no destination,
		// routeIds is "12," and the destination is highlighted.
		if (tb == 0) {
			Button oriButton = (Button)findViewById(R.id.oriButton);
			oriButton.setBackgroundResource(R.drawable.sorig);
			findViewById(R.id.scrSCMask).setVisibility(View.GONE);
			Button routeTab = (Button)findViewById(R.id.btSCRoute);
			routeTab.setTextColor(Color.rgb(255, 255, 96));
			Button stationTab = (Button)findViewById(R.id.btSCStation);
			stationTab.setTextColor(Color.WHITE);
			routeIds = selectOri + "," + selectDes;
			if (selectDes.length() == 0) {
				hltStation(2);
			} else {
				hltStation(1);
			}
			findViewById(R.id.btShowResult).setVisibility(View.VISIBLE);
		} else if (tb == 1) {
			Button oriButton = (Button)findViewById(R.id.oriButton);
			oriButton.setBackgroundResource(R.drawable.sstat);
			findViewById(R.id.scrSCMask).setVisibility(View.VISIBLE);
			Button stationTab = (Button)findViewById(R.id.btSCStation);
			stationTab.setTextColor(Color.rgb(255, 255, 96));
			Button routeTab = (Button)findViewById(R.id.btSCRoute);
			routeTab.setTextColor(Color.WHITE);
			routeIds = "0," + selectOri + ",0";
			hltStation(1);
			findViewById(R.id.btShowResult).setVisibility(View.INVISIBLE);
		}
		// Any other tb value only records itself and refreshes the map; the map is not scrolled or
		// zoomed here.
		selectTab = tb;
		updateMap(false);
	}
	
	// user controls
	
	private void showRouteInfo() {
		// The panel counts as hidden when its bottom is at or below the display height, which is
		// the state hideRouteInfo leaves it in.
		RelativeLayout view = (RelativeLayout)findViewById(R.id.scrRes);
		Log.e("", view.getBottom() + " " + getWindowManager().getDefaultDisplay().getHeight());
		if (view.getBottom() >= getWindowManager().getDefaultDisplay().getHeight()) {
			// Params built from the old ones keep only width and height, so the bottom alignment
			// rule is added again.
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(view.getLayoutParams());
			// Starts the panel one panel-height lower and moves it to rest, so it appears to slide
			// up.
			Animation anim  = new TranslateAnimation(0, 0, view.getHeight(), 0);
	        anim.setDuration(300);
	        view.setAnimation(anim);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			p.setMargins(0, 0, 0, 0);
			view.setLayoutParams(p);
		}
	}
	
	private void hideRouteInfo() {
		RelativeLayout view = (RelativeLayout)findViewById(R.id.scrRes);
		Log.e("", view.getBottom() + " " + getWindowManager().getDefaultDisplay().getHeight());
		if (view.getBottom() <= getWindowManager().getDefaultDisplay().getHeight()) {
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(view.getLayoutParams());
			Animation anim  = new TranslateAnimation(0, 0, -view.getHeight(), 0);
	        anim.setDuration(300);
	        view.setAnimation(anim);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// A negative bottom margin of the panel's own height pushes it just below the screen
			// edge; the animation starts it from its old position.
			p.setMargins(0, 0, 0, -view.getHeight());
			view.setLayoutParams(p);
		}
	}
	
	private void loadRouteInfo() {
		// Three cases: a missing station only clears the highlight; identical stations highlight
		// the destination for another pick; otherwise the route is loaded and the panel slides in.
		if (selectOri.length() == 0 || selectDes.length() == 0) {
			hltStation(0);
		} else if (selectOri.equals(selectDes)){
			hltStation(2);
		} else {
			hltStation(0);
        	findViewById(R.id.viewLoading).setVisibility(View.VISIBLE);
			loadRoute(selectOri, selectDes);
			showRouteInfo();
		}
	}

	/**
	 * Replaced on every loadRoute call; delivers the download result on the main thread.
	 */
	private Handler mHandler;
	/**
	 * Each loadRoute increments this. A message applies only if its arg1 equals the current value,
	 * so with requests 3 and 4 in flight, a late reply from request 3 is ignored.
	 */
	private int routeRequest = 0;
	
	/**
	 * Starts a network download every time, and in the meantime shows a route from the cache file
	 * or, failing that, from the zip package. When the download ends, the handler reloads the same
	 * file, replacing what was shown.
	 */
	protected void loadRoute(final String ori, final String des) {
		// a download thread renamed to STOP discards its result; the handler takes only the latest request's
		if (downloadThread!=null) downloadThread.setName("STOP");
		final int request = ++routeRequest;
		// The cache keeps one file per origin, destination and criteria; origin "12", destination
		// "34" and criteria 2 give sta_12_34_2.xml.
		File filedir = new File(getCacheDir() + "/tmp/");
		filedir.mkdirs();
		final File routeFile = new File(filedir, "sta_" + ori + "_" + des + "_" + criteria + ".xml");
		downloadThread = new Thread(new Runnable(){
            public void run() {
            	// handleMessage ignores msg.obj and always loads routeFile. If neither the
            	// download nor an earlier cache left the file, the parse fails and loadRouteXml
            	// shows the no-connection dialog.
            	Message msg = new Message();
            	try {
                    URL url = new URL("http://" + surl + "/api/?city=" + city + "&ori=" + ori + "&des=" + des + "&lang=" + lang + "&did=" + Device_ID + "&c=" + criteria);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");
                    // The thread can block up to 60 seconds connecting and 60 more on each read.
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                    conn.connect();
                    
                    InputStream input = conn.getInputStream();
        			byte[] buffer = new byte[1024];
        			int len;
        			// written aside and moved in whole, so a reader of the cached route never sees half a file
        			File part = new File(routeFile.getAbsolutePath() + ".part");
        			OutputStream output = new FileOutputStream(part);
        			while ((len = input.read(buffer)) != -1) {
        				output.write(buffer, 0, len);
        			}
        			output.close();
        			input.close();
        			// The old cached route is removed before the finished part takes its name.
        			if (routeFile.exists()) routeFile.delete();
        			part.renameTo(routeFile);
        			conn.disconnect();
        			msg.obj = routeFile.getAbsolutePath();
                    
            	} catch (MalformedURLException e) { 
            		// On failure a route cached earlier still counts as the result.
            		if (routeFile.exists()) msg.obj = routeFile.getAbsolutePath();
            		else msg.obj = "<error>";
            	} catch (IOException e) {
            		if (routeFile.exists()) msg.obj = routeFile.getAbsolutePath();
            		else msg.obj = "<error>";
            	}
            	// Tags the result with its request number for the check in handleMessage.
            	msg.arg1 = request;
            	// A thread renamed STOP by a newer request or by Back sends nothing.
            	if (!Thread.currentThread().getName().startsWith("STOP")) {
            		mHandler.sendMessage(msg);
            	}
            	
            }
    	});
		// Assigned before the thread starts, so the thread always finds this handler when it
		// sends.
		mHandler = new Handler(){
        	public void handleMessage(Message msg){
        		// Both checks must pass: the download was not cancelled and this is the latest
        		// request.
        		if (downloadThread!=null && msg.arg1 == routeRequest) {
        			loadRouteXml( routeFile.getAbsolutePath() );
        			// Marks no download as pending, so Back goes on to its other actions.
        			downloadThread = null;
        		}
        	}
        };
		// checked before the download starts, as the download writes this same file
		boolean cached = routeFile.exists();
        downloadThread.start();
		
		// A cached route is shown at once; the download still runs and will refresh it.
		if (cached) {
			// load from cache
			loadRouteXml( routeFile.getAbsolutePath() );
			return;
		}
		
		try {
			
			// Package path is filesdir/<city>/<city>_<lang>.zip. If it is missing, the IOException
			// below is only printed and the screen waits for the download.
			ZipFile zipFile = new ZipFile(new File(filesdir + "/" + city + "/", city + "_" + lang + ".zip"), ZipFile.OPEN_READ);

			if (criteria > 0) {
				// A criteria-specific entry lists, for one origin, a line holding a destination ID
				// followed by a line holding that route's XML.
				ZipEntry ze = new ZipEntry("assets/data/" + "sta_" + ori + "_" + criteria + ".xml");
				InputStream is = zipFile.getInputStream(ze);
				// A null stream means no such entry, and the search moves on to the plain entry.
				if (is != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					boolean flagGotRight = false;
			    	String str;
			    	while((str = reader.readLine()) != null)                    
			        {
			    		if (flagGotRight) {
			    			// A following line shorter than 10 characters means this criteria has
			    			// no route, so the loop ends and the plain entry is tried.
			    			if (str.length() < 10) break;
			    			BufferedWriter writer = new BufferedWriter(new FileWriter(routeFile));
			    			writer.write(str);
			    			writer.close();
			    			zipFile.close();
			    			loadRouteXml( routeFile.getAbsolutePath() );
			    			return;
			    		}
				    	// Exact match, so destination "3" does not match a line "34".
				    	if (str.contentEquals(des)) {
				    		flagGotRight = true;
				    	}
			        } 
			    	reader.close();
			    	is.close();
				}
			}
			// no usable entry for this criteria: fall back to the plain route data
			ZipEntry ze = new ZipEntry("assets/data/" + "sta_" + ori + ".xml");
			InputStream is = zipFile.getInputStream(ze);
			// Same format as the criteria entry, but any line after the match is taken as the
			// route.
			if (is != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				boolean flagGotRight = false;
		    	String str;
		    	while((str = reader.readLine()) != null)                    
		        {
		    		if (flagGotRight) {
		    			BufferedWriter writer = new BufferedWriter(new FileWriter(routeFile));
		    			writer.write(str);
		    			writer.close();
		    			zipFile.close();
		    			loadRouteXml( routeFile.getAbsolutePath() );
		    			return;
		    		}
			    	if (str.contentEquals(des)) {
			    		flagGotRight = true;
			    	}
		        } 
		    	reader.close();
		    	is.close();
			}
			zipFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected void loadRouteXml(String filename) {
		// Fills the result panel from a route XML file. The summary's total marks the file valid;
		// without it the no-route dialog appears, and an I/O or parse failure shows the
		// no-connection dialog. Both failures hide the panel and the loading view.
		try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document dom = builder.parse(new File(filename));
            Element root = dom.getDocumentElement();
            NodeList items = null;
            boolean valid = false;
            
            items = root.getElementsByTagName("summary");
            if (items.getLength()>0) {
            	// Child lists include whitespace text nodes; their names match no tag and are
            	// skipped.
            	for (int j=0; j<items.item(0).getChildNodes().getLength(); j++) {
            		String nodeName = items.item(0).getChildNodes().item(j).getNodeName();
            		Node child = items.item(0).getChildNodes().item(j).getFirstChild();
            		if (nodeName.equals("total")) {
            			valid = true;
            			TextView tv = (TextView)findViewById(R.id.txSummary);
            			// total replaces the summary text and interchange appends to it, so the
            			// interchange text survives only if total comes first in the file.
            			tv.setText(getString(R.string.msgSummaryPfx) + " " + child.getNodeValue() + " " + getString(R.string.msgSummarySfx));
            		} else if (nodeName.equals("interchange")) {
            			TextView tv = (TextView)findViewById(R.id.txSummary);
            			if (child.getNodeValue().equals("0")) {
            				// An interchange count of "0" shows the no-interchange message instead
            				// of a count.
            				tv.setText(tv.getText() + " " + getString(R.string.msgNoInterchange));
            			} else {
            				tv.setText(tv.getText() + " " + getString(R.string.msgInterchangePfx) + " " + child.getNodeValue() + " " + getString(R.string.msgInterchangeSfx));
            			}
            		} else if (nodeName.equals("mintime")) {
            			TextView tv = (TextView)findViewById(R.id.txTime);
            			tv.setText(child.getNodeValue());
            		} else if (nodeName.equals("ftrain")){
            			TextView tv = (TextView)findViewById(R.id.txFirst);
            			tv.setText(child.getNodeValue());
            		} else if (nodeName.equals("ltrain")){
            			TextView tv = (TextView)findViewById(R.id.txLast);
            			tv.setText(child.getNodeValue());
            		}
            	}
            }
            items = root.getElementsByTagName("fare");
			((TextView)findViewById(R.id.txFare)).setText("");
			((TextView)findViewById(R.id.txFareSJT)).setText("");
            if (items.getLength()>0) {
            	for (int j=0; j<items.item(0).getChildNodes().getLength(); j++) {
            		String nodeName = items.item(0).getChildNodes().item(j).getNodeName();
            		Node child = items.item(0).getChildNodes().item(j).getFirstChild();
            		// adultsjt and concesjt build the first fare line; adult, student and conce
            		// append to the second.
            		if (nodeName.equals("adultsjt")) {
            			TextView tv = (TextView)findViewById(R.id.txFare);
            			tv.setText(getString(R.string.msgAdult) + " " + currency + child.getNodeValue());
            		} else if (nodeName.equals("student")) {
            			TextView tv = (TextView)findViewById(R.id.txFareSJT);
            			tv.setText(tv.getText() + " " + getString(R.string.msgStudent) + " " + currency + child.getNodeValue());
            		} else if (nodeName.equals("adult")) {
            			TextView tv = (TextView)findViewById(R.id.txFareSJT);
            			tv.setText(tv.getText() + " " + getString(R.string.msgAdult) + " " + currency + child.getNodeValue());
            		} else if (nodeName.equals("conce")) {
            			TextView tv = (TextView)findViewById(R.id.txFareSJT);
            			tv.setText(tv.getText() + " " + getString(R.string.msgConce) + " " + currency + child.getNodeValue());
            		} else if (nodeName.equals("concesjt")) {
            			TextView tv = (TextView)findViewById(R.id.txFare);
            			tv.setText(tv.getText() + " " + getString(R.string.msgConce) + " " + currency + child.getNodeValue());
            		}
            	}
            	// When the file gave no values for the first line, it copies the second, so both
            	// lines show the same text.
            	if (((TextView)findViewById(R.id.txFare)).getText().length() == 0) {
            		((TextView)findViewById(R.id.txFare)).setText(((TextView)findViewById(R.id.txFareSJT)).getText());
            	}
            }
            if (!valid) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(getString(R.string.errNoRoute));
                alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) { }
                });
                alertDialog.show();
                hideRouteInfo();
                findViewById(R.id.viewLoading).setVisibility(View.GONE);
            } else {
            	// Only a valid file is remembered, so the table toggle and loadRouteStation keep
            	// using the last good route.
            	xmlFilename = filename;
            	loadRouteStation();
            	// true makes the map fit and zoom around the route's stations.
            	updateMap(true);
            }
		} catch (IOException | SAXException e) {
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setMessage(getString(R.string.errNoConnection));
            alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) { }
            });
            alertDialog.show();
            hideRouteInfo();
            findViewById(R.id.viewLoading).setVisibility(View.GONE);
        } catch (ParserConfigurationException e) {
        }
	}

	/**
	 * Rebuilds the station table and routeIds from each station element of xmlFilename. Parse
	 * failures are ignored, leaving routeIds empty and the table unchanged, because the table is
	 * only cleared after a successful parse.
	 */
	protected void loadRouteStation() {
		if (xmlFilename.length() == 0) return;
		
		routeIds = "";
		
		try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document dom = builder.parse(new File(xmlFilename));
            Element root = dom.getDocumentElement();
            NodeList staList = null;
            NodeList sta = null;
             
            staList = root.getElementsByTagName("station");
            TableLayout tb = (TableLayout)findViewById(R.id.tbRoute);
            tb.removeAllViews();
            for (int j=0; j<staList.getLength(); j++) {
            	String staid = "";
            	String staName = "";
            	// A station without an action element counts as passed through.
            	String action = "PAS";
            	String line = "";
            	String door = "";
            	sta = staList.item(j).getChildNodes();
        		for (int i=0; i<sta.getLength(); i++) {
        			if (sta.item(i).getNodeName().equals("name")) {
        				staName = sta.item(i).getFirstChild().getNodeValue();
        			} else if (sta.item(i).getNodeName().equals("action")) {
        				action = sta.item(i).getFirstChild().getNodeValue();
        			} else if (sta.item(i).getNodeName().equals("line")) {
        				line = sta.item(i).getFirstChild().getNodeValue();
        			} else if (sta.item(i).getNodeName().equals("staid")) {
        				staid = sta.item(i).getFirstChild().getNodeValue();
        			} else if (sta.item(i).getNodeName().equals("dr")) {
        				door = sta.item(i).getFirstChild().getNodeValue();
        			}
        		}
        		
        		final String staidf = staid;
        		TableRow tr = new TableRow(this);
        		// Tapping a row opens the station map; showSMapView returns at once when the row
        		// had no staid.
        		tr.setOnClickListener(new OnClickListener() {
        			public void onClick(View v) {
        				showSMapView(staidf);
        			}
	        	});
        		
        		TextView ctrDr = new TextView(this);
        		ctrDr.setGravity(Gravity.CENTER);
        		// Door codes L, R, B and U pick their icons; any other value, including none,
        		// picks the default icon.
        		if (door.equals("L")) {
        			ctrDr.setBackgroundResource(R.drawable.dr_l_28);
        		} else if (door.equals("R")) {
            		ctrDr.setBackgroundResource(R.drawable.dr_r_28);
            	} else if (door.equals("B")) {
                	ctrDr.setBackgroundResource(R.drawable.dr_b_28);
                } else if (door.equals("U")) {
                	ctrDr.setBackgroundResource(R.drawable.dr_u_28);
                } else {
                	ctrDr.setBackgroundResource(R.drawable.dr_e_28);
        		}
        		tr.addView(ctrDr);
        		
        		TextView ctrName = new TextView(this);
        		ctrName.setPadding((int)(4 * dspscale), 0, 0, 0);
        		ctrName.setText(staName);
        		ctrName.setGravity(Gravity.CENTER_VERTICAL);
        		ctrName.setTextSize(16);
        		if (!action.equals("PAS")) ctrName.setTextColor(Color.WHITE); 
        		else ctrName.setTextColor(Color.LTGRAY); 
        		tr.addView(ctrName);
        		TextView ctrAction = new TextView(this);
        		ctrAction.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        		// Passing, boarding and arrival stations add their ID; an interchange adds its ID
        		// with a "-" prefix. Stations 5 TAK, 6 PAS, 7 EXC and 8 ARR give ",5,6,-7,8",
        		// trimmed below to "5,6,-7,8". An unknown action adds nothing and shows no text.
        		if (action.equals("PAS")) {
        			ctrAction.setTextColor(Color.LTGRAY);
        			routeIds += "," + staid;
        		} else {
        			ctrAction.setTextColor(Color.WHITE); 
        			if (action.equals("EXC")) {
        				ctrAction.setText(getString(R.string.msgTransfer) + " " + line);
        				routeIds += ",-" + staid;
        			} else if (action.equals("TAK")) {
        				ctrAction.setText(getString(R.string.msgTake) + " " + line);
        				routeIds += "," + staid;
        			} else if (action.equals("ARR")) {
        				ctrAction.setText(getString(R.string.msgDestination));
        				routeIds += "," + staid;
        			}
        		}
        		ctrAction.setTextSize(16);
        		tr.addView(ctrAction);
        		
        		// Passing stations always go into routeIds for the map, but appear as rows only in
        		// the full table.
        		if (!action.equals("PAS") || tbFull)
        			tb.addView(tr, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Drops the leading comma left by the first append.
            if (routeIds.length() > 1) routeIds = routeIds.substring(1);
            Log.e("RID", routeIds);
            showResult();
		} catch (IOException e) {
        } catch (SAXException e) {
        } catch (ParserConfigurationException e) {
        }
	}
	
	protected void showResult() {
		// Shows in yellow the value that matches the criteria: 0 time, 1 summary, 2 last train, 3
		// first train. Criteria 4 has no case, so the colours stay as the previous call left them.
		switch (criteria) {
        case 0:
        	TextView txTime0 = (TextView)findViewById(R.id.txTime);
			txTime0.setTextColor(Color.YELLOW); 
			TextView txSummary0 = (TextView)findViewById(R.id.txSummary);
			txSummary0.setTextColor(Color.WHITE); 
			TextView txFirst0 = (TextView)findViewById(R.id.txFirst);
			txFirst0.setTextColor(Color.WHITE); 
			TextView txLast0 = (TextView)findViewById(R.id.txLast);
			txLast0.setTextColor(Color.WHITE); 
        	break;
        case 1:
        	TextView txTime1 = (TextView)findViewById(R.id.txTime);
			txTime1.setTextColor(Color.WHITE); 
			TextView txSummary1 = (TextView)findViewById(R.id.txSummary);
			txSummary1.setTextColor(Color.YELLOW); 
			TextView txFirst1 = (TextView)findViewById(R.id.txFirst);
			txFirst1.setTextColor(Color.WHITE); 
			TextView txLast1 = (TextView)findViewById(R.id.txLast);
			txLast1.setTextColor(Color.WHITE); 
        	break;
        case 2:
        	TextView txTime2 = (TextView)findViewById(R.id.txTime);
			txTime2.setTextColor(Color.WHITE); 
			TextView txSummary2 = (TextView)findViewById(R.id.txSummary);
			txSummary2.setTextColor(Color.WHITE); 
			TextView txFirst2 = (TextView)findViewById(R.id.txFirst);
			txFirst2.setTextColor(Color.WHITE); 
			TextView txLast2 = (TextView)findViewById(R.id.txLast);
			txLast2.setTextColor(Color.YELLOW); 
        	break;
        case 3:
        	TextView txTime3 = (TextView)findViewById(R.id.txTime);
			txTime3.setTextColor(Color.WHITE); 
			TextView txSummary3 = (TextView)findViewById(R.id.txSummary);
			txSummary3.setTextColor(Color.WHITE); 
			TextView txFirst3 = (TextView)findViewById(R.id.txFirst);
			txFirst3.setTextColor(Color.YELLOW); 
			TextView txLast3 = (TextView)findViewById(R.id.txLast);
			txLast3.setTextColor(Color.WHITE); 
        	break;
		}
		// Swaps the station selection panel for the result panel and ends the loading indicator.
		findViewById(R.id.scrSel).setVisibility(View.INVISIBLE);
    	findViewById(R.id.scrRes).setVisibility(View.VISIBLE);
    	findViewById(R.id.viewLoading).setVisibility(View.GONE);
	}
	
	/**
	 * Stays 1 until onCreate reads the display density.
	 */
	private float dspscale = 1;
	
	private void showToolbar() {
		RelativeLayout view = (RelativeLayout)findViewById(R.id.scrToolbar);
		Log.e("", view.getBottom() + " " + getWindowManager().getDefaultDisplay().getHeight());
		// The toolbar counts as hidden while its top is at or above the screen top. It moves down
		// to 48 units from the top, animating from 96 units higher; at density 1.5 that is a 72 px
		// margin and a start 144 px up.
		if (view.getTop() <= 0) {
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(view.getLayoutParams());
			p.addRule(RelativeLayout.CENTER_HORIZONTAL);
			Animation anim  = new TranslateAnimation(0, 0, -96 * dspscale, 0);
	        anim.setDuration(600);
	        view.setAnimation(anim);
			p.setMargins(0, (int)(48 * dspscale), 0, 0);
			view.setLayoutParams(p);
		}
	}
	
	private void hideToolbar() {
		RelativeLayout view = (RelativeLayout)findViewById(R.id.scrToolbar);
		Log.e("", view.getBottom() + " " + getWindowManager().getDefaultDisplay().getHeight());
		if (view.getTop() >= 0) {
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(view.getLayoutParams());
			p.addRule(RelativeLayout.CENTER_HORIZONTAL);
			Animation anim  = new TranslateAnimation(0, 0, 96 * dspscale, 0);
	        anim.setDuration(600);
	        view.setAnimation(anim);
			// A negative top margin of 48 units pushes the toolbar above the screen.
			p.setMargins(0, -(int)(48 * dspscale), 0, 0);
			view.setLayoutParams(p);
		}
	}
	
	// 0 - unselect
	// 1 - origin 
	// 2 - destination
	protected void hltStation(int hlt) {
		// The highlighted field turns red, the other turns black if it holds a station or light
		// grey if it shows its placeholder. The favourite and map buttons reflect the highlighted
		// station and are shown disabled when it is empty; 0 clears the highlight and hides the
		// toolbar.
		EditText oriField = (EditText)findViewById(R.id.oriText);
		EditText desField = (EditText)findViewById(R.id.desText);
		Button btFav = (Button)findViewById(R.id.btTogFav);
		Button btSMap = (Button)findViewById(R.id.btSMap);
		if (hlt == 1 ) {
			oriField.setTextColor(Color.RED);
			if (selectDes.length() == 0) {
				desField.setTextColor(Color.LTGRAY);
			} else {
				desField.setTextColor(Color.BLACK);
			}
			if (selectOri.length() == 0) {
				btFav.setBackgroundResource(R.drawable.favadddis);
				btSMap.setBackgroundResource(R.drawable.smapdis);
			} else {
				if (isInFav(selectOri)) {
					btFav.setBackgroundResource(R.drawable.favdel);
				} else {
					btFav.setBackgroundResource(R.drawable.favadd);
				}
				btSMap.setBackgroundResource(R.drawable.smap);
			}
			showToolbar();
		} else if (hlt == 2 ) {
			if (selectOri.length() == 0) {
				oriField.setTextColor(Color.LTGRAY);
			} else {
				oriField.setTextColor(Color.BLACK);
			}
			desField.setTextColor(Color.RED);
			if (selectDes.length() == 0) {
				btFav.setBackgroundResource(R.drawable.favadddis);
				btSMap.setBackgroundResource(R.drawable.smapdis);
			} else {
				if (isInFav(selectDes)) {
					btFav.setBackgroundResource(R.drawable.favdel);
				} else {
					btFav.setBackgroundResource(R.drawable.favadd);
				}
				btSMap.setBackgroundResource(R.drawable.smap);
			}
			showToolbar();
		} else {
			if (selectOri.length() == 0) {
				oriField.setTextColor(Color.LTGRAY);
			} else {
				oriField.setTextColor(Color.BLACK);
			}
			if (selectDes.length() == 0) {
				desField.setTextColor(Color.LTGRAY);
			} else {
				desField.setTextColor(Color.BLACK);
			}
			hideToolbar();
		}
		hltStation = hlt;
	}
	
	protected void selectStation(String staid) {
		// Route to the origin when the origin is empty and the destination is not highlighted,
		// when the origin is highlighted, or always in station mode.
		if ( (selectOri.length() == 0 && hltStation != 2) || hltStation == 1 || selectTab == 1 ) {
			selectOri = staid;
			EditText tv = (EditText)findViewById(R.id.oriText);
			// The ID must be in allStationsIndex, since its Integer result is unboxed.
			tv.setText(allStations[allStationsIndex.get(selectOri)].staDispName());
			// With a destination already set in route mode, picking an origin computes the route
			// at once.
			if (selectDes.length() > 0 && selectTab == 0 ) {
				routeIds = staid + ","+ selectDes;
				loadRouteInfo();
			} else {
				if (hltStation == 1 || selectTab == 1) {
					if (selectTab == 0) {
						routeIds = staid;
						hltStation(2);
					} else {
						routeIds = "0," + staid + ",0";
						hltStation(1);
					}
				} else {
					// First pick with nothing highlighted: the origin is filled, and the highlight
					// is cleared by assignment without moving the toolbar.
					routeIds = staid;
					hltStation = 0;
					tv.setTextColor(Color.BLACK);
				}
			}
		} else if (selectDes.length() != 0 && hltStation != 2){
			selectOri = staid;
			selectDes = "";
			routeIds = staid;
			EditText tv = (EditText)findViewById(R.id.oriText);
			tv.setText(allStations[allStationsIndex.get(selectOri)].staDispName());
			EditText desField = (EditText)findViewById(R.id.desText);
			desField.setText(getString(R.string.msgDestination));
			hltStation(0);
			desField.setTextColor(Color.LTGRAY);
		} else {
			// Otherwise the pick is the destination. With origin "12", no destination and nothing
			// highlighted, picking "34" lands here, makes routeIds "12,34" and loads the route.
			selectDes = staid;
			routeIds += "," + staid;
			EditText tv = (EditText)findViewById(R.id.desText);
			tv.setText(allStations[allStationsIndex.get(selectDes)].staDispName());
			if (selectOri.length() == 0) {
				hltStation(1);
    		} else {
    			loadRouteInfo();
    		}
		}
		// Only station mode fits the map here; in route mode loadRouteXml does the fitting once
		// the route arrives.
		updateMap(selectTab == 1);
	}
	
	protected void showMap() {
    	// Read from internal storage; the WebView reloads only when the file exists and its length
    	// differs from the last load.
    	File mapFile = new File(getFilesDir() + "/" + city + "/assets/" + "route_map_v5.htm");
    	Log.e("Route Map", mapFile.length() + "");
    	if(mapFile.exists() && mapFile.length() != mapSize) {
    		WebView mapView = (WebView)findViewById(R.id.routeMap);
	        mapView.getSettings().setJavaScriptEnabled(true);
	        mapView.getSettings().setUseWideViewPort(true);
	        mapView.getSettings().setBuiltInZoomControls(true);
	        mapView.setWebViewClient(new WebViewClient(){
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                // Links are commands from the map page: text after "selectStation-" is a
	                // station ID, so a URL ending "selectStation-34" selects "34". Any URL
	                // containing "GO" starts the route search, and other URLs load normally
	                // because the method returns false.
	                boolean flagHandled = true;
	                String fstr = "selectStation-";
	                if (url.contains(fstr)) {
	                	String staid = url.substring(url.indexOf(fstr)+fstr.length(),url.length());
	                	selectStation(staid);
	                } else {
			            fstr = "GO";
	                	if (url.contains(fstr)) {
	                		loadRouteInfo();
	                	} else flagHandled = false;
		            }
	                return flagHandled;
	            }
	        });
			mapView.loadUrl("file://" + mapFile.getAbsolutePath());
	    	mapSize = mapFile.length(); 
	        // Opens the map at 40 percent scale.
	        mapView.setInitialScale(40); 
    	}
	}
	
	protected void updateMap(boolean scrollTo) {
		WebView mapView = (WebView)findViewById(R.id.routeMap);
		// Hands routeIds to the page behind a "#" and asks it to redraw the selected stations.
		mapView.loadUrl( "javascript:setSSURL('#" + routeIds + "')" );
		mapView.loadUrl( "javascript:displayStation()" );
		if (scrollTo) {
			// Sentinels: if no listed station is known, min stays above max and the fitting is
			// skipped.
			float minX = 99999;
			float minY = 99999;
			float maxX = -1;
			float maxY = -1;
			// Fits the view to the route's stations: bounding box of their map coordinates, 100
			// units of padding on each side, scroll to the centre, then zoom in steps. Stations at
			// x 200 and 600, y 300 and 500 give a box of 100 to 700 by 200 to 600; a 480 by 800
			// view gives a target scale of min(0.8, 2.0) = 0.8.
			for (String staid: routeIds.split(",")) {
				// Removes the interchange marker so the ID matches the index.
				if (staid.startsWith("-")) staid = staid.replace("-", "");
				// Skips the "0" fillers of station mode, empty items and IDs missing from the
				// index.
				if (staid != null && staid.length()!=0 && !staid.equals("0") && allStationsIndex.get(staid) != null) {
					Station sta = allStations[allStationsIndex.get(staid)];
					if (sta != null) {
						if (sta.mapX < minX) minX = sta.mapX;
						if (sta.mapY < minY) minY = sta.mapY;
						if (sta.mapX > maxX) maxX = sta.mapX;
						if (sta.mapY > maxY) maxY = sta.mapY;
					}
				}
			}
			if (minX <= maxX && minY <= maxY) {
				minX -= 100;
				maxX += 100;
				minY -= 100;
				maxY += 100;
				// Centre in map units times the current scale, minus half the view, gives the
				// scroll offset for the centre.
				mapView.scrollTo((int)(mapView.getScale() * (minX + maxX) / 2 - mapView.getWidth() / 2), (int)(mapView.getScale() * (minY + maxY) / 2 - mapView.getHeight() / 2));
				float tarScale = Math.min(mapView.getWidth()/(maxX - minX), mapView.getHeight()/(maxY - minY));
				// Station mode always targets scale 1, whatever the box size.
				if (selectTab == 1) tarScale = 1;
				int zi = 0;
				// Each direction takes at most 8 zoom steps and stops once the scales are within a
				// factor of 1.2.
				while (zi < 8 && tarScale/mapView.getScale() > 1.2) {
					mapView.zoomIn();
					zi++;
				}
				zi = 0;
				while (zi < 8 && mapView.getScale()/tarScale > 1.2) {
					mapView.zoomOut();
					zi++;
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	protected void findNear() {
		
		// Network updates are requested only on the first call; removing updates first keeps the
		// listener from being registered twice.
		if (locationManager == null) {
	    	this.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    	locationManager.removeUpdates(this);
	    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
	                60000,
	                50, this);
		}
    	    	
		// last known position: network first, then GPS
	    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	     
        // With no network fix, listening switches to GPS and its last fix is tried.
        if (location == null) {
        	locationManager.removeUpdates(this);
	    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
	                60000,
	                50, this);
        	location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
		          
        if (location != null){
        	float lat = (float) location.getLatitude();
            float lng = (float) location.getLongitude();
            double mindist = 99999;
            int mini = -1;
            // Stops at the first null slot, since loadAllStations leaves trailing nulls when it
            // skips duplicate IDs.
            for(int i=0;i<allStations.length && allStations[i] != null;i++){
            	// Stations with a zero latitude or longitude have no position and are skipped.
            	if (allStations[i].mapLat != 0 && allStations[i].mapLng != 0) {
            		// Squared difference in degrees, with no distance correction. A station at
            		// (31.20, 121.40) and a user at (31.21, 121.42) give 0.0001 + 0.0004 = 0.0005;
            		// the 99999 start lets any positioned station win.
            		double dist = (allStations[i].mapLat - lat) * (allStations[i].mapLat - lat) + (allStations[i].mapLng - lng) * (allStations[i].mapLng - lng);
            		if (dist < mindist) {
            			mini = i; mindist = dist;
            			Log.e("", dist + ""); 
            		}
            	}
            }
            if (mini >= 0) selectStation(allStations[mini].staID);
        } else {
        	final String msggps = getString(R.string.errNoGPS);
        	final String msgtype = getString(R.string.errNoGPSTitle);
        	// No fix at all: a dialog when GPS is off, otherwise a toast saying a fix is on its
        	// way.
        	if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	            alertDialog.setTitle(msgtype);
	            alertDialog.setMessage(msggps);
	            alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int which) { }
	            });
	            alertDialog.show();
        	} else {
        		Toast.makeText(this, getString(R.string.msgGPSUpdating), Toast.LENGTH_SHORT).show();
        	}
        }
	}
	
	protected void loadAllStations() {
		// Reparses only when the file's length differs from the last successful load.
		File stationFile = new File(getFilesDir() + "/" + city + "/assets/stations_v5.xml");
    	if (!stationFile.exists()) {  // no data file yet: open the update manager
    		Intent i = new Intent();
			i.setClass(this, updateManager.class);
			startActivity(i);
    	} else if (stationFile.length() != lastStationFileSize) {
    		// The length is recorded before parsing and reset to 0 on a read or parse failure, so
    		// the next resume tries again.
    		lastStationFileSize = stationFile.length();
    		Log.e("BriteNix", "Station File: " + stationFile.exists());
			try {
	            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	            DocumentBuilder builder = builderFactory.newDocumentBuilder();
	            Document dom = builder.parse(stationFile);
	            Element root = dom.getDocumentElement();
	            NodeList items = null;
	            
	            items = root.getElementsByTagName("station");
                // The array is sized to the element count, but duplicate IDs are skipped, so
                // filled slots are 0 to countlines-1 and any rest stay null.
                allStations = new Station[items.getLength()];
                allStationsIndex = new Hashtable<String, Integer>();
                int countlines = 0;
                for (int j=0; j<items.getLength(); j++) {
                	NodeList sta = items.item(j).getChildNodes();
                	Station newsta = new Station();
            		for (int i=0; i<sta.getLength(); i++) {
            			String nodeName = sta.item(i).getNodeName();
            			if (nodeName.equals("staid")) {
            				newsta.staID = sta.item(i).getFirstChild().getNodeValue();
            			} else if (nodeName.equals("name")) {
            				newsta.staName = sta.item(i).getFirstChild().getNodeValue();
            			} else if (nodeName.equals("sname")) {
	        				newsta.staFullName = sta.item(i).getFirstChild().getNodeValue();
	        			} else if (nodeName.equals("mapx")) {
	        				// Map coordinates are parsed as floats and truncated, so "123.7"
	        				// becomes 123.
	        				newsta.mapX = (int)Float.parseFloat( sta.item(i).getFirstChild().getNodeValue() );
	        			} else if (nodeName.equals("mapy")) {
	        				newsta.mapY = (int)Float.parseFloat( sta.item(i).getFirstChild().getNodeValue() );
	        			} else if (nodeName.equals("mapx2")) {
	        				newsta.mapX2 = (int)Float.parseFloat( sta.item(i).getFirstChild().getNodeValue() );
	        			} else if (nodeName.equals("mapy2")) {
	        				newsta.mapY2 = (int)Float.parseFloat( sta.item(i).getFirstChild().getNodeValue() );
	        			} else if (nodeName.equals("lat")) {
	        				newsta.mapLat = Float.parseFloat( sta.item(i).getFirstChild().getNodeValue() );
	        			} else if (nodeName.equals("lng")) {
	        				newsta.mapLng = Float.parseFloat( sta.item(i).getFirstChild().getNodeValue() );
	        			} else if (nodeName.equals("pos")) {
	        				newsta.dispPos = Integer.parseInt( sta.item(i).getFirstChild().getNodeValue() );
	        			}
            		}
            		// The first station with a given ID wins; the index maps that ID to its array
            		// slot.
            		if (!allStationsIndex.containsKey(newsta.staID)) {
            			allStations[countlines] = newsta;
	        			allStationsIndex.put(newsta.staID, countlines);
	        			countlines++;
            		}
                }
                
                items = root.getElementsByTagName("line");
                allLines = new Line[items.getLength()];
                for (int j=0; j<items.getLength(); j++) {
                	NodeList linei = items.item(j).getChildNodes();
                	Line newline = new Line();
            		for (int i=0; i<linei.getLength(); i++) {
            			if (linei.item(i).getNodeName().equals("lname")) {
            				newline.lineName = linei.item(i).getFirstChild().getNodeValue();
            			} else if (linei.item(i).getNodeName().equals("color")) {
            				newline.dispColor = linei.item(i).getFirstChild().getNodeValue();
            			}
            		}
            		allLines[j] = newline;
                }
                
                Log.e("Stations #:", allStationsIndex.size() + " Line #: " + allLines.length);  
                
                LinearLayout rl = (LinearLayout)findViewById(R.id.lineDisp);
                rl.removeAllViews();
                for (int i=0; i<allLines.length && allLines[i]!=null; i++) {
                	Button bt = new Button(this);
                	bt.setText(allLines[i].lineName);
                	int c;
                	try {
                		// Line colours are stored without "#"; an unparsable value falls back to
                		// light grey.
                		c = Color.parseColor("#" + allLines[i].dispColor);
                	} catch (Exception e) {
                		c = Color.LTGRAY;
                	}
                	// Light colours get black text: yellow (255,255,0) sums to 510 and gets black,
                	// red (255,0,0) sums to 255 and gets white.
                	if ((Color.red(c)+Color.green(c)+Color.blue(c)) > 460) bt.setTextColor(Color.BLACK); 
                	else  bt.setTextColor(Color.WHITE); 
                	bt.setBackgroundColor(c);
                	bt.setGravity(Gravity.CENTER);
                	bt.setOnClickListener(new OnClickListener() {
			        	public void onClick(View v) {
			        		toggleLines();
			        	}
					});
                	rl.addView(bt);
                }
                // A transparent 40-unit button below the line list also toggles the panel.
                Button bt = new Button(this);
            	bt.setBackgroundColor(Color.TRANSPARENT);
            	bt.setHeight((int)(40 * dspscale));
            	bt.setOnClickListener(new OnClickListener() {
		        	public void onClick(View v) {
		        		toggleLines();
		        	}
				});
            	rl.addView(bt);
    
			} catch (IOException | SAXException e) {
				lastStationFileSize = 0;
	        } catch (ParserConfigurationException e) {
	        }
			
			// Runs after every reparse attempt, so a changed map file is picked up along with the
			// station file.
			showMap();
		}
	}
	
	private void toggleLines() {
		ScrollView view = (ScrollView)findViewById(R.id.scrLines);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(view.getLayoutParams());
		// The panel is hidden when its left edge is off screen. Showing it puts the left margin at
		// 0; hiding sets it to minus 84 units (-168 px at density 2), each with a 300 ms slide.
		if (view.getLeft() < 0) {
			Animation anim  = new TranslateAnimation(view.getLeft(), 0, 0, 0);
	        anim.setDuration(300);
	        view.setAnimation(anim);
	        p.setMargins(0, view.getTop(), view.getBottom(), 0);
		} else {
			Animation anim  = new TranslateAnimation((int)(84 * dspscale), 0, 0, 0);
	        anim.setDuration(300);
	        view.setAnimation(anim);
	        p.setMargins((int)(-84 * dspscale), view.getTop(), view.getBottom(), 0);
		}
        view.setLayoutParams(p);
	}
	
	/**
	 * Filled by loadAllStations and null before its first successful parse; every station lookup
	 * in this class uses allStations through allStationsIndex.
	 */
	private Line[] allLines;
	private Station[] allStations;
	private Hashtable<String, Integer> allStationsIndex;

	/**
	 * Builds the search entries. With poi.xml, each entry names a station and its full name is
	 * appended to name2 so searches also match it. Without the file, each station becomes one
	 * entry with its display and full names.
	 */
	protected void loadAllPOIs() {
		try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            File poifile = new File(getFilesDir() + "/" + city + "/assets/" + "poi.xml");
            if (poifile.exists()) {
            	Document dom = builder.parse(poifile);
            	Element root = dom.getDocumentElement();
            
	            NodeList items = null;
	             
	            items = root.getElementsByTagName("POI");
	            allPOIs = new POI[items.getLength()];
	            for (int j=0; j<items.getLength(); j++) {
	            	NodeList POIItem = items.item(j).getChildNodes();
	            	POI newpoi = new POI();
	        		for (int i=0; i<POIItem.getLength(); i++) {
	        			if (POIItem.item(i).getNodeName().equals("staid")) {
	        				newpoi.staID = POIItem.item(i).getFirstChild().getNodeValue();
	        			} else if (POIItem.item(i).getNodeName().equals("name1")) {
	        				newpoi.name1 = POIItem.item(i).getFirstChild().getNodeValue();
	        			} else if (POIItem.item(i).getNodeName().equals("name2")) {
	        				newpoi.name2 = POIItem.item(i).getFirstChild().getNodeValue();
	        			} else if (POIItem.item(i).getNodeName().equals("nexit")) {
	        				if (POIItem.item(i).getFirstChild() != null) newpoi.nExit = POIItem.item(i).getFirstChild().getNodeValue();
	        			} 
	        		}
	        		Log.e("", newpoi.staID + "");
	        		// Every POI's staid must be in the station index, since the lookup result is
	        		// unboxed.
	        		newpoi.name2 += allStations[allStationsIndex.get(newpoi.staID)].staFullName;
	        		allPOIs[j] = newpoi;
	            }
            } else {
            	// The index size equals the number of filled station slots, so slots 0 to size-1
            	// are all non-null.
            	allPOIs = new POI[allStationsIndex.size()];
            	for (int i=0; i<allStationsIndex.size(); i++) {
            		POI newpoi = new POI();
            		newpoi.staID = allStations[i].staID;
	        		newpoi.name1 = allStations[i].staDispName();
	        		newpoi.name2 = allStations[i].staFullName;
	        		allPOIs[i] = newpoi;
            	}
            }
             
		} catch (IOException e) {
        } catch (SAXException e) {
        } catch (ParserConfigurationException e) {
        }
	}
	
	protected void showSearch() {
		// POIs are reloaded each time the panel opens, so a changed POI file is picked up.
		loadAllPOIs();
		
		findViewById(R.id.searchView).setVisibility(View.VISIBLE);
		final ListView searchResult = (ListView)findViewById(R.id.searchResult);
		final EditText searchText = (EditText)findViewById(R.id.searchText);
		
		final SimpleAdapter adapter; 
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

		isSearching = false;
		// Unfiltered list, in allPOIs order.
		for (int i=0; i<allPOIs.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("title", allPOIs[i].name1);
			map.put("nexit", allPOIs[i].nExit + " " + allStations[allStationsIndex.get(allPOIs[i].staID)].staDispName());
			mylist.add( map );
		}
		
		adapter = new SimpleAdapter(this, 
				 mylist,
				 R.layout.searchlist,
				 new String[] {"title", "nexit"},
				 new int[] {R.id.title, R.id.nexit});
		searchResult.setAdapter(adapter);
		
		final ArrayList<HashMap<String, String>> slist = new ArrayList<HashMap<String, String>>();
		// Filtered POIs in the same order as slist, so a list position maps back to its POI; sized
		// to allPOIs because a filter never yields more.
		final POI[] spois = new POI[allPOIs.length];
		
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
		    public void afterTextChanged(Editable s) {
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start,
		            int count, int after) {
		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start,
		            int before, int count) {
		    	slist.clear();
		    	int j = 0;
		    	for (int i=0; i<allPOIs.length; i++) {
		    		// Case-insensitive substring match on name1 or name2, recomputed from scratch
		    		// on each change.
		    		if (allPOIs[i].name1.toLowerCase().contains(
		    				searchText.getText().toString().toLowerCase()) || (allPOIs[i].name2!=null && allPOIs[i].name2.toLowerCase().contains(
						    				searchText.getText().toString().toLowerCase()))) {
		    			HashMap<String, String> map = new HashMap<String, String>();
						map.put("title", allPOIs[i].name1);
						map.put("nexit", allPOIs[i].nExit + " " + allStations[allStationsIndex.get(allPOIs[i].staID)].staDispName());
						slist.add( map );
						spois[j] = allPOIs[i];
						j++;
		    		}
		    	}
		    	SimpleAdapter searchAdapter = new SimpleAdapter(context, 
						 slist,
						 R.layout.searchlist,
						 new String[] {"title", "nexit"},
						 new int[] {R.id.title, R.id.nexit});
				searchResult.setAdapter(searchAdapter);
				isSearching = true;
				// An empty query matches everything in allPOIs order, so isSearching false and
				// allPOIs indexing give the same station.
				if (s.length() == 0) isSearching = false;
		    }
		
		});
		
		searchResult.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentAdapter, View v, int position, long id) {
				String staid;
				if (isSearching)
					staid = spois[position].staID;
				else staid = allPOIs[position].staID;
				hideSearch();
				selectStation(staid);
			}
		});
	}
	
	protected void hideSearch() {
		// Clearing the text fires onTextChanged, which resets the list to all POIs for the next
		// opening; any exception from hiding the keyboard is ignored.
		findViewById(R.id.searchView).setVisibility(View.GONE);
		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			EditText searchText = (EditText)findViewById(R.id.searchText);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(),0);
			searchText.setText("");
		} catch (Exception e) {
			
		}
	}
	
	protected void showSMapView(String staid) {
		// Sends the city settings, device ID, files directory and the station's coordinates to the
		// station map activity; the ID must be in the station index.
		if (staid.length() == 0)return;
		Bundle bundle = new Bundle();
		bundle.putString("city", city);
		bundle.putString("surl", surl);
		bundle.putString("lang", lang);
		bundle.putString("did", Device_ID);
		bundle.putString("staid", staid);
		bundle.putString("filesdir", filesdir);
		bundle.putFloat("lat", allStations[allStationsIndex.get(staid)].mapLat);
		bundle.putFloat("lng", allStations[allStationsIndex.get(staid)].mapLng);
		Intent i = new Intent();
		i.setClass(this, smapview.class);
		i.putExtras(bundle);
		startActivity(i);	
	}
	
	protected void showSMapView() {
		// Uses whichever field is highlighted; with none highlighted nothing opens.
		String staid;
		if (hltStation == 1) {
			staid = selectOri;
		} else if (hltStation == 2) {
			staid = selectDes;
		} else return;
		showSMapView(staid);
	}
	
	protected boolean isInFav(String staid) {
		// Whole-token match on single spaces, ignoring case; "3" is not found in "34 56".
		String[] favs = fav.split(" ");
		boolean isthere = false;
		for (int i = 0; i< favs.length; i++) {
			if (favs[i].equalsIgnoreCase(staid)) {
				isthere = true;
				break;
			}
		}
		return isthere;
	}
	
	protected void toggleFav() {
		// Acts on the highlighted station only; with nothing highlighted it returns.
		String staid;
		if (hltStation == 1) {
			staid = selectOri;
		} else if (hltStation == 2) {
			staid = selectDes;
		} else return;
		Button btFav = (Button)findViewById(R.id.btTogFav);
		if (!isInFav(staid)) {
			fav = fav.trim() + " " + staid;
			btFav.setBackgroundResource(R.drawable.favdel);
		} else {
			// Padding both ends with spaces lets the first and last tokens match too: removing
			// "34" from "12 34 56" gives " 12 56 ", trimmed to "12 56".
			fav = (" " + fav + " ").replaceAll(" " + staid + " ", " ");
			btFav.setBackgroundResource(R.drawable.favadd);
		}
		fav = fav.trim();
		SharedPreferences settings = getSharedPreferences("briteNixFav" + city, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Fav", fav);
        Log.e("favW", fav);
        // commit writes synchronously, so the list is saved before the method returns.
        editor.commit();
	}
	
	protected void selectFav() {
		SharedPreferences settings = getSharedPreferences("briteNixFav" + city, Context.MODE_PRIVATE);
        // Reread from preferences so the list reflects what toggleFav saved.
        fav = settings.getString("Fav", "");
        if (fav.trim().length() != 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        alert.setTitle(getString(R.string.msgFav)); 
	       	String[] favs = fav.split(" ");
	       	String[] favsDisp = new String[favs.length];
	       	
	       	for (int i=0; i<favs.length; i++) {
	       		// An ID missing from the station index leaves a null label at its position,
	       		// keeping positions aligned with favs.
	       		if (allStationsIndex.get(favs[i]) != null) {
	       			favsDisp[i] = allStations[allStationsIndex.get(favs[i])].staDispName();
	       		}
	       	}
	       	
	       	alert.setItems(favsDisp, new DialogInterface.OnClickListener() {
	       		public void onClick(DialogInterface dialog, int whichButton) {
	       			// Splitting fav again gives the same order as the labels, so the tapped
	       			// position picks its ID.
	       			String[] favs = fav.split(" ");
	       			if (whichButton < favs.length)
	       				selectStation(favs[whichButton]);
	       		}
	       	});
	       	
	       	alert.setNeutralButton(getString(R.string.msgCancel), null);
	       	alert.show();
        } else {
        	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.msgFavEmptyTitle));
            alertDialog.setMessage(getString(R.string.msgFavEmpty));
            alertDialog.setButton(getString(R.string.msgOkay), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) { }
            });
            alertDialog.show();
        }
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first cancels a pending download, then closes an open search, and only after that
		// may quit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (downloadThread != null) {
				// Renaming stops the thread from sending; clearing the field makes handleMessage
				// drop any message already queued.
				downloadThread.setName("STOP");
				downloadThread = null;
			} else {
				if (findViewById(R.id.searchView).getVisibility()==View.VISIBLE) {
					hideSearch();
				} else {
					// a short press only shows a hint, a long press quits
					if (event.getEventTime() - event.getDownTime() > 500 || event.getRepeatCount()>1) finish();
					else {
						Toast.makeText(this, getString(R.string.msgLongPress), Toast.LENGTH_SHORT).show();
						// A short press is reported as not handled, after the toast.
						return false;
					}
					return super.onKeyDown(keyCode, event);
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU){
			// Menu shows or hides the line panel.
			toggleLines();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
