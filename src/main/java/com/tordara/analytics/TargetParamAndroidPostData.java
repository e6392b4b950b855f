/*
 * Mutable holder for device identifiers, version strings, the site id, the package id and a list
 * of named target parameters. Callers fill it through the setters and then call toJson, which
 * flattens every field into a single JSON object with the parameters as an array of name and value
 * pairs.
 */
package com.tordara.analytics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The format of the JSon string that needs to be send as POST data
 * to Analytics services.
 *
 */
public class TargetParamAndroidPostData {

    private String androidid;
    private String androidadvertisingid;
    private String deviceid;
    private String macaddress;

    private String v;   // version
    private String d;   // target param definition version
    private String siteid;
    private String p;   // package id

    private List<TargetParam> tp;

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public List<TargetParam> getTp() {
        return tp;
    }
    public void setTp(List<TargetParam> tp) {
        this.tp = tp;
    }

    public String getSiteid() {
        return siteid;
    }
    public void setSiteid(String siteid) {
        this.siteid = siteid;
    }

    public String getAndroidid() {
        return androidid;
    }
    public void setAndroidid(String androidid) {
        this.androidid = androidid;
    }

    public String getAndroidadvertisingid() {
        return androidadvertisingid;
    }

    public void setAndroidadvertisingid(String androidadvertisingid) {
        this.androidadvertisingid = androidadvertisingid;
    }


    public String getDeviceid() {
        return deviceid;
    }
    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    /**
     * Non-static inner class, so an instance is created through an outer object with outer.new
     * TargetParam().
     */
    public class TargetParam{
        private String n;
        private String v;

        public String getN() {
            return n;
        }
        public void setN(String n) {
            this.n = n;
        }

        public String getV() {
            return v;
        }
        public void setV(String v) {
            this.v = v;
        }
    }

    /**
     * Unset fields are omitted, because org.json removes a key when put is given a null value.
     */
    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("androidid",androidid);
        jsonObject.put("androidadvertisingid",androidadvertisingid);
        jsonObject.put("deviceid",deviceid);
        jsonObject.put("macaddress",macaddress);
        jsonObject.put("v",v);
        jsonObject.put("d",d);
        jsonObject.put("siteid",siteid);
        jsonObject.put("p",p);
        // When the list is null or empty, the "tp" key is left out altogether rather than sent as
        // an empty array.
        if(tp!=null && tp.size()>0) {
            JSONArray jsonArray = new JSONArray();

            for(TargetParam targetParam: tp){
                JSONObject tpJsonObject = new JSONObject();

                // Each entry becomes a small object; for example, name "age" and value "30" give
                // {"n":"age","v":"30"}, and a null value leaves out the "v" key.
                tpJsonObject.put("n",targetParam.getN());
                tpJsonObject.put("v",targetParam.getV());

                jsonArray.put(tpJsonObject);
            }

            jsonObject.put("tp",jsonArray);
        }

        return jsonObject.toString();
    }
}
