/*
 * Shows the deactivated screen and gives the user two ways out: open the purchase page, which
 * clears the deactivated flag and starts phone monitoring, or exit, which stops monitoring. In the
 * distributor build the purchase button is hidden and the exit button is relabelled OK, so exit is
 * the only path. Both buttons finish the activity, and monitoring is started and stopped through
 * static calls on the monitor activity.
 */
package com.syderex.privusmobileads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.net.URLEncoder;

public class DeactivatedActivity extends Activity {

    private static final String LOGTAG = "Privus";
    private PrivusPreferences prefs = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deactivated);

        // The preferences must exist before the listeners run, because the buy-now handler reads
        // the country code and writes the flag through this field.
        prefs = new PrivusPreferences(getApplicationContext());

        Button buttonBuyNow = (Button) findViewById(R.id.Button_BuyNow);
        Button buttonCancel = (Button) findViewById(R.id.Button_Exit);

        if (PrivusMobile.isDistributorVersion(this))
        {
            buttonBuyNow.setVisibility(View.GONE);
            buttonCancel.setText(getText(R.string.ok));
        } else
        {

            buttonBuyNow.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                    // Handle button click
                    PMLog.v(LOGTAG, "BuyNow button clicked");

                    // The flag is cleared before the browser launch. It therefore stays cleared
                    // even when anything below throws, since the exception is only printed.
                    prefs.setIsDeactivated(false);
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW); 
                        String strUrl = getString(R.string.url_buy_now);
                        // Placeholders in the URL resource are replaced with URL-encoded values. A
                        // template that lacks a placeholder is left unchanged.
                        strUrl = strUrl.replace("[country_code]", URLEncoder.encode(prefs.getCountryCode()));
                        strUrl = strUrl.replace("[vendor_id]", URLEncoder.encode(getString(R.string.vendor_id)));
                        Uri uri = Uri.parse(strUrl);
                        i.setData(uri);
                        startActivity(i);
                        // Monitoring starts only after startActivity returned without throwing.
                        startPhoneMonitor();
                        finish();

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }


                }
            });
        }


        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                // Handle button click
                stopPhoneMonitor();
                finish();
            }
        });

    }

    private void startPhoneMonitor() {
        PrivusMonitorActivity.startPhoneMonitor(this);
    }

    private void stopPhoneMonitor() {
        PrivusMonitorActivity.stopPhoneMonitor(this);
    }

}
