package com.cysario.adlib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * One HTTP request, run on a background thread. The URL comes from ConstructURL(); the request is
 * a POST of ConstructPOST() or, when that gives null, a GET. The response headers go to
 * processResponseHeaders(); then data (the raw body), mResponse (the body as text),
 * mResponseCode and mResponseGzipped are filled and ProcessResponse() is called. An error status,
 * a failed connection or an empty body (unless mZeroBytesAllowed) calls ProcessFailure() instead.
 */
public abstract class ServerBase implements Runnable {

	protected byte[] data;
	protected String mResponse;
	protected int mResponseCode;
	protected boolean mResponseGzipped;
	protected boolean mZeroBytesAllowed = true;

	protected String TAG() { return "ServerBase"; }

	protected abstract String ConstructURL();

	protected String ConstructPOST() {
		return null;
	}

	protected void processResponseHeaders(Map<String, List<String>> headers) {
	}

	public boolean ProcessResponse() throws EOFException {
		return true;
	}

	public void ProcessFailure() {
		Diagnostics.w(TAG(), "request failed (" + mResponseCode + ") " + mResponse);
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			String url = ConstructURL();
			String post = ConstructPOST();
			if (Diagnostics.getInstance().isEnabled(4)) {
				Diagnostics.d(TAG(), (post != null ? "POST " : "GET ") + url);
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			if (post != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream os = conn.getOutputStream();
				os.write(post.getBytes(StandardCharsets.UTF_8));
				os.close();
			}
			mResponseCode = conn.getResponseCode();
			// header names match in any case, as on the device
			Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
				if (h.getKey() != null) {
					headers.put(h.getKey(), h.getValue());
				}
			}
			processResponseHeaders(headers);
			mResponseGzipped = "gzip".equalsIgnoreCase(conn.getContentEncoding());
			boolean ok = mResponseCode >= 200 && mResponseCode < 300;
			InputStream is = ok ? conn.getInputStream() : conn.getErrorStream();
			data = (is != null) ? readBytes(is) : new byte[0];
			InputStream text = new ByteArrayInputStream(data);
			if (mResponseGzipped && data.length > 0) {
				text = new GZIPInputStream(text);
			}
			mResponse = new String(readBytes(text), StandardCharsets.UTF_8);
			if (!ok || (data.length == 0 && !mZeroBytesAllowed)) {
				ProcessFailure();
			} else {
				ProcessResponse();
			}
		} catch (Exception e) {
			Diagnostics.w(TAG(), "connection failed: " + e);
			if (mResponseCode == 0) {
				mResponseCode = -1;
			}
			mResponse = e.toString();
			ProcessFailure();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readBytes(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		is.close();
		return bos.toByteArray();
	}
}
