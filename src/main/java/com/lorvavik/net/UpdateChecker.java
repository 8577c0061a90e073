package com.lorvavik.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.lorvavik.device.AppUtils;
import com.lorvavik.ibohao.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asks the update server (base URL in the "update_server" setting) for the newest version and
 * sends the handler one message: what MSG_UPDATE, arg1 NEWER, CURRENT or FAILED; for NEWER, obj is
 * String[] {newestVersionName, downloadUrl}.
 */
public final class UpdateChecker implements Runnable {
	public static final int MSG_UPDATE = 3;
	public static final int NEWER = 1;
	public static final int CURRENT = 0;
	public static final int FAILED = -1;

	/** Lines starting with '#' are skipped; then the version name and its download link. */
	public static final String VERSION_FILE = "version.txt";
	public static final String RECOMMEND_PAGE = "recommend.html";

	private final String versionUrl;
	private final String versionName;
	private final Handler handler;

	private UpdateChecker(String versionUrl, String versionName, Handler handler) {
		this.versionUrl = versionUrl;
		this.versionName = versionName;
		this.handler = handler;
	}

	public static void startUpdateCheck(Context context, Handler handler) {
		new Thread(new UpdateChecker(getServerFile(context, VERSION_FILE),
				AppUtils.getVersionName(context), handler)).start();
	}

	/** The URL of a file on the update server. */
	public static String getServerFile(Context context, String name) {
		String base = PreferenceManager.getDefaultSharedPreferences(context).getString(
				"update_server", context.getString(R.string.update_server_default));
		return Uri.withAppendedPath(Uri.parse(base), name).toString();
	}

	public void run() {
		Message msg = handler.obtainMessage(MSG_UPDATE, FAILED, 0);
		try {
			URL url = new URL(versionUrl);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String[] newest = new String[2];
			int n = 0;
			String line;
			while (n < 2 && (line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#"))
					newest[n++] = line;
			}
			in.close();
			// The link may be relative to the version file
			newest[1] = new URL(url, newest[1]).toString();
			if (compareVersions(newest[0], versionName) > 0) {
				msg.arg1 = NEWER;
				msg.obj = newest;
			} else {
				msg.arg1 = CURRENT;
			}
		} catch (Exception e) {
			// unreachable server, missing or unreadable file: the check failed
		}
		handler.sendMessage(msg);
	}

	/** Compares the numbers in two version names part by part: "1.10" > "1.9", "1.0" = "1.0.0". */
	static int compareVersions(String a, String b) {
		String[] x = a.replaceFirst("^\\D+", "").split("\\D+");
		String[] y = b.replaceFirst("^\\D+", "").split("\\D+");
		for (int i = 0; i < x.length || i < y.length; i++) {
			int d = Long.compare(part(x, i), part(y, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static long part(String[] parts, int i) {
		return i < parts.length && parts[i].length() > 0 ? Long.parseLong(parts[i]) : 0;
	}
}
