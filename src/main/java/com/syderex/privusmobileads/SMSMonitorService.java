/*
 * Watches incoming SMS while the service runs and looks up each message's sender through
 * PrivusMobile.requestLookup on a background thread. The receiver registered in onCreate passes
 * the first PDU's sender to lookupNumber, which records it in preferences and starts the thread.
 * The thread posts its reply back to the main thread, where lookupCompleted flags deactivation and
 * sends the reply to lookupSuccessful or lookupFailed. A successful lookup either opens
 * AddToContactsActivity or broadcasts the result, depending on a preference.
 */
package com.syderex.privusmobileads;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.widget.Toast;

import java.net.URLDecoder;

public class SMSMonitorService extends Service
{
	private static String				LOGTAG  = "SMSMonitorService"; 
	/**
	 * Set on start and cleared on destroy; it is static so other components can read it without
	 * binding, which onBind does not support.
	 */
	public static boolean				isRunning  = false;
	
	/**
	 * Created on the main thread with the service, so lookup results posted to it are handled
	 * there.
	 */
	private Handler						handler = new Handler();
	/**
	 * The reply lookupCompleted handles. Each lookup thread hands its own reply to the main thread,
	 * which sets this just before calling lookupCompleted, so two lookups cannot mix their replies.
	 */
	private static String 				strResponse;
	/**
	 * Action of the broadcast that lookupSuccessful sends when it does not open the contacts
	 * screen.
	 */
	private static final String 		MESSAGE_FROM_SERVER = "com.syderex.action.MESSAGE_FROM_SERVER";
	/**
	 * Kept so onDestroy can unregister the same instance that onCreate registered.
	 */
	SMSReceiver							receiver = null;
	
	private PrivusPreferences 			prefs = null;
	private Toast						toast = null;
	private static int					ToastDuration = Toast.LENGTH_LONG;
	
	// Create runnable for posting
	private Runnable doBackgroundThreadProcessing = new Runnable() 
	{
		public void run() 
		{
			SMSMonitorService.this.backgroundThreadProcessing();
		}
	};
	
	// Create runnable for posting results
	private Runnable doLookupCompleted = new Runnable() 
	{
		public void run() 
		{
			SMSMonitorService.this.lookupCompleted();
		}
	};
	
	
    @Override
    public void onCreate()
    { 
    	PMLog.v(LOGTAG, "onCreate()");
    	
    	prefs = new PrivusPreferences(getApplicationContext());
    	
        // Listens for the system's incoming-SMS broadcast for as long as the service exists.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        receiver = new SMSReceiver();
        registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
    	PMLog.v(LOGTAG, "onBind()");
    	
        // A null binder means clients can only start this service, not bind to it.
        return null;
    }


