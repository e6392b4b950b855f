/*
 * Watches call-state changes and, when a call rings, stores the caller's number and starts a
 * caller lookup on a background thread; the result is handled later on the handler's thread.
 * During a ringing call the result is shown as a toast that is shown again every refresh interval
 * until the state changes. When the phone is idle, results go to the activity's receiver as
 * ADD_CONTACT, MESSAGE_FROM_SERVER or ACCOUNT_DEACTIVATED broadcasts. The caller's number and name
 * are kept in preferences, so a lookup that had not finished when the call ended is started again
 * at idle. Failed lookups with no server text are retried by a timer. The background thread and
 * the handler share strServerResponse, lookupInProgress and callState.
 */
package com.syderex.privusmobileads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

public class PrivusPhoneStateListener extends PhoneStateListener {

	private static final String LOGTAG = "Privus.PrivusPhoneStateListener";
	private static final String TIMER_RETRY = "LookupRetryTimer";
	private static final String PROMPT_FOR_LOOKUP = "com.syderex.action.PROMPT_FOR_LOOKUP";
	private static final String MESSAGE_FROM_SERVER = "com.syderex.action.MESSAGE_FROM_SERVER";
	private static final String ADD_CONTACT = "com.syderex.action.ADD_CONTACT";
	private static final String ACCOUNT_DEACTIVATED = "com.syderex.action.ACCOUNT_DEACTIVATED";

	/**
	 * Static, so it is shared by all instances; reset to 0 on every ringing call.
	 */
	private static int curRetryCount = 0;
	/**
	 * With 3 and 2000ms, failures one to three each schedule a retry 2s later; the fourth pushes
	 * the count to 4, which is over 3, so a network-error toast is shown instead.
	 */
	private static int maxRetryCount = 3;
	private static int msRetryDelay = 2000;

	/**
	 * A LENGTH_LONG toast disappears on its own, so doRefreshToast shows it again every 2s while
	 * the call rings.
	 */
	private static int msRefreshToast = 2000;

	private static int ToastDuration = Toast.LENGTH_LONG;

	/**
	 * Bound to the Looper of the thread that built the listener, so lookup completion and toast
	 * refreshes run there and not on the lookup thread.
	 */
	private Handler handler = new Handler();

	private PrivusPreferences prefs = null;

	private Toast toast = null;
	private Service service = null;

	private String strServerResponse = "";

	/**
	 * Starts at -1, which matches no TelephonyManager state, so neither the idle-only nor the
	 * ringing-only handling applies before the first callback.
	 */
	private int callState = -1;

	private Timer timerRetry = new Timer(TIMER_RETRY);

	/**
	 * volatile because it is set on the callback or timer thread and cleared on the lookup thread.
	 */
	private volatile boolean lookupInProgress = false;

	private Context context = null;

	PrivusPhoneStateListener(Service svc) {
		service = svc;
		prefs = new PrivusPreferences(service.getApplicationContext());
		// A new service starts with no pending caller, so the idle branch has nothing to look up
		// or offer.
		prefs.clearLastCaller();
	}

	PrivusPhoneStateListener(Context ctx) {
		context = ctx;
		prefs = new PrivusPreferences(context.getApplicationContext());
	}

	private Runnable doBackgroundThreadProcessing = new Runnable() {
		public void run() {
			// lookupCallerId set the flag before starting this thread; it blocks a second lookup
			// until this one is done.
			backgroundThreadProcessing();
			lookupInProgress = false;
		}
	};

	private Runnable doLookupCompleted = new Runnable() {
		public void run() {
			lookupCompleted();
		}
	};

	/**
	 * Stops rescheduling itself as soon as callState is no longer RINGING; onCallStateChanged also
	 * cancels the toast that is showing.
	 */
	private Runnable doRefreshToast = new Runnable() {
		public void run() {

			if (callState == TelephonyManager.CALL_STATE_RINGING) {
				toast.show();
				handler.postDelayed(this, msRefreshToast);
			}
		}
	};

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		PMLog.v(LOGTAG, String.format("onCallStateChanged(State=%d Number=%s)",
				state, incomingNumber));

		// Recorded before the caller-ID check, so results and toast refreshes see the current
		// state even when handling is switched off.
		callState = state;

		if (toast != null && state != TelephonyManager.CALL_STATE_RINGING) {
			toast.cancel();
		}

