package com.tordara.analytics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The format of the JSon string of an ad event that is sent as POST data to Analytics services.
 * One event may be reported as request, impression and/or click.
 */
public class AdEventsAndroidPostData {

    private String androidid;
    private String androidadvertisingid;
    private String deviceid;

    private String v;   // version
    private String d;   // event definition version
    private String p;   // package id
    private String ip;
    private int wifi;   // 1 on Wi-Fi, else 0

    private AdEventAndroidPostData requests;
    private AdEventAndroidPostData impressions;
    private AdEventAndroidPostData clicks;

    public void setAndroidid(String androidid) {
        this.androidid = androidid;
    }

    public void setAndroidadvertisingid(String androidadvertisingid) {
        this.androidadvertisingid = androidadvertisingid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setV(String v) {
        this.v = v;
    }

    public void setD(String d) {
        this.d = d;
    }

    public void setP(String p) {
        this.p = p;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setWifi(int wifi) {
        this.wifi = wifi;
    }

    public void setRequests(AdEventAndroidPostData requests) {
        this.requests = requests;
    }

    public void setImpressions(AdEventAndroidPostData impressions) {
        this.impressions = impressions;
    }

    public void setClicks(AdEventAndroidPostData clicks) {
        this.clicks = clicks;
    }

    /**
     * Inner, non-static class, so instances are created through an outer object, as outer.new
     * AdEventAndroidPostData().
     */
    public class AdEventAndroidPostData {
        private long ts;    // time of the event, ms since the epoch
        private String sid; // site id
        private long bid;   // banner id
        private List<TargetParam> tp;

        public void setTs(long ts) {
            this.ts = ts;
        }

        public void setSid(String sid) {
            this.sid = sid;
        }

        public void setBid(long bid) {
            this.bid = bid;
        }

        public void setTp(List<TargetParam> tp) {
            this.tp = tp;
        }

        /**
         * Created through an event, as event.new TargetParam().
         */
        public class TargetParam {
            private String n;
            private String v;

            public void setN(String n) {
                this.n = n;
            }

            public void setV(String v) {
                this.v = v;
            }
        }

        private JSONObject toJsonObject() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("ts", ts);
            jsonObject.put("sid", sid);
            jsonObject.put("bid", bid);
            if (tp != null && tp.size() > 0) {
                JSONArray jsonArray = new JSONArray();

                for (TargetParam targetParam : tp) {
                    JSONObject tpJsonObject = new JSONObject();

                    tpJsonObject.put("n", targetParam.n);
                    tpJsonObject.put("v", targetParam.v);
                    jsonArray.put(tpJsonObject);
                }

                jsonObject.put("tp", jsonArray);
            }
            return jsonObject;
        }
    }

    /**
     * As in TargetParamAndroidPostData.toJson(): fields still null are left out, and so are event
     * types not set and an event's empty target list.
     */
    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("androidid", androidid);
        jsonObject.put("androidadvertisingid", androidadvertisingid);
        jsonObject.put("deviceid", deviceid);
        jsonObject.put("v", v);
        jsonObject.put("d", d);
        jsonObject.put("p", p);
        jsonObject.put("ip", ip);
        jsonObject.put("wifi", wifi);
        jsonObject.put("requests", requests == null ? null : requests.toJsonObject());
        jsonObject.put("impressions", impressions == null ? null : impressions.toJsonObject());
        jsonObject.put("clicks", clicks == null ? null : clicks.toJsonObject());

        return jsonObject.toString();
    }
}
