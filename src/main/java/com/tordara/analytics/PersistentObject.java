/*
 * Keeps an object's state as JSON in a file in the app storage directory, under the file name
 * given to the constructor. Subclasses supply the parsing and the core and extra serializers, and
 * decide in saveToDisk how the file is written; writeCoreAndExtra is the shared writer for a
 * two-section layout. checkForStateChange compares the stored core with the current one and
 * rewrites the file only when they differ.
 */
package com.tordara.analytics;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PersistentObject {

    private final String PROPERTY_FILE;

    public PersistentObject(String propertyfile) {
        this.PROPERTY_FILE = propertyfile;
    }

    /**
     * Any failure, such as a missing file or bad JSON, is logged rather than thrown, so callers
     * carry on with whatever state the object already holds.
     */
    void loadFromDisk(Context c) {
        try {
            String filename = Utils.getStorageDir(c) + "/" + PROPERTY_FILE;
            String jsondata = Utils.readFile(filename);
            fromJsonDisk(jsondata);
        } catch (Exception e) {
            Utils.log(e.getStackTrace().toString());
        }
    }

    abstract public void saveToDisk(Context c) throws JSONException, IOException;

    /**
     * Writes toJsonCore() and toJsonExtra() to the file as its "core" and "extra" sections.
     */
    protected void writeCoreAndExtra(Context c) throws JSONException, IOException {
        JSONObject jsonObject = new JSONObject();
        // toJsonCore and toJsonExtra must return JSON object text; otherwise the JSONObject
        // constructor throws and nothing is written.
        jsonObject.put("core", new JSONObject(toJsonCore()));
        jsonObject.put("extra", new JSONObject(toJsonExtra()));
        Utils.writeFile(Utils.getStorageDir(c) + "/" + PROPERTY_FILE, jsonObject.toString());
    }

    abstract protected void fromJsonDisk(String json) throws JSONException;

    abstract protected void fromJsonNetwork(String json) throws JSONException;

    abstract protected String toJsonCore() throws JSONException;

    abstract protected String toJsonExtra() throws JSONException;

    boolean checkForStateChange(Context c) throws IOException, JSONException {
        // Starts as true so that a missing or empty file counts as a change and causes a save.
        boolean state = true;

        String filename = Utils.getStorageDir(c) + "/" + PROPERTY_FILE;
        String jsonData = Utils.readFile(filename);

        if (jsonData != null && jsonData.length() > 0) {
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONObject coreJsonObject = jsonObject.getJSONObject("core");

            if (coreJsonObject != null) {
                String oldJsonData = coreJsonObject.toString();
                String currentJsonData = toJsonCore();

                // The comparison is by string, so the same values in a different key order or with
                // different spacing still count as a change.
                if (oldJsonData.equals(currentJsonData)) {
                    state = false;
                } else {
                    state = true;
                }
            }
        }

        if (state) {
            saveToDisk(c);
        }
        return state;
    }
}
