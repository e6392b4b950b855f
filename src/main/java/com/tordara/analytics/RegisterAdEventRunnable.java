package com.tordara.analytics;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterAdEventRunnable implements Runnable {

    private final WeakReference<Context>contextReference;
    private final List<EventType>types;
    private final Map<String,String>targetParams;
    private final String siteid;
    private final long bannerid;
    private final String ipaddress;


    /**
     * Enum to support type of event.
     *
     **/
    enum EventType {
        REQUEST,
        IMPRESSION,
        CLICK
    }

    /**
     * targetParams must not be null; only String values are kept, so an Integer value or a null
     * value for a key is dropped.
     */
    public RegisterAdEventRunnable(Context context,List<EventType>types, Map<String,Object>targetParams,String siteid, int bannerid, String ipaddress) {
        // deal with context weakly.  context can be
        // Application, Activity, Service our broadcast receiver.
        this.contextReference = new WeakReference<Context>(context);

        // The list is kept by reference, so later changes the caller makes to it show up when run
        // executes.
        this.types = types;
        this.targetParams = new HashMap<String, String>();

        for (String key : targetParams.keySet()) {
            if (targetParams.get(key) instanceof String) {
                this.targetParams.put(key, (String)targetParams.get(key));
            }
        }

        this.siteid = siteid;
        this.bannerid = bannerid;
        this.ipaddress = ipaddress;

    }

    /**
     * When an object implementing interface <code>Runnable</code> is used
     * to create a thread, starting the thread causes the object's
     * <code>run</code> method to be called in that separately executing
     * thread.
     * <p/>
     * The general contract of the method <code>run</code> is that it may
     * take any action whatsoever.
     *
     */
    @Override
    public void run() {
        try {
            // If the context has been garbage collected, the event is silently dropped.
            Context c = contextReference.get();
            if (c != null) {

                UserSettingsAndroid userSettings = UserSettingsAndroid.getInstance(c);
                // When the user settings report stop-for-good, nothing is sent.
                if(!userSettings.isStopForGood()) {
                    flushEventToServer();
                }
            }
        } catch (Exception e) {
            Utils.log(e.getStackTrace().toString());
        }
    }



    private void flushEventToServer() {
        try {
            // Sent as 1 only when the connectivity string is exactly "wifi", and 0 for any other
            // value.
            int iswifi = 0;
            Context context = this.contextReference.get();
            if (context != null) {
                String deviceConnectivity = Utils.getDeviceConnectivity(context);
                if(deviceConnectivity.equals("wifi")) {
                    iswifi = 1;
                }
                UserState userState = UserState.getInstance();
                // Refreshes the shared UserState from its file before its ids are read; load
                // errors are logged inside loadFromDisk, so the ids may be whatever the singleton
                // already held.
                userState.loadFromDisk(context);

                AdEventsAndroidPostData adEventsAndroidPostData = new AdEventsAndroidPostData();
                adEventsAndroidPostData.setDeviceid(userState.getDeviceid());
                adEventsAndroidPostData.setAndroidid(userState.getAndroidid());
                adEventsAndroidPostData.setAndroidadvertisingid(userState.getAndroidadvertisingid());
                adEventsAndroidPostData.setV("1.2.4");
                adEventsAndroidPostData.setD("2014-01-21");

                String packageName = context.getPackageName();
                // A null package name is sent as an empty string.
                final String p = packageName == null ? "" : packageName;

                adEventsAndroidPostData.setP(p);

                // The event is an inner-class instance bound to this post data object, as are its
                // TargetParam entries below.
                AdEventsAndroidPostData.AdEventAndroidPostData adEvent = adEventsAndroidPostData.new AdEventAndroidPostData();

                adEvent.setTs(System.currentTimeMillis());
                adEvent.setSid(siteid);
                adEvent.setBid(bannerid);
                // tp is set only when at least one String parameter survived the constructor
                // filter.
                if (targetParams != null && targetParams.size() > 0) {
                    List<AdEventsAndroidPostData.AdEventAndroidPostData.TargetParam> tps = new ArrayList<AdEventsAndroidPostData.AdEventAndroidPostData.TargetParam>();
                    for (String key : targetParams.keySet()) {
                        String value = targetParams.get(key);
                        AdEventsAndroidPostData.AdEventAndroidPostData.TargetParam tp = adEvent.new TargetParam();
                        tp.setN(key);
                        tp.setV(value);
                        tps.add(tp);
                    }
                    adEvent.setTp(tps);
                }
                adEventsAndroidPostData.setIp(ipaddress);
                adEventsAndroidPostData.setWifi(iswifi);

                // add into the types of events.
                for (EventType type : types) {
                    if (type.equals(EventType.REQUEST)) {
                        adEventsAndroidPostData.setRequests(adEvent);
                    } else if (type.equals(EventType.IMPRESSION)) {
                        adEventsAndroidPostData.setImpressions(adEvent);
                    } else if (type.equals(EventType.CLICK)) {
                        adEventsAndroidPostData.setClicks(adEvent);
                    }
                }

                String data = adEventsAndroidPostData.toJson();
                postData(context, data);
            }
        } catch (Exception ex) {
            Utils.log(ex.getStackTrace().toString());
        }

    }

    /**
     * Exceptions propagate to flushEventToServer, which logs them, so a failed post drops the
     * event without a retry.
     */
    private void postData(Context context,  String data) throws Exception {
        Utils utils = new Utils(context);
        UserSettingsAndroid userSettings = UserSettingsAndroid.getInstance(context);

        String postAdUrlString = userSettings.getAdEventsAndroidUrl();

        String responseData = utils.postUrl(postAdUrlString, data, context, 2000, 30000, true);

        // A null or empty response leaves the user settings unchanged.
        if (responseData != null && responseData.length() > 0) {
            // fromJsonNetwork updates the settings in memory, and checkForStateChange then writes
            // them to disk only if their core JSON differs from the stored copy.
            userSettings.fromJsonNetwork(responseData);

            // Check if response contains anything new.
            userSettings.checkForStateChange(context);
        }
    }
}
