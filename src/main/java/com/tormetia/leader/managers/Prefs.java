/*
 * Reads and writes the app's settings and state as keys in the shared preferences that the base
 * class gives, with each getter supplying its own default when a key is absent. A second group of
 * getters reads Firebase Remote Config values over local defaults; these show server values only
 * after fetchRemoteConfig has fetched and activated them. Purchase and coupon state decide
 * getShouldLimitFeatures, and that answer drives other getters: it forces credit flags on and
 * hides the business website. The business text fields live here and are copied into the
 * database's business row by updateDatabase. init is meant to run at app start, before the launch
 * and what's new state is read.
 */
package com.tormetia.leader.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tormetia.leader.R;
import com.tormetia.leader.common.Coupon;
import com.tormetia.leader.db.BusinessProfile;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.ui.CsvFileImport.CsvFileImportAsyncTask;
import com.tormetia.leader.utils.PermissionsManager;
import com.tormetia.leader.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's settings and state, all kept in the default SharedPreferences of common.Prefs. The
 * settings screens (res/xml/pref_*.xml) write the keys marked as settings below, with the same
 * defaults as the getters here.
 */
public class Prefs extends com.tormetia.leader.common.Prefs {

	/**
	 * Stored by constant name and read back with valueOf, so renaming a constant makes
	 * getListOrder fall back to the list's default for users who had chosen it.
	 */
	public enum ListOrder {Alphabet, DateAdded, DateEvent}

	/**
	 * Stored by constant name like ListOrder; an unknown stored name reads as WIFI_ONLY.
	 */
	public enum TransferPreference {WIFI_ONLY, ANY}

	// Settings: keys written by the preference screens
	private static final String KEY_BUSINESS_NAME = "businessName";
	private static final String KEY_BUSINESS_DESC = "businessDesc";
	public static final String KEY_BUSINESS_WEBSITE = "businessWebsite";
	private static final String KEY_BUSINESS_ADDRESS = "businessAddress";
	private static final String KEY_BUSINESS_OPEN = "businessOpen";
	private static final String KEY_BUSINESS_PHONE = "businessPhone";
	private static final String KEY_BUSINESS_EMAIL = "businessEmail";
	private static final String KEY_BUSINESS_OTHERS = "businessOthers";
	private static final String KEY_BUSINESS_WHATSAPP_NUMBER = "businessWhatsAppNumber";
	private static final String KEY_QUOTATIONS_FOOTER_TEXT = "quotationsFooterText";
	public static final String KEY_QUOTATION_INCLUDE_CREDIT = "quotationIncludeCredit";
	private static final String KEY_QUOTATIONS_AUTO_CREATE_FOLLOWUP = "quotationsAutoCreateFollowup";
	private static final String KEY_QUOTATIONS_AUTO_CREATE_FOLLOWUP_DAYS = "quotationsAutoCreateFollowupDays";
	private static final String KEY_CALL_VIEW_ENABLED = "callViewEnabled";
	private static final String KEY_CALL_VIEW_AUTO_EXPAND = "callViewAutoExpand";
	private static final String KEY_CALL_VIEW_AUTO_CLOSE_DELAY = "callViewAutoCloseDelay";
	private static final String KEY_BLOCK_SPAM = "blockSpam";
	private static final String KEY_LEADS_INCLUDE_INCOMING_CALL_FROM_UNIDENTIFIED = "leadsIncludeIncomingCallFromUnidentified";
	private static final String KEY_LEADS_INCLUDE_OUTGOING_CALL_TO_UNIDENTIFIED = "leadsIncludeOutgoingCallToUnidentified";
	private static final String KEY_LEADS_INCLUDE_INCOMING_OUTGOING_CALL_FROM_CONTACT = "leadsIncludeIncomingOutgoingCallFromContact";
	private static final String KEY_SAVE_TO_CONTACTS = "saveToContacts";
	private static final String KEY_APPEND_EMOJI_TO_CONTACTS = "appendEmojiToContacts";
	private static final String KEY_NOTES_AUTO_INSERT_DATE = "notesAutoInsertDate";
	public static final String KEY_SIM_CARDS_USE_SIM_SUBSCRIPTION_ID = "simCardsUseSimSubscriptionId";

	// State
	private static final String KEY_FIRST_OPEN_DATE = "firstOpenDate";
	/**
	 * Counted by setLaunchedUINow only when the gap since the previous UI launch exceeds
	 * LAUNCH_SESSION_GAP_MILLIS, so it counts sessions rather than activity starts.
	 */
	private static final String KEY_LAUNCH_COUNT = "launchCount";
	/**
	 * Epoch milliseconds of the latest UI launch; 0 means never, which getLaunchUITime maps to
	 * null and setLaunchedUINow treats as long ago.
	 */
	private static final String KEY_LAUNCH_UI_TIME = "launchUITime";
	/**
	 * The last installed version that init saw; an absent value (0) marks a fresh install.
	 */
	private static final String KEY_VERSION_CODE = "versionCode";
	private static final String KEY_SHOW_WHATS_NEW = "showWhatsNew";
	private static final String KEY_WELCOME_COMPLETE = "welcomeComplete";
	private static final String KEY_CALL_LOG_IMPORTED = "callLogImported";
	/**
	 * Prefix key: the message id is appended, so id "rate" is counted under "showedMessageID/rate"
	 * and dated under "showedMessageIDDate/rate", one pair per message.
	 */
	private static final String KEY_SHOWED_MESSAGE_ID = "showedMessageID/";
	private static final String KEY_SHOWED_MESSAGE_ID_DATE = "showedMessageIDDate/";
	/**
	 * Same prefix scheme for features: the count goes under this prefix plus the feature name and
	 * the time goes under KEY_USED_FEATURE_DATE plus the same name.
	 */
	private static final String KEY_USED_FEATURE = "usedFeature/";
	private static final String KEY_USED_FEATURE_DATE = "usedFeatureDate/";
	private static final String KEY_SHOWED_REMOVE_MISSED_CALL_MESSAGE = "showedRemoveMissedCallMessage";
	private static final String KEY_SHOWED_ARCHIVE_ACTION = "showedArchiveAction";
	private static final String KEY_SHOWED_UNARCHIVE_ACTION = "showedUnarchiveAction";
	private static final String KEY_SHOWED_DRAG_TO_MOVE = "showedDragToMove";
	// "purchased" and "canceled" are also read directly by utils/Utils.contactUs
	private static final String KEY_PURCHASED = "purchased";
	/**
	 * Holds the product id that was purchased before, once the store reports no product;
	 * setPurchased removes it again on a new purchase.
	 */
	private static final String KEY_CANCELED = "canceled";
	/**
	 * Written on every setPurchased call, so it holds the time of the latest report, including a
	 * report with no product.
	 */
	private static final String KEY_PURCHASE_TIME = "purchaseTime";
	/**
	 * The coupon string as applied; getStoredCoupon parses it again on each read.
	 */
	private static final String KEY_CURRENT_COUPON = "currentCoupon";
	/**
	 * Epoch milliseconds when the current coupon was applied; free days are counted from here.
	 */
	private static final String KEY_CURRENT_COUPON_DATE = "currentCouponDate";
	/**
	 * Every coupon string ever applied, kept after the coupon expires or is replaced, so
	 * isUsedCoupon can refuse the same code a second time.
	 */
	private static final String KEY_USED_COUPONS = "usedCoupons";
	private static final String KEY_UPGRADE_USED_FREE_TRIAL = "upgradeUsedFreeTrial";
	private static final String KEY_REFERRER = "referrer";
	private static final String KEY_ACCOUNT_NAME = "accountName";
	private static final String KEY_ACCOUNT_TYPE = "accountType";
	private static final String KEY_CUSTOMERS_LIST_ORDER = "customersListOrder";
	private static final String KEY_LEADS_LIST_ORDER = "leadsListOrder";
	private static final String KEY_LABELS_SHOW_IN_CUSTOMERS_LIST = "labelsShowInCustomersList";
	private static final String KEY_MISSED_CALLS_CUSTOMERS_COUNT = "missedCallsNotificationCustomersCount";
	private static final String KEY_MISSED_CALLS_LEADS_COUNT = "missedCallsNotificationLeadsCount";
	private static final String KEY_REMINDERS_TRIGGERED_COUNT = "remindersTriggeredNotificationCount";
	/**
	 * The call view's vertical position; 0 until setCallViewY stores one.
	 */
	private static final String KEY_CALL_VIEW_Y = "callViewY";
	private static final String KEY_BACKUP_TRANSFER_NETWORK = "backupTransferNetwork";
	/**
	 * A JSON object that maps each CSV column title to a Field constant name; getCsvFieldsMapping
	 * and setCsvFieldsMapping are each other's inverse.
	 */
	private static final String KEY_CSV_FIELDS_MAPPING = "csvFieldsMapping";
	/**
	 * Written with Utils.localeToString and read with Utils.stringToLocale; absent or empty means
	 * the device locale applies.
	 */
	private static final String KEY_APP_LOCALE = "appLocale";
	/**
	 * A currency code from Currency.getCurrencyCode; when absent, getAppCurrency derives one from
	 * the device's country.
	 */
	private static final String KEY_APP_CURRENCY = "appCurrency";
	private static final String KEY_MULTI_MESSAGE_INCLUDE_CREDIT = "multiMessageIncludeCredit";
	private static final String KEY_DONE_CALL_MESSAGE = "doneCallMessage";
	private static final String KEY_DONE_CALL_MESSAGE_ENABLED = "doneCallMessageEnabled";
	private static final String KEY_DONE_CALL_MESSAGE_INCLUDE_CREDIT = "doneCallMessageIncludeCredit";
	private static final String KEY_MISSED_CALL_FROM_LEAD_MESSAGE = "missedCallFromLeadMessage";
	private static final String KEY_MISSED_CALL_FROM_LEAD_MESSAGE_ENABLED = "missedCallFromLeadMessageEnabled";
	private static final String KEY_MISSED_CALL_FROM_LEAD_MESSAGE_INCLUDE_CREDIT = "missedCallFromLeadMessageIncludeCredit";
	private static final String KEY_MISSED_CALL_FROM_CUSTOMER_MESSAGE = "missedCallFromCustomerMessage";
	private static final String KEY_MISSED_CALL_FROM_CUSTOMER_MESSAGE_ENABLED = "missedCallFromCustomerMessageEnabled";
	private static final String KEY_MISSED_CALL_FROM_CUSTOMER_MESSAGE_INCLUDE_CREDIT = "missedCallFromCustomerMessageIncludeCredit";

