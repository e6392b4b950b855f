package com.tordara.analytics;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's identifiers as kept on disk. Callers load them with loadFromDisk before use.
 */
public class UserState extends PersistentObject {

    private static final String FILE_NAME = "userstate.json";

    private static UserState instance;

    private String deviceid;
    private String androidid;
    private String androidadvertisingid;

    private UserState() {
        super(FILE_NAME);
    }

    public static synchronized UserState getInstance() {
        if (instance == null) {
            instance = new UserState();
        }
        return instance;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getAndroidid() {
        return androidid;
    }

    public String getAndroidadvertisingid() {
        return androidadvertisingid;
    }

    @Override
    public void saveToDisk(Context c) throws JSONException, IOException {
        writeCoreAndExtra(c);
    }

    /**
     * Nothing saved (null or empty json) leaves every id null.
     */
    @Override
    protected void fromJsonDisk(String json) throws JSONException {
        JSONObject core = json == null || json.length() == 0 ? new JSONObject() : new JSONObject(json).getJSONObject("core");
        deviceid = core.optString("deviceid", null);
        androidid = core.optString("androidid", null);
        androidadvertisingid = core.optString("androidadvertisingid", null);
    }

    /**
     * Takes the ids the json holds; ids it leaves out keep their values.
     */
    @Override
    protected void fromJsonNetwork(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        deviceid = jsonObject.optString("deviceid", deviceid);
        androidid = jsonObject.optString("androidid", androidid);
        androidadvertisingid = jsonObject.optString("androidadvertisingid", androidadvertisingid);
    }

    /**
     * Ids still null are left out.
     */
    @Override
    protected String toJsonCore() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("deviceid", deviceid);
        jsonObject.put("androidid", androidid);
        jsonObject.put("androidadvertisingid", androidadvertisingid);
        return jsonObject.toString();
    }

    /**
     * The state keeps nothing outside the core.
     */
    @Override
    protected String toJsonExtra() throws JSONException {
        return new JSONObject().toString();
    }
}