		// With caller ID unticked in Options, calls are neither looked up nor offered to Contacts.
		if (!prefs.getEnableCallerId()) {
			PMLog.v(LOGTAG, "Call state ignored - EnableCallerId=FALSE");
			return;
		}

		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: {
				PMLog.d(LOGTAG, "PHONE STATE - IDLE");
	
				if (prefs.getIsDeactivated()) {
					processDeactivated();
				} else if (prefs.getLastCallerNumber().length() > 0) {
					if (prefs.getLastCallerId().length() == 0) {
						// Lookup was not completed when call ended
						lookupCallerId();
						// lookupCallerId only starts a thread and returns, so this reads the flag
						// as it was before the new lookup finishes; a later deactivation is
						// handled in lookupCompleted.
						if (prefs.getIsDeactivated())
							processDeactivated();
					} else {
						// Notify the UI to show the add contact UI
						addContact(prefs.getLastCallerId(),
								prefs.getLastCallerNumber(),
								""); 
					}
				}
				break;
			}

			case TelephonyManager.CALL_STATE_OFFHOOK:
				PMLog.d(LOGTAG, "PHONE STATE - OFFHOOK");
				break;

			case TelephonyManager.CALL_STATE_RINGING: {
				PMLog.d(LOGTAG, "PHONE STATE - RINGING");
	
				curRetryCount = 0;
	
				// Clear the last caller
				if (prefs.getLastCallerNumber().compareTo(incomingNumber) != 0) {
					prefs.clearLastCaller();
				}
	
				prefs.setLastCallerNumber(incomingNumber);
				prefs.setLookupNumber(incomingNumber);
				prefs.setLookupProductType("V");
				prefs.setVoiceCuePlayed(false);
	
				// With the caller-ID option off, the number is still stored with no name, so the
				// IDLE branch runs the lookup after the call ends.
				if (prefs.getOptionCallerId())
					lookupCallerId();
				break;
			}
			default:
				PMLog.v(LOGTAG,	String.format("Unknown call state %d", state));
				break;
		}
	}
	
	/**
	 * Only the message goes into the broadcast; the receiver relaunches the activity, which reads
	 * the caller from preferences. Nothing is sent when the user chose never to save contacts.
	 */
	private void addContact(String strName, String strNumber, String strMessage) {
		if (!prefs.getNeverSaveToContacts()) {
			Intent intent = new Intent(ADD_CONTACT);
			intent.setPackage(service.getPackageName());
			if( strMessage.length() > 0 )
				intent.putExtra("Message",strMessage);
			service.sendBroadcast(intent);
		}
	}

	private void backgroundThreadProcessing() {
		// Blocking request on the lookup thread; the response is stored in a field because the
		// posted Runnable takes no arguments.
		strServerResponse = PrivusMobile.requestLookup(service.getApplicationContext(),prefs);

		// Completion is handled on the handler's thread
		handler.post(doLookupCompleted);
	}

	/**
	 * Does nothing if the account is deactivated, if formatting gives an empty number, or if a
	 * lookup is already running; callers cannot tell which case happened.
	 */
	private void lookupCallerId() {
		if (!prefs.getIsDeactivated()) {
			String strPhoneNumber = PhoneNumberProcessor.formattedPhoneNumber(
					prefs.getLastCallerNumber(), service);
			if( strPhoneNumber.length() == 0 ) {
				// Do nothing - invalid number
			}
			else if( lookupInProgress ) {
				PMLog.w(LOGTAG,"lookupCallerId() aborting - another lookup already in progress");
			}
			else {
				PMLog.v(LOGTAG,"lookupCallerId() Starting CNM lookup thread");
				lookupInProgress = true;
				Thread thread = new Thread(null, doBackgroundThreadProcessing,"LookupBackgroundThread");
				thread.start();
			}
		}
	}

	private void lookupFailed(String strResponse) {
		PMLog.v(LOGTAG, String.format("lookupFailed: %s", strResponse));

		// Both fields are URL-decoded and joined; for example Reply "A" and Verbal "B" give
		// "A\nB", and if either is empty the other is used alone.
		String strReply = URLDecoder.decode(StringUtils.getValueFromString(
				strResponse, "Reply"));
		String strVerbal = URLDecoder.decode(StringUtils.getValueFromString(
				strResponse, "Verbal"));

		String strMessage;
		if (strReply.length() > 0 && strVerbal.length() > 0) {
			strMessage = String.format("%s\n%s", strReply, strVerbal);
		} else if (strReply.length() > 0) {
			strMessage = strReply;
		} else {
			strMessage = strVerbal;
		}

		PMLog.e(LOGTAG, String.format("CNM Lookup Failed: %s", strMessage));

		if (strMessage.length() > 0) {
			PMLog.v(LOGTAG, "Sending MESSAGE_FROM_SERVER broadcast to UI");
			Intent intent = new Intent(MESSAGE_FROM_SERVER);
			intent.setPackage(service.getPackageName());
			intent.putExtra("Message", strMessage);
			service.sendBroadcast(intent);
		}
		else {
			// Retries only when idle; during a call the caller name stays empty, so the IDLE
			// branch of onCallStateChanged starts the lookup again later.
			if( callState == TelephonyManager.CALL_STATE_IDLE ) {
				PMLog.v(LOGTAG,"Lookup failed while call state is idle");
				++curRetryCount;
				if( curRetryCount > maxRetryCount ) {
					String msg = service.getString(R.string.error_network_error);
					toast = Toast.makeText(service.getApplicationContext(), msg,
							ToastDuration);
					toast.show();
				}
				else {
					PMLog.v(LOGTAG,String.format("Retrying lookup %d of %d in %dms",curRetryCount,maxRetryCount,msRetryDelay));
					// A TimerTask can only be scheduled once, so use a new one per retry
					timerRetry.schedule(new TimerTask() {
						@Override
						public void run() {
							PMLog.v(LOGTAG, "Lookup retry timer elapsed");
							// Runs on the Timer's thread; lookupInProgress still blocks a second
							// lookup that overlaps this one.
							lookupCallerId();
						}
					}, msRetryDelay);
				}
			}
			else {
				PMLog.v(LOGTAG,String.format("Lookup failed while call not idle.  When call state changes to IDLE Lookup will retry up to %d times",maxRetryCount));
			}
		}
	}

	private void lookupSuccessful(String strResponse) {
		PMLog.v(LOGTAG, String.format("lookupSuccessful: %s", strResponse));

		String strCallerId = URLDecoder.decode(StringUtils.getValueFromString(
				strResponse, "Reply"));

		// Stored in every case, so the IDLE branch and the Add to Contacts screen can both use it.
		prefs.setLastCallerId(strCallerId);
		
		String msgFromServer = URLDecoder.decode(StringUtils.getValueFromString(
				strResponse, "Verbal"));

		if (callState == TelephonyManager.CALL_STATE_IDLE) {

			if (!prefs.getNeverSaveToContacts()) {
				addContact(prefs.getLastCallerId(),prefs.getLastCallerNumber(),msgFromServer); 
			} else {
				// With "never save" set, the name is shown as a message instead, in lines ordered
				// as Verbal (if present), number, then name; the raw response goes with it for
				// feature processing.
				Intent intent = new Intent(MESSAGE_FROM_SERVER);
				intent.setPackage(service.getPackageName());

				String strMessage = "";
				if (msgFromServer.length() > 0)
					strMessage += msgFromServer + "\n";
				strMessage += prefs.getLastCallerNumber() + "\n";
				strMessage += strCallerId;
				intent.putExtra("Message", strMessage);
				intent.putExtra("Response", strResponse);
				service.sendBroadcast(intent);
			}
		} else {
			// Caller name first, then any Verbal text on its own line.
			String msg = strCallerId;
			if (msgFromServer.length() > 0)
				msg += "\n" + msgFromServer;
			toast = Toast.makeText(service.getApplicationContext(), msg, ToastDuration);
			handler.post(doRefreshToast);
		}
	}

	/**
	 * Feature activations run first for every response. Then a Verbal text containing the
	 * deactivated string wins over success, "Status=S" anywhere means success, and any other
	 * non-empty response is a failure. An empty response does nothing.
	 */
	private void lookupCompleted() {
		PMLog.v(LOGTAG, "lookupCompleted");

		// Additional handling of specific features
		// active on the server
		PrivusMobile.processFeatureActivations(service.getApplicationContext(),strServerResponse,prefs);

		String strVerbal = URLDecoder.decode(StringUtils.getValueFromString(
				strServerResponse, "Verbal"));

		if (strVerbal.contains(service.getString(R.string.deactivated))) {
			if( callState == TelephonyManager.CALL_STATE_IDLE )
				processDeactivated();
			else {
				// During a call only the flag is stored and a toast is shown; the next IDLE
				// callback sees the flag and sends the deactivation broadcast.
				prefs.setIsDeactivated(true);
				String msg = service.getString(R.string.error_deactivated);
				toast = Toast.makeText(service.getApplicationContext(), msg, ToastDuration);
				handler.post(doRefreshToast);
			}
		} else if (strServerResponse.contains("Status=S")) {
			try {
				lookupSuccessful(strServerResponse);
			} catch (Exception e) {
				PMLog.e(LOGTAG,	String.format("lookupSuccessful Exception: %s", e.getMessage()));
				e.printStackTrace();
			}
		} else if (strServerResponse.length() > 0) {
			try {
				lookupFailed(strServerResponse);
			} catch (Exception e) {
				PMLog.e(LOGTAG, String.format("lookupFailed Exception: %s",
						e.getMessage()));
				e.printStackTrace();
			}
		}
	}

	/**
	 * Persists the flag before broadcasting, so the relaunched activity's ProcessState can select
	 * the deactivated branch.
	 */
	private void processDeactivated() {
		prefs.setIsDeactivated(true);
		Intent intent = new Intent(ACCOUNT_DEACTIVATED);
		intent.setPackage(service.getPackageName());
		service.sendBroadcast(intent);
	}

}
