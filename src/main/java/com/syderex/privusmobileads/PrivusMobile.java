package com.syderex.privusmobileads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cysario.adlib.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class PrivusMobile extends Activity implements MessageBox.OnMessageBoxDismissed, MessageBox.OnMessageBoxYesNo {

	private static final String LOGTAG = "Privus";

	private static PrivusPreferences prefs = null;              // Our setting information

	public static PrivusCache audioCache = null;        // PrivusCache storage for audio files
	public static PrivusCache textCache = null;		    // PrivusCache storage for Text id
	
	private ProgressDialog progress;                    // Progress dialog box variable
	private Handler handler = new Handler();            // Runnable handler

    private static final String ACCOUNT_DEACTIVATED = "com.syderex.action.ACCOUNT_DEACTIVATED";  // Broadcasts when an account is deactivated
    private static final String ADD_CONTACT = "com.syderex.action.ADD_CONTACT";                  // Broadcasts a new contact added

    private String strServerResponse = "";              // HttpResult from server
	private boolean lookupInProgress = false;           // True while doing background lookup

    private Toast toast = null;                         // Transient Android Toast message

    // Random identifier for the user
    private static String attUdid = "";    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
		// Configure preferences and files
		prefs = getPrefs(this);

		// Generate a random alphanumeric identifier for the user
		char[] characterSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

		Random random = new SecureRandom();

		int length = 30;
		char[] result = new char[length];
		for (int i = 0; i < result.length; i++) {
			 // picks a random index out of character set > random character
			 int randomCharIndex = random.nextInt(characterSet.length);
			 result[i] = characterSet[randomCharIndex];
		}
		// A saved identifier is kept; only a device without one stores the new one
		attUdid = (prefs.getAttUdid().length() > 0) ? prefs.getAttUdid() : new String(result);

		AdView.setProductInfo(this, product_name);

		mAdView = (AdView) findViewById(R.id.adview);

		// Set the placement ID here
		if(null!=mAdView)
		{
			mAdView.setPlacementId(placement_id);

			mAdView.setListener(new AdView.AdViewListener() {

				@Override
				public void onAdRequested(AdView adview) {
					Log.d("SimpleBannerDemo", "onAdRequested");
				}

				@Override
				public void onAdReceived(AdView adview) {
					Log.d("SimpleBannerDemo", "onAdReceived");
				}
				
				@Override
				public void onAdRequestFailed(AdView adview, int errorCode,	String errorMessage) {
					Log.d("SimpleBannerDemo", "onAdRequestFailed");
				}

				@Override
				public void onSetTargetParams(AdView adView,	HashMap<String, String> targetParams) {
					Log.d("SimpleBannerDemo", "onSetTargetParams called");
				}

				@Override
				public boolean onAdClicked(AdView adview, String url) {
					Log.d("SimpleBannerDemo", "onAdClicked called");
					return false;
				}
			});
		}
		prefs.setAttUdid(attUdid);
        
        // Set up the lookup button
        Button buttonLookup = (Button) this.findViewById(R.id.Button_Lookup);
        buttonLookup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Get the phone number in the EditText
                EditText edittextPhoneNumber = (EditText) findViewById(R.id.EditText_PhoneNumber);
                String strPhoneNumber = edittextPhoneNumber.getText().toString().trim();

                // Check for a valid command
                if (processCommand(strPhoneNumber)) {
                    // Clear the phone number entry box
                    edittextPhoneNumber.setText("");
                }
                else {
                    strPhoneNumber = formattedPhoneNumber(edittextPhoneNumber.getText().toString());

                    // Make sure we have a phone number
                    final int MIN_PHONE_NUMBER_LENGTH = 10;
                    if (strPhoneNumber.length() < MIN_PHONE_NUMBER_LENGTH) {
                        String strMessage = String.format(getString(R.string.error_phone_number_too_short), MIN_PHONE_NUMBER_LENGTH);
                        notifyUser(strMessage);
                    }
                    else {
                        // Do the phone lookup
                        lookupNumber(strPhoneNumber);
                    }
                }
            }
        });

        // Start the monitor activity if needed
        if (!PrivusMonitorActivity.isRunning()) {
            Intent myIntent = new Intent(PrivusMobile.this, PrivusMonitorActivity.class);
            startActivity(myIntent);
        }
    }

    /**
     * Called when window gets focus.
     * Checks for a phone number stored in the preferences for lookup.
     *
     * @param fFocus True if window has focus
     */
    @Override
    public void onWindowFocusChanged(boolean fFocus) {
        EditText editText = (EditText) findViewById(R.id.EditText_PhoneNumber);

        // Check for a stored phone number
        if (prefs.getLookupNumberAds().compareTo("") != 0) {
            // Set the phone number and clear it
            editText.setText(prefs.getLookupNumberAds());
            prefs.setLookupNumberAds("");
        }
    }

    /**
     * Called when menu is created
     *
     * @param menu Menu item
     * @return True if success
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.privus_menu, menu);
        return (true);
    }

    /**
     * Called when menu is being shown.
     *
     * @param menu Menu item
     * @return True if success
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Check for logging enabled
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.logging);
        if (menuItem != null) {
            menuItem.setChecked(prefs.getIsLoggingEnabled());
        }

        // Check for saved log available
        menuItem = menu.findItem(R.id.send_log);
        if (menuItem != null) {
            menuItem.setEnabled(PMLog.exists(getFilesDir(this)));
        }

        // Enable menu system
        return (true);
    }

        /**
         * Process command
         *
         * @param item Menu item being clicked
         * @return True if handled
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                case R.id.options:
                    // Show the options screen
                    showOptions();
                    break;
                case R.id.register:
                    // Show register screen
                    showRegister();
                    break;
                case R.id.about:
                    // Show the "about" dialog
                    MessageBox.show(getString(R.string.app_name) +
                                            " v" + getString(R.string.version) + " " + getString(R.string.build)
                                            + "\n\n" + getString(R.string.copyright) + "\n\n" + getString(R.string.patent),
                                    this);
                    break;
                case R.id.help:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.url_support_ticket)));
                    startActivity(browserIntent);
                    break;
                case R.id.logging:
                    // Reverse logging value
                    item.setChecked(!item.isChecked());
                    prefs.setIsLoggingEnabled(this, item.isChecked());
                    break;
                case R.id.send_log:
                    // Send logfile to server, off the main thread (network use there is refused)
                    new Thread(null, new Runnable() {
                        public void run() {
                            sendLog();
                        }
                    }, "SendLogThread").start();
                    break;
                case R.id.close:
                    // Confirm exit.  This will close both the phone and text message service.
                    MessageBox.showYesNo(getString(R.string.confirm_exit) , this, R.string.confirm_exit);
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
            return (handled);
        }

        @Override
        public void onMessageBoxDismissed() {
        }

        /**
         * Called on a 'No' response to a Yes/No message box
         *
         * @param nId Yes command
         */
        public void onMessageBoxNo(int nId) {
        }

        /**
         * Called on a 'Yes' response to a Yes/No message box
         *
         * @param nId Yes command
         */
        public void onMessageBoxYes(int nId) {
            if (nId == R.string.url_buy_now) {
                // Enable all features
                prefs.setOptionAudioAnnounce(true);
                prefs.setOptionCallerId(true);
                prefs.setOptionNameLookup(true);
                prefs.setOptionTextMessage(true);

                // Launch buy now site
                String strUrl = getString(nId);
                strUrl = strUrl.replace("[country_code]", URLEncoder.encode(prefs.getCountryCode()));
                strUrl = strUrl.replace("[vendor_id]", URLEncoder.encode(getString(R.string.vendor_id)));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                startActivity(browserIntent);
            }
            else if (nId == R.string.confirm_exit) {
                // Exit the app
                try {
                    stopService(new Intent(this, PhoneMonitorService.class));
                } catch (Exception e) {
                }
                try {
                    stopService(new Intent(this, SMSMonitorService.class));
                } catch (Exception e) {
                }
                finish();   // End the app
            }
        }

    /**
         * Called when text has been entered into the phone number box
         *
         * @param strCommand Text entered by user
         * @return True if command was processed
         */
        private boolean processCommand(String strCommand) {
            boolean handled = true;

            if (strCommand.contentEquals(getString(R.string.test_server_activate))) {
                // Activate test server
                prefs.setIsTestServerActive(true);
                notifyUser(getString(R.string.msg_test_server_activated));
            }
            else if (strCommand.contentEquals(getString(R.string.test_server_deactivate))) {
                // Deactivate test server
                prefs.setIsTestServerActive(false);
                notifyUser(getString(R.string.msg_test_server_deactivated));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_clear_cache))) {
                try {
                    audioCache.clearCache();
                    textCache.clearCache();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                notifyUser(getString(R.string.msg_cache_cleared));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_clear_audio_cache))) {
                try {
                    audioCache.clearCache();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                notifyUser(getString(R.string.msg_cache_audio_cleared));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_clear_text_cache))) {
                try {
                    textCache.clearCache();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                notifyUser(getString(R.string.msg_cache_textid_cleared));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_contact_log_on))) {
                prefs.setIsContactLogEnabled(true);
                notifyUser(getString(R.string.msg_contact_logging_on));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_contact_log_off))) {
                prefs.setIsContactLogEnabled(false);
                notifyUser(getString(R.string.msg_contact_logging_off));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_bluetooth_channel_0))) {
                // Bluetooth channel 0
                prefs.setBluetoothChannel(PrivusPreferences.Stream.Alarm);
                notifyUser(String.format(getString(R.string.msg_bluetooth_channel), 0));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_bluetooth_channel_1))) {
                // Bluetooth channel 1
                prefs.setBluetoothChannel(PrivusPreferences.Stream.DTMF);
                notifyUser(String.format(getString(R.string.msg_bluetooth_channel), 1));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_bluetooth_channel_2))) {
                // Bluetooth channel 2
                prefs.setBluetoothChannel(PrivusPreferences.Stream.Music);
                notifyUser(String.format(getString(R.string.msg_bluetooth_channel), 2));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_bluetooth_channel_3))) {
                // Bluetooth channel 3
                prefs.setBluetoothChannel(PrivusPreferences.Stream.Notification);
                notifyUser(String.format(getString(R.string.msg_bluetooth_channel), 3));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_bluetooth_channel_4))) {
                // Bluetooth channel 4
                prefs.setBluetoothChannel(PrivusPreferences.Stream.Ring);
                notifyUser(String.format(getString(R.string.msg_bluetooth_channel), 4));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_bluetooth_channel_5))) {
                // Bluetooth channel 5
                prefs.setBluetoothChannel(PrivusPreferences.Stream.System);
                notifyUser(String.format(getString(R.string.msg_bluetooth_channel), 5));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_bluetooth_channel_6))) {
                // Bluetooth channel 6
                prefs.setBluetoothChannel(PrivusPreferences.Stream.Voice_Call);
                notifyUser(String.format(getString(R.string.msg_bluetooth_channel), 6));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_speaker_channel_0))) {
                // Speaker channel 0
                prefs.setSpeakerChannel(PrivusPreferences.Stream.Alarm);
                notifyUser(String.format(getString(R.string.msg_speaker_channel), 0));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_speaker_channel_1))) {
                // Speaker channel 1
                prefs.setSpeakerChannel(PrivusPreferences.Stream.DTMF);
                notifyUser(String.format(getString(R.string.msg_speaker_channel), 1));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_speaker_channel_2))) {
                // Speaker channel 2
                prefs.setSpeakerChannel(PrivusPreferences.Stream.Music);
                notifyUser(String.format(getString(R.string.msg_speaker_channel), 2));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_speaker_channel_3))) {
                // Speaker channel 3
                prefs.setSpeakerChannel(PrivusPreferences.Stream.Notification);
                notifyUser(String.format(getString(R.string.msg_speaker_channel), 3));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_speaker_channel_4))) {
                // Speaker channel 4
                prefs.setSpeakerChannel(PrivusPreferences.Stream.Ring);
                notifyUser(String.format(getString(R.string.msg_speaker_channel), 4));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_speaker_channel_5))) {
                // Speaker channel 5
                prefs.setSpeakerChannel(PrivusPreferences.Stream.System);
                notifyUser(String.format(getString(R.string.msg_speaker_channel), 5));
            }
            else if (strCommand.contentEquals(getString(R.string.cmd_speaker_channel_6))) {
                // Speaker channel 6
                prefs.setSpeakerChannel(PrivusPreferences.Stream.Voice_Call);
                notifyUser(String.format(getString(R.string.msg_speaker_channel), 6));
            }
            else {
                // Not a matching command
               handled = false;
            }

            return (handled);
        }

    /**
     * Downloads the caller's audio file, adds it to the audio cache and plays it. Each lookup gets
     * its own, with its context, phone number, audio URL and caller name.
     */
    private static Runnable doAudioLookupThread(final Context contextLookupAudio, final String strLookupAudioNumber,
                                                final String strAudioUrl, final String strLastCallerId) {
        return new Runnable() {
        private String strLookupAudioUrl = strAudioUrl;    // Audio URL to play

        @Override
        public void run() {
            try {
                final String strFileName = "audio.mp3";

                // Fill in the caller name
                strLookupAudioUrl = strLookupAudioUrl.replace("[name]", URLEncoder.encode(strLastCallerId));
                PMLog.i(LOGTAG, "Requesting audio file from " + strLookupAudioUrl);

                // Download the audio file
                File mp3 = new File(getFilesDir(contextLookupAudio), strFileName);
                downloadFromUrl(contextLookupAudio, strLookupAudioUrl, mp3);

                // Save to cache
                audioCache.saveFromFile(strLookupAudioNumber, mp3);
                PMLog.i(LOGTAG, String.format("Audio file for phone number '%s' added to audioCache", strLookupAudioNumber));

                // Play audio message
                playSoundFromFile(contextLookupAudio, mp3);
                prefs.setVoiceCuePlayed(true);
            }
            catch (Exception e) {
                PMLog.e(LOGTAG, "doAudioLookupThread Exception: " + e.getMessage());
            }
        }
        };
    }
        
    /**
     * Retrieve formatted phone number
     *
     * @param unformattedNumber The raw, user-entered phone number
     * @return The formatted phone number
     */
        private String formattedPhoneNumber(String unformattedNumber) {
            return PhoneNumberProcessor.formattedPhoneNumber(unformattedNumber, this);
        }

    /**
     * Privusmobile base directory: on the SD card when it is mounted, internal memory otherwise.
     *
     * @param context Current context
     * @return      Files directory
     */
        public static File getFilesDir(Context context) {
            File filesDir;

            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                filesDir = Environment.getExternalStorageDirectory();
                String strFullFileName = "/Android/data/com.syderex.privusmobile/files";

                filesDir = new File(filesDir, strFullFileName);
                if (!filesDir.exists() && !filesDir.mkdirs()) {
                    PMLog.e(LOGTAG, String.format("getFilesDir() Error creating path for '%s'", filesDir.getAbsolutePath()));
                }
            } else {
                filesDir = context.getFilesDir();
            }
            return (filesDir);
        }

    /**
     * Retrieve preferences
     *
     * @param context Current context
     * @return PrivusPreferences record
     */
        private static PrivusPreferences getPrefs(Context context) {
            if (prefs != null) {
                return (prefs);
            } else {
                prefs = new PrivusPreferences(context);
                return (prefs);
            }
        }

        /**
         * Utility to determine if this copy of the app is a distributor version or not.
         *
         * @param context Current context
         * @return True if distributor version
         */
        public static boolean isDistributorVersion(Context context) {
            final String vendor = context.getString(R.string.vendor_id);
            return ((!vendor.equals("1") && !vendor.equals("4") && !vendor.equals("10") &&
                    !vendor.equals("13") && !vendor.equals("17") && !vendor.equals("18")) ?
                    context.getString(R.string.version).contains("d") : true);
        }

    /**
     * Starts a manual lookup of the given phone number
     *
     * @param strNumber Phone number to look up
     */
    private void lookupNumber(String strNumber) {
        prefs.clearLastCaller();
        prefs.setLastCallerNumber(strNumber);
        prefs.setLookupNumber(strNumber);
        prefs.setLookupProductType("M");

        // Hide the soft keyboard
        EditText edittextPhoneNumber = (EditText) this.findViewById(R.id.EditText_PhoneNumber);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(edittextPhoneNumber.getWindowToken(), 0);

        if (!prefs.getOptionNameLookup()) {
            // Name lookup is disabled
            notifyUserYesNo(getString(R.string.error_feature_disabled));
        }
        else {
            progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.lookup), true, false);

            // Disable lookup button until the lookup is done
            Button buttonLookup = (Button) this.findViewById(R.id.Button_Lookup);
            buttonLookup.setEnabled(false);

            // Do the lookup in the background
            Thread thread = new Thread(null, doBackgroundThreadProcessing, "LookupBackgroundThread");
            thread.start();
        }
    }

	/**
	 * Busy message used by main thread
	 */
	private Runnable doBackgroundThreadProcessing = new Runnable() {
		@Override
		public void run() {
			lookupInProgress = true;
			backgroundThreadProcessing();
			lookupInProgress = false;
		}
	};

	/**
	 * Called when a name or text lookup has completed
	 */
	private Runnable doLookupCompleted = new Runnable() {
		@Override
		public void run() {
			lookupCompleted();
		}
	};

    /**
     * Runs the lookup and posts the result to the main thread
     */
    private void backgroundThreadProcessing() {
        strServerResponse = requestLookup(this, prefs);
        handler.post(doLookupCompleted);
    }

    /**
     * Looks up the last caller's number and starts the audio announcement if needed
     *
     * @param context Current context
     * @param prefs Preferences
     * @return Response from server, empty if no server request was made
     */
    public static String requestLookup(Context context, PrivusPreferences prefs) {
        PMLog.v(LOGTAG, "Lookup backgroundThreadProcessing");
        String strResponse = "";
        String strLastCallerId = "";                 // This lookup's caller name
        String strPhoneNumber = PhoneNumberProcessor.formattedPhoneNumber(prefs.getLastCallerNumber(), context);
        String strProdType = prefs.getLookupProductType();
        String isAudio = "0";

        // Skip numbers already in the text cache
        try {
            if (textCache.found(strPhoneNumber)) {
                String strCallerName = new String(textCache.load(strPhoneNumber), "UTF-8");
                PMLog.i(LOGTAG, String.format("Phone Number %s (%s) found in text cache.  Skipping lookup/audio playback", strPhoneNumber, strCallerName));
                return "";
            }
        }
        catch (Exception e) {
            PMLog.e(LOGTAG, "requestLookup() textCache.found() Exception: " + e.getMessage());
            e.printStackTrace();
        }

        // Decide whether audio is wanted
        if (prefs.getOptionAudioAnnounce() && !prefs.getVoiceCuePlayed()) {
            if (strProdType.compareToIgnoreCase("V") == 0 && prefs.getVoiceCuePhoneCalls())
                isAudio = "1";
            else if (strProdType.compareToIgnoreCase("T") == 0 && prefs.getVoiceCueTextMessages())
                isAudio = "1";
        }
        boolean fPlayAudio = isAudio.contentEquals("1");

        String strContactName = ContactUtils.getContactNameForNumber(context, strPhoneNumber, prefs.getIsContactLogEnabled());
        if (prefs.getOptionNameLookup() && strContactName.contentEquals("")) {
            // Build the lookup request
            String strRequest;
            if (prefs.getIsTestServerActive())
                strRequest = context.getString(R.string.url_lookup_test);
            else
                strRequest = context.getString(R.string.url_lookup);
            strRequest = strRequest.replace("[customer_id]", URLEncoder.encode(prefs.getCustId()));
            strRequest = strRequest.replace("[device_id]", URLEncoder.encode(prefs.getDeviceId()));
            strRequest = strRequest.replace("[language_code]", URLEncoder.encode(String.valueOf(DeviceInformation.getLanguageCode(context))));
            strRequest = strRequest.replace("[phone_number]", URLEncoder.encode(strPhoneNumber));
            strRequest = strRequest.replace("[jb]", StringUtils.getValueFromBoolean(DeviceInformation.getRootEnabled(context), "1", "0"));
            strRequest = strRequest.replace("[version]", URLEncoder.encode(context.getString(R.string.version) + "." + context.getString(R.string.build_number)));
            strRequest = strRequest.replace("[is_audio]", URLEncoder.encode(isAudio));
            strRequest = strRequest.replace("[prod_type]", URLEncoder.encode(strProdType));

            // Send to server
            PMLog.v(LOGTAG, String.format("Sending Request to Server: %s", strRequest));
            strResponse = NetworkProcessor.DownloadText(strRequest);
            PMLog.v(LOGTAG, "Response from Server: " + strResponse);

            // Check for feature activation/deactivation
            processFeatureActivations(context, strResponse, prefs);
            if (!prefs.getOptionNameLookup())
                return strResponse;

            if (!strResponse.contains("Status=S")) {
                strLastCallerId = "";
                fPlayAudio = false;
            }
            else {
                strLastCallerId = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Reply"));
            }
        }
        else if (!strContactName.contentEquals("")) {
            // Use the name from the contacts
            PMLog.i(LOGTAG, String.format("Contact '%s' already in Contacts", strContactName));
            strLastCallerId = strContactName;
        }
        else {
            fPlayAudio = false;
        }

        if (fPlayAudio) {
            // Play from the audio cache if available
            try {
                if (audioCache.found(strPhoneNumber)) {
                    PMLog.i(LOGTAG, String.format("Audio file for '%s' (%s) found in audio cache", strLastCallerId, strPhoneNumber));
                    playSoundFromCache(context, strPhoneNumber);
                    prefs.setVoiceCuePlayed(true);
                    fPlayAudio = false;
                }
            }
            catch (Exception e) {
                PMLog.w(LOGTAG, "requestLookup() Check Audo Cache Exception: " + e.getMessage());
                e.printStackTrace();
            }

            if (fPlayAudio) {
                // Download and play the audio in the background
                String strLookupAudioUrl;
                if (prefs.getIsTestServerActive())
                    strLookupAudioUrl = context.getString(R.string.url_audio_test);
                else
                    strLookupAudioUrl = context.getString(R.string.url_audio);
                strLookupAudioUrl = strLookupAudioUrl.replace("[customer_id]", URLEncoder.encode(prefs.getCustId()));
                strLookupAudioUrl = strLookupAudioUrl.replace("[device_id]", URLEncoder.encode(prefs.getDeviceId()));
                strLookupAudioUrl = strLookupAudioUrl.replace("[language_code]", URLEncoder.encode(String.valueOf(DeviceInformation.getLanguageCode(context))));
                strLookupAudioUrl = strLookupAudioUrl.replace("[phone_number]", URLEncoder.encode(strPhoneNumber));
                strLookupAudioUrl = strLookupAudioUrl.replace("[prod_type]", URLEncoder.encode(strProdType));
                Thread thread = new Thread(null, doAudioLookupThread(context, strPhoneNumber, strLookupAudioUrl, strLastCallerId), "LookupAudioThread");
                thread.start();
            }
        }

        // Save text message caller id in the text cache
        if (strProdType.compareToIgnoreCase("T") == 0 && strLastCallerId.length() > 0) {
            byte[] bufCallerId = null;
            int cacheTimer = prefs.getTextIdDelayInMinutes(context);
            if (cacheTimer != 0) {
                try {
                    PMLog.v(LOGTAG, "Writing textCache entry for " + strPhoneNumber);
                    bufCallerId = strLastCallerId.getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                    PMLog.e(LOGTAG, "Error encoding Caller ID value for text cache: " + e.getMessage());
                    e.printStackTrace();
                }
                try {
                    textCache.save(strPhoneNumber, bufCallerId, bufCallerId.length);
                }
                catch (Exception e) {
                    PMLog.e(LOGTAG, "Error saving Caller ID to text cache" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        PMLog.v(LOGTAG, String.format("CNAM Lookup HttpResult: %s", strResponse));
        return strResponse;
    }

    /**
     * Called when the lookup fails
     *
     * @param strResponse Response string from server
     */
    private void lookupFailed(String strResponse) {
        PMLog.v(LOGTAG, String.format("lookupFailed: %s", strResponse));
        if (strResponse.length() != 0) {
            String strReply = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Reply"));
            String strVerbal = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Verbal"));
            String strMessage;
            if (strReply.length() > 0 && strVerbal.length() > 0) {
                strMessage = String.format("%s\n%s", strReply, strVerbal);
            }
            else if (strReply.length() > 0) {
                strMessage = strReply;
            }
            else {
                strMessage = strVerbal;
            }

            PMLog.e(LOGTAG, String.format("CNM Lookup Failed: %s", strMessage));
            if (strMessage.length() > 0) {
                // Show message containing server response
                notifyUser(strMessage);
            }
            else {
                PMLog.v(LOGTAG, "Manual Lookup failed.");
                notifyUser("Lookup Failed.  Cannot connect to server");
            }
        }
    }

    /**
     * Called when the lookup is successful
     *
     * @param strResponse Response string from server
     */
    private void lookupSuccessful(String strResponse) {
        PMLog.v(LOGTAG, String.format("lookupSuccessful: %s", strResponse));

        if (!prefs.getOptionNameLookup()) {
            // The user is trying to look up a phone number manually, but the option is disabled
            notifyUserYesNo(getString(R.string.error_feature_disabled));
        }
        else {
            // Notify we've found a match
            EditText edittextPhoneNumber = (EditText)this.findViewById(R.id.EditText_PhoneNumber);
            edittextPhoneNumber.setText("");      // Clear the EditText box if lookup successful

            // Save the caller id
            String strCallerId = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Reply"));
            prefs.setLastCallerId(strCallerId);
            String msgFromServer = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Verbal"));

            // Add/update contact
            if (prefs.getNeverSaveToContacts() == false) {
                addContact(prefs.getLastCallerId(), prefs.getLastCallerNumber(), msgFromServer);
            }
            else {
                // If we're not automatically saving to contacts, then we need to confirm result
                String strMessage = "";
                if (msgFromServer.length() > 0) {
                    strMessage = msgFromServer + "\n";
                }
                strMessage += prefs.getLastCallerNumber() + "\n";
                strMessage += strCallerId;
                notifyUser(strMessage);
            }
        }
    }

    /**
     * Add given sender and number to Android contacts
     *
     * @param strSender Sender name
     * @param strNumber Phone number
     * @param strMessage Message to display to user
     */
    private void addContact(String strSender, String strNumber, String strMessage) {
        if (prefs.getNeverSaveToContacts() == false) {
            Intent addContact = new Intent(ADD_CONTACT);
            if (strMessage.length() > 0) {
                addContact.putExtra("Message", strMessage);
            }
            sendBroadcast(addContact);
        }
    }

    /**
	 * Called when a name or text lookup has completed
	 */
	private void lookupCompleted() {
        PMLog.v(LOGTAG, "lookupCompleted");

        // Called when the background thread is finished
        progress.dismiss();

        // Enable lookup button
        Button buttonLookup = (Button) this.findViewById(R.id.Button_Lookup);
        buttonLookup.setEnabled(true);

        // Check for feature activation/deactivation
        processFeatureActivations(this, strServerResponse, prefs);

        // Check for specific verbal replies
        String strVerbal = URLDecoder.decode(StringUtils.getValueFromString(strServerResponse, "Verbal"));

        if (strVerbal.contains(getString(R.string.deactivated))) {
            // This account is deactivated
            processDeactivated();
        }
        else if (strServerResponse.contains("Status=S")) {
            try {
                lookupSuccessful(strServerResponse);
            }
            catch (Exception e) {
                PMLog.e(LOGTAG, String.format("lookupSuccessful Exception: %s", e.getMessage()));
                e.printStackTrace();
            }
        }
        else  {
            try {
                if (strServerResponse != "") {
                    lookupFailed(strServerResponse);
                }
            }
            catch (Exception e) {
                PMLog.e(LOGTAG, String.format("lookupFailed Exception: %s", e.getMessage()));
                e.printStackTrace();
            }
        }
	}

    private void notifyUser(String strMessage) {
        MessageBox.show(strMessage, this);
    }

    private void notifyUserYesNo(String strMessage) {
        MessageBox.showYesNo(strMessage, this, R.string.url_buy_now);
    }


    private static void playSoundFromCache(Context context, String strKey) {
        final String strFileName = "audio.mp3";

        try {
            // Read from cache
            byte[] bufAudio = PrivusMobile.audioCache.load(strKey);

            // Write to Android audio folder
            File mp3 = new File(getFilesDir(context), strFileName);
            FileOutputStream fos = new FileOutputStream(mp3);
            fos.write(bufAudio);
            fos.close();

            // Play audio message
            playSoundFromFile(context, mp3);
        }
        catch (Exception e) {
            PMLog.e(LOGTAG, "playSoundFromCache() Exception: " + e.getMessage());
        }
    }

    private static void playSoundFromFile(Context context, File fileAudio) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            MediaPlayer mediaPlayer = new MediaPlayer();

            final float leftVolume = 10;
            final float rightVolume = 10;
            FileInputStream fd = new FileInputStream(fileAudio);
            mediaPlayer.setDataSource(fd.getFD());
            fd.close();     // the player keeps its own copy of the descriptor
            boolean fBluetoothSet = false;

            final boolean isMuted = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
                    audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
            final boolean isRinging = audioManager.getMode() == AudioManager.MODE_RINGTONE;

            // Determine if using Bluetooth or speaker for audio
            if (!getPrefs(context).getBluetooth() || !audioManager.isBluetoothScoOn()) {
                // Playing through speaker
                if (isMuted) {
                    PMLog.v(LOGTAG, "Speaker is muted.  playSoundFromFile() aborted");
                    mediaPlayer.release();
                    return;
                }
                PMLog.v(LOGTAG, String.format("playSoundFromFile() Bluetooth Checked=%s   Bluetooth SCO=%s  isRinging=%s isMuted=%s Playing through media channel: %s",
                              (prefs.getBluetooth() ?"yes":"no"), (audioManager.isBluetoothScoOn() ? "yes" : "no"), (isRinging ?"yes":"no"), (isMuted ?"yes":"no"),
                        PrivusPreferences.StreamName(prefs.getSpeakerChannel())));
                if (prefs.getSpeakerChannel() == PrivusPreferences.Stream.Alarm)
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                else if (prefs.getSpeakerChannel() == PrivusPreferences.Stream.DTMF)
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_DTMF);
                else if (prefs.getSpeakerChannel() == PrivusPreferences.Stream.Music)
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                else if (prefs.getSpeakerChannel() == PrivusPreferences.Stream.Notification)
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                else if (prefs.getSpeakerChannel() == PrivusPreferences.Stream.Ring)
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                else if (prefs.getSpeakerChannel() == PrivusPreferences.Stream.System)
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                else if (prefs.getSpeakerChannel() == PrivusPreferences.Stream.Voice_Call)
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mediaPlayer.setVolume(leftVolume, rightVolume);
            }
            else {
                // Playing through bluetooth
                if (!audioManager.isBluetoothScoOn()) {
                    // Turn on bluetooth connection
                    audioManager.setBluetoothScoOn(true);
                    if (audioManager.isBluetoothScoOn()) {
                        PMLog.v(LOGTAG, "Bluetooth SCO turned on");
                        fBluetoothSet = true;
                    }
                    else
                        PMLog.w(LOGTAG, "Unable to turn on Bluetooth SCO");
                }

                if (isRinging && !isMuted) {
                    PMLog.v(LOGTAG, String.format("playSoundFromFile() isRinging=%s isMuted=%s Playing through media channel: %s",
                                  (isRinging ?"yes":"no"), (isMuted ?"yes":"no"), PrivusPreferences.StreamName(PrivusPreferences.Stream.Ring)));
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mediaPlayer.setVolume(leftVolume, rightVolume);
                }
                else {
                    PMLog.v(LOGTAG, String.format("playSound() Bluetooth Option Enabled.  isRinging=%s isMuted=%s Playing through media channel: %s", (isRinging ?"yes":"no"), (isMuted ?"yes":"no"), PrivusPreferences.StreamName(prefs.getBluetoothChannel())));
                    // Play through bluetooth channel
                    if (prefs.getBluetoothChannel() == PrivusPreferences.Stream.Alarm)
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    else if (prefs.getBluetoothChannel() == PrivusPreferences.Stream.DTMF)
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_DTMF);
                    else if (prefs.getBluetoothChannel() == PrivusPreferences.Stream.Music)
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    else if (prefs.getBluetoothChannel() == PrivusPreferences.Stream.Notification)
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    else if (prefs.getBluetoothChannel() == PrivusPreferences.Stream.Ring)
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    else if (prefs.getBluetoothChannel() == PrivusPreferences.Stream.System)
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                    else if (prefs.getBluetoothChannel() == PrivusPreferences.Stream.Voice_Call)
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    mediaPlayer.setVolume(leftVolume, rightVolume);
                }
            }

            mediaPlayer.prepare();
            mediaPlayer.start();
            while (mediaPlayer.isPlaying()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            mediaPlayer.release();

            // Turn off bluetooth sco if we set it earlier
            if (fBluetoothSet)
                audioManager.setBluetoothScoOn(false);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Utility to determine if Bluetooth is connected to a phone device
     *
     * @param context
     * @return True if connected to a phone
     */
    private static boolean isBluetoothConnected(Context context) {
        Looper.prepare();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();	// Get the Bluetooth adapter

        // Loop through paired Bluetooth devices
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice bd : bondedDevices) {
            BluetoothClass blc = bd.getBluetoothClass();
            if (blc.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES && bd.getBondState() == BluetoothDevice.BOND_BONDED)
                return true;
        }
        return false;
    }


    public static void downloadFromUrl(Context context, String strUrl, File fileToWriteTo) throws IOException {
        try { // Catch errors that may occur below.

            // Create a URL for the desired file
            URL url = new URL(strUrl);
            long startTime = System.currentTimeMillis();
            PMLog.d("downloadFromUrl", "url=" + url + ", filename=" + fileToWriteTo.getAbsolutePath());

            //create the new connection
            URLConnection ucon = url.openConnection();

            //Define InputStreams to read from the URLConnection.
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            //read bytes to the Buffer until there is nothing more to read(-1).
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current;
            try {
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
            } finally {
                bis.close();
            }


            //Write the bytes read to the file.
            FileOutputStream fos = new FileOutputStream(fileToWriteTo);
            try {
                fos.write(baf.toByteArray());
            } finally {
                fos.close();
            }
            PMLog.d("downloadFromUrl", "download completed in"
                    + ((System.currentTimeMillis() - startTime) / 1000)
                    + " sec");

        } catch (IOException e) {
            PMLog.d("downloadFromUrl", "Error: " + e);
            throw e;    // the file holds no audio for this request: the caller must not use it
        }

    }


    /**
     * This method will notify the rest of the app that the current user has been deactivated
     */
    private void processDeactivated() {
        prefs.setIsDeactivated(true);
        Intent deactivatedAccount = new Intent(ACCOUNT_DEACTIVATED);
        sendBroadcast(deactivatedAccount);
    }


    /**
     * Check for feature activation/deactivation command from server
     *
     * @param context Current context
     * @param strResponse Server response
     * @param prefs Preferences
     */
    public static void processFeatureActivations(Context context, String strResponse, PrivusPreferences prefs) {
        String strIsDeactivate = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "IsDeactivate"));
        String strIsActivate = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "IsActivate"));
        String strIsVerifyOrder = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "IsReRegPopup"));

        if (strIsDeactivate.length() > 0 || strIsActivate.length() > 0) {
            PMLog.i(LOGTAG, String.format("processFeatureActivations() IsDeactivate=%s  IsActivate=%s", strIsDeactivate, strIsActivate));
            if (strIsDeactivate.contains(context.getString(R.string.option_caller_id)) ||
                    strIsDeactivate.contentEquals(context.getString(R.string.option_all)))
                prefs.setOptionCallerId(false);
            if (strIsDeactivate.contains(context.getString(R.string.option_name_lookup)) ||
                    strIsDeactivate.contentEquals(context.getString(R.string.option_all)))
                prefs.setOptionNameLookup(false);
            if (strIsDeactivate.contains(context.getString(R.string.option_audio_announce)) ||
                    strIsDeactivate.contentEquals(context.getString(R.string.option_all)))
                prefs.setOptionAudioAnnounce(false);
            if (strIsDeactivate.contains(context.getString(R.string.option_text_message)) ||
                    strIsDeactivate.contentEquals(context.getString(R.string.option_all)))
                prefs.setOptionTextMessage(false);

            if (strIsActivate.contains(context.getString(R.string.option_caller_id)) ||
                    strIsActivate.contentEquals(context.getString(R.string.option_all)))
                prefs.setOptionCallerId(true);
            if (strIsActivate.contains(context.getString(R.string.option_name_lookup)) ||
                    strIsActivate.contentEquals(context.getString(R.string.option_all)))
                prefs.setOptionNameLookup(true);
            if (strIsActivate.contains(context.getString(R.string.option_audio_announce)) ||
                    strIsActivate.contentEquals(context.getString(R.string.option_all)))
                prefs.setOptionAudioAnnounce(true);
            if (strIsActivate.contains(context.getString(R.string.option_text_message)) ||
                    strIsActivate.contentEquals(context.getString(R.string.option_all)))
                prefs.setOptionTextMessage(true);
        }

        if (strIsVerifyOrder.contentEquals("XX"))
            prefs.setIsOrderVerificationRequired(true);
    }

    /**
     * Sends logfile to server
     */
    private void sendLog() {
        // Make sure we have the logfile saved
        if (PMLog.exists(getFilesDir(this))) {
            // Send saved log file to server
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                String strRequest;
                if (prefs.getIsTestServerActive())
                    strRequest = getString(R.string.url_upload_log_file_test);
                else
                    strRequest = getString(R.string.url_upload_log_file);
                strRequest = strRequest.replace("[customer_id]", URLEncoder.encode(prefs.getCustId()));
                strRequest = strRequest.replace("[device_id]", URLEncoder.encode(prefs.getDeviceId()));
                URI uri = new URI(strRequest);

                PMLog.i(LOGTAG, "Uploading log to " + uri.toString());

                HttpPost httpPost = new HttpPost(uri);

                httpPost.addHeader("Content-Transfer-Encoding", "binary");
                httpPost.addHeader("Content-Type", "text/plain");
                httpPost.addHeader("Charset", "UTF-8");

                // Pause logging
                PMLog.pause();

                // Read file
                String strFileName = PMLog.getLogFileName();
                File fileLog = new File(strFileName);
                if (!fileLog.exists())
                    throw new IOException(String.format("Log file '%s' not found", strFileName));
                byte[] buf = new byte[(int)fileLog.length()];
                FileInputStream fin = new FileInputStream(fileLog);
                fin.read(buf);
                fin.close();

                // Send to server
                FileEntity entity = new FileEntity(fileLog, "text/plain");
                httpPost.setEntity(entity);
                httpClient.execute(httpPost);

                // Turn off logging
                prefs.setIsLoggingEnabled(this, false);
                notifyUser(getString(R.string.status_log_sent));
            } catch (IOException e) {
                notifyUser("sendLog() IOException: " + e.getMessage());
                e.printStackTrace();
            } catch (URISyntaxException e) {
                notifyUser("sendLog() URISyntaxException: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when options activity selected
     */
    private void showOptions() {
        Intent myIntent = new Intent(PrivusMobile.this, OptionsActivity.class);
        startActivity(myIntent);
    }

    /**
     * Called when register activity selected
     */
    private void showRegister() {
        Intent myIntent = new Intent(PrivusMobile.this, RegisterActivity.class);
        startActivity(myIntent);
    }

    /**
     * Conduct unit tests for modules
     * @return True if all tests succeeded
     */
    private boolean test() {
        boolean fSuccess = true;

        // Test StringUtils class
        fSuccess &= StringUtils.test();
        if (!fSuccess)
            PMLog.e(LOGTAG, "StringUtils unit tests failed");

        // Test PhoneNumberProcessor class
        fSuccess &= PhoneNumberProcessor.test(this);
        if (!fSuccess)
            PMLog.e(LOGTAG, "PhoneNumberProcessor unit tests failed");

        // Test ContactUtils class
        fSuccess &= ContactUtils.test(this);
        if (!fSuccess)
            PMLog.e(LOGTAG, "ContactUtils unit tests failed");

        if (!fSuccess)
            PMLog.e(LOGTAG, "One or more unit tests failed");

        try {
            // Test PrivusCache class
            PrivusMobile.audioCache.performUnitTests();
        } catch (Exception e) {
            PMLog.e(LOGTAG, "PrivusCache audioCache unit tests failed");
            e.printStackTrace();
            fSuccess = false;
        }

        try {
            // Test PrivusCache class
            PrivusMobile.textCache.performUnitTests();
        } catch (Exception e) {
            PMLog.e(LOGTAG, "PrivusCache textCache unit tests failed");
            e.printStackTrace();
            fSuccess = false;
        }

        return fSuccess;
    }

    @Override
    public void finish()
    {
        super.finish();
        finishActivity(0);
    }    

  private String product_name = "privuscallerid";//your product name here
  private String placement_id = "global";
    AdView mAdView;    

    @Override
    public void onResume() {
        if(null!=mAdView)
        {
            mAdView.resume();
        }
        super.onResume();
    }
    
    @Override
    public void onPause() {
        if(null!=mAdView)
        {
            mAdView.pause();
        }
        super.onPause();
    }
    
    @Override
    public void onStart() {
    	AdView.startActivity(this);
        super.onStart();
    }
    
    @Override
    public void onStop() {
    	AdView.stopActivity(this);
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        if(null!=mAdView)
        {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
