/*
 * Decides which screen to show by checking, in a fixed priority order: licence acceptance,
 * registration, the initial options pass, order verification, a pending server message, a pending
 * lookup number, deactivation, and otherwise starting the monitor services and handling the last
 * caller. The nested receiver turns broadcasts into launches of this activity, passing data
 * through static string fields. ProcessState reads those fields and empties them, so each value is
 * acted on once. The Eula and MessageBox callbacks run the same state check again, or relaunch the
 * activity, once the user has responded.
 */
package com.syderex.privusmobileads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PrivusMonitorActivity extends Activity implements
		Eula.OnEulaAgreedTo, MessageBox.OnMessageBoxDismissed {

	private static final String LOGTAG = "Privus";
	/**
	 * Static so a value set by the receiver is still there when the new activity instance runs
	 * ProcessState; a non-empty value selects the message-box branch and is reset to empty there.
	 */
	private static String strMessageFromServer = "";
	/**
	 * A non-empty value is saved as the ads lookup number and emptied before the monitors start.
	 */
	private static String strLookupNumber = "";
	/**
	 * Full server response handed to processFeatureActivations along with the message; only the
	 * MESSAGE_FROM_SERVER action assigns it.
	 */
	private static String strResponse = "";

	private PrivusPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = new PrivusPreferences(getApplicationContext());
		
		// A restored instance only logs its saved "SMS" string; it does not change the flow.
		if( savedInstanceState != null ) {
			String strSMS = savedInstanceState.getString("SMS");
			PMLog.v(LOGTAG,strSMS);
		}		
		
		ProcessState();
	}
	
	
	/**
	 * Both services must report running, so if only one is up, startPhoneMonitor starts both
	 * again.
	 */
	public static boolean isRunning() {
		if( PhoneMonitorService.isRunning && SMSMonitorService.isRunning )
			return true;
		return false;
	}
	
	
	@Override
	public void onEulaAgreedTo() {
		ProcessState();
	}


	@Override
	public void onMessageBoxDismissed() {
		// An unregistered user gets no relaunch; the message was emptied before it was shown, so
		// the new instance falls through to later branches.
		if( prefs.getIsRegistered() ) {
			Intent intent = new Intent(this,PrivusMonitorActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * The first true condition wins, so order matters: an unregistered user with a pending server
	 * message goes to registration, and the message waits in the static field for a later pass.
	 */
	private void ProcessState() {
		PMLog.v(LOGTAG,"ProcessState()");
		
		if( !Eula.isAccepted(this) ) {
			Eula.show(this);
		}
		else if( !prefs.getIsRegistered() ) {
			// Not registered yet
			prefs.setIsUserSetInitialOptions(false);
			RegisterUser();
		}
		else if( !prefs.getIsUserSetInitialOptions() ) {
			// Set before the options screen opens, so a later pass skips it and moves on.
			prefs.setIsUserSetInitialOptions(true);
			ShowOptions();				
		}
		else if( prefs.getIsOrderVerificationRequired() ) {
			Intent intent = new Intent(this,OrderInformationActivity.class);
			startActivity(intent);
			finish();
		}
		else if( strMessageFromServer.length() > 0 ) {
			// Additional handling of specific features
			// active on the server
			PrivusMobile.processFeatureActivations(this,strResponse,prefs);
			// Copied and emptied before the box is shown, so the relaunch in onMessageBoxDismissed
			// does not show it again.
			String msg = strMessageFromServer;
			strMessageFromServer = "";
			MessageBox.show(msg,this);
		}
		else if( strLookupNumber.length() > 0 ) {
			prefs.setLookupNumberAds(strLookupNumber);
			strLookupNumber = "";
			startPhoneMonitor(this);
			// processPriorLookup finishes this activity; the PrivusMobile screen is still started
			// from the finishing instance.
			processPriorLookup();			
			Intent ui = new Intent(this, PrivusMobile.class);
			startActivity(ui);			
		}
		else if( prefs.getIsDeactivated() ) {
			processDeactivated();
		}
		else {
			startPhoneMonitor(this);
			processPriorLookup();
		}		
	}
	
	
	private void RegisterUser() {

		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
		finish();
	}

	private void ShowOptions() {
		Intent intent = new Intent(this, OptionsActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void processDeactivated() {
		Intent intent = new Intent(this, DeactivatedActivity.class);
		startActivity(intent);
		finish();	
	}


	/**
	 * Offers Add to Contacts only when both the number and the name of the last caller are known.
	 * With "never save" set, both are cleared so the offer does not come back. It finishes the
	 * activity in every case.
	 */
	private void processPriorLookup() {
		if (prefs.getLastCallerNumber().length() > 0
				&& prefs.getLastCallerId().length() > 0) {
			if (!prefs.getNeverSaveToContacts()) {
				Intent intent = new Intent(this, AddToContactsActivity.class);
				startActivity(intent);
			} else {
				prefs.setLastCallerNumber("");
				prefs.setLastCallerId("");
			}
		}
		finish();
	}
	
	/**
	 * Static so the receiver can call it with its own Context at boot.
	 */
	public static void startPhoneMonitor(Context context) {
		if (!PrivusMonitorActivity.isRunning()) {
			PMLog.i(LOGTAG, "PrivusMobile.startPhoneMonitor() Starting phone monitor service");
			context.startService(new Intent(context, PhoneMonitorService.class));

			PMLog.i(LOGTAG, "PrivusMobile.startPhoneMonitor() Starting SMS monitor service");
			context.startService(new Intent(context, SMSMonitorService.class));
		}
	}
	
	public static void stopPhoneMonitor(Activity act) {
		if (PrivusMonitorActivity.isRunning()) {
			PMLog.i(LOGTAG, "PrivusMobile.startPhoneMonitor() Stopping phone monitor service");
			act.stopService(new Intent(act, PhoneMonitorService.class));

			PMLog.i(LOGTAG, "PrivusMobile.startPhoneMonitor() Stopping SMS monitor service");
			act.stopService(new Intent(act, SMSMonitorService.class));			
		}
	}	
	
	/**
	 * Started from a non-activity Context, so each launch needs FLAG_ACTIVITY_NEW_TASK. Any
	 * exception, including a null action or missing extras, is caught and only logged.
	 */
	public static class PrivusBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			PMLog.v(LOGTAG,String.format("onReceive(%s)",intent.getAction()));

			try {
				if( intent.getAction().compareTo("com.syderex.action.MESSAGE_FROM_SERVER") == 0 ) {
					String strMessage = intent.getExtras().getString("Message");
					
					PrivusMonitorActivity.strMessageFromServer = strMessage;
					PrivusMonitorActivity.strResponse = intent.getExtras().getString("Response", "");

					// Start up UI so it can be dismissed
					Intent newIntent = new Intent(context, PrivusMonitorActivity.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Required due to BroadcastReceiver
					context.startActivity(newIntent);
				}
				else if( intent.getAction().contentEquals("android.intent.action.BOOT_COMPLETED") ) {
					PrivusMonitorActivity.startPhoneMonitor(context);
				}
				else if( intent.getAction().compareTo("com.syderex.action.ACCOUNT_DEACTIVATED") == 0 ) {
					Intent newIntent = new Intent(context, PrivusMonitorActivity.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Required due to BroadcastReceiver
					context.startActivity(newIntent);					
				}
				else if( intent.getAction().compareTo("com.syderex.action.ADD_CONTACT") == 0 ) {
					Bundle bundle = intent.getExtras();
					// Without extras the activity still opens and runs the normal state checks.
					if( bundle != null ) {
						String strMessage = bundle.getString("Message");
						
						PrivusMonitorActivity.strMessageFromServer = strMessage;

						// Start up UI which will display the message from server
						Intent newIntent = new Intent(context, PrivusMonitorActivity.class);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(newIntent);
					}
					else {
						// No message from server so start up monitor activity with no message
						Intent newIntent = new Intent(context, PrivusMonitorActivity.class);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(newIntent);
					}										
				}
				else if( intent.getAction().contentEquals("android.provider.Telephony.MMS_RECEIVED") ) {
					PMLog.v(LOGTAG,intent.getAction());
				}
				else
					throw new Exception(String.format("Unknown intent type: %s (%s)", intent.getAction(),intent.toString()));
			} catch (Exception e) {
				PMLog.e(LOGTAG, String.format("onReceive exception: %s",e.getMessage()));
			}
		}		
	}
	
}
