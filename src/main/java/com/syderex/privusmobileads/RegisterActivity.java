/*
 * Collects a user's name, country, e-mail and registration code, checks them and saves them to
 * preferences, then sends them with device details to a registration URL on a background thread.
 * registerUser does the checks and starts the thread. backgroundThreadProcessing fills the URL
 * template, stores the reply in strServerResponse, then posts registrationCompleted and a toast to
 * the main-thread handler. registrationCompleted decides by whether the reply contains "Status=S"
 * and shows a message box; onMessageBoxDismissed opens PrivusMonitorActivity once the registered
 * flag is set. A short registration code instead raises a question box, and its onYes retries with
 * the trial code.
 */
package com.syderex.privusmobileads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * Implements the dismissal callbacks so MessageBox and QuestionBox, both shown with this activity,
 * report back through onMessageBoxDismissed, onYes and onNo.
 */
public class RegisterActivity extends Activity implements MessageBox.OnMessageBoxDismissed, QuestionBox.OnQuestionBoxDismissed
{
  // PRIVATE MEMBERS
  private Handler				handler = new Handler();
  /**
   * Shown by registerUser before the thread starts and dismissed in registrationCompleted, so it
   * already exists when the reply is handled.
   */
  private ProgressDialog		progress;
  /**
   * Written by the registration thread and read by registrationCompleted after the post; it stays
   * empty until a reply arrives.
   */
  private String 			strServerResponse = "";
  private String 			strSelectedCountry = "";
  /**
   * Filled and sorted by populateCountries, which also uses it as the spinner's data.
   */
  private String[] 			countries = new String[0];
  private PrivusPreferences 	prefs = null;
  /**
   * Minimum length, counted after non-alphanumerics are removed, for a code to be accepted without
   * the trial question.
   */
  private static final int	minRegistrationCode = 5;
  /**
   * Static, so the value outlives a single activity instance in the process; onCreate sets it
   * again each time from preferences or a new value.
   */
  private static String		attUdid = "";
  
  // Create runnable for posting
  private Runnable doBackgroundThreadProcessing = new Runnable() 
  {
	  public void run() 
	  {
		  backgroundThreadProcessing();
	  }
  };

  // Create runnable for registration completed
  private Runnable doRegistrationCompleted = new Runnable() 
  {
	  public void run() 
	  {
		  RegisterActivity.this.registrationCompleted();
	  }
  };
  
  // Create runnable for posting
  private Runnable doUpdateGUI = new Runnable() 
  {
	  public void run() 
	  {
		  // Posted after doRegistrationCompleted, so it runs second and says "Completed" for both
		  // a successful and a failed reply.
		  int			duration = Toast.LENGTH_LONG;
		  Context		context = getApplicationContext();
		  String		msg = "Registration Completed";
		  
		  Toast toast = Toast.makeText(context, msg, duration);
		  toast.show();
	  }
  };
  
