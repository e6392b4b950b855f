package com.syderex.privusmobileads;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP requests for the worker threads; never call it on the main thread.
 */
public class NetworkProcessor {

	private static final String LOGTAG = "Privus";
	private static final int TIMEOUT_MS = 20000;

	/**
	 * HTTP GET of the given URL.
	 *
	 * @param strUrl URL to fetch
	 * @return The reply's body, or on any failure the error, which is never empty and holds no
	 *         Status, Reply or Verbal
	 */
	public static String DownloadText(String strUrl) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(strUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "HTTP error " + connection.getResponseCode();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			PMLog.e(LOGTAG, "DownloadText() " + e.getMessage());
			return "Error: " + e;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