    public class SMSReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
        {
    		PMLog.v(LOGTAG, "SMS received");
            // Retrieve the sms message received
            Bundle bundle = intent.getExtras();
            if (bundle != null) 
            {
                // Retrieve the SMS Messages received
                Object[] pdus = (Object[]) bundle.get("pdus");
                // msgs is sized for every PDU but only index 0 is filled, so a multi-part message
                // leads to one lookup of the first part's sender.
                SmsMessage[] msgs = new SmsMessage[pdus.length];
                
                // Only the first packet is processed
                for (int i=0; i<1; i++) 
                {
                    // Convert Object array
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    String strSender = msgs[i].getOriginatingAddress();
                    
                    PMLog.v(LOGTAG, String.format("SMS Received from: %s", strSender));
                    
                    // Both preferences must be on for a lookup; either one switched off ends
                    // handling here.
                    if( prefs.getEnableTextId() == false )
                    {
                    	PMLog.v(LOGTAG, "SMS message ignored - EnableTextId=FALSE");
                    	return;
                    }
                    
                    if( prefs.getOptionTextMessage() == false )
                    {
                    	return;
                    }
                    
                    lookupNumber( strSender );
                } 
            } 
        }
    }
    
    
	@Override
	public void onStart(Intent intent, int startId)
	{
    	PMLog.v(LOGTAG, "onStart()");
		
		isRunning = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	PMLog.v(LOGTAG, "onStartCommand()");
		
		isRunning = true;
		
		// START_STICKY asks the system to restart the service after it is killed, and the restart
		// runs onCreate again, which registers the receiver again.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
    	PMLog.v(LOGTAG, "onDestroy()");
		
		isRunning = false;
		// After this no further SMS broadcasts reach the receiver.
		unregisterReceiver(receiver);
	}

	private void lookupNumber(String strNumber)
	{
		// Resets the last-caller fields and records the sender as the number to look up, with
		// product type "T", before the thread starts, so the prefs object passed to requestLookup
		// already holds them.
		prefs.clearLastCaller();
		prefs.setLastCallerNumber(strNumber);
		prefs.setLookupNumber(strNumber);
		prefs.setLookupProductType( "T" );
		prefs.setVoiceCuePlayed(false);

		Thread thread =  new Thread(null, doBackgroundThreadProcessing, "LookupBackgroundThread");
		thread.start();
	}
	  
	  private void backgroundThreadProcessing()
	  {	        
		  // Runs on LookupBackgroundThread; the reply is captured in a final local and handed to
		  // the main thread, where it is stored and handled at once.
		  final String strLookupResponse = PrivusMobile.requestLookup( this, prefs );
		  
		  handler.post(new Runnable() 
		  {
			  public void run() 
			  {
				  strResponse = strLookupResponse;
				  doLookupCompleted.run();
			  }
		  });
	  }
	
	  private void lookupFailed(String strResponse)
	  {
		  // Joins Reply and Verbal with a newline and only logs the result; a failed lookup shows
		  // nothing to the user.
		  PMLog.v(LOGTAG, String.format("lookupFailed: %s", strResponse));
		  
		  String strReply = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Reply"));
		  String strVerbal = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Verbal"));
		  String strMessage = "";
		  
		  if( (strReply.length() > 0) && (strVerbal.length() > 0) )
		  {
			  strMessage = String.format("%s\n%s", strReply, strVerbal);
		  }
		  else if( strReply.length() > 0 )
		  {
			  strMessage = strReply;
		  }
		  else
		  {
			  strMessage = strVerbal;
		  }
	  
		  PMLog.e(LOGTAG, String.format("CNM Lookup Failed: %s", strMessage) );
	  }
	  
	  private void lookupSuccessful(String strResponse)
	  {
		  PMLog.v(LOGTAG, String.format("lookupSuccessful: %s", strResponse));
		  
		  // Process feature flags
		  PrivusMobile.processFeatureActivations(getApplicationContext(), strResponse, prefs);
		  
		  // extract the variables and send the message to the user
		  String strCallerId = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Reply"));
		  // The decoded Reply is treated as the caller id and saved as the last caller id.
		  prefs.setLastCallerId(strCallerId);
		  String msgFromServer = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Verbal"));
		  
	 	  // When saving to contacts is allowed, AddToContactsActivity is opened and the last
	 	  // caller id and number stay in preferences; otherwise the result is broadcast and both
	 	  // are cleared.
	 	  if( prefs.getNeverSaveToContacts() == false )
	 	  {
	 		  // Go directly to the add contact activity to add this record to Contacts
	 		  Intent intent = new Intent( this, AddToContactsActivity.class );
	 		  // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP closes
	 		  // anything above an existing instance of that activity.
	 		  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 		  startActivity( intent );
	 	  }
	 	  else
	 	  {
			  // Send the response message to whomever is listening
			  Intent intent = new Intent(MESSAGE_FROM_SERVER);
			  String strMessage = "";
			  
			  if( msgFromServer.length() > 0 )
				  strMessage += msgFromServer + "\n";
			  // Message is an optional Verbal line, then the number, then the caller id; Verbal
			  // "Hi" gives "Hi", the number and the id on three lines, and an empty Verbal drops
			  // the first line.
			  strMessage += prefs.getLastCallerNumber() + "\n";
			  strMessage += strCallerId; 
			  intent.putExtra("Message", strMessage);
			  // Response carries the raw reply so listeners can read its other fields.
			  intent.putExtra("Response", strResponse);
	
			  sendBroadcast(intent);
			  
			  // Clear out our vars for next time
			  prefs.setLastCallerId("");
			  prefs.setLastCallerNumber("");
	 	  }
	  }
	  
	  private void lookupCompleted()
	  {
		  PMLog.v(LOGTAG,"lookupCompleted");
		  
	      // Check for DEACTIVATED message from server
		  // and update local status to assist in handling feature activation
		  // messages.
		  String strVerbal = URLDecoder.decode(StringUtils.getValueFromString(strResponse, "Verbal"));
		  // Checked before the status, so a deactivation notice is flagged and shown whether or
		  // not the lookup succeeded.
		  if( strVerbal.contains(this.getString(R.string.deactivated)) )
		  {
			  prefs.setIsDeactivated(true);
			  
			  String msg = this.getString(R.string.error_deactivated);
			  toast = Toast.makeText(getApplicationContext(), msg, ToastDuration);
			  toast.show();
		  }
		  
		  if( strResponse.indexOf("Status=S") != -1 )
		  {
			  // An exception thrown while handling the reply is logged here instead of escaping
			  // the main-thread callback.
			  try
			  {
				  lookupSuccessful( strResponse );
			  }
			  catch( Exception e )
			  {
				  PMLog.e(LOGTAG, String.format("lookupSuccessful Exception: %s", e.getMessage()) );
				  e.printStackTrace();
			  }
		  }
		  else
		  {
			  // An empty reply is neither success nor failure and gets no further handling.
			  if( strResponse.length() > 0 )
			  {
				  try
				  {
					  lookupFailed( strResponse );
				  }
				  catch( Exception e )
				  {
					  PMLog.e(LOGTAG, String.format("lookupFailed Exception: %s", e.getMessage()) );
					  e.printStackTrace();
				  }
			  }
		  }
	  }	
}
