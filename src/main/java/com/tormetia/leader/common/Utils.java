/*
 * Static helpers for telephony work: detecting the user's country per subscription, sending SMS
 * through a subscription-specific SmsManager, listing active SIM subscriptions and checking
 * installed packages. The currentSlotId argument is handled as a subscription id, and -1 means the
 * device default, both in getUserCountry and getSmsManager. Country results are cached in a static
 * map for the life of the process, so hasTextMessageCapability reads the cache after the first
 * lookup. The SMS-sending and SIM-listing methods first ask PermissionsManager.hasPermissions and
 * return without doing anything when it reports false.
 */
package com.tormetia.leader.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * Keyed by the currentSlotId argument, including -1. Entries are never removed, so a later
     * change of network or SIM is not seen until the process restarts.
     */
    private static HashMap<Integer, String> mUserCountry = new HashMap<Integer, String>(); // country cache

    /**
     * Returns user country in two-letter ISO form.
     *
     * @param context Context
     * @return Country Code Iso
     */
    public static String getUserCountry(Context context, int currentSlotId) {
        // Check cache
        if (mUserCountry.containsKey(currentSlotId)) {
            // Cached values are already upper-cased, so callers can compare against codes such as
            // "IL".
            return mUserCountry.get(currentSlotId);
        }

        String lCountryCode = null;
        try {
            final TelephonyManager lTelephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            TelephonyManager currentTelephonyManager = lTelephonyManager;
            // A value of -1 keeps the default TelephonyManager. Any other value is passed to
            // createForSubscriptionId, so the parameter must be a subscription id, not a slot
            // index.
            if (currentSlotId != -1) {
                currentTelephonyManager = lTelephonyManager.createForSubscriptionId(currentSlotId);
            }

            // The network country is read only on non-CDMA phones. CDMA phones go straight to the
            // SIM country below.
            if (currentTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                final String lNetworkCountryIso = currentTelephonyManager.getNetworkCountryIso();

                // Only an exact two-character code is accepted. Anything else leaves lCountryCode
                // null so that the SIM country is tried.
                if (lNetworkCountryIso != null && lNetworkCountryIso.length() == 2) // network country
                    // code is
                    // available
                    lCountryCode = lNetworkCountryIso;
            }

            if (lCountryCode == null) {
                lCountryCode = currentTelephonyManager.getSimCountryIso();

                // The empty branch keeps a valid two-letter SIM code. Any other value, including
                // an empty string, is reset to null.
                if (lCountryCode != null && lCountryCode.length() == 2) {
                }
                else
                    lCountryCode = null;
            }

        } catch (final Exception e) {
            // Exceptions are swallowed, so the "us" fallback below still applies and is cached.
            Log.e("ERROR", "Exception while detecting Country:" + e);
        }

        // The fallback becomes "US" after upper-casing. Because it is cached, one failed lookup
        // sticks for that id.
        if (lCountryCode == null)
            lCountryCode = "us";

        // Cache it
        lCountryCode = lCountryCode.toUpperCase(Locale.US);
        // Example: a network ISO of "il" on subscription 3 is stored and returned as "IL" under
        // key 3.
        mUserCountry.put(currentSlotId, lCountryCode);

        return lCountryCode;
    }

    // <== common

    // start ===> sms

    private static SmsManager getSmsManager(Context context, int currentSlotId) {
        // A missing subscription manager for the id falls through to the default manager instead
        // of failing.
        if (currentSlotId != -1) {
            SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(currentSlotId);
            if (smsManager != null) {
                return smsManager;
            }
        }
        return SmsManager.getDefault();
    }

    public static boolean hasTextMessageCapability(Context context, int currentSlotId, String destinationAddress) {
        String lCountryCode = getUserCountry(context, currentSlotId);
        // This returns false only when the country is IL and the address starts with neither "05"
        // nor "+9725". For example, "0521234567" and "+972521234567" give true, "031234567" gives
        // false, and every non-IL country gives true.
        return !lCountryCode.equals("IL") || destinationAddress.startsWith("05") || destinationAddress.startsWith("+9725");
    }

    public static void sendSMS(Context context, int currentSlotId, String destinationAddress, String text) {
        // A null or empty address sends nothing.
        if (TextUtils.isEmpty(destinationAddress))
            return;

        if (!PermissionsManager.hasPermissions(context, new String[] { Manifest.permission.SEND_SMS }))
            return;

        SmsManager smsManager = getSmsManager(context, currentSlotId);
        try {
            // divideMessage splits long text into parts that go out as one multipart message. No
            // sent or delivery intents are passed, so the outcome is not reported back, and
            // failures only reach the log.
            smsManager.sendMultipartTextMessage(destinationAddress, null, smsManager.divideMessage(text), null, null);
        } catch (Exception ex) {
            Log.e("ERROR", "Exception while sending SMS:" + ex);
        }
    }

    public static void sendMultipleSMS(Context context, int currentSlotId, List<String> destinationAddresses, String text) {
        if (!PermissionsManager.hasPermissions(context, new String[] { Manifest.permission.SEND_SMS }))
            return;

        SmsManager smsManager = getSmsManager(context, currentSlotId);
        try {
            // The text is split once and the same parts are reused for every recipient. Addresses
            // are not checked for empty values here; an exception from one send is logged and the
            // remaining recipients still get theirs.
            ArrayList<String> parts = smsManager.divideMessage(text);
            for (String destinationAddress : destinationAddresses) {
                try {
                    smsManager.sendMultipartTextMessage(destinationAddress, null, parts, null, null);
                } catch (Exception ex) {
                    Log.e("ERROR", "Exception while sending SMS:" + ex);
                }
            }
        } catch (Exception ex) {
            // This outer catch covers a failure in divideMessage, in which case no recipient
            // receives anything.
            Log.e("ERROR", "Exception while sending SMS:" + ex);
        }
    }

    /**
     * Scans only unread inbox rows and deletes those whose body and address match the arguments
     * exactly. Each row's columns are written to the log at error level as it is scanned.
     */
    private static void deleteSMS(Context context, String message, String number) {
        try {
            Uri uriSms = Uri.parse("content://sms/inbox");
            Cursor c = context.getContentResolver().query(uriSms, new String[] { "_id", "thread_id", "address",
                    "person", "date", "body" }, "read=0", null, null);

            if (c != null && c.moveToFirst()) {
                do {
                    long id = c.getLong(0);
                    long threadId = c.getLong(1);
                    String address = c.getString(2);
                    String body = c.getString(5);
                    String person = c.getString(3);

                    Log.e("log>>>", "0>" + c.getString(0) + "1>" + c.getString(1) + "2>" + c.getString(2) + "<-1>"
                            + c.getString(3) + "4>" + c.getString(4) + "5>" + c.getString(5));
                    Log.e("log>>>", "date" + c.getString(0));

                    // Plain equals comparison, so the same number in another format, such as
                    // "+9725..." against "05...", does not match.
                    if (message.equals(body) && address.equals(number)) {
                        // The delete targets the row by its id and also requires the date column
                        // (index 4) to equal the value read from the cursor.
                        context.getContentResolver().delete(Uri.parse("content://sms/" + id), "date=?",
                                new String[] { c.getString(4) });
                        Log.e("log>>>", "Delete success.........");
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.e("log>>>", e.toString());
        }
    }

    // <=== sms

    // start ===> sim
    public static class SimInfo {
        /**
         * Taken from SubscriptionInfo, so it is the kind of id that getUserCountry and
         * getSmsManager expect as currentSlotId.
         */
        public int subscriptionId;
        /**
         * Built from the one-based slot and the subscription name, for example slot index 0 gives
         * "SIM 1 (name)", with " - number" appended when a number is known.
         */
        public String displayName;
    }

    public static List<SimInfo> getSimCards(Context context) {
        List<SimInfo> simInfos = new ArrayList<>();

        // Without READ_PHONE_STATE the result is an empty list, the same result as having no SIMs.
        if (!PermissionsManager.hasPermissions(context, new String[] { Manifest.permission.READ_PHONE_STATE }))
            return simInfos;

        SubscriptionManager subscriptionManager = (SubscriptionManager) context
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
        // getActiveSubscriptionInfoList can return null, which is treated as no subscriptions.
        if (subscriptionInfos != null) {
            for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {
                SimInfo simInfo = new SimInfo();

                simInfo.subscriptionId = subscriptionInfo.getSubscriptionId();
                simInfo.displayName = "SIM " + (subscriptionInfo.getSimSlotIndex() + 1) + " ("
                        + subscriptionInfo.getDisplayName() + ")";

                String number = subscriptionInfo.getNumber();
                if (!TextUtils.isEmpty(number)) {
                    simInfo.displayName += " - " + number;
                }

                simInfos.add(simInfo);
            }
        }

        return simInfos;
    }

    /**
     * Queries the subscriptions again on every call. It returns false whenever the permission is
     * missing, even if the id is real.
     */
    public static boolean hasSubscriptionId(Context context, int subscriptionId) {
        List<SimInfo> simInfos = getSimCards(context);
        for (SimInfo simInfo : simInfos) {
            if (simInfo.subscriptionId == subscriptionId)
                return true;
        }
        return false;
    }

    // <=== sim

    private static boolean isAppInstalled(Context context, String packagename) {
        try {
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is absent. That
            // exception is the only "not installed" signal, and any other exception propagates.
            pm.getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * True if either of the two package names checked below is installed.
     */
    public static boolean isWhatsAppInstalled(Context context) {

            if (isAppInstalled(context, "com.whatsapp")) {
                    return true;
            }

            if (isAppInstalled(context, "com.whatsapp.w4b")) {
                return true;
            }

            return false;
    }

    public static Intent getAppLaunchIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launcher activity, so
        // callers must handle null.
        return pm.getLaunchIntentForPackage(context.getPackageName());
    }

}
