package com.tordara.analytics;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings the analytics server hands out: where ad events are posted and whether to stop sending
 * them for good. All of them are "core", so any change the server makes is saved.
 */
public class UserSettingsAndroid extends PersistentObject {

    private static final String FILE_NAME = "usersettingsandroid.json";
    // Used until the server's settings have been saved.
    private static final String DEFAULT_AD_EVENTS_ANDROID_URL = "http://analytics.tordara.example/adevents/android";

    private static UserSettingsAndroid instance;

    private String adEventsAndroidUrl = DEFAULT_AD_EVENTS_ANDROID_URL;
    private boolean stopForGood;

    UserSettingsAndroid() {
        super(FILE_NAME);
    }

    /**
     * Each call reloads the saved settings, so the instance holds what is on disk.
     */
    public static synchronized UserSettingsAndroid getInstance(Context c) {
        if (instance == null) {
            instance = new UserSettingsAndroid();
        }
        instance.loadFromDisk(c);
        return instance;
    }

    public boolean isStopForGood() {
        return stopForGood;
    }

    public String getAdEventsAndroidUrl() {
        return adEventsAndroidUrl;
    }

    @Override
    public void saveToDisk(Context c) throws JSONException, IOException {
        writeCoreAndExtra(c);
    }

    /**
     * Nothing saved (null or empty json) gives the defaults.
     */
    @Override
    protected void fromJsonDisk(String json) throws JSONException {
        JSONObject core = json == null || json.length() == 0 ? new JSONObject() : new JSONObject(json).getJSONObject("core");
        adEventsAndroidUrl = core.optString("adeventsandroidurl", DEFAULT_AD_EVENTS_ANDROID_URL);
        stopForGood = core.optBoolean("stopforgood", false);
    }

    /**
     * Takes the settings the server's reply holds; settings it leaves out keep their values.
     */
    @Override
    protected void fromJsonNetwork(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        adEventsAndroidUrl = jsonObject.optString("adeventsandroidurl", adEventsAndroidUrl);
        stopForGood = jsonObject.optBoolean("stopforgood", stopForGood);
    }

    @Override
    protected String toJsonCore() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("adeventsandroidurl", adEventsAndroidUrl);
        jsonObject.put("stopforgood", stopForGood);
        return jsonObject.toString();
    }

    /**
     * The settings keep nothing outside the core.
     */
    @Override
    protected String toJsonExtra() throws JSONException {
        return new JSONObject().toString();
    }
}
