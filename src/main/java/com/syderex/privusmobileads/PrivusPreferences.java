/*
 * Wraps the app's default SharedPreferences in typed getters and setters, one string key per
 * setting, with each setter committing its value at once. Audio channel choices are held as the
 * Stream enum but stored as small ints through StreamToInt and read back through IntToStream, so
 * those two tables must stay mirror images. The constructor also creates the shared audio and text
 * caches on PrivusMobile when they are still null. It then starts or stops PMLog according to the
 * stored logging flag, and setIsLoggingEnabled repeats that logging step whenever the flag
 * changes.
 */
package com.syderex.privusmobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

public class PrivusPreferences {

    /**
     * Key for the int stored by setActivity.
     */
    private static final String P_ACTIVITY = "activity";
    /**
     * Tag passed to PMLog.v for each line that writeLogHeader writes.
     */
    private static String    LOGTAG                = "Privus";
    /**
     * The strings below are the stored preference keys. Changing one leaves values saved under the
     * old key unread, so the matching getter falls back to its default.
     */
    private static String    OPT_IN                = "pref_opt_in";
    private static String    FIRST_NAME            = "pref_first_name";
    private static String    LAST_NAME             = "pref_last_name";
    private static String    COUNTRY_CODE          = "pref_country_code";
    private static String    CUST_ID               = "pref_cust_id";
    private static String    DEVICE_ID             = "pref_device_id";
    private static String    LAST_CALLER_NUMBER    = "pref_last_caller_number";
    private static String    LAST_CALLER_ID        = "pref_last_caller_id";
    private static String    IS_REGISTERED         = "pref_is_registered_4_0";
    private static String    IS_DEACTIVATED        = "is_deactivated";
    private static String    REGISTRATION_CODE     = "registration_code";
    private static String    EMAIL                 = "email";
    private static String    ENABLE_CALLER_ID      = "enable_caller_id";
    private static String    ENABLE_TEXT_ID        = "enable_text_id";
    private static String    NEVER_SAVE_TO_CONTACTS = "never_save_to_contacts";
    private static String    TEXT_ID_DELAY         = "text_id_delay";
    private static String    VOICE_CUE_PHONE_CALLS = "voice_cue_phone_calls";
    private static String    VOICE_CUE_TEXT_MESSAGES = "voice_cue_text_messages";
    private static String    BLUETOOTH             = "bluetooth";
    private static String    VENDOR                = "vendor";
    private static String    ORDER_ID              = "order_id";
    private static String    IS_USER_SET_INITIAL_OPTIONS = "initial_options_set";
    private static String    OPTION_AUDIO_ANNOUNCE = "option_audio_announce";
    private static String    OPTION_CALLER_ID      = "option_caller_id";
    private static String    OPTION_NAME_LOOKUP    = "option_name_lookup";
    private static String    OPTION_TEXT_MESSAGE   = "option_text_message";
    private static String    LOOKUP_PRODUCT_TYPE   = "lookup_product_type";
    private static String    LOOKUP_NUMBER         = "lookup_number";
    private static String    LOOKUP_NUMBER_ADS     = "lookup_number_ads";
    private static String    IS_TEST_SERVER_ACTIVE = "is_test_server_active";
    private static String    IS_ORDER_VERIFICATION_REQUIRED = "order_verification_required";
    private static String    IS_LOGGING_ENABLED    = "logging_enabled";
    private static String    IS_CONTACT_LOG_ON     = "contact_log_enabled";
    private static String    BLUETOOTH_CHANNEL     = "bluetooth_channel";
    /**
     * The stored key differs from the field's name, but getSpeakerChannel and setSpeakerChannel
     * both use this constant, so they stay in step.
     */
    private static String    SPEAKER_CHANNEL       = "headset_channel";
    private static String    VOICE_CUE_PLAYED      = "voice_cue_played";
    private static String    ATT_UDID              = "attUdid";
    
    /**
     * Persisted channel values come from StreamToInt rather than ordinal(), so reordering these
     * constants leaves saved settings intact.
     */
    public enum Stream {
        Undefined,
        Voice_Call,
        System,
        Ring,
        Music,
        Alarm,
        Notification,
        DTMF
    }
    // Nota Bene:  If you add a channel here, update StreamToInt(), StreamName() and IntToStream()!
    
