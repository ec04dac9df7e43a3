/*
 * Handles the install referrer broadcast. It reads the referrer extra and builds a slash-joined
 * summary of its utm parameters. It then logs both to analytics and stores the decoded referrer in
 * preferences.
 */
package com.tormetia.leader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // A missing extra becomes the literal text "null", so something is still logged and
        // stored.
        if (referrer == null) referrer = "null";
        String realReferrer = Uri.decode(referrer);
        // The raw, still-encoded referrer is appended as a query string to a fixed URL only so
        // that Uri can split and decode its parameters.
        Uri referrerUri = Uri.parse("http://www.test.com/?" + referrer);
        String utmSource = referrerUri.getQueryParameter("utm_source");
        String utmMedium = referrerUri.getQueryParameter("utm_medium");
        String utmCampaign = referrerUri.getQueryParameter("utm_campaign");
        String utmTerm = referrerUri.getQueryParameter("utm_term");
        String utmContent = referrerUri.getQueryParameter("utm_content");

        String utm;
        if (utmSource == null && utmMedium == null && utmCampaign == null &&
                utmTerm == null && utmContent == null) {
            // With no utm parameter at all, the whole decoded referrer stands in as the summary.
            utm = realReferrer;
        } else {
            // Fields join in the fixed order source/medium/campaign/term/content, and empty slots
            // in the middle are kept. Trailing slashes are then trimmed, so
            // utm_source=a&utm_campaign=c gives "a//c//" and then "a//c".
            utm = "";
            if (utmSource != null) utm += utmSource;
            utm += "/";
            if (utmMedium != null) utm += utmMedium;
            utm += "/";
            if (utmCampaign != null) utm += utmCampaign;
            utm += "/";
            if (utmTerm != null) utm += utmTerm;
            utm += "/";
            if (utmContent != null) utm += utmContent;

            while(utm.endsWith("/")) utm = utm.substring(0, utm.length()-1);
        }

        Analytics.logEvent(context, "Install Referrer", Analytics.eventParams("Referrer", realReferrer, "UTM", utm));

        Prefs.setReferrer(context, realReferrer);
    }
}
