/*
 * Groups the app's Android runtime permissions into phone, SMS, contacts and notification sets and
 * answers whether they are held, passing each actual check to the static helpers inherited from
 * the base PermissionsManager. The group getters build a fresh array on every call, and
 * getAllPermissions joins them for getPermissionsNotGranted. hasMissingPermissions adds the
 * overlay and battery-optimization checks on top of the four groups.
 */
package com.tormetia.leader.utils;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionsManager extends com.tormetia.leader.common.PermissionsManager {

    // ---------------------------------------------------------------------------------------------------------------------------------
    // Check Permissions Granted
    // ---------------------------------------------------------------------------------------------------------------------------------
    public static boolean hasPhonePermissions(Context context) {
        return hasPermissions(context, getPhonePermissions());
    }
    public static boolean hasSMSPermissions(Context context) {
        return hasPermissions(context, getSMSPermissions());
    }
    public static boolean hasContactsPermissions(Context context) {
        return hasPermissions(context, getContactsPermissions());
    }
    public static boolean hasNotificationsPermissions(Context context) {
        return hasPermissions(context, getNotificationsPermissions());
    }
    /**
     * Reports over the combined list from getAllPermissions, so ANSWER_PHONE_CALLS is included
     * here even though none of the has...Permissions checks look at it.
     */
    public static String[] getPermissionsNotGranted(Context context) {
        return getPermissionsNotGranted(context, getAllPermissions(context));
    }


    // ---------------------------------------------------------------------------------------------------------------------------------
    // Permission Groups
    // ---------------------------------------------------------------------------------------------------------------------------------
    private static String[] getAllPermissions(Context context) {
        List<String> permissions = new ArrayList<>();
        Collections.addAll(permissions, getContactsPermissions());
        Collections.addAll(permissions, getNotificationsPermissions());
        // ANSWER_PHONE_CALLS is added on its own rather than through getPhonePermissions, so only
        // the combined list carries it; the result is ordered contacts, notifications, this one,
        // phone, then SMS.
        permissions.add(android.Manifest.permission.ANSWER_PHONE_CALLS);
        Collections.addAll(permissions, getPhonePermissions());
        Collections.addAll(permissions, getSMSPermissions());
        return permissions.toArray(new String[0]);
    }

    public static String[] getPhonePermissions() {
        return new String[] { android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE };
    }

    public static String[] getSMSPermissions() {
        return new String[] { android.Manifest.permission.SEND_SMS };
    }

    public static String[] getContactsPermissions() {
        return new String[] { android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.GET_ACCOUNTS };
    }

    public static String[] getNotificationsPermissions() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that the
        // group is an empty array.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return new String[0];
        } else {
            return new String[]{android.Manifest.permission.POST_NOTIFICATIONS};
        }
    }

    public static boolean hasMissingPermissions(Context context) {
        // True as soon as any single check fails, and the || chain stops at the first missing one.
        // Overlay and battery-optimization status are checked here but are not part of
        // getAllPermissions, so getPermissionsNotGranted never lists them.
        return (!canDrawOverlays(context) || !isIgnoringBatteryOptimizations(context) || !hasContactsPermissions(context) || !hasNotificationsPermissions(context) || !hasPhonePermissions(context) || !hasSMSPermissions(context));
    }
}