  // PUBLIC PROCEDURES
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.register);
    
    // Must be set before anything else here runs, because every step, the registration thread
    // included, reads or writes preferences through it.
    prefs = new PrivusPreferences(getApplicationContext());
    
    // check for distributor version
    if( !PrivusMobile.isDistributorVersion(this) )
    {
	    // If user has previously registered, re-load registration code
	    EditText editRegistration	= (EditText) findViewById( R.id.EditText_RegistrationCode );
	    // A stored trial code is cleared rather than shown, so after a trial registration the
	    // field starts empty.
	    if( prefs.getRegistrationCode().compareTo(this.getString(R.string.trial_registration_code)) == 0 )
	    	prefs.setRegistrationCode("");
	    editRegistration.setText( prefs.getRegistrationCode() );
    }
    else
    {
    	// hide registration code field
    	TableRow row = (TableRow)findViewById(R.id.TableRow_RegistrationCode);
    	// Distributor builds never show the field; the code is fixed to the distributor string
    	// here, and registerUser skips code checks for these builds, so this value is the one
    	// sent.
    	row.setVisibility( View.GONE );
    	prefs.setRegistrationCode( this.getString( R.string.registration_distributor ) );
    }
    
    // If user has previously registered, re-load Name
    EditText editName	= (EditText) findViewById( R.id.EditText_Name );
    // If both saved names are empty the field holds a single space, which registerUser trims away
    // before checking.
    editName.setText( prefs.getFirstName() + " " + prefs.getLastName() );
    
    // Populate the Country dropdown box
    populateCountries();
    
    // If user has previously registered, re-load e-mail
    EditText editEMail	= (EditText) findViewById( R.id.EditText_EMail );
    editEMail.setText( prefs.getEMail() );
    
    // Set up a handler for the Register button
    Button button = (Button)findViewById( R.id.Button_Register );
    button.setOnClickListener(new View.OnClickListener() 
    {
	    public void onClick(View v) 
	    {
	    	registerUser();
	    }
	});

    // create a random attUdid
    final char[]		attCharacterSet 	=  "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    final Random 		attRandom 			= new SecureRandom();
    final int 			attOutputCharCount 	= 30;
    char[] 		 attResult 			= new char[attOutputCharCount];

    for (int i = 0; i < attResult.length; i++)
    {
	    int randomCharIndex = attRandom.nextInt(attCharacterSet.length);
	    attResult[i] = attCharacterSet[randomCharIndex];
    }
    // A saved identifier is kept; only a device without one stores the new one.
    attUdid = (prefs.getAttUdid().length() > 0) ? prefs.getAttUdid() : new String(attResult);
    // Writing back a saved value leaves it unchanged, and on the first run this stores the new
    // value so later launches reuse it.
    prefs.setAttUdid( attUdid );
  }
  
  // PRIVATE PROCEDURES
  private void backgroundThreadProcessing()
  {   
	  // Runs on RegisterBackgroundThread, started by registerUser, which has already saved the
	  // name, e-mail, country and code that are read from preferences here.
	  boolean 		fOptIn					= prefs.getOptIn();
	  
	  String strDeviceId				= DeviceInformation.getUniqueId(this);
	  String strPhoneNumber 			= PhoneNumberProcessor.formattedPhoneNumber( DeviceInformation.getPhoneNumber(this), this );

	  // Filled below by plain replacement of bracketed placeholders: most values are URL-encoded,
	  // customer_id and phone_number both get the formatted phone number, and opt_in and jb take
	  // literal Y/N and 1/0.
	  String strRequest = "";
	  
	  // Pick the test or production registration URL
	    if( prefs.getIsTestServerActive() == true )
	    	strRequest = this.getString(R.string.url_register_test);
	    else
	    	strRequest = this.getString(R.string.url_register);
	  
	  // Get values from preferences
	  strRequest = strRequest.replace("[customer_id]", URLEncoder.encode(strPhoneNumber));
	  strRequest = strRequest.replace("[device_id]", URLEncoder.encode(strDeviceId));
	  strRequest = strRequest.replace("[phone_number]", URLEncoder.encode(strPhoneNumber));
	  strRequest = strRequest.replace("[registration_code]", URLEncoder.encode(prefs.getRegistrationCode()) );
	  strRequest = strRequest.replace("[opt_in]", StringUtils.getValueFromBoolean(fOptIn, "Y", "N"));
	  strRequest = strRequest.replace("[country_code]", URLEncoder.encode(prefs.getCountryCode()));
	  strRequest = strRequest.replace("[language_code]", URLEncoder.encode(String.valueOf(DeviceInformation.getLanguageCode(this))));
	  strRequest = strRequest.replace("[first_name]", URLEncoder.encode( prefs.getFirstName() ) );
	  strRequest = strRequest.replace("[last_name]", URLEncoder.encode( prefs.getLastName() ) );
	  strRequest = strRequest.replace("[email]", URLEncoder.encode( prefs.getEMail() ) );
	  
	  // Get Device Information
	  strRequest = strRequest.replace("[version]", URLEncoder.encode( this.getString(R.string.version) + "." + 
			  														  this.getString(R.string.build_number) ) );
	  strRequest = strRequest.replace("[manufacturer]", URLEncoder.encode( DeviceInformation.getManufacturer() ) );
	  strRequest = strRequest.replace("[model]", URLEncoder.encode( DeviceInformation.getModel() ) );
	  strRequest = strRequest.replace("[memory]", URLEncoder.encode( DeviceInformation.getMemory(getApplicationContext()) ) );
	  strRequest = strRequest.replace("[os_version]", URLEncoder.encode( DeviceInformation.getOSVersion() ) );
	  strRequest = strRequest.replace("[vendor_id]", URLEncoder.encode( this.getString(R.string.vendor_id) ) );
	  
	  // Jail Break
	  strRequest = strRequest.replace("[jb]", StringUtils.getValueFromBoolean(DeviceInformation.getRootEnabled(this), "1", "0"));
	  
	  PMLog.v("Sending Request to Server", strRequest);
	  
	  // Build the web request and publish it
	  String strReply = NetworkProcessor.DownloadText(strRequest);
	  
	  PMLog.v("RegisterActivity HttpResult", strReply);
	  
	  // Stored before posting so that registrationCompleted, which runs later on the main thread,
	  // reads this reply.
	  strServerResponse = strReply;
	  
	  // Posted in this order, so the dialog is dismissed and the result box shown before the
	  // "Registration Completed" toast.
	  handler.post(doRegistrationCompleted);
	  handler.post(doUpdateGUI);
  }

  private int getCountryCodeFromName( String strCountryName )
  {
	  // Matches a displayed name case-insensitively against the localized string resources; any
	  // name not listed, United States included, keeps the default 1, while the germany string,
	  // for example, gives 49.
	  int nCountryCode = 1;
	  
	  if( strCountryName.compareToIgnoreCase(this.getString(R.string.austria)) == 0 )
		  nCountryCode = 43;
	  else if( strCountryName.compareToIgnoreCase(this.getString(R.string.belgium)) == 0 )
		  nCountryCode = 32;
	  else if( strCountryName.compareToIgnoreCase(this.getString(R.string.canada)) == 0 )
		  nCountryCode = 1;
	  else if( strCountryName.compareToIgnoreCase(this.getString(R.string.denmark)) == 0 )
		  nCountryCode = 45;
	  else if( strCountryName.compareToIgnoreCase(this.getString(R.string.france)) == 0 )
		  nCountryCode = 33;
	  else if( strCountryName.compareToIgnoreCase(this.getString(R.string.germany)) == 0 )
		  nCountryCode = 49;
	  else if( strCountryName.compareToIgnoreCase(this.getString(R.string.italy)) == 0 )
		  nCountryCode = 39;
	  else if( strCountryName.compareToIgnoreCase(this.getString(R.string.luxembourg)) == 0 )
		  nCountryCode = 352;
	  else if( strCountryName.compareToIgnoreCase(this.getString(R.string.norway)) == 0 )
		  nCountryCode = 47;
	  
	  return nCountryCode;
  }
  
  /**
   * Shows the question and returns true at once; the answer arrives later through onYes or onNo.
   */
  private boolean askUser( String strQuestion )
  {
	  QuestionBox.show( strQuestion, this );
	  
	  return true;
  }
  
  /**
   * A "no" saves nothing and returns focus to the code field so a real code can be typed.
   */
  public void onNo()
  {
	  EditText editRegistration	= (EditText) findViewById( R.id.EditText_RegistrationCode );
	  editRegistration.requestFocus();
  }
  /**
   * A "yes" empties the field and saves the trial code, so the retried registerUser finds the
   * field empty, falls back to the saved trial code and passes the length check because it equals
   * the trial code.
   */
  public void onYes()
  {
	  EditText editRegistration	= (EditText) findViewById( R.id.EditText_RegistrationCode );
	  editRegistration.setText( "" );
	  prefs.setRegistrationCode( this.getString(R.string.trial_registration_code) );
		  
	  registerUser();
  }
  
  private void notifyUser( String strMessage )
  {
	  MessageBox.show( strMessage, this );
  }

  private void notifyUser( String strMessage, String strTitle )
  {
	  MessageBox.show( strMessage, this, strTitle );
  }

  /**
   * Logs and shows the message, then returns false so each check in registerUser can end with a
   * single return of this call.
   */
  private boolean notifyUserError( String strMessage )
  {
	  PMLog.e( "notifyUser", strMessage );
	  
	  notifyUser( strMessage );
	  
	  return false;
  }
  /**
   * After a successful registration this opens the monitor screen and finishes this one; after a
   * failure or a check message the screen stays, unless the registered flag is still set from
   * before.
   */
  @Override
  public void onMessageBoxDismissed( )
  {
	  if( prefs.getIsRegistered() )
	  {
      	Intent intent = new Intent(this, PrivusMonitorActivity.class);
      	startActivity(intent);
      	finish();  		
	  }
  }
  private void populateCountries()
  {
	  // Fills the spinner with a fixed, sorted list of countries, then selects the first entry
	  // whose dialing code equals the device's country code.
	  Spinner spinner		= (Spinner) findViewById( R.id.Spinner_Country );
	  
	  // Setup our static data entry
	  countries = new String[] {
		  this.getString(R.string.united_states),
		  this.getString(R.string.canada),
		  this.getString(R.string.france),
		  this.getString(R.string.germany),
		  this.getString(R.string.italy)};
	  // The localized names are sorted, so positions can change with the language; the match below
	  // goes by dialing code, not by position.
	  Arrays.sort( countries );
	  // End static data entry
	  
	  ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countries);
	  adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	  spinner.setAdapter(adapter);
	  
	  // Get system country code
	  int nSystemCountryCode = DeviceInformation.getCountryCode(this);
	  
	  // See if we have a match
	  for( int i = 0; i < spinner.getCount(); i++ )
	  {
		  String strItem = (String)spinner.getItemAtPosition(i);
		  // Unlisted United States and Canada both give 1, so a device code of 1 selects whichever
		  // of the two sorts first; with no match the spinner keeps its default selection.
		  int nCountryCode = getCountryCodeFromName( strItem );
		  
		  if( nSystemCountryCode == nCountryCode )
		  {
			  spinner.setSelection(i);
			  break;
		  }
	  }
  }
  
  private boolean registerUser()
  {
	  // Checks the name, then the e-mail, then the registration code, saving each value to
	  // preferences once it passes, so a later failure leaves the earlier values saved; any
	  // failure shows a message and returns before the network step.
	  EditText editName			= (EditText) findViewById( R.id.EditText_Name );
	  String strUserName		= editName.getText().toString().trim();

	  // For example, "Al" has 2 characters after trim and is rejected, while "Al B" passes here
	  // but still needs NameProcessor to find a last name.
	  if( strUserName.length() < 3 )
		  return notifyUserError(String.format(this.getString(R.string.error_name_too_short), 3));
	  
	  if( NameProcessor.parseLastName(strUserName).length() == 0 )
		  return notifyUserError(this.getString(R.string.error_last_name_required));
	  else
	  {
		  prefs.setFirstName( NameProcessor.parseFirstName(strUserName) );
		  prefs.setLastName( NameProcessor.parseLastName(strUserName) );
	  }

	  Spinner spinnerCountry	= (Spinner) findViewById( R.id.Spinner_Country ); 
	  strSelectedCountry 		= (String)spinnerCountry.getSelectedItem();
	  int nCountryCode			= getCountryCodeFromName( strSelectedCountry );
	  
	  prefs.setCountryCode( String.valueOf(nCountryCode) );

	  EditText editEMail		= (EditText) findViewById( R.id.EditText_EMail );
	  String strEMail			= editEMail.getText().toString().trim();

	  if( (strEMail.length() < 5) || (strEMail.indexOf("@") == -1) )
		  return notifyUserError( this.getString(R.string.error_invalid_email) );

	  prefs.setEMail( strEMail );
	  
      // Get the registration code
      EditText editRegistration	= (EditText) findViewById( R.id.EditText_RegistrationCode );
      String strRegistrationCode	= editRegistration.getText().toString().trim();

      // For all versions except distributor, make sure the registration code is valid
      if( !PrivusMobile.isDistributorVersion(this) )
      {
    	  // Keeps only ASCII letters and digits, so "AB-12 34" becomes "AB1234".
    	  String strOriginal = strRegistrationCode;
    	  
    	  strRegistrationCode = "";
    	  for( int i = 0; i < strOriginal.length(); i++ )
    	  {
    		  char ch = strOriginal.charAt(i);
    		  if( StringUtils.isAlphaNumeric(ch) )
    		  {
    			  strRegistrationCode += ch;
    		  }
    	  }
    	  
    	  // An empty entry reuses the saved code, which is how the trial code set by onYes, or an
    	  // earlier real code, is picked up.
    	  if( strRegistrationCode.length() == 0 )
    	  {
    		  strRegistrationCode = prefs.getRegistrationCode();
    	  }
    	  
          // A code shorter than 5 characters is accepted only when it equals the trial code; any
          // other short code asks about a trial and stops registration here.
          if( strRegistrationCode.length() < minRegistrationCode )
          {
        	  if( strRegistrationCode.compareTo( this.getString(R.string.trial_registration_code)) != 0 )
        	  {
        		  return askUser( this.getString(R.string.trial_request) );
        	  }
          }
    	  
	      prefs.setRegistrationCode( strRegistrationCode );
      }
      
      // Get the CustId that will be used to identify this user with Privus
  	  prefs.setCustId(PhoneNumberProcessor.formattedPhoneNumber(DeviceInformation.getPhoneNumber(this), this));
  	  // The customer and device ids are saved here; the registration thread reads the phone number
  	  // and unique id again for itself.
  	  prefs.setDeviceId(DeviceInformation.getUniqueId(this));
      
	  // Disable register button to prevent multiple clicks
	  Button buttonRegister = (Button)findViewById( R.id.Button_Register );
	  // Stays disabled until registrationFailed enables it again; on success it stays off while
	  // the activity moves on.
	  buttonRegister.setEnabled(false);
	  
	  // Indeterminate and not cancelable, so the user waits until registrationCompleted dismisses
	  // it.
	  progress = ProgressDialog.show( 
			  	 	this, 
			  	 	this.getString(R.string.app_name), 
   					this.getString(R.string.register), 
   					true,
   					false);
	  
	  // The network request runs off the main thread, and results come back only through the
	  // posted runnables.
	  Thread thread =  new Thread(null, doBackgroundThreadProcessing, "RegisterBackgroundThread");
	  thread.start();

	  // True means the request was started, not that registration succeeded.
	  return true;
  }
  
  private void registrationFailed(String strResponse)
  {
	  // Clears the registered flag, so dismissing the message box keeps this screen, and enables
	  // Register again.
	  PMLog.v("registrationFailed", strResponse);
	  
	  prefs.setIsRegistered(false);
	  Button buttonRegister = (Button)findViewById( R.id.Button_Register );
	  buttonRegister.setEnabled(true);	// Enable the button to try again
	  
	  // Reply and Verbal are read from the &-separated reply and URL-decoded; for example
	  // "Status=F&Reply=Bad%20code" gives "Bad code" and an empty Verbal, so the message is just
	  // "Bad code".
	  String strReply = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Reply"));
	  String strVerbal = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Verbal"));
	  String strMessage = "";
	  
	  // When both are present they are joined with CR LF; when both are empty the box shows an
	  // empty message.
	  if( (strReply.length() > 0) && (strVerbal.length() > 0) )
	  {
		  strMessage = String.format("%s\r\n%s", strReply, strVerbal);
	  }
	  else if( strReply.length() > 0 )
		  strMessage = strReply;
	  else
		  strMessage = strVerbal;
	  
	  notifyUser(strMessage, this.getString(R.string.registration_failed));
  }
  
  private void registrationSuccessful(String strResponse)
  {
	  PMLog.v("registrationSuccessful", strResponse);
	  
	  // Set before the message box is shown, so dismissing it opens the monitor screen.
	  prefs.setIsRegistered(true);
	  
	  int			duration = Toast.LENGTH_LONG;
	  Context		context = getApplicationContext();
	  String		msg = "Registration Successful";
	  
	  Toast toast = Toast.makeText(context, msg, duration);
	  toast.show();
	  
	  // extract the variables and send the message to the user
	  String strReply = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Reply"));
	  String strVerbal = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Verbal"));
	  String strMessage = "";
	  
	  if( (strReply.length() > 0) && (strVerbal.length() > 0) )
	  {
		  strMessage = String.format("%s\r\n%s", strReply, strVerbal);
	  }
	  else if( strReply.length() > 0 )
		  strMessage = strReply;
	  else
		  strMessage = strVerbal;
	  
	  notifyUser(strMessage, this.getString(R.string.registration_successful));
  }
  
  private void registrationCompleted()
  {
	  // Runs on the main thread through the handler.
	  progress.dismiss();
	  
	  // Success is any reply containing "Status=S" anywhere; anything else, an empty reply
	  // included, counts as failure.
	  if( strServerResponse.indexOf("Status=S") != -1 )
	  {
		  registrationSuccessful( strServerResponse );
	  }
	  else
	  {
		  registrationFailed( strServerResponse );
	  }
  }
}
