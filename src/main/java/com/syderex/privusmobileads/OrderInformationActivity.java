/*
 * Collects a customer's name, email, registration code, order id and vendor, checks them, saves
 * them to preferences and sends them to a server on a background thread. onCreate fills the fields
 * from preferences, and the Done button calls sendOrderInformation, which validates, saves,
 * disables the button, shows a progress dialog and starts a thread that runs
 * backgroundThreadProcessing. That thread fills a URL template, downloads the reply into
 * strServerResponse and posts sendCompleted and a toast back to the UI thread. sendCompleted shows
 * the reply in a message box, and closing that box opens the monitor activity only if preferences
 * mark the device as registered.
 */
package com.syderex.privusmobileads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class OrderInformationActivity extends Activity implements MessageBox.OnMessageBoxDismissed
{
	private ProgressDialog progress;
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it from the
	 * worker thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	private PrivusPreferences prefs = null;
	/**
	 * Written by the worker thread before it posts doSendOrderInformationCompleted, and read on
	 * the UI thread by sendCompleted.
	 */
	private String strServerResponse = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_information);
		
		prefs = new PrivusPreferences(getApplicationContext());
		
	    EditText editRegistration = (EditText) findViewById(R.id.EditText_RegistrationCode);
	    // A stored code equal to the trial code is cleared, so the field starts empty instead of
	    // showing that code.
	    if(prefs.getRegistrationCode().compareTo(getString(R.string.trial_registration_code)) == 0)
	    	prefs.setRegistrationCode("");
	    editRegistration.setText(prefs.getRegistrationCode());
		
	    EditText editFirstName = (EditText) findViewById(R.id.EditText_FirstName);
	    editFirstName.setText(prefs.getFirstName());
	    
	    EditText editLastName = (EditText) findViewById(R.id.EditText_LastName);
	    editLastName.setText(prefs.getLastName());
	    
	    EditText editEMail = (EditText) findViewById(R.id.EditText_EMail);
	    editEMail.setText(prefs.getEMail());
	    
	    EditText editVendor = (EditText) findViewById(R.id.EditText_Vendor);
	    editVendor.setText(prefs.getVendor());
	    
	    EditText editOrderId = (EditText) findViewById(R.id.EditText_OrderId);
	    editOrderId.setText(prefs.getOrderId());
	    
		Button button = (Button) findViewById(R.id.Button_Done);
		button.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					sendOrderInformation();
				}
			});
	}

	private Runnable doBackgroundThreadProcessing = new Runnable()
	{
		public void run()
		{
			backgroundThreadProcessing();
		}
	};		

	private Runnable doSendOrderInformationCompleted = new Runnable()
	{
		public void run()
		{
			sendCompleted();
		}
	};		

	private Runnable doUpdateGUI = new Runnable()
	{
		public void run()
		{
			Context context = getApplicationContext();
			CharSequence text = "Order Information Sent";
			int duration = Toast.LENGTH_LONG;
			
			Toast.makeText(context, text, duration).show();
		}
	};		

	/**
	 * Runs on the worker thread. Each value is URL-encoded before it goes into the template, so a
	 * name such as "Ann Lee" becomes "Ann+Lee" and characters like '&' cannot split the query.
	 */
	private void backgroundThreadProcessing()
	{
		String strDeviceId       = URLEncoder.encode(DeviceInformation.getUniqueId(this));
		String strPhoneNumber    = URLEncoder.encode(PhoneNumberProcessor.formattedPhoneNumber(DeviceInformation.getPhoneNumber(this), this));
		String strFirstName      = URLEncoder.encode(prefs.getFirstName());
		String strLastName       = URLEncoder.encode(prefs.getLastName());
		String strEMail          = URLEncoder.encode(prefs.getEMail());
		String strVendorId       = URLEncoder.encode(getString(R.string.vendor_id));
		String strVendor         = URLEncoder.encode(prefs.getVendor());
		String strRegistrationId = URLEncoder.encode(prefs.getRegistrationCode());
		String strOrderId        = URLEncoder.encode(prefs.getOrderId());
		
		// The test-server preference picks which URL template is used, and every bracketed
		// placeholder in it is then replaced.
		String strRequest = (prefs.getIsTestServerActive()) ? getString(R.string.url_verify_order_test) : getString(R.string.url_verify_order);
		strRequest = strRequest.replace("[customer_id]", strPhoneNumber);
		strRequest = strRequest.replace("[device_id]", strDeviceId);
		strRequest = strRequest.replace("[first_name]", strFirstName);
		strRequest = strRequest.replace("[last_name]", strLastName);
		strRequest = strRequest.replace("[email]", strEMail);
		strRequest = strRequest.replace("[vendor_id]", strVendorId);
		strRequest = strRequest.replace("[vendor_name]", strVendor);
		strRequest = strRequest.replace("[reg_key]", strRegistrationId);
		strRequest = strRequest.replace("[order_id]", strOrderId);
		
		// keep the registration key out of the log
		String strLoggedRequest = (strRegistrationId.length() > 0) ? strRequest.replace(strRegistrationId, "***") : strRequest;
		PMLog.v("Sending Request to Server", strLoggedRequest);
		
		String strReply = NetworkProcessor.DownloadText(strRequest);
		PMLog.v("OrderInformationActivity HttpResult", strReply);
		
		strServerResponse = strReply;
		
		// The response is stored before posting, and the handler runs posts in order, so the
		// dialog is dismissed and the message box shown before the toast appears.
		handler.post(doSendOrderInformationCompleted);

		handler.post(doUpdateGUI);
	}
	
	private void notifyUser(String strMessage)
	{
		MessageBox.show(strMessage, this);
	}
	
	private void notifyUser(String strMessage, String strTitle)
	{
		MessageBox.show(strMessage, this, strTitle);
	}

	/**
	 * Logs and shows the message, then returns false so a validation branch can return this call's
	 * result directly.
	 */
	private boolean notifyUserError(String strMessage)
	{
		PMLog.e("notifyUser", strMessage);
		notifyUser(strMessage);
		return false;
	}
	
	/**
	 * Called when the message box closes. The screen is left only when the device is registered,
	 * and otherwise stays open so the fields can be edited.
	 */
	public void onMessageBoxDismissed()
	{
		if(prefs.getIsRegistered())
		{
			Intent intent = new Intent(this, PrivusMonitorActivity.class);
			startActivity(intent);
			this.finish();
		}
	}
	
	/**
	 * Returns false at the first failed check, after the user has been told, and true once the
	 * worker thread has started. Trimmed first and last names need at least 3 characters, so "Al"
	 * fails and "Ann" passes, and both are saved only after both pass.
	 */
	private boolean sendOrderInformation()
	{
		boolean isOrderInformationSent = false;
		
	    EditText editFirstName = (EditText) findViewById(R.id.EditText_FirstName);
	    String   strFirstName  = editFirstName.getText().toString().trim();
	    if(strFirstName.length() < 3)
	    	return notifyUserError(String.format(getString(R.string.error_name_too_short), 3));
	    
	    EditText editLastName = (EditText) findViewById(R.id.EditText_LastName);
	    String strLastName = editLastName.getText().toString().trim();
	    if(strLastName.length() < 3)
	    	return notifyUserError(String.format(getString(R.string.error_name_too_short), 3));
	    
	    prefs.setFirstName(strFirstName);
	    prefs.setLastName(strLastName);

	    EditText editEMail = (EditText) findViewById(R.id.EditText_EMail);
	    String strEMail    = editEMail.getText().toString().trim();
	    if(strEMail.length() < 5 || strEMail.indexOf("@") == -1)
	    	return notifyUserError(getString(R.string.error_invalid_email));
	    
	    prefs.setEMail(strEMail);
	    
	    EditText editRegistration = (EditText) findViewById(R.id.EditText_RegistrationCode);
	    String strRegistrationCode = editRegistration.getText().toString().trim();
	    // Registration code, order id and vendor are saved without any checks and may be empty.
	    prefs.setRegistrationCode(strRegistrationCode);
	    
	    EditText editOrderId = (EditText) findViewById(R.id.EditText_OrderId);
	    String strOrderId = editOrderId.getText().toString().trim();
	    prefs.setOrderId(strOrderId);
	    
	    EditText editVendor = (EditText) findViewById(R.id.EditText_Vendor);
	    String strVendor = editVendor.getText().toString().trim();
	    prefs.setVendor(strVendor);
   
	    // disable the button
		Button buttonSendOrderInformation = (Button) findViewById(R.id.Button_Done);
		// Disabling the button stops a second tap from starting another request while this one
		// runs.
		buttonSendOrderInformation.setEnabled(false);
		
		// start background thread
		progress = ProgressDialog.show(this, getString(R.string.app_name), "", true, false);
		Thread thread = new Thread(null, doBackgroundThreadProcessing, "SendOrderInformationBackgroundThread");
		thread.start();
	    
		isOrderInformationSent = true;
		return isOrderInformationSent;
	}
	
	/**
	 * Clears the verification-required flag, then builds the message from the URL-decoded "Reply"
	 * and "Verbal" values. With both it is "Reply", a blank line, then "Verbal"; with one it is
	 * that value alone.
	 */
	private void sendSuccessful(String strResponse)
	{
		PMLog.v("sendSuccessful", strResponse);
		
		// clear the order verification flag
		prefs.setIsOrderVerificationRequired(false);
		
		// show the success message
		String strReply  = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Reply"));
		String strVerbal = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Verbal"));
		
		String strMessage;
		if(strReply.length() > 0 && strVerbal.length() > 0)
			strMessage = String.format("%s\n\n%s", strReply, strVerbal);
		else if(strReply.length() > 0)
			strMessage = strReply;
		else
			strMessage = strVerbal;
		
		notifyUser(strMessage, getString(R.string.registration_successful));
	}

	private void sendCompleted()
    {
		// Must run after backgroundThreadProcessing has created the dialog and stored the
		// response, which the posting order ensures.
		progress.dismiss();
		sendSuccessful(strServerResponse);
    }
}
