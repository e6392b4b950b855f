package com.tordara.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * File, network and logging helpers for the analytics classes.
 */
public class Utils {

    private static final String TAG = "TordaraAnalytics";

    // Used by postUrl when it is given no context.
    private final Context context;

    public Utils(Context context) {
        this.context = context;
    }

    /**
     * Folder that holds the state files of the PersistentObjects: the app's private files folder.
     */
    public static String getStorageDir(Context c) {
        return c.getFilesDir().getAbsolutePath();
    }

    /**
     * Returns the whole file as UTF-8 text, or null when there is no such file.
     */
    public static String readFile(String filename) throws IOException {
        File file = new File(filename);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public static void writeFile(String filename, String data) throws IOException {
        OutputStream out = new FileOutputStream(filename);
        try {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * "wifi" on Wi-Fi, "none" without a connected network, else "other". Never null.
     */
    public static String getDeviceConnectivity(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        return "other";
    }

    /**
     * POSTs data as UTF-8 to url and returns the body of the reply. Nothing is sent, and null is
     * returned, when the device has no network. A reply with an error status throws IOException.
     *
     * @param json true sends the data as application/json, false as form data
     */
    public String postUrl(String url, String data, Context c, int connectTimeout, int readTimeout, boolean json) throws IOException {
        if (getDeviceConnectivity(c != null ? c : context).equals("none")) {
            return null;
        }
        byte[] body = data.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", json ? "application/json; charset=utf-8"
                    : "application/x-www-form-urlencoded; charset=utf-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = conn.getInputStream();
            try {
                return new String(readAll(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
