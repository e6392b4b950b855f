/*
 * Lets the user switch caller id, text id and two voice cues on or off and choose a text id delay,
 * then saves the choices and opens the monitor screen. Each check box is gated by an option flag
 * in the preferences: while the flag is off, the box is forced unchecked and a yes/no prompt
 * offers the purchase page. Accepting the prompt sets all four option flags, re-syncs the boxes
 * and opens the URL. Done writes back only settings whose option flag is on, always saves the
 * delay, and updates the text cache's age limit immediately.
 */
package com.syderex.privusmobileads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.net.URLEncoder;

public class OptionsActivity extends Activity
implements MessageBox.OnMessageBoxYesNo
{
	private PrivusPreferences prefs = null;
	/**
	 * Filled with the six delay labels by populateTextIdDelay. The spinner shows these strings,
	 * and the chosen label itself is what gets stored.
	 */
	private String [] textIdDelays = new String[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);

		prefs = new PrivusPreferences(getApplicationContext());

		CheckBox cbEnableCallerId = (CheckBox) findViewById(R.id.CheckBox_EnableCallerId);
		// The listener ignores isChecked. It acts only while the option flag is off, unchecking
		// the box and showing the purchase prompt.
		cbEnableCallerId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!prefs.getOptionCallerId())
				{
					buttonView.setChecked(false);
					notifyUserFeatureDisabled();
				}
			}
		});
		CheckBox cbEnableTextId = (CheckBox) findViewById(R.id.CheckBox_EnableTextId);
		cbEnableTextId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!prefs.getOptionTextMessage())
				{
					buttonView.setChecked(false);
					notifyUserFeatureDisabled();
				}
			}
		});

		populateTextIdDelay();


		CheckBox cbVoiceCueCalls = (CheckBox) findViewById(R.id.CheckBox_VoiceCalls);
		cbVoiceCueCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!prefs.getOptionAudioAnnounce())
				{
					buttonView.setChecked(false);
					notifyUserFeatureDisabled();
				}
			}
		});
		CheckBox cbVoiceCueText = (CheckBox) findViewById(R.id.CheckBox_TextMessages);
		cbVoiceCueText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!prefs.getOptionAudioAnnounce())
				{
					buttonView.setChecked(false);
					notifyUserFeatureDisabled();
				}
			}
		});

		Button button = (Button) findViewById(R.id.Button_Done);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// Handle button click
				onDone();
			}
		});							 

		// Runs after the listeners are attached. A box is set checked only when its option flag is
		// on, so these calls never trigger the prompt.
		enableCheckBoxes();

	}


	/**
	 * Shows a box as checked only when both the user setting and its option flag are true. Both
	 * voice cue boxes depend on the same audio option flag.
	 */
	private void enableCheckBoxes() {
		CheckBox cbCallerID = (CheckBox) findViewById(R.id.CheckBox_EnableCallerId);
		cbCallerID.setChecked(prefs.getEnableCallerId() && prefs.getOptionCallerId());
		CheckBox cbEnableTextId = (CheckBox) findViewById(R.id.CheckBox_EnableTextId);
		cbEnableTextId.setChecked(prefs.getEnableTextId() && prefs.getOptionTextMessage());

		CheckBox cbVoiceCueCalls = (CheckBox) findViewById(R.id.CheckBox_VoiceCalls);
		cbVoiceCueCalls.setChecked(prefs.getVoiceCuePhoneCalls() && prefs.getOptionAudioAnnounce());
		
		CheckBox cbVoiceCueText = (CheckBox) findViewById(R.id.CheckBox_TextMessages);
		cbVoiceCueText.setChecked(prefs.getVoiceCueTextMessages() && prefs.getOptionAudioAnnounce());
		
	}
	
	
	private void neverSaveToContactsClicked() {
	}
	
	
	
	private void notifyUserFeatureDisabled() {
		// The string resource id of the purchase URL doubles as the prompt id. onMessageBoxYes
		// compares against it and then resolves it to the URL.
		MessageBox.showYesNo(getString(R.string.error_feature_disabled),this,R.string.url_buy_now);
	}

	
	/**
	 * Settings whose option flag is off are not written, so their stored values survive while
	 * their boxes show unchecked.
	 */
	private void onDone() {

		CheckBox cb;
		
		if (prefs.getOptionCallerId())
		{
			cb = (CheckBox) findViewById(R.id.CheckBox_EnableCallerId);
			prefs.setEnableCallerId(cb.isChecked());
		}

		if (prefs.getOptionTextMessage())
		{
			cb = (CheckBox) findViewById(R.id.CheckBox_EnableTextId);
			prefs.setEnableTextId(cb.isChecked());
		}

		Spinner spinnerTextIdDelay = (Spinner) findViewById(R.id.Spinner_TextIdDelay);
		String strSelectedTextIdDelay = (String) spinnerTextIdDelay.getSelectedItem();
		// The displayed label is stored as is. The preferences derive a minute value from it,
		// which is pushed into the shared text cache so the new delay applies at once.
		prefs.setTextIdDelay(strSelectedTextIdDelay);
		PrivusMobile.textCache.maxCacheAgeMinutes = prefs.getTextIdDelayInMinutes(this);

		if (prefs.getOptionAudioAnnounce())
		{
			cb = (CheckBox) findViewById(R.id.CheckBox_VoiceCalls);
			prefs.setVoiceCuePhoneCalls(cb.isChecked());
		
			cb = (CheckBox) findViewById(R.id.CheckBox_TextMessages);
			prefs.setVoiceCueTextMessages(cb.isChecked());
		}

		// Opens the monitor screen and finishes, so back does not return to the options.
		Intent intent = new Intent(this, PrivusMonitorActivity.class);
		
		startActivity(intent);
		finish();
	}


	@Override
	public void onMessageBoxNo(int nId) {
	
		// do nothing
	}

	@Override
	public void onMessageBoxYes(int nId) {
		// Only the purchase prompt is handled; any other id is ignored.
		if  (nId == R.string.url_buy_now)
		{
			// All option flags are set before the browser opens, and the boxes are refreshed so
			// their stored user settings show again.
			prefs.setOptionAudioAnnounce(true);
			prefs.setOptionCallerId(true);
			prefs.setOptionNameLookup(true);
			prefs.setOptionTextMessage(true);
			
			enableCheckBoxes();
			
			String strUrl = getString(nId);
			// Same placeholder substitution as the deactivated screen: the country code and vendor
			// id are URL-encoded before insertion.
			strUrl = strUrl.replace("[country_code]", URLEncoder.encode(prefs.getCountryCode()));
			strUrl = strUrl.replace("[vendor_id]", URLEncoder.encode(getString(R.string.vendor_id)));
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
			startActivity(browserIntent);
		}
	}

	private void populateTextIdDelay()
	{
		Spinner spinner = (Spinner) findViewById(R.id.Spinner_TextIdDelay);
		// Application of the Array to the Spinner
		textIdDelays = new  String[6];
		textIdDelays[0] = getString(R.string.text_id_delay_000);
		textIdDelays[1] = getString(R.string.text_id_delay_005);
		textIdDelays[2] = getString(R.string.text_id_delay_030);
		textIdDelays[3] = getString(R.string.text_id_delay_060);
		textIdDelays[4] = getString(R.string.text_id_delay_120);
		textIdDelays[5] = getString(R.string.text_id_delay_240);

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, textIdDelays);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);

        
        // Selects the label equal to the stored value. When none matches, the spinner keeps its
        // default first item.
        String strTextIdDelay = prefs.getTextIdDelay();
        for (int i = 0; i < spinner.getCount(); i++)
        {
        	String strItem = (String) spinner.getItemAtPosition(i);
            if (strItem.contentEquals(strTextIdDelay))
            {
                spinner.setSelection(i);
                break;
            }
        }
        
	}
}