	// Defaults of the settings, the same as android:defaultValue in res/xml/pref_*.xml
	private static final int DEFAULT_QUOTATIONS_AUTO_CREATE_FOLLOWUP_DAYS = 7;
	/**
	 * The settings store these numbers as strings, so they are read through getIntFromString,
	 * which also falls back to these values when the stored text does not parse.
	 */
	private static final int DEFAULT_CALL_VIEW_AUTO_CLOSE_DELAY = 10;

	// Remote-tunable values: the config server's keys. The server's active values override the
	// defaults set in getRemoteConfig.
	private static final String REMOTE_PRO_SUBSCRIPTION_PRODUCT_ID = "pro_subscription_product_id";
	private static final String REMOTE_PRO_IN_APP_PRODUCT_ID = "pro_in_app_product_id";
	private static final String REMOTE_PRO_MONTHLY_PLAN_ID = "pro_monthly_plan_id";
	private static final String REMOTE_PRO_YEARLY_PLAN_ID = "pro_yearly_plan_id";
	private static final String REMOTE_PRO_TRIAL_OFFER_ID = "pro_trial_offer_id";
	private static final String REMOTE_PRO_DISCOUNT_YEARLY_OFFER_ID = "pro_discount_yearly_offer_id";
	private static final String REMOTE_PRO_DISCOUNT_MONTHLY_OFFER_ID = "pro_discount_monthly_offer_id";
	private static final String REMOTE_OFFER_LIFETIME_OPTION = "offer_lifetime_option";
	private static final String REMOTE_OFFER_MONTHLY_OPTION = "offer_monthly_option";
	private static final String REMOTE_OFFER_TRIAL = "offer_trial";
	private static final String REMOTE_OFFER_TRIAL_WITH_COUPON = "offer_trial_with_coupon";
	private static final String REMOTE_OFFER_SALE_DISCOUNT_PERCENT = "offer_sale_discount_percent";
	private static final String REMOTE_OFFER_SALE_AFTER_FIRST_OPEN_HOURS = "offer_sale_after_first_open_hours";
	private static final String REMOTE_OFFER_SALE_DURATION_HOURS = "offer_sale_duration_hours";
	private static final String REMOTE_FEATURE_MAX_LABELS = "feature_max_labels";
	/**
	 * isCurrentVersionStale compares the installed versionCode against this; with the default of 0
	 * no installed version is stale.
	 */
	private static final String REMOTE_MIN_VERSION_CODE = "min_version_code";
	private static final String REMOTE_SYNC_ME_ACCESS_TOKEN = "sync_me_access_token";
	private static final String REMOTE_SYNC_ME_BASE_URL = "sync_me_base_url";
	private static final String REMOTE_SUPPORT_EMAIL = "support_email";
	/**
	 * The instance that getRemoteConfig last gave defaults to. It is static and not persisted, so
	 * each process sets the defaults again on its first remote read.
	 */
	private static FirebaseRemoteConfig sRemoteConfig;

	// Languages the app offers: those it holds texts for (res/values)
	private static final String[] AVAILABLE_LANGUAGES = {"en"};

	// A UI launch more than this long after the previous one counts as a new launch
	private static final long LAUNCH_SESSION_GAP_MILLIS = 30 * 60 * 1000;

	/**
	 * Projection and ContentValues keys for updateDatabase. Their order must match its texts
	 * array, because cursor column i is compared with texts[i].
	 */
	private static final String[] BUSINESS_COLUMNS = {"business_name", "business_description",
			"business_open_hours", "business_address", "business_email", "business_phone"};

	// ---------------------------------------------------------------------------------------------
	// App start, launches and remote config
	// ---------------------------------------------------------------------------------------------

	/**
	 * Records the first open and the installed version, then calls onReady. Settings are local, so
	 * onReady runs at once.
	 */
	public static void init(Context context, Runnable onReady) {
		// Called for its side effect: on the first call ever it stores now as the first open date.
		getFirstOpenDate(context);

		// An update (a stored version that differs) turns on the what's new message; a fresh
		// install has no stored version and shows none.
		SharedPreferences prefs = getSharedPreferences(context);
		int versionCode = getVersionCode(context);
		int storedVersionCode = prefs.getInt(KEY_VERSION_CODE, 0);
		// For example, stored 41 and installed 42: 42 is stored and what's new turns on. Stored 0
		// and installed 42: 42 is stored silently. Equal values skip the write entirely.
		if (storedVersionCode != versionCode) {
			SharedPreferences.Editor editor = prefs.edit().putInt(KEY_VERSION_CODE, versionCode);
			if (storedVersionCode != 0) {
				editor.putBoolean(KEY_SHOW_WHATS_NEW, true);
			}
			editor.apply();
		}

		// onReady may be null; when given, it runs synchronously on the caller's thread before
		// init returns.
		if (onReady != null) {
			onReady.run();
		}
	}