    public static int StreamToInt(Stream stream)
    {
        // Undefined has no case and keeps -1. IntToStream maps -1 back to Undefined, so that value
        // survives a round trip.
        int n = -1;
        
        // Switching on a null enum throws NullPointerException, so callers must pass a value; the
        // same holds for StreamName.
        switch (stream)
        {
        case Voice_Call:
            n = 0;
            break;
        case System:
            n = 1;
            break;
        case Ring:
            n = 2;
            break;
        case Music:
            n = 3;
            break;
        case Alarm:
            n = 4;
            break;
        case Notification:
            n = 5;
            break;
        case DTMF:
            n = 6;
            break;
        }
        return n;
    }
    
    public static String StreamName(Stream stream)
    {
        String name = "Undefined";
        
        switch (stream)
        {
        case Voice_Call:
            name = "Voice Call";
            break;
        case System:
            name = "System";
            break;
        case Ring:
            name = "Ringtone";
            break;
        case Music:
            name = "Music";
            break;
        case Alarm:
            name = "Alarm";
            break;
        case Notification:
            name = "Notification";
            break;
        case DTMF:
            name = "DTMF";
            break;
        // Undefined has no case of its own and lands here. StreamToInt gives -1, so the result is
        // "Unknown stream #-1" and the initial "Undefined" is overwritten.
        default:
            name = String.format("Unknown stream #%d", StreamToInt(stream));
            break;
        }
        return name;
    }
    
    public static Stream IntToStream(int n)
    {
        // Any int outside 0..6, including the -1 that StreamToInt gives for Undefined, leaves
        // Undefined. Example: 4 gives Alarm and 9 gives Undefined.
        Stream stream = Stream.Undefined;
        
        switch (n)
        {
        case 0:
            stream = Stream.Voice_Call;
            break;
        case 1:
            stream = Stream.System;
            break;
        case 2:
            stream = Stream.Ring;
            break;
        case 3:
            stream = Stream.Music;
            break;
        case 4:
            stream = Stream.Alarm;
            break;
        case 5:
            stream = Stream.Notification;
            break;
        case 6:
            stream = Stream.DTMF;
            break;
        }
        return stream;
    }
    
    /**
     * Default SharedPreferences of the context given to the constructor; every getter and setter
     * reads and writes through it.
     */
    private SharedPreferences      prefs = null;
    /**
     * Kept for the resource lookups that supply the defaults in getTextIdDelay and getVendor.
     */
    private Context context = null;

    public PrivusPreferences(Context c) {
        context = c;
        // prefs must be set before the cache setup below, because getTextIdDelayInMinutes reads
        // the stored delay through it.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // The caches are static on PrivusMobile and built only while null, so the first instance
        // to find them null creates them and later instances reuse whatever is there.
        if (PrivusMobile.audioCache == null)
        {
         // Maximum cache size for audio = from resources
            // Kept for a week: an age of 0 makes found() treat every entry as expired.
            PrivusMobile.audioCache = new PrivusCache(c, "AudioCache", Integer.parseInt(c.getString(R.string.max_cache_size_kbytes)) * 1024, 0, 7 * 24 * 60);
        }
        // The last argument is the current text ID delay in minutes. Nothing in this class
        // rebuilds the cache after setTextIdDelay changes the delay, since it is only created
        // while null.
        if (PrivusMobile.textCache == null)
        {
            PrivusMobile.textCache = new PrivusCache(c, "TextCache", 0, 100, getTextIdDelayInMinutes(c));
        }
        
        // Set up logging if it's on
        if (getIsLoggingEnabled())
        {
            File dir = PrivusMobile.getFilesDir(c);
            // exists is sampled before PMLog.start, so the header is written only when
            // PMLog.exists reported false beforehand, not each time logging restarts.
            boolean exists = PMLog.exists(dir);
            PMLog.start(dir);

            if (!exists)
                writeLogHeader(c);
        }
        else
            PMLog.stop();
    }

    public void clearLastCaller() {
        // Removes both last-caller keys, after which their getters return the empty-string
        // default.
        prefs.edit().remove(LAST_CALLER_NUMBER).commit();
        prefs.edit().remove(LAST_CALLER_ID).commit();
    }
    
    public String getAttUdid() {
        return prefs.getString(ATT_UDID, "");
    }
    
    // ------------------------------------------------------------------
    // Standard getters
    // ------------------------------------------------------------------
    
