/*
 * Wraps Firebase Analytics and Crashlytics behind static methods that do nothing until init has
 * run. init turns logging on and attaches the signed-in Firebase user's id. After that, events,
 * purchases, screens and exceptions go to Firebase. The eventParams helpers build the Bundles that
 * logEvent sends, turning spaces in keys into underscores. The only shared state is the static
 * enable flag, so init must run before any call can record anything.
 */
package com.tormetia.leader.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Analytics {

	/**
	 * Starts false; every log and set method below checks it and returns without effect until init
	 * sets it, and nothing resets it.
	 */
	private static boolean mLogEnabled;

	public static void init(Context context) {
		// A second call returns here, so the current user id is read from FirebaseAuth only on the
		// first call.
		if (mLogEnabled) {
			return;
		}

		// Uses the application context so the static Firebase instances are not tied to the
		// caller's activity.
		context = context.getApplicationContext();

		FirebaseAnalytics.getInstance(context);
		mLogEnabled = true;

		// Runs after the flag is set because setUser does nothing while the flag is false; a null
		// current user clears the user id.
		setUser(context, FirebaseAuth.getInstance().getCurrentUser());
	}

	public static void setUser(Context context, FirebaseUser firebaseUser) {
		if (mLogEnabled) {
			FirebaseAnalytics.getInstance(context).setUserId(firebaseUser != null ? firebaseUser.getUid() : null);
		}
	}

	/**
	 * Builds a task failure listener that records the exception later, at failure time, subject to
	 * the flag as it is then.
	 */
	public static OnFailureListener logException(Context context) {
		return new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				logException(context.getApplicationContext(), e);
			}
		};
	}

	public static void logException(Context context, Throwable e) {
		if (!mLogEnabled) {
			return;
		}

		if (e != null) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public static void logEvent(Context context, String eventName) {
		logEvent(context, eventName, null);
	}

	public static void logEvent(Context context, String eventName, Bundle params) {
		if (!mLogEnabled) {
			return;
		}

		// Spaces become underscores, so "Purchase Hack" is sent as "Purchase_Hack"; a null
		// eventName throws here.
		FirebaseAnalytics.getInstance(context).logEvent(eventName.replace(" ", "_"), params);
	}

	public static void logStartCheckout(Context context, String reason) {
		if (!mLogEnabled) {
			return;
		}

		logEvent(context, FirebaseAnalytics.Event.BEGIN_CHECKOUT, Analytics.eventParams("Reason", reason));
	}

	public static void logPurchase(Context context, String coupon, String currency, double value,
	                               String contentId, String transactionId, String reason) {
		if (!mLogEnabled) {
			return;
		}

		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.COUPON, coupon);
		params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
		params.putDouble(FirebaseAnalytics.Param.VALUE, value);
		params.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
		params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transactionId);
		params.putString("Reason", reason);

		// A transaction id starting with "GPA" is logged as the standard purchase event and any
		// other id under a separate event name; a null transactionId throws.
		if (transactionId.startsWith("GPA")) {
			logEvent(context, FirebaseAnalytics.Event.PURCHASE, params);
		} else {
			logEvent(context, "Purchase Hack", params);
		}
	}

	public static void setCurrentScreen(Activity activity, String screenName) {
		if (!mLogEnabled) {
			return;
		}

		FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, null, screenName);
	}

	/**
	 * Only String and Number values are stored; null or any other type is dropped and the key is
	 * left absent.
	 */
	private static void putObject(Bundle bundle, String key, Object value) {
		if (value instanceof String) {
			bundle.putString(key, (String) value);
		} else if (value instanceof Number) {
			bundle.putSerializable(key, (Number) value);
		}
	}

	/**
	 * Each key has spaces replaced, so "Start Reason" is stored as "Start_Reason"; these helpers
	 * do not check the enable flag.
	 */
	public static Bundle eventParams(String key, Object value) {
		Bundle bundle = new Bundle();
		putObject(bundle, key.replace(" ", "_"), value);
		return bundle;
	}

	public static Bundle eventParams(String key, Object value, String key2, Object value2) {
		Bundle bundle = new Bundle();
		putObject(bundle, key.replace(" ", "_"), value);
		putObject(bundle, key2.replace(" ", "_"), value2);
		return bundle;
	}

	public static Bundle eventParams(String key, Object value, String key2, Object value2, String key3, Object value3) {
		Bundle bundle = new Bundle();
		putObject(bundle, key.replace(" ", "_"), value);
		putObject(bundle, key2.replace(" ", "_"), value2);
		putObject(bundle, key3.replace(" ", "_"), value3);
		return bundle;
	}
}
