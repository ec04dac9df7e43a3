/*
 * Listens for call state changes and forwards only real transitions to an OnPhoneCallsListener.
 * When more than one SIM is present, startTelephony registers one listener per subscription. It
 * also always registers one on the default telephony manager, which reports subscription -1. Every
 * callback goes through callListener, which keeps the last state per subscription. The two lists
 * hold manager and listener pairs at matching indexes, so stopTelephony can unregister each pair
 * and then clear both lists.
 */
package com.tormetia.leader.common;

import android.Manifest;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhoneCallsListener {
    private ArrayList<TelephonyManager> mTelephonyManagers = new ArrayList<>();
    private ArrayList<PhoneStateListener> mPhoneStatesListeners = new ArrayList<>();
    private HashMap<Integer, Integer> mSimState = new HashMap<>();
    private boolean mListensSpecifics = false;
    /**
     * The last subscription id passed on, used to attribute default-manager events while per-SIM
     * listeners are active.
     */
    private int mLastSubId = -1;

    public boolean isStarted() {
        return (mTelephonyManagers.size() > 0);
    }

    private void callListener(OnPhoneCallsListener listener, int subscriptionId, int state, String phoneNumber) {
        if (mListensSpecifics && (subscriptionId == -1)) {
            // Unknown subscription while listening per SIM: use the last known subscriptionId.
            subscriptionId = mLastSubId;
        }
        mLastSubId = subscriptionId;
        boolean newCall = (state != TelephonyManager.CALL_STATE_IDLE);
        // Idle events pass even without a number, so the end of a call can still reach the
        // listener.
        if (TextUtils.isEmpty(phoneNumber) && newCall) {
            // Skip non-idle states that come without a number
            return;
        }
        Integer prevState = mSimState.get(subscriptionId);
        if (prevState == null) {
            prevState = TelephonyManager.CALL_STATE_IDLE;
        }
        // Repeated states are dropped here. When a per-SIM report arrives first, the default
        // listener's matching -1 report is mapped to the same id and stops here.
        if (prevState == state) {
            return;
        }
        mSimState.put(subscriptionId, state);
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            // Idle is always delivered with an empty number.
            phoneNumber = "";
        }
        listener.onPhoneStateChanged(subscriptionId, state, phoneNumber);
    }

    public void startTelephony(Context context, final OnPhoneCallsListener listener) {

        // Without READ_PHONE_STATE, nothing new is registered.
        if (!PermissionsManager.hasPermissions(context, new String[] { Manifest.permission.READ_PHONE_STATE })) {
            return;
        }

        // Stop the telephony - if it is running
        if (this.isStarted()) {
            // Stopping first prevents duplicate registrations when startTelephony is called twice.
            this.stopTelephony();
        }

        TelephonyManager originalTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        List<Utils.SimInfo> simCards = Utils.getSimCards(context);
        mListensSpecifics = (simCards.size() > 1);
        if (mListensSpecifics) {
            for (final Utils.SimInfo sim : simCards) {
                PhoneStateListener simPhoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String phoneNumber) {
                        super.onCallStateChanged(state, phoneNumber);
                        callListener(listener, sim.subscriptionId, state, phoneNumber);
                    }
                };
                // A manager bound to the SIM's subscription, so its listener only sees that SIM's
                // calls.
                TelephonyManager telephonyManager = originalTelephonyManager.createForSubscriptionId(sim.subscriptionId);
                telephonyManager.listen(simPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

                mTelephonyManagers.add(telephonyManager);
                mPhoneStatesListeners.add(simPhoneStateListener);
            }
        }

        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                super.onCallStateChanged(state, phoneNumber);
                callListener(listener, -1, state, phoneNumber);
            }
        };
        // The default listener is registered even when there are multiple SIMs.
        originalTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        mTelephonyManagers.add(originalTelephonyManager);
        mPhoneStatesListeners.add(phoneStateListener);
    }

    public void stopTelephony() {
        for (int i = 0; i < mTelephonyManagers.size(); i++) {
            TelephonyManager telephonyManager = mTelephonyManagers.get(i);
            PhoneStateListener simPhoneStateListener = mPhoneStatesListeners.get(i);
            telephonyManager.listen(simPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mTelephonyManagers.clear();
        mPhoneStatesListeners.clear();
    }

    public interface OnPhoneCallsListener {
        void onPhoneStateChanged(int subscriptionId, int state, String phoneNumber);
    }
}