    public boolean getBluetooth() {
        return prefs.getBoolean(BLUETOOTH, false);
    }
    public Stream getBluetoothChannel() {
        // Reads the stored int and maps it through IntToStream. When nothing is stored, the
        // default is DTMF's code 6, so an unset value gives DTMF; a stored value outside 0..6
        // reads as Undefined.
        return IntToStream(prefs.getInt(BLUETOOTH_CHANNEL, StreamToInt(Stream.DTMF)));
    }
    public String getCountryCode() {
        return prefs.getString(COUNTRY_CODE, "");
    }
    public String getCustId() {
        return prefs.getString(CUST_ID, "");
    }
    public String getDeviceId() {
        return prefs.getString(DEVICE_ID, "");
    }
    public String getEMail() {
        return prefs.getString(EMAIL, "");
    }
    public boolean getEnableCallerId() {
        // Unlike most flags here, caller ID and text ID default to on when never set.
        return prefs.getBoolean(ENABLE_CALLER_ID, true);
    }
    public boolean getEnableTextId() {
        return prefs.getBoolean(ENABLE_TEXT_ID, true);
    }
    public String getFirstName() {
        return prefs.getString(FIRST_NAME, "");
    }
    public boolean getIsUserSetInitialOptions() {
        return prefs.getBoolean(IS_USER_SET_INITIAL_OPTIONS, false);
    }
    public boolean getIsDeactivated() {
        return prefs.getBoolean(IS_DEACTIVATED, false);
    }
    public boolean getIsContactLogEnabled() {
        return prefs.getBoolean(IS_CONTACT_LOG_ON, false);
    }
    public boolean getIsLoggingEnabled() {
        return prefs.getBoolean(IS_LOGGING_ENABLED, false);
    }
    public boolean getIsOrderVerificationRequired() {
        return prefs.getBoolean(IS_ORDER_VERIFICATION_REQUIRED, false);
    }
    public boolean getIsRegistered() {
        return prefs.getBoolean(IS_REGISTERED, false);
    }
    public boolean getIsTestServerActive() {
        return prefs.getBoolean(IS_TEST_SERVER_ACTIVE, false);
    }
    public String getLastCallerId() {
        return prefs.getString(LAST_CALLER_ID, "");
    }
    public String getLastCallerNumber() {
        return prefs.getString(LAST_CALLER_NUMBER, "");
    }
    public String getLastName() {
        return prefs.getString(LAST_NAME, "");
    }
    
    public String getLookupNumber() {
        return prefs.getString(LOOKUP_NUMBER, "");
    }
    public String getLookupNumberAds() {
        return prefs.getString(LOOKUP_NUMBER_ADS, "");
    }
    public String getLookupProductType() {
        return prefs.getString(LOOKUP_PRODUCT_TYPE, "");
    }
    public boolean getNeverSaveToContacts() {
        return prefs.getBoolean(NEVER_SAVE_TO_CONTACTS, false);
    }
    public boolean getOptIn() {
        // Opt-in and the four option flags below default to true when unset.
        return prefs.getBoolean(OPT_IN, true);
    }
    public boolean getOptionAudioAnnounce() {
        return prefs.getBoolean(OPTION_AUDIO_ANNOUNCE, true);
    }
    public boolean getOptionCallerId() {
        return prefs.getBoolean(OPTION_CALLER_ID, true);
    }
    public boolean getOptionNameLookup() {
        return prefs.getBoolean(OPTION_NAME_LOOKUP, true);
    }
    public boolean getOptionTextMessage() {
        return prefs.getBoolean(OPTION_TEXT_MESSAGE, true);
    }
    public String getOrderId() {
        return prefs.getString(ORDER_ID, "");
    }
    public String getRegistrationCode() {
        return prefs.getString(REGISTRATION_CODE, "");
    }
    public Stream getSpeakerChannel() {
        // Same scheme as the Bluetooth channel, with Alarm's code 4 as the default.
        return IntToStream(prefs.getInt(SPEAKER_CHANNEL, StreamToInt(Stream.Alarm)));
    }
    public String getTextIdDelay() {
        // The default is the 60-minute resource string, so an unset delay converts to 60 in
        // getTextIdDelayInMinutes.
        return prefs.getString(TEXT_ID_DELAY, context.getString(R.string.text_id_delay_060));
    }
    public String getVendor() {
        // The vendor string resource applies until setVendor stores another value.
        return prefs.getString(VENDOR, context.getString(R.string.vendor));
    }
    public boolean getVoiceCuePhoneCalls() {
        return prefs.getBoolean(VOICE_CUE_PHONE_CALLS, true);
    }
    public boolean getVoiceCueTextMessages() {
        return prefs.getBoolean(VOICE_CUE_TEXT_MESSAGES, true);
    }
    public boolean getVoiceCuePlayed() {
        return prefs.getBoolean(VOICE_CUE_PLAYED, false);
    }
    
    // ------------------------------------------------------------------
    // Standard setters
    // ------------------------------------------------------------------
    