	/**
	 * The config server's values, over the app's defaults for them. The defaults are set once on
	 * each instance.
	 */
	private static FirebaseRemoteConfig getRemoteConfig() {
		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		// A reference comparison. Defaults are rebuilt only when getInstance hands back an
		// instance other than the recorded one, so normally this happens once per process.
		if (remoteConfig != sRemoteConfig) {
			Map<String, Object> defaults = new HashMap<>();
			defaults.put(REMOTE_PRO_SUBSCRIPTION_PRODUCT_ID, "pro_subscription");
			defaults.put(REMOTE_PRO_IN_APP_PRODUCT_ID, "pro_lifetime");
			defaults.put(REMOTE_PRO_MONTHLY_PLAN_ID, "monthly");
			defaults.put(REMOTE_PRO_YEARLY_PLAN_ID, "yearly");
			defaults.put(REMOTE_PRO_TRIAL_OFFER_ID, "yearly-trial");
			// The %d is filled with a discount percent by getProDiscountYearlyOfferId and
			// getCouponOfferID; with these defaults, 20 gives "yearly-discount-20".
			defaults.put(REMOTE_PRO_DISCOUNT_YEARLY_OFFER_ID, "yearly-discount-%d");
			defaults.put(REMOTE_PRO_DISCOUNT_MONTHLY_OFFER_ID, "monthly-discount-%d");
			defaults.put(REMOTE_OFFER_LIFETIME_OPTION, false);
			defaults.put(REMOTE_OFFER_MONTHLY_OPTION, true);
			defaults.put(REMOTE_OFFER_TRIAL, false);
			defaults.put(REMOTE_OFFER_TRIAL_WITH_COUPON, true);
			// These are stored as Long because the getters read them with getLong;
			// getFeatureMaxUse narrows feature_max_labels to an int.
			defaults.put(REMOTE_OFFER_SALE_DISCOUNT_PERCENT, 30L);
			defaults.put(REMOTE_OFFER_SALE_AFTER_FIRST_OPEN_HOURS, 72L);
			defaults.put(REMOTE_OFFER_SALE_DURATION_HOURS, 48L);
			defaults.put(REMOTE_FEATURE_MAX_LABELS, 7L);
			defaults.put(REMOTE_MIN_VERSION_CODE, 0L);
			defaults.put(REMOTE_SYNC_ME_ACCESS_TOKEN, "");
			defaults.put(REMOTE_SYNC_ME_BASE_URL, "https://api.sync.me");
			defaults.put(REMOTE_SUPPORT_EMAIL, "support@myapp.example");
			// setDefaultsAsync completes in the background, so a getter called before it finishes
			// may not see these defaults yet.
			remoteConfig.setDefaultsAsync(defaults);
			sRemoteConfig = remoteConfig;
		}
		return remoteConfig;
	}

	/**
	 * Fetches the config server's values and activates them, for the remote getters to read.
	 */
	public static void fetchRemoteConfig(Context context) {
		// fetchAndActivate is asynchronous and its result is not observed here. Until a fetch is
		// activated, the remote getters return the defaults set in getRemoteConfig.
		getRemoteConfig().fetchAndActivate();
	}

	public static boolean isCurrentVersionStale(Context context) {
		// Note that getVersionCode returns 0 when the package lookup fails, and 0 counts as stale
		// whenever the server's minimum is above 0.
		return getVersionCode(context) < getRemoteConfig().getLong(REMOTE_MIN_VERSION_CODE);
	}

	/**
	 * Stamps the UI launch time, and counts a launch when the previous one is more than
	 * LAUNCH_SESSION_GAP_MILLIS ago (or there was none).
	 */
	public static void setLaunchedUINow(Context context) {
		SharedPreferences prefs = getSharedPreferences(context);
		long now = new Date().getTime();
		SharedPreferences.Editor editor = prefs.edit().putLong(KEY_LAUNCH_UI_TIME, now);
		// Compares against the time stored before this edit. If the previous launch was at 10:00
		// and now is 10:20, the 20 minutes are under the 30 minute gap, so only the stamp moves.
		// Because the stamp moves on every launch, the gap is measured from the latest launch, not
		// from the session's first. On the very first launch, the stored 0 makes the difference
		// huge and the count goes from 0 to 1.
		if (now - prefs.getLong(KEY_LAUNCH_UI_TIME, 0) > LAUNCH_SESSION_GAP_MILLIS) {
			// getLaunchCount reads the value already committed, not this pending edit, so the
			// count rises by exactly one.
			editor.putLong(KEY_LAUNCH_COUNT, getLaunchCount(context) + 1);
		}
		editor.apply();
	}

	/**
	 * Null until the UI was launched once.
	 */
	public static Date getLaunchUITime(Context context) {
		long time = getSharedPreferences(context).getLong(KEY_LAUNCH_UI_TIME, 0);
		return time == 0 ? null : new Date(time);
	}

	public static long getLaunchCount(Context context) {
		return getSharedPreferences(context).getLong(KEY_LAUNCH_COUNT, 0);
	}

	/**
	 * Never null: the first call records now.
	 */
	public static Date getFirstOpenDate(Context context) {
		SharedPreferences prefs = getSharedPreferences(context);
		long time = prefs.getLong(KEY_FIRST_OPEN_DATE, 0);
		// 0 means not yet recorded. The write uses apply, but the returned Date is built from the
		// local time, so the caller gets the new value at once.
		if (time == 0) {
			time = new Date().getTime();
			prefs.edit().putLong(KEY_FIRST_OPEN_DATE, time).apply();
		}
		return new Date(time);
	}

