/*
 * A worker thread streams the package to a .part file, unpacks every file entry, and only then
 * renames that file to the kept name, while a text view says the update is running. The outcome
 * reaches a Handler on the main thread as msg.what. All paths come from static fields of
 * BriteNixMetro, read when the screen is created.
 */
package info.britenix.bjmtr;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*
 * Downloads the city's data package <city>_<lang>.zip from the server, keeps it in BriteNixMetro's <filesdir>/<city>/
 * (the route data is read from there) and unpacks its entries into getFilesDir()/<city>/.
 * Finishes when done; on failure it stays open with errNoConnection and the data is unchanged.
 */
public class updateManager extends Activity {

	private TextView msgView;
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		msgView = new TextView(this);
		msgView.setText(getString(R.string.msgUpdating));
		setContentView(msgView);

		final String pkgName = BriteNixMetro.city + "_" + BriteNixMetro.lang + ".zip";
		final File pkgFile = new File(BriteNixMetro.filesdir + "/" + BriteNixMetro.city + "/", pkgName);
		final File dataDir = new File(getFilesDir() + "/" + BriteNixMetro.city + "/");

		// The Handler is created on the main thread, so handleMessage runs there and may change
		// msgView. A value of 1 means success and closes the screen.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					finish();
				} else {
					msgView.setText(getString(R.string.errNoConnection));
				}
			}
		};
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				// Writing to a side file leaves the kept package untouched until the download and
				// unpacking have both succeeded.
				File partFile = new File(pkgFile.getAbsolutePath() + ".part");
				try {
					pkgFile.getParentFile().mkdirs();
					URL url = new URL("http://" + BriteNixMetro.surl + "/" + BriteNixMetro.city + "/" + pkgName);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(60000);
					conn.setReadTimeout(60000);
					// On an HTTP error status such as 404 this throws an IOException, so a missing
					// package ends in the catch like a lost connection.
					InputStream input = conn.getInputStream();
					copy(input, partFile);
					conn.disconnect();

					ZipFile zipFile = new ZipFile(partFile, ZipFile.OPEN_READ);
					Enumeration<? extends ZipEntry> entries = zipFile.entries();
					while (entries.hasMoreElements()) {
						ZipEntry ze = entries.nextElement();
						if (ze.isDirectory()) continue;
						// Entry names resolve under dataDir, so assets/smap/3.htm becomes
						// <files>/<city>/assets/smap/3.htm.
						File target = new File(dataDir, ze.getName());
						target.getParentFile().mkdirs();
						copy(zipFile.getInputStream(ze), target);
					}
					zipFile.close();
					// renameTo reports failure as false instead of throwing, so the throw routes
					// that case into the catch as well.
					if (!partFile.renameTo(pkgFile)) throw new IOException("cannot keep " + pkgFile);
					msg.what = 1;
				} catch (IOException e) {
					partFile.delete();
					msg.what = 0;
				}
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Copies 8192 bytes at a time until read returns -1 and replaces any existing target. Both
	 * streams are closed in finally, so the caller must not reuse input.
	 */
	private static void copy(InputStream input, File target) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		OutputStream output = new FileOutputStream(target);
		try {
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
		} finally {
			output.close();
			input.close();
		}
	}
}