    public void setAttUdid(String attUdid) {
        // Each setter opens its own editor and calls commit(), which writes synchronously on the
        // calling thread before returning.
        prefs.edit().putString(ATT_UDID, attUdid).commit();
    }
    
    public void setBluetooth(boolean fValue) {
    	prefs.edit().putBoolean(BLUETOOTH, fValue).commit();
    }
    public void setBluetoothChannel(PrivusPreferences.Stream channel) {
        // Stored as StreamToInt's code, so Undefined is saved as -1 and reads back as Undefined.
        prefs.edit().putInt(BLUETOOTH_CHANNEL, StreamToInt(channel)).commit();
    }
    public void setCountryCode(String countryCode) {
        prefs.edit().putString(COUNTRY_CODE, countryCode).commit();
    }
    public void setCustId(String custId) {
        prefs.edit().putString(CUST_ID, custId).commit();
    }
    public void setDeviceId(String deviceId) {
        prefs.edit().putString(DEVICE_ID, deviceId).commit();
    }
    public void setEMail(String email) {
        prefs.edit().putString(EMAIL, email).commit();
    }
    public void setEnableCallerId(boolean fValue) {
    	prefs.edit().putBoolean(ENABLE_CALLER_ID, fValue).commit();
    }
    public void setEnableTextId(boolean fValue) {
    	prefs.edit().putBoolean(ENABLE_TEXT_ID, fValue).commit();
    }
    public void setFirstName(String firstName) {
        prefs.edit().putString(FIRST_NAME, firstName).commit();
    }
    public void setIsContactLogEnabled(boolean value) {
    	prefs.edit().putBoolean(IS_CONTACT_LOG_ON, value).commit();
    }
    public void setIsDeactivated(boolean isDeactivated) {
        prefs.edit().putBoolean(IS_DEACTIVATED, isDeactivated).commit();
    }
    /**
     * Stores the flag, then starts PMLog at once when it is true or stops it when it is false. It
     * uses the same exists-before-start check as the constructor, so the header appears only for a
     * fresh log.
     */
    public void setIsLoggingEnabled(Context c, boolean value) {
    	prefs.edit().putBoolean(IS_LOGGING_ENABLED, value).commit();
        
        // Set up logging if it's on, close it if not
        if (value)
        {
            File dir = PrivusMobile.getFilesDir(c);
            boolean exists = PMLog.exists(dir);
            PMLog.start(dir);

            if (!exists)
                writeLogHeader(c);
        }
        else
            PMLog.stop();
    }
    public void setIsOrderVerificationRequired(boolean value) {
        prefs.edit().putBoolean(IS_ORDER_VERIFICATION_REQUIRED, value).commit();
    }
    public void setIsRegistered(boolean isRegistered) {
        prefs.edit().putBoolean(IS_REGISTERED, isRegistered).commit();
    }
    public void setIsTestServerActive(boolean value) {
        prefs.edit().putBoolean(IS_TEST_SERVER_ACTIVE, value).commit();
    }
    public void setIsUserSetInitialOptions(boolean value) {
    	prefs.edit().putBoolean(IS_USER_SET_INITIAL_OPTIONS, value).commit();
    }
    public void setLastName(String lastName) {
        prefs.edit().putString(LAST_NAME, lastName).commit();
    }
    public void setLastCallerId(String lastCallerId) {
        prefs.edit().putString(LAST_CALLER_ID, lastCallerId).commit();
    }
    public void setLastCallerNumber(String lastCallerNumber) {
        prefs.edit().putString(LAST_CALLER_NUMBER, lastCallerNumber).commit();
    }
    public void setLookupNumber(String strValue) {
        prefs.edit().putString(LOOKUP_NUMBER, strValue).commit();
    }
    public void setLookupNumberAds(String strValue) {
        prefs.edit().putString(LOOKUP_NUMBER_ADS, strValue).commit();
    }
    public void setLookupProductType(String strValue) {
        prefs.edit().putString(LOOKUP_PRODUCT_TYPE, strValue).commit();
    }
    public void setNeverSaveToContacts(boolean fValue) {
    	prefs.edit().putBoolean(NEVER_SAVE_TO_CONTACTS, fValue).commit();
    }
    public void setOptIn(boolean fOptIn) {
        prefs.edit().putBoolean(OPT_IN, fOptIn).commit();
    }
    public void setOptionAudioAnnounce(boolean fValue) {
    	prefs.edit().putBoolean(OPTION_AUDIO_ANNOUNCE, fValue).commit();
    }
    public void setOptionCallerId(boolean fValue) {
    	prefs.edit().putBoolean(OPTION_CALLER_ID, fValue).commit();
    }
    public void setOptionNameLookup(boolean fValue) {
    	prefs.edit().putBoolean(OPTION_NAME_LOOKUP, fValue).commit();
    }
    public void setOptionTextMessage(boolean fValue) {
    	prefs.edit().putBoolean(OPTION_TEXT_MESSAGE, fValue).commit();
    }
    public void setOrderId(String strOrderId) {
        prefs.edit().putString(ORDER_ID, strOrderId).commit();
    }
    public void setRegistrationCode(String strRegistrationCode) {
        prefs.edit().putString(REGISTRATION_CODE, strRegistrationCode).commit();
    }
    public void setSpeakerChannel(PrivusPreferences.Stream channel) {
        prefs.edit().putInt(SPEAKER_CHANNEL, StreamToInt(channel)).commit();
    }
    public void setTextIdDelay(String strTextIdDelay) {
        // The value is stored as given. getTextIdDelayInMinutes recognises only exact matches to
        // the delay resource strings, so any other string converts to 0.
        prefs.edit().putString(TEXT_ID_DELAY, strTextIdDelay).commit();
    }
    public void setVendor(String strVendor) {
        prefs.edit().putString(VENDOR, strVendor).commit();
    }
    public void setVoiceCuePhoneCalls(boolean fValue) {
    	prefs.edit().putBoolean(VOICE_CUE_PHONE_CALLS, fValue).commit();
    }
    public void setVoiceCueTextMessages(boolean fValue) {
    	prefs.edit().putBoolean(VOICE_CUE_TEXT_MESSAGES, fValue).commit();
    }
    public void setVoiceCuePlayed(boolean fValue) {
    	prefs.edit().putBoolean(VOICE_CUE_PLAYED, fValue).commit();
    }
    