	public static boolean getShowWhatsNew(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_SHOW_WHATS_NEW, false);
	}

	public static void setShowWhatsNew(Context context, boolean show) {
		getSharedPreferences(context).edit().putBoolean(KEY_SHOW_WHATS_NEW, show).apply();
	}

	public static boolean getWelcomeComplete(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_WELCOME_COMPLETE, false);
	}

	public static void setWelcomeComplete(Context context, boolean complete) {
		getSharedPreferences(context).edit().putBoolean(KEY_WELCOME_COMPLETE, complete).apply();
	}

	public static boolean getCallLogImported(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_CALL_LOG_IMPORTED, false);
	}

	public static void setCallLogImported(Context context, boolean imported) {
		getSharedPreferences(context).edit().putBoolean(KEY_CALL_LOG_IMPORTED, imported).apply();
	}

	public static void setReferrer(Context context, String referrer) {
		getSharedPreferences(context).edit().putString(KEY_REFERRER, referrer).apply();
	}

	/**
	 * Who the user is, for the "user" entry of a backup. Values are strings, numbers and booleans
	 * only, so a JSONObject takes the map as it is.
	 */
	public static Map<String, Object> createUserInfoMap(Context context) {
		SharedPreferences prefs = getSharedPreferences(context);
		Map<String, Object> map = new HashMap<>();
		map.put("businessName", getBusinessName(context));
		map.put("businessEmail", getBusinessEmail(context));
		map.put("businessPhone", getBusinessPhone(context));
		// versionCode goes in as an Integer and launchCount as a Long. The first open date goes in
		// as epoch milliseconds, so the map holds no Date objects.
		map.put("versionCode", getVersionCode(context));
		map.put("locale", getAppLocale(context).toString());
		map.put("firstOpenDate", getFirstOpenDate(context).getTime());
		map.put("launchCount", getLaunchCount(context));
		map.put("paid", getPaid(context));
		// The raw product id, or "" when nothing is purchased; "paid" above is the derived
		// boolean.
		map.put(KEY_PURCHASED, prefs.getString(KEY_PURCHASED, ""));
		map.put(KEY_REFERRER, prefs.getString(KEY_REFERRER, ""));
		return map;
	}

	// ---------------------------------------------------------------------------------------------
	// Shown messages and used features: counters that add up and remember when
	// ---------------------------------------------------------------------------------------------

	public static long getShowedMessageID(Context context, String id) {
		return getSharedPreferences(context).getLong(KEY_SHOWED_MESSAGE_ID + id, 0);
	}

	/**
	 * Never null: Date(0) when the message was never shown.
	 */
	public static Date getShowedMessageIDDate(Context context, String id) {
		// Both the prefix and the id take part in the key, so an id that was never shown reads 0,
		// which gives the epoch as the date.
		return new Date(getSharedPreferences(context).getLong(KEY_SHOWED_MESSAGE_ID_DATE + id, 0));
	}

	/**
	 * Adds count to the times the message was shown and stamps now.
	 */
	public static void setShowedMessageID(Context context, String id, long count) {
		// Read, add, write. A message shown 2 times with count 1 stores 3; a count of 0 only
		// refreshes the date. The count and the date are written in one apply.
		getSharedPreferences(context).edit()
				.putLong(KEY_SHOWED_MESSAGE_ID + id, getShowedMessageID(context, id) + count)
				.putLong(KEY_SHOWED_MESSAGE_ID_DATE + id, new Date().getTime())
				.apply();
	}

	/**
	 * Adds count to the uses of the feature and stamps now.
	 */
	public static void setUsedFeature(Context context, String feature, long count) {
		SharedPreferences prefs = getSharedPreferences(context);
		// Uses are read straight from prefs, since there is no getter for them; a feature with no
		// uses reads as 0 before count is added.
		prefs.edit()
				.putLong(KEY_USED_FEATURE + feature, prefs.getLong(KEY_USED_FEATURE + feature, 0) + count)
				.putLong(KEY_USED_FEATURE_DATE + feature, new Date().getTime())
				.apply();
	}

	/**
	 * The most a free user may have of a feature; features with no limit give Integer.MAX_VALUE.
	 */
	public static int getFeatureMaxUse(Context context, String feature) {
		// Only "featureLabels" is limited, by the remote value (default 7). Any other name,
		// including null (TextUtils.equals accepts null), is unlimited.
		if (TextUtils.equals(feature, "featureLabels")) {
			return (int) getRemoteConfig().getLong(REMOTE_FEATURE_MAX_LABELS);
		}
		return Integer.MAX_VALUE;
	}

	public static boolean getShowedRemoveMissedCallMessage(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_SHOWED_REMOVE_MISSED_CALL_MESSAGE, false);
	}

	public static void setShowedRemoveMissedCallMessage(Context context, boolean showed) {
		getSharedPreferences(context).edit().putBoolean(KEY_SHOWED_REMOVE_MISSED_CALL_MESSAGE, showed).apply();
	}

	public static boolean getShowedArchiveAction(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_SHOWED_ARCHIVE_ACTION, false);
	}

	public static void setShowedArchiveAction(Context context, boolean showed) {
		getSharedPreferences(context).edit().putBoolean(KEY_SHOWED_ARCHIVE_ACTION, showed).apply();
	}

	public static boolean getShowedUnarchiveAction(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_SHOWED_UNARCHIVE_ACTION, false);
	}

	public static void setShowedUnarchiveAction(Context context, boolean showed) {
		getSharedPreferences(context).edit().putBoolean(KEY_SHOWED_UNARCHIVE_ACTION, showed).apply();
	}

	public static boolean getShowedDragToMove(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_SHOWED_DRAG_TO_MOVE, false);
	}

	public static void setShowedDragToMove(Context context, boolean showed) {
		getSharedPreferences(context).edit().putBoolean(KEY_SHOWED_DRAG_TO_MOVE, showed).apply();
	}

	// ---------------------------------------------------------------------------------------------
	// Purchase, coupons and trial
	// ---------------------------------------------------------------------------------------------

	/**
	 * Records the store's answer. A null product means nothing is purchased: a product recorded
	 * before moves to "canceled".
	 */
	public static void setPurchased(Context context, String productId, long purchaseTime) {
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit().putLong(KEY_PURCHASE_TIME, purchaseTime);
		// A new purchase also removes canceled, so a user who buys again is never both purchased
		// and canceled.
		if (productId != null) {
			editor.putString(KEY_PURCHASED, productId).remove(KEY_CANCELED);
		} else {
			// For example, purchased "pro_subscription" followed by a null report: canceled
			// becomes "pro_subscription" and purchased is removed. A second null report finds no
			// previous product and leaves canceled as it was.
			String previous = prefs.getString(KEY_PURCHASED, null);
			if (!TextUtils.isEmpty(previous)) {
				editor.putString(KEY_CANCELED, previous);
			}
			editor.remove(KEY_PURCHASED);
		}
		editor.apply();
	}

	/**
	 * True only for a product the store reported as purchased.
	 */
	public static boolean getPaid(Context context) {
		// An empty product id counts as not paid, the same as a missing one.
		return !TextUtils.isEmpty(getSharedPreferences(context).getString(KEY_PURCHASED, null));
	}

	/**
	 * Paid, or a current coupon that counts like a purchase.
	 */
	public static boolean getPurchased(Context context) {
		Coupon coupon = getCurrentCoupon(context);
		// Only the free days like purchase type counts here; a plain free days coupon lifts limits
		// in getShouldLimitFeatures but does not make this true.
		return getPaid(context) ||
				(coupon != null && coupon.getCouponType() == Coupon.COUPON_TYPE_FREE_DAYS_LIKE_PURCHASE);
	}

	/**
	 * Free plan: not paid and no current free days coupon.
	 */
	public static boolean getShouldLimitFeatures(Context context) {
		if (getPaid(context)) {
			return false;
		}
		Coupon coupon = getCurrentCoupon(context);
		// Either free days type lifts the limits; discount coupons do not, and neither does a
		// coupon whose days are over, since getCurrentCoupon returns null for it.
		return coupon == null || !isFreeDaysCoupon(coupon);
	}

	/**
	 * Null when there is no coupon, or its days are over.
	 */
	public static Coupon getCurrentCoupon(Context context) {
		Coupon coupon = getStoredCoupon(context);
		// getCurrentCouponValidUntil re-reads the same stored coupon, so it is not null here.
		// Because before is false at equality, the coupon ends exactly at the end time.
		if (coupon == null || !new Date().before(getCurrentCouponValidUntil(context))) {
			return null;
		}
		return coupon;
	}

	/**
	 * Free days coupons last their days from the day they were applied; others until their own
	 * expire date. Null when no coupon was applied.
	 */
	public static Date getCurrentCouponValidUntil(Context context) {
		Coupon coupon = getStoredCoupon(context);
		if (coupon == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		// Starts from the time the coupon was applied; for coupons that are not free days coupons,
		// the expire date below replaces it.
		cal.setTimeInMillis(getSharedPreferences(context).getLong(KEY_CURRENT_COUPON_DATE, 0));
		if (isFreeDaysCoupon(coupon)) {
			// For example, a coupon applied at 09:00 with extra data 14 lasts until 09:00 fourteen
			// calendar days later. Calendar.DATE keeps the clock time across daylight saving
			// changes.
			cal.add(Calendar.DATE, coupon.getExtraData());
		} else if (coupon.getExpireDate() != null) {
			cal.setTime(coupon.getExpireDate());
		}
		return cal.getTime();
	}

	/**
	 * Applies a coupon from today. False, and nothing changes, for an invalid or expired coupon
	 * or one that was used before.
	 */
	public static boolean setCurrentCoupon(Context context, Coupon coupon) {
		// isExpired is the coupon's own expiry. The free days window is checked later, by
		// getCurrentCoupon.
		if (coupon == null || !coupon.isValid() || coupon.isExpired()) {
			return false;
		}
		String couponString = coupon.getCouponString();
		// The duplicate check ignores case and dashes, so "ab-cd" is refused after "ABCD" was
		// used.
		if (isUsedCoupon(context, couponString)) {
			return false;
		}
		// The set returned by getStringSet must not be modified, so a copy gets the new code and
		// is written back.
		Set<String> usedCoupons = new HashSet<>(getUsedCoupons(context));
		usedCoupons.add(couponString);
		// Replaces any current coupon, so free days restart from now. The three keys go in one
		// apply, so the code becomes current and used together.
		getSharedPreferences(context).edit()
				.putString(KEY_CURRENT_COUPON, couponString)
				.putLong(KEY_CURRENT_COUPON_DATE, new Date().getTime())
				.putStringSet(KEY_USED_COUPONS, usedCoupons)
				.apply();
		return true;
	}

	public static Set<String> getUsedCoupons(Context context) {
		// A fresh empty set when nothing is stored, so callers never get null.
		return getSharedPreferences(context).getStringSet(KEY_USED_COUPONS, new HashSet<String>());
	}

	/**
	 * Case and dashes do not matter, so a code typed another way is the same coupon.
	 */
	public static boolean isUsedCoupon(Context context, String couponString) {
		if (couponString == null) {
			return false;
		}
		// For example, "ab-cd-12" and a stored "ABCD12" both become "ABCD12" and match. The stored
		// codes keep their original form.
		String code = couponString.replace("-", "").toUpperCase();
		for (String usedCoupon : getUsedCoupons(context)) {
			if (usedCoupon.replace("-", "").toUpperCase().equals(code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The store offer a discount coupon stands for; null for other coupons.
	 */
	public static String getCouponOfferID(Context context, Coupon coupon) {
		// coupon must not be null. For example, a monthly discount coupon with extra data 25 gives
		// "monthly-discount-25" under the default template.
		switch (coupon.getCouponType()) {
			case Coupon.COUPON_TYPE_DISCOUNT_YEARLY:
				return getProDiscountYearlyOfferId(context, coupon.getExtraData());
			case Coupon.COUPON_TYPE_DISCOUNT_MONTHLY:
				return String.format(Locale.US, getRemoteConfig().getString(REMOTE_PRO_DISCOUNT_MONTHLY_OFFER_ID), (int) coupon.getExtraData());
			default:
				return null;
		}
	}

	public static boolean getUpgradeUsedFreeTrial(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_UPGRADE_USED_FREE_TRIAL, false);
	}

	public static void setUpgradeUsedFreeTrial(Context context, boolean used) {
		getSharedPreferences(context).edit().putBoolean(KEY_UPGRADE_USED_FREE_TRIAL, used).apply();
	}

	/**
	 * The remote getters below read the activated value, or the default from getRemoteConfig;
	 * nothing is cached here, so each call sees the latest activation.
	 */
	public static boolean offerTrial(Context context) {
		return getRemoteConfig().getBoolean(REMOTE_OFFER_TRIAL);
	}

	public static boolean offerTrialWithCoupon(Context context) {
		return getRemoteConfig().getBoolean(REMOTE_OFFER_TRIAL_WITH_COUPON);
	}

	public static boolean getOfferLifetimeOption(Context context) {
		return getRemoteConfig().getBoolean(REMOTE_OFFER_LIFETIME_OPTION);
	}

	public static boolean getOfferMonthlyOption(Context context) {
		return getRemoteConfig().getBoolean(REMOTE_OFFER_MONTHLY_OPTION);
	}

	public static long getOfferSaleDiscountPercent(Context context) {
		return getRemoteConfig().getLong(REMOTE_OFFER_SALE_DISCOUNT_PERCENT);
	}

	public static long getOfferSaleAfterFirstOpenHours(Context context) {
		return getRemoteConfig().getLong(REMOTE_OFFER_SALE_AFTER_FIRST_OPEN_HOURS);
	}

	public static long getOfferSaleDurationHours(Context context) {
		return getRemoteConfig().getLong(REMOTE_OFFER_SALE_DURATION_HOURS);
	}

	public static String getProSubscriptionProductID(Context context) {
		return getRemoteConfig().getString(REMOTE_PRO_SUBSCRIPTION_PRODUCT_ID);
	}

	public static String getProInAppProductID(Context context) {
		return getRemoteConfig().getString(REMOTE_PRO_IN_APP_PRODUCT_ID);
	}

	public static String getProMonthlyPlanID(Context context) {
		return getRemoteConfig().getString(REMOTE_PRO_MONTHLY_PLAN_ID);
	}

	public static String getProYearlyPlanID(Context context) {
		return getRemoteConfig().getString(REMOTE_PRO_YEARLY_PLAN_ID);
	}

	public static String getProTrialOfferID(Context context) {
		return getRemoteConfig().getString(REMOTE_PRO_TRIAL_OFFER_ID);
	}

	public static String getProDiscountYearlyOfferId(Context context, int percent) {
		return String.format(Locale.US, getRemoteConfig().getString(REMOTE_PRO_DISCOUNT_YEARLY_OFFER_ID), percent);
	}

	public static String getSupportEmail(Context context) {
		return getRemoteConfig().getString(REMOTE_SUPPORT_EMAIL);
	}

	public static String getSyncMeAccessToken(Context context) {
		return getRemoteConfig().getString(REMOTE_SYNC_ME_ACCESS_TOKEN);
	}

	/**
	 * The caller-ID lookup's address, without the path of its search.
	 */
	public static String getSyncMeBaseUrl(Context context) {
		return getRemoteConfig().getString(REMOTE_SYNC_ME_BASE_URL);
	}

	// ---------------------------------------------------------------------------------------------
	// Credit texts. Removing a credit is a Pro feature: while features are limited, a credit flag
	// reads true and setting it to false is refused.
	// ---------------------------------------------------------------------------------------------

	public static String getSmsFirstCallCreditText(Context context) {
		// The first call, missed call, multi and document credits use the same resource and
		// arguments, so at present they produce the same text; the quotation and recommend credits
		// use other resources.
		return context.getString(R.string.credit_sent_with, context.getString(R.string.app_name), getAppLink(context));
	}

	public static String getSmsMissedCallCreditText(Context context) {
		return context.getString(R.string.credit_sent_with, context.getString(R.string.app_name), getAppLink(context));
	}

	public static String getSmsMultiCreditText(Context context) {
		return context.getString(R.string.credit_sent_with, context.getString(R.string.app_name), getAppLink(context));
	}

	public static String getSendDocumentCreditText(Context context) {
		return context.getString(R.string.credit_sent_with, context.getString(R.string.app_name), getAppLink(context));
	}

	public static String getQuotationCreditText(Context context) {
		return context.getString(R.string.credit_created_with, context.getString(R.string.app_name), getAppLink(context));
	}

	public static String getRecommendCreditText(Context context) {
		return context.getString(R.string.credit_recommend, context.getString(R.string.app_name), getAppLink(context));
	}

	public static String getShareCustomersLinkToApp(Context context) {
		// Only the store link for this package, with no credit wording around it.
		return getAppLink(context);
	}

	public static boolean getMultiMessageIncludeCredit(Context context) {
		// Reads true while features are limited, whatever is stored; otherwise it reads the stored
		// flag, which defaults to true.
		return getIncludeCredit(context, KEY_MULTI_MESSAGE_INCLUDE_CREDIT);
	}

	public static void setMultiMessageIncludeCredit(Context context, boolean includeCredit) {
		// A false is dropped while features are limited, so the earlier stored choice stays and
		// applies again once the limits lift.
		setIncludeCredit(context, KEY_MULTI_MESSAGE_INCLUDE_CREDIT, includeCredit);
	}

	public static boolean getQuotationIncludeCredit(Context context) {
		// Read through getIncludeCredit, so a stored false is ignored while features are limited.
		return getIncludeCredit(context, KEY_QUOTATION_INCLUDE_CREDIT);
	}

	// ---------------------------------------------------------------------------------------------
	// Auto SMS after calls. A null message means the composed default.
	// ---------------------------------------------------------------------------------------------

	public static String composeDoneCallMessage(Context context) {
		// The details are the business card from Utils; when the card is empty, the message is the
		// intro line alone.
		return composeMessage(context, R.string.sms_intro_done_call, Utils.getBusinessCardString(context, false));
	}

	public static String getDoneCallMessage(Context context, boolean includeCredit) {
		// The default is composed on every call, even when a stored message exists, because the
		// argument is evaluated before getString runs.
		String message = getSharedPreferences(context).getString(KEY_DONE_CALL_MESSAGE, composeDoneCallMessage(context));
		// With credit, the result is the message, a blank line, then the credit text.
		return includeCredit ? message + "\n\n" + getSmsFirstCallCreditText(context) : message;
	}

	/**
	 * Storing null removes the key in SharedPreferences, so the next read composes the default
	 * again.
	 */
	public static void setDoneCallMessage(Context context, String message) {
		getSharedPreferences(context).edit().putString(KEY_DONE_CALL_MESSAGE, message).apply();
	}

	public static boolean getDoneCallMessageEnabled(Context context) {
		// Off until the user turns it on; the other auto messages below follow the same pattern.
		return getSharedPreferences(context).getBoolean(KEY_DONE_CALL_MESSAGE_ENABLED, false);
	}

	public static void setDoneCallMessageEnabled(Context context, boolean enabled) {
		getSharedPreferences(context).edit().putBoolean(KEY_DONE_CALL_MESSAGE_ENABLED, enabled).apply();
	}

	public static boolean getDoneCallMessageIncludeCredit(Context context) {
		return getIncludeCredit(context, KEY_DONE_CALL_MESSAGE_INCLUDE_CREDIT);
	}

	public static void setDoneCallMessageIncludeCredit(Context context, boolean includeCredit) {
		setIncludeCredit(context, KEY_DONE_CALL_MESSAGE_INCLUDE_CREDIT, includeCredit);
	}

	public static String composeMissedCallFromLeadMessage(Context context) {
		return composeMessage(context, R.string.sms_intro_missed_call_from_lead, Utils.getBusinessCardString(context, false));
	}

	public static String getMissedCallFromLeadMessage(Context context, boolean includeCredit) {
		// As with the done call message, a stored text wins, and a missing one falls back to a
		// freshly composed default.
		String message = getSharedPreferences(context).getString(KEY_MISSED_CALL_FROM_LEAD_MESSAGE, composeMissedCallFromLeadMessage(context));
		return includeCredit ? message + "\n\n" + getSmsMissedCallCreditText(context) : message;
	}

	public static void setMissedCallFromLeadMessage(Context context, String message) {
		getSharedPreferences(context).edit().putString(KEY_MISSED_CALL_FROM_LEAD_MESSAGE, message).apply();
	}

	public static boolean getMissedCallFromLeadMessageEnabled(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_MISSED_CALL_FROM_LEAD_MESSAGE_ENABLED, false);
	}

	public static void setMissedCallFromLeadMessageEnabled(Context context, boolean enabled) {
		getSharedPreferences(context).edit().putBoolean(KEY_MISSED_CALL_FROM_LEAD_MESSAGE_ENABLED, enabled).apply();
	}

	public static boolean getMissedCallFromLeadMessageIncludeCredit(Context context) {
		return getIncludeCredit(context, KEY_MISSED_CALL_FROM_LEAD_MESSAGE_INCLUDE_CREDIT);
	}

	public static void setMissedCallFromLeadMessageIncludeCredit(Context context, boolean includeCredit) {
		setIncludeCredit(context, KEY_MISSED_CALL_FROM_LEAD_MESSAGE_INCLUDE_CREDIT, includeCredit);
	}

	/**
	 * A customer knows the business, so the message is signed with its name only.
	 */
	public static String composeMissedCallFromCustomerMessage(Context context) {
		return composeMessage(context, R.string.sms_intro_missed_call_from_customer, getBusinessName(context));
	}

	public static String getMissedCallFromCustomerMessage(Context context, boolean includeCredit) {
		String message = getSharedPreferences(context).getString(KEY_MISSED_CALL_FROM_CUSTOMER_MESSAGE, composeMissedCallFromCustomerMessage(context));
		// Customer messages use the missed call credit text, the same as lead messages.
		return includeCredit ? message + "\n\n" + getSmsMissedCallCreditText(context) : message;
	}

	public static void setMissedCallFromCustomerMessage(Context context, String message) {
		getSharedPreferences(context).edit().putString(KEY_MISSED_CALL_FROM_CUSTOMER_MESSAGE, message).apply();
	}

	public static boolean getMissedCallFromCustomerMessageEnabled(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_MISSED_CALL_FROM_CUSTOMER_MESSAGE_ENABLED, false);
	}

	public static void setMissedCallFromCustomerMessageEnabled(Context context, boolean enabled) {
		getSharedPreferences(context).edit().putBoolean(KEY_MISSED_CALL_FROM_CUSTOMER_MESSAGE_ENABLED, enabled).apply();
	}

	public static boolean getMissedCallFromCustomerMessageIncludeCredit(Context context) {
		return getIncludeCredit(context, KEY_MISSED_CALL_FROM_CUSTOMER_MESSAGE_INCLUDE_CREDIT);
	}

	public static void setMissedCallFromCustomerMessageIncludeCredit(Context context, boolean includeCredit) {
		setIncludeCredit(context, KEY_MISSED_CALL_FROM_CUSTOMER_MESSAGE_INCLUDE_CREDIT, includeCredit);
	}

	// ---------------------------------------------------------------------------------------------
	// Business profile
	// ---------------------------------------------------------------------------------------------

	/**
	 * The text fields of the business; the logo is kept in the database (DbHelper). Like the logo,
	 * the website is left out while features are limited.
	 */
	public static BusinessProfile getBusinessProfile(Context context) {
		SharedPreferences prefs = getSharedPreferences(context);
		BusinessProfile profile = new BusinessProfile();
		profile.name = getBusinessName(context);
		profile.description = getBusinessDesc(context);
		// Uses getShouldLimitFeatures, so a free days coupon also brings the website back. While
		// limited, profile.website is left unset.
		if (!getShouldLimitFeatures(context)) {
			profile.website = prefs.getString(KEY_BUSINESS_WEBSITE, "");
		}
		profile.address = getBusinessAddress(context);
		profile.openHours = getBusinessOpen(context);
		profile.email = getBusinessEmail(context);
		profile.phoneNumber = getBusinessPhone(context);
		profile.others = prefs.getString(KEY_BUSINESS_OTHERS, "");
		// wa.me takes the international number as digits only
		String whatsAppNumber = prefs.getString(KEY_BUSINESS_WHATSAPP_NUMBER, "");
		// An empty number leaves whatsAppLink unset.
		if (!TextUtils.isEmpty(whatsAppNumber)) {
			// The number is formatted for the SIM from getSimCardsDefaultSimSubscriptionId. When
			// formatting returns null, the number as typed is used instead.
			String e164 = Utils.formatNumberToE164(context, getSimCardsDefaultSimSubscriptionId(context), whatsAppNumber);
			// For example, E.164 "+15550102030" becomes "15550102030". An unformatted "(555)
			// 010-2030" becomes "5550102030".
			profile.whatsAppLink = "https://wa.me/" + (e164 == null ? whatsAppNumber : e164).replaceAll("[^0-9]", "");
		}
		return profile;
	}

	/**
	 * Copies the business text fields into the database's business row when they differ (always
	 * when force), leaving the stored logo as it is.
	 */
	public static void updateDatabase(Context context, boolean force) {
		// Same order as BUSINESS_COLUMNS: name, description, open hours, address, email, phone.
		String[] texts = {getBusinessName(context), getBusinessDesc(context), getBusinessOpen(context),
				getBusinessAddress(context), getBusinessEmail(context), getBusinessPhone(context)};

		SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
		// Reads the whole table with no selection; only the first row is compared.
		Cursor cursor = db.query("businesses", BUSINESS_COLUMNS, null, null, null, null, null);
		boolean exists = cursor.moveToFirst();
		// A missing row counts as changed, so it is inserted.
		boolean changed = !exists;
		ContentValues values = new ContentValues();
		for (int i = 0; i < BUSINESS_COLUMNS.length; i++) {
			values.put(BUSINESS_COLUMNS[i], texts[i]);
			// A NULL column against an empty preference counts as a change, since
			// TextUtils.equals(null, "") is false.
			if (exists && !TextUtils.equals(cursor.getString(i), texts[i])) {
				changed = true;
			}
		}
		// The cursor is closed before writing, so the read does not overlap the update or insert.
		cursor.close();

		// The update has no WHERE clause, so every row in businesses gets the texts. The logo
		// column is not in values, so it keeps its stored value.
		if (exists && (changed || force)) {
			db.update("businesses", values, null, null);
		} else if (!exists) {
			db.insert("businesses", null, values);
		}
	}

	public static String getBusinessName(Context context) {
		return getSharedPreferences(context).getString(KEY_BUSINESS_NAME, "");
	}

	public static void setBusinessName(Context context, String name) {
		getSharedPreferences(context).edit().putString(KEY_BUSINESS_NAME, name).apply();
	}

	public static String getBusinessDesc(Context context) {
		return getSharedPreferences(context).getString(KEY_BUSINESS_DESC, "");
	}

	public static void setBusinessDesc(Context context, String desc) {
		getSharedPreferences(context).edit().putString(KEY_BUSINESS_DESC, desc).apply();
	}

	public static String getBusinessAddress(Context context) {
		return getSharedPreferences(context).getString(KEY_BUSINESS_ADDRESS, "");
	}

	public static void setBusinessAddress(Context context, String address) {
		getSharedPreferences(context).edit().putString(KEY_BUSINESS_ADDRESS, address).apply();
	}

	public static String getBusinessOpen(Context context) {
		return getSharedPreferences(context).getString(KEY_BUSINESS_OPEN, "");
	}

	public static void setBusinessOpen(Context context, String openHours) {
		getSharedPreferences(context).edit().putString(KEY_BUSINESS_OPEN, openHours).apply();
	}

	/**
	 * Never null.
	 */
	public static String getBusinessPhone(Context context) {
		return getSharedPreferences(context).getString(KEY_BUSINESS_PHONE, "");
	}

	public static void setBusinessPhone(Context context, String phone) {
		getSharedPreferences(context).edit().putString(KEY_BUSINESS_PHONE, phone).apply();
	}

	public static String getBusinessEmail(Context context) {
		return getSharedPreferences(context).getString(KEY_BUSINESS_EMAIL, "");
	}

	public static void setBusinessEmail(Context context, String email) {
		getSharedPreferences(context).edit().putString(KEY_BUSINESS_EMAIL, email).apply();
	}

	/**
	 * Null clears the number.
	 */
	public static void setBusinessWhatsAppNumber(Context context, String phone) {
		// "" is what getBusinessProfile treats as no number, so null and empty behave the same.
		getSharedPreferences(context).edit().putString(KEY_BUSINESS_WHATSAPP_NUMBER, phone == null ? "" : phone).apply();
	}

	// ---------------------------------------------------------------------------------------------
	// Quotations, notes, leads capture, contacts and call view settings
	// ---------------------------------------------------------------------------------------------

	public static String getQuotationsFooterText(Context context) {
		return getSharedPreferences(context).getString(KEY_QUOTATIONS_FOOTER_TEXT, "");
	}

	public static boolean getQuotationsAutoCreateFollowup(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_QUOTATIONS_AUTO_CREATE_FOLLOWUP, true);
	}

	public static int getQuotationsAutoCreateFollowupDays(Context context) {
		// A stored " 14" reads as 14 after the trim; text that does not parse reads as the default
		// of 7.
		return getIntFromString(context, KEY_QUOTATIONS_AUTO_CREATE_FOLLOWUP_DAYS, DEFAULT_QUOTATIONS_AUTO_CREATE_FOLLOWUP_DAYS);
	}

	public static boolean getNotesAutoInsertDate(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_NOTES_AUTO_INSERT_DATE, true);
	}

	public static boolean getLeadsIncludeIncomingCallFromUnidentified(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_LEADS_INCLUDE_INCOMING_CALL_FROM_UNIDENTIFIED, true);
	}

	public static boolean getLeadsIncludeOutgoingCallToUnidentified(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_LEADS_INCLUDE_OUTGOING_CALL_TO_UNIDENTIFIED, true);
	}

	public static boolean getLeadsIncludeIncomingOutgoingCallFromContact(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_LEADS_INCLUDE_INCOMING_OUTGOING_CALL_FROM_CONTACT, false);
	}

	public static boolean getSaveToContacts(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_SAVE_TO_CONTACTS, true);
	}

	public static boolean getAppendEmojiToContacts(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_APPEND_EMOJI_TO_CONTACTS, true);
	}

	public static String getAccountName(Context context) {
		// Null until setAccountNameIfNotSetAndHavePermission stores one.
		return getSharedPreferences(context).getString(KEY_ACCOUNT_NAME, null);
	}

	public static String getAccountType(Context context) {
		return getSharedPreferences(context).getString(KEY_ACCOUNT_TYPE, null);
	}

	/**
	 * Contacts the app creates go to the first Google account, picked once the contacts
	 * permissions (which include GET_ACCOUNTS) are granted.
	 */
	public static void setAccountNameIfNotSetAndHavePermission(Context context) {
		// An account already stored is never replaced. Without contacts permission nothing is
		// stored, and the next call tries again.
		if (!TextUtils.isEmpty(getAccountName(context)) || !PermissionsManager.hasContactsPermissions(context)) {
			return;
		}
		// Takes the first account in the order AccountManager returns them. With no Google account
		// nothing is stored, so a later call can still pick one.
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts.length > 0) {
			getSharedPreferences(context).edit()
					.putString(KEY_ACCOUNT_NAME, accounts[0].name)
					.putString(KEY_ACCOUNT_TYPE, accounts[0].type)
					.apply();
		}
	}

	public static boolean getCallViewEnabled(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_CALL_VIEW_ENABLED, true);
	}

	public static boolean getCallViewAutoExpand(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_CALL_VIEW_AUTO_EXPAND, true);
	}

	/**
	 * Seconds; negative means the call view does not close by itself.
	 */
	public static int getCallViewAutoCloseDelay(Context context) {
		// Defaults to 10 seconds; a stored "-1" parses to -1, which means no auto close.
		return getIntFromString(context, KEY_CALL_VIEW_AUTO_CLOSE_DELAY, DEFAULT_CALL_VIEW_AUTO_CLOSE_DELAY);
	}

	public static int getCallViewY(Context context) {
		return getSharedPreferences(context).getInt(KEY_CALL_VIEW_Y, 0);
	}

	public static void setCallViewY(Context context, int y) {
		getSharedPreferences(context).edit().putInt(KEY_CALL_VIEW_Y, y).apply();
	}

	public static boolean getBlockSpam(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_BLOCK_SPAM, false);
	}

	public static void setBlockSpam(Context context, boolean blockSpam) {
		getSharedPreferences(context).edit().putBoolean(KEY_BLOCK_SPAM, blockSpam).apply();
	}

	// ---------------------------------------------------------------------------------------------
	// SIM cards
	// ---------------------------------------------------------------------------------------------

	/**
	 * The SIM whose calls the app handles; -1 for all.
	 */
	public static int getSimCardsUseSimSubscriptionId(Context context) {
		// The stored value is a string from a list preference; -1 is the default and stands for
		// all SIMs.
		return getIntFromString(context, KEY_SIM_CARDS_USE_SIM_SUBSCRIPTION_ID, -1);
	}

	/**
	 * The SIM for messages and number formatting: the chosen SIM while it is in the device,
	 * otherwise -1, the default line.
	 */
	public static int getSimCardsDefaultSimSubscriptionId(Context context) {
		int subscriptionId = getSimCardsUseSimSubscriptionId(context);
		// For example, chosen SIM 3 with that SIM removed gives -1. The stored choice stays 3, so
		// it applies again once the SIM is back.
		if (subscriptionId != -1 && !Utils.hasSubscriptionId(context, subscriptionId)) {
			return -1;
		}
		return subscriptionId;
	}

	// ---------------------------------------------------------------------------------------------
	// Lists, notification counts, backup and CSV import
	// ---------------------------------------------------------------------------------------------

	public static ListOrder getCustomersListOrder(Context context) {
		// The defaults differ by list: customers sort alphabetically and leads by event date.
		return getListOrder(context, KEY_CUSTOMERS_LIST_ORDER, ListOrder.Alphabet);
	}

	public static void setCustomersListOrder(Context context, ListOrder listOrder) {
		// listOrder must not be null, since its name is stored.
		getSharedPreferences(context).edit().putString(KEY_CUSTOMERS_LIST_ORDER, listOrder.name()).apply();
	}

	public static ListOrder getLeadsListOrder(Context context) {
		return getListOrder(context, KEY_LEADS_LIST_ORDER, ListOrder.DateEvent);
	}

	public static void setLeadsListOrder(Context context, ListOrder listOrder) {
		getSharedPreferences(context).edit().putString(KEY_LEADS_LIST_ORDER, listOrder.name()).apply();
	}

	public static boolean getLabelsShowInCustomersList(Context context) {
		return getSharedPreferences(context).getBoolean(KEY_LABELS_SHOW_IN_CUSTOMERS_LIST, true);
	}

	public static void setLabelsShowInCustomersList(Context context, boolean show) {
		getSharedPreferences(context).edit().putBoolean(KEY_LABELS_SHOW_IN_CUSTOMERS_LIST, show).apply();
	}

	/**
	 * Missed calls the notification shows: first customers, second leads.
	 */
	public static Pair<Integer, Integer> getMissedCallsNotificationCurrentCount(Context context) {
		SharedPreferences prefs = getSharedPreferences(context);
		// Both counts read 0 until they are set; the pair is in the order customers, then leads.
		return new Pair<>(prefs.getInt(KEY_MISSED_CALLS_CUSTOMERS_COUNT, 0), prefs.getInt(KEY_MISSED_CALLS_LEADS_COUNT, 0));
	}

	public static void setMissedCallsNotificationCurrentCount(Context context, int customersMissedCalls, int leadsMissedCalls) {
		getSharedPreferences(context).edit()
				.putInt(KEY_MISSED_CALLS_CUSTOMERS_COUNT, customersMissedCalls)
				.putInt(KEY_MISSED_CALLS_LEADS_COUNT, leadsMissedCalls)
				.apply();
	}

	public static int getRemindersTriggeredNotificationCurrentCount(Context context) {
		return getSharedPreferences(context).getInt(KEY_REMINDERS_TRIGGERED_COUNT, 0);
	}

	public static void setRemindersTriggeredNotificationCurrentCount(Context context, int count) {
		getSharedPreferences(context).edit().putInt(KEY_REMINDERS_TRIGGERED_COUNT, count).apply();
	}

	public static TransferPreference getBackupTransferNetwork(Context context) {
		String name = getSharedPreferences(context).getString(KEY_BACKUP_TRANSFER_NETWORK, null);
		try {
			// A missing name or a name that is no longer a constant both give WIFI_ONLY.
			return name == null ? TransferPreference.WIFI_ONLY : TransferPreference.valueOf(name);
		} catch (IllegalArgumentException e) {
			return TransferPreference.WIFI_ONLY;
		}
	}

	public static void setBackupTransferNetwork(Context context, TransferPreference transferPreference) {
		getSharedPreferences(context).edit().putString(KEY_BACKUP_TRANSFER_NETWORK, transferPreference.name()).apply();
	}

	/**
	 * Column title to field, as the user last matched them. Stored as a JSON object of field
	 * names; names no longer in Field are skipped.
	 */
	public static HashMap<String, CsvFileImportAsyncTask.Field> getCsvFieldsMapping(Context context) {
		HashMap<String, CsvFileImportAsyncTask.Field> mapping = new HashMap<>();
		try {
			// The default "{}" gives an empty map when nothing is stored.
			JSONObject json = new JSONObject(getSharedPreferences(context).getString(KEY_CSV_FIELDS_MAPPING, "{}"));
			Iterator<String> titles = json.keys();
			while (titles.hasNext()) {
				String title = titles.next();
				try {
					// A name no longer in Field is logged and only that title is skipped; the
					// other titles stay in the map.
					mapping.put(title, CsvFileImportAsyncTask.Field.valueOf(json.getString(title)));
				} catch (IllegalArgumentException e) {
					Analytics.logException(context, e);
				}
			}
		} catch (JSONException e) {
			// Stored text that is not a JSON object is logged, and the map is returned with
			// whatever was added before the failure.
			Analytics.logException(context, e);
		}
		return mapping;
	}

	public static void setCsvFieldsMapping(Context context, Map<String, CsvFileImportAsyncTask.Field> mapping) {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CsvFileImportAsyncTask.Field> entry : mapping.entrySet()) {
				// Stores name(), the inverse of the valueOf used when reading.
				json.put(entry.getKey(), entry.getValue().name());
			}
		} catch (JSONException e) {
			Analytics.logException(context, e);
		}
		// Written even after a logged failure, with the entries added so far.
		getSharedPreferences(context).edit().putString(KEY_CSV_FIELDS_MAPPING, json.toString()).apply();
	}

	// ---------------------------------------------------------------------------------------------
	// Language and currency
	// ---------------------------------------------------------------------------------------------

	/**
	 * The chosen app locale, or the device's when none was chosen.
	 */
	public static Locale getAppLocale(Context context) {
		String locale = getSharedPreferences(context).getString(KEY_APP_LOCALE, null);
		if (TextUtils.isEmpty(locale)) {
			// Resources.getSystem reflects the device configuration, not a context with an app
			// locale, so this is the device locale.
			return Resources.getSystem().getConfiguration().getLocales().get(0);
		}
		return Utils.stringToLocale(locale);
	}

	/**
	 * True when the app locale changed, so the app has to start again to show it.
	 */
	public static boolean setAppLocale(Context context, Locale locale) {
		// Compares with the effective locale. Picking the device locale when none was chosen
		// returns false but still stores it, so later changes to the device locale no longer
		// apply.
		boolean changed = !locale.equals(getAppLocale(context));
		getSharedPreferences(context).edit().putString(KEY_APP_LOCALE, Utils.localeToString(locale)).apply();
		return changed;
	}

	public static Locale[] getAvailableLocales(Context context) {
		Locale[] locales = new Locale[AVAILABLE_LANGUAGES.length];
		for (int i = 0; i < AVAILABLE_LANGUAGES.length; i++) {
			// Locales built from a language alone, with no country.
			locales[i] = new Locale(AVAILABLE_LANGUAGES[i]);
		}
		return locales;
	}

	/**
	 * The context with the chosen app locale applied; the context itself when none was chosen.
	 */
	public static Context getConfigurationContext(Context context) {
		// Checks the raw key, because getAppLocale never returns null and so cannot tell whether a
		// locale was chosen.
		if (TextUtils.isEmpty(getSharedPreferences(context).getString(KEY_APP_LOCALE, null))) {
			return context;
		}
		Locale locale = getAppLocale(context);
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(locale);
		// The layout direction follows the locale, so right-to-left languages mirror the layout.
		configuration.setLayoutDirection(locale);
		return context.createConfigurationContext(configuration);
	}

	/**
	 * The chosen currency; without one, the currency of the device's country (US dollar when that
	 * has none).
	 */
	public static Currency getAppCurrency(Context context) {
		String currencyCode = getSharedPreferences(context).getString(KEY_APP_CURRENCY, null);
		if (!TextUtils.isEmpty(currencyCode)) {
			// Stored codes come from setAppCurrency, which writes Currency.getCurrencyCode.
			return Currency.getInstance(currencyCode);
		}
		try {
			// Currency.getInstance(Locale) throws IllegalArgumentException for a locale whose
			// country is missing or unsupported, and returns null for a country with no currency.
			// Both cases end at the US dollar.
			Currency currency = Currency.getInstance(Resources.getSystem().getConfiguration().getLocales().get(0));
			if (currency != null) {
				return currency;
			}
		} catch (IllegalArgumentException e) {
			// No country in the device locale
		}
		return Currency.getInstance(Locale.US);
	}

	public static void setAppCurrency(Context context, Currency currency) {
		getSharedPreferences(context).edit().putString(KEY_APP_CURRENCY, currency.getCurrencyCode()).apply();
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------------------------------

	private static Coupon getStoredCoupon(Context context) {
		String couponString = getSharedPreferences(context).getString(KEY_CURRENT_COUPON, null);
		// A missing or empty string means no coupon. A string that does not parse as a valid
		// coupon also reads as none, so getCurrentCouponValidUntil then returns null too.
		if (TextUtils.isEmpty(couponString)) {
			return null;
		}
		Coupon coupon = new Coupon(couponString);
		return coupon.isValid() ? coupon : null;
	}

	private static boolean isFreeDaysCoupon(Coupon coupon) {
		// Both free days types count: both lift limits and both measure their days from the
		// applied time.
		return coupon.getCouponType() == Coupon.COUPON_TYPE_FREE_DAYS ||
				coupon.getCouponType() == Coupon.COUPON_TYPE_FREE_DAYS_LIKE_PURCHASE;
	}

	private static boolean getIncludeCredit(Context context, String key) {
		// The default is true for every credit flag, and limited features force true.
		return getShouldLimitFeatures(context) || getSharedPreferences(context).getBoolean(key, true);
	}

	private static void setIncludeCredit(Context context, String key, boolean includeCredit) {
		// A true is always written; only a false is refused, and only while features are limited.
		if (!includeCredit && getShouldLimitFeatures(context)) {
			return;
		}
		getSharedPreferences(context).edit().putBoolean(key, includeCredit).apply();
	}

	/**
	 * The intro line, then the details below it when there are any.
	 */
	private static String composeMessage(Context context, int introResId, String details) {
		String message = context.getString(introResId);
		if (!TextUtils.isEmpty(details)) {
			// The details are trimmed, so an intro "Thanks" and details " Card \n" give "Thanks",
			// a blank line, then "Card".
			message += "\n\n" + details.trim();
		}
		return message;
	}

	private static String getAppLink(Context context) {
		// Built from the running package name, so the link points to that package's store listing.
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	private static ListOrder getListOrder(Context context, String key, ListOrder defaultOrder) {
		String name = getSharedPreferences(context).getString(key, null);
		try {
			// A missing name gives the default; an unknown name makes valueOf throw, which also
			// gives the default.
			return name == null ? defaultOrder : ListOrder.valueOf(name);
		} catch (IllegalArgumentException e) {
			return defaultOrder;
		}
	}

	/**
	 * List and text preferences store numbers as strings.
	 */
	private static int getIntFromString(Context context, String key, int defaultValue) {
		try {
			// The default is passed as a string, so an absent key parses back to it. An empty or
			// non-numeric string throws and also gives the default.
			return Integer.parseInt(getSharedPreferences(context).getString(key, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static int getVersionCode(Context context) {
		try {
			// On failure this returns 0; init then treats the install as fresh, and
			// isCurrentVersionStale compares 0 against the server's minimum.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Analytics.logException(context, e);
			return 0;
		}
	}
}