    // ------------------------------------------------------------------
    // Other helpers
    // ------------------------------------------------------------------
    
    public int getTextIdDelayInMinutes(Context context) {
        int returnValue = 0;
        String strTextIdDelay = getTextIdDelay();
        
        // The 000 resource string skips all the checks below and leaves 0.
        if (!strTextIdDelay.contentEquals(context.getString(R.string.text_id_delay_000)))
        {
            if (strTextIdDelay.contentEquals(context.getString(R.string.text_id_delay_005)))
            {
                returnValue = 5;
            }
            else if (strTextIdDelay.contentEquals(context.getString(R.string.text_id_delay_030)))
            {
            	returnValue = 30;
            }
            else if (strTextIdDelay.contentEquals(context.getString(R.string.text_id_delay_060)))
            {
            	returnValue = 60;
            }
            else if (strTextIdDelay.contentEquals(context.getString(R.string.text_id_delay_120)))
            {
            	returnValue = 120;
            }
            else if (strTextIdDelay.contentEquals(context.getString(R.string.text_id_delay_240)))
            {
            	returnValue = 240;
            }
        }
        
        return returnValue;
    }

    /**
     * Writes lines for app version and build, device, OS and memory, IMEI and root, and country
     * and language, then a separator. Both callers invoke it only right after PMLog.start.
     */
    private void writeLogHeader(Context context) {
        PMLog.v(LOGTAG, String.format("PrivusMobile Android v%s %s", context.getString(R.string.version), context.getString(R.string.build)));
        PMLog.v(LOGTAG, String.format("Device: %s %s", DeviceInformation.getManufacturer(), DeviceInformation.getModel()));
        PMLog.v(LOGTAG, String.format("OS: %s  Memory: %s", DeviceInformation.getOSVersion(), DeviceInformation.getMemory(context)));
        PMLog.v(LOGTAG, String.format("IMEI:%s   Root:%s", DeviceInformation.getImei(context), DeviceInformation.getRootEnabled(context) ? "Yes" : "No"));
        PMLog.v(LOGTAG, String.format("Country: %d (%s)   Language: %d (%s)", DeviceInformation.getCountryCode(context), DeviceInformation.getCountry(context),
                DeviceInformation.getLanguageCode(context), DeviceInformation.getLanguage(context)));
        PMLog.v(LOGTAG, "------------------------------");
    }
    
    /**
     * Stores the activity ID in the preferences.
     *
     * @param activity
     */
    public void setActivity(int activity)
    {
        // Saved under the "activity" key with commit(), so the value is on storage when this
        // returns.
        prefs.edit().putInt(P_ACTIVITY, activity).commit();
    }
}
