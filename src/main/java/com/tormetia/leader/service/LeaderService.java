/*
 * Listens for phone state changes and turns each ringing, off-hook and idle sequence into call
 * records. For each call that passes the settings filter it creates or revives a lead, logs a call
 * event, and later sends a follow-up text message. While a call is active it can float an overlay
 * card over other apps showing the customer's name, status, labels and notes; the user can drag it
 * vertically, swipe it wider or narrower, or tap it to open app screens. onStartCommand registers
 * the listener that feeds onPhoneStateChanged, and the overlay methods share mCallView,
 * mCurrentCallViewData and the handlers. An animated close clears mCallView at once, so each click
 * handler checks it for null first.
 */
package com.tormetia.leader.service;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.tormetia.leader.R;
import com.tormetia.leader.common.BaseService;
import com.tormetia.leader.common.PhoneCallsListener;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DataPhoneNumber;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.NotificationsManager;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.settings.SettingsActivity;
import com.tormetia.leader.ui.MainActivity;
import com.tormetia.leader.utils.MessageDialog;
import com.tormetia.leader.utils.PermissionsManager;
import com.tormetia.leader.utils.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onBind returns null, so the service is only started, never bound, and its onStartCommand return
 * value comes from BaseService.
 */
public class LeaderService extends BaseService {

	/**
	 * Value in dp, converted with Utils.dp2px. It is both the collapsed overlay width and the
	 * lower bound while the user resizes the overlay by swiping.
	 */
	private static final int MINIMIZED_WIDTH = 50;

	private PowerManager mPowerManager;

	/**
	 * Read only by onCloseButtonClick, which shows the one-time acknowledgement dialog only while
	 * no call is active.
	 */
	private int mLastPhoneState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Holds a call that rang and has not been answered yet. On OFFHOOK it moves into mCurrentCalls
	 * as an incoming call; if IDLE arrives while it is still set, it is recorded as missed.
	 */
	private CallData mCurrentRingingCall;
	/**
	 * Collects every answered or dialled call since the last IDLE, and IDLE replaces it with a new
	 * list. showCallViewIfNeeded reads its size, so only the first call of a session gets the
	 * overlay.
	 */
	private ArrayList<CallData> mCurrentCalls = new ArrayList<>();
	private PhoneCallsListener phoneCallsListener = new PhoneCallsListener();

	/**
	 * Delays adding the overlay to the window; closeCallView clears its queue to cancel an add
	 * that has not happened yet.
	 */
	private Handler mShowCallViewHandler;
	private Handler mHideCallViewHandler;
	private Timer mHideCallViewTimer;
	/**
	 * Seconds left on the auto-close countdown, shown on the dismiss button; 0 stops the countdown
	 * at its next tick.
	 */
	private int mDismissCount = 0;
	/**
	 * The call whose data the overlay shows. It stays set after the overlay closes, because the
	 * click handlers' completion runnables read it once the close animation ends.
	 */
	private CallData mCurrentCallViewData;

	private View mCallView;
	/**
	 * True when the overlay window has the collapsed width. showCallView resets it to true because
	 * every overlay starts collapsed.
	 */
	private boolean mCallViewMinimized = true;

	@Override
	public void onCreate() {
		super.onCreate();
		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (mShowCallViewHandler == null) {
			mShowCallViewHandler = new Handler();
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Resource lookups in this service, including the inflated overlay's strings, go through
		// the context built by Prefs rather than the raw base context.
		super.attachBaseContext(Prefs.getConfigurationContext(newBase));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands reach this method too; the isStarted check keeps a second
		// listener from being registered.
		if (!phoneCallsListener.isStarted()) {
			phoneCallsListener.startTelephony(this, new PhoneCallsListener.OnPhoneCallsListener() {
				@Override
				public void onPhoneStateChanged(int subscriptionId, int state, String incomingNumber) {
					LeaderService.this.onPhoneStateChanged(subscriptionId, state, incomingNumber);
				}
			});
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Stops state callbacks first, then removes any overlay at once with no animation, because
		// no animation would outlive the service.
		phoneCallsListener.stopTelephony();
		closeCallView(0, false, false);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Returns true when a call must produce no overlay, lead, event or message. A number with no
	 * e164 form, or a customer marked notCustomer, is always skipped. When no customer is known,
	 * the settings decide by case: a positive contactId uses the contact setting, while incoming
	 * and missed calls and outgoing calls each use their own unidentified setting. For example, an
	 * outgoing call to an unknown number with no contact is skipped when the outgoing setting is
	 * off. A known customer with any other status passes without the settings being read.
	 */
	private boolean shouldIgnoreThisCall(CallData cd) {
		// Has to have a phone number
		if (TextUtils.isEmpty(cd.incomingPhoneNumber)) { return true; }

		// Has to have a valid e164
		if (TextUtils.isEmpty(cd.e164)) { return true; }

		// Should not be a notCustomer
		if (cd.customer != null && TextUtils.equals(cd.customer.getStatus(), "notCustomer")) { return true; }

		// Depending on settings and contact associated
		if (cd.customer == null) {
			if (cd.contactId > 0) {
				if (!Prefs.getLeadsIncludeIncomingOutgoingCallFromContact(this)) {
					return true;
				}
			} else if (TextUtils.equals(cd.type, "incomingCall") || TextUtils.equals(cd.type, "missedCall")) {
				if (!Prefs.getLeadsIncludeIncomingCallFromUnidentified(this)) {
					return true;
				}
			} else if (TextUtils.equals(cd.type, "outgoingCall")) {
				if (!Prefs.getLeadsIncludeOutgoingCallToUnidentified(this)) {
					return true;
				}
			}
		}

		return false;
	}

	private void onPhoneStateChanged(final int subscriptionId, int state, String incomingNumber) {
		// While Prefs reports the version stale, nothing is tracked, not even mLastPhoneState.
		if (Prefs.isCurrentVersionStale(this)) { return; }

		// Make sure incoming call belongs to correct sim
		if (subscriptionId != -1) {
			// The filter applies only when both the event's id and the chosen SIM id are set, so
			// -1 on either side lets the event through. For example, with SIM id 2 chosen, an
			// event from id 1 is dropped.
			int currentSubscriptionId = Prefs.getSimCardsUseSimSubscriptionId(this);
			if (currentSubscriptionId != -1 && currentSubscriptionId != subscriptionId) { return; }
		}

		switch (state) {
			case TelephonyManager.CALL_STATE_RINGING: // Incoming call
				// A ringing state with no number still updates mLastPhoneState but creates no call
				// data, so the next IDLE records no missed call for it.
				if (!TextUtils.isEmpty(incomingNumber)) {
					mCurrentRingingCall = new CallData(this, subscriptionId, incomingNumber, "incomingCall");
					showCallViewIfNeeded(mCurrentRingingCall);
				}
				mLastPhoneState = TelephonyManager.CALL_STATE_RINGING;
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK: // The device has a current call. Outgoing call started
				if (!TextUtils.isEmpty(incomingNumber)) {
					// A pending ringing call at OFFHOOK means it was answered. It keeps the type
					// incomingCall and gets its start time now, with no second overlay, since
					// RINGING already tried to show one.
					if (mCurrentRingingCall != null) {
						mCurrentRingingCall.callStart = Calendar.getInstance();
						mCurrentCalls.add(mCurrentRingingCall);
						mCurrentRingingCall = null;
					} else {
						// With no ringing call pending, off-hook is treated as a new outgoing
						// call. showCallViewIfNeeded runs before the add, so its empty-list check
						// sees only the calls made earlier in the session.
						CallData cd = new CallData(this, subscriptionId, incomingNumber, "outgoingCall");
						cd.callStart = Calendar.getInstance();
						showCallViewIfNeeded(cd);
						mCurrentCalls.add(cd);
					}
				}
				mLastPhoneState = TelephonyManager.CALL_STATE_OFFHOOK;
				break;

			case TelephonyManager.CALL_STATE_IDLE: // Call ended
				// The ringing call was never answered, so it is recorded as missed with equal
				// start and end, which gives a duration of 0.
				if (mCurrentRingingCall != null) { // Missed call
					mCurrentRingingCall.callStart = Calendar.getInstance();
					mCurrentRingingCall.callEnd = mCurrentRingingCall.callStart;
					mCurrentRingingCall.type = "missedCall";
					mCurrentCalls.add(mCurrentRingingCall);
					mCurrentRingingCall = null;
				}

				// Check all calls recorded in this phone offhook/ringing session
				// Record call events and send outgoing SMS messages
				for (CallData cd : mCurrentCalls) {
					if (cd.callEnd == null) { cd.callEnd = Calendar.getInstance(); }
					// Calls still open are ended now. For example, an answered call starting at
					// 10:00:00.000 and idling at 10:00:03.200 lasts 3200 ms; being under 5000 ms,
					// it is relabelled missedCall before both the event and the messages read its
					// type.
					long callDuration = cd.callEnd.getTimeInMillis() - cd.callStart.getTimeInMillis();

					// Incoming calls that last less than 5 seconds are considered missed calls
					if (callDuration < 5000 && TextUtils.equals(cd.type, "incomingCall")) { cd.type = "missedCall"; }

					// Event
					if (!shouldIgnoreThisCall(cd) && cd.customer != null) {
						// shouldIgnoreThisCall is checked again because the type may have changed
						// to missedCall. The customer is normally present, since
						// showCallViewIfNeeded created one for calls that passed the filter.
						DbHelper.getInstance(this).insertEvent(cd.customer.getId(), cd.type, callDuration, null);
					}
				}

				// Local copy to remove from the list before the async SMS sending
				final ArrayList<CallData> calls = new ArrayList<>(mCurrentCalls);
				// A new list object is assigned rather than cleared, so the delayed runnable keeps
				// its own copy while the next session starts empty.
				mCurrentCalls = new ArrayList<>();

				// Send SMS after the call view auto-close delay, or after 15 seconds
				Runnable sendMessages = new Runnable() {
					@Override
					public void run() {
						// The filter runs again when the messages go out, because in the meantime
						// a customer may have been deleted as spam (customer null) or marked
						// notCustomer by the delete action.
						for (CallData cd : calls) {
							if (shouldIgnoreThisCall(cd)) { continue; }

							if (cd.customer != null && Utils.hasTextMessageCapability(LeaderService.this, subscriptionId, cd.e164)) {
								// When the event carried no subscription id (-1), the default SIM
								// from the settings sends the message.
								int useSubscriptionId = subscriptionId == -1 ? Prefs.getSimCardsDefaultSimSubscriptionId(LeaderService.this) : subscriptionId;

								switch (cd.type) {
									case "incomingCall":
										// A message after an answered call goes only on a first
										// call and only when the number has no contactId.
										if (cd.isFirstCall && Prefs.getDoneCallMessageEnabled(LeaderService.this)) {
											if (cd.contactId == 0) {
												boolean includeCredit = Prefs.getDoneCallMessageIncludeCredit(LeaderService.this);
												Utils.sendSMS(LeaderService.this, useSubscriptionId, cd.e164, Prefs.getDoneCallMessage(LeaderService.this, includeCredit));
												Analytics.logEvent(LeaderService.this, "SMS Sent", Analytics.eventParams("Type", "First Call"));
											}
										}
										break;
									case "missedCall":
										// Leads
										if (TextUtils.equals(cd.customer.getStatus(), "lead") && Prefs.getMissedCallFromLeadMessageEnabled(LeaderService.this)) {
											// Leads get the missed-call message only when they
											// have no contactId.
											if (cd.contactId == 0) {
												boolean includeCredit = Prefs.getMissedCallFromLeadMessageIncludeCredit(LeaderService.this);
												Utils.sendSMS(LeaderService.this, useSubscriptionId, cd.e164, Prefs.getMissedCallFromLeadMessage(LeaderService.this, includeCredit));
												Analytics.logEvent(LeaderService.this, "SMS Sent", Analytics.eventParams("Type", "Missed Call From Lead"));
											}
										}
										// Customers
										else if (TextUtils.equals(cd.customer.getStatus(), "customer") && Prefs.getMissedCallFromCustomerMessageEnabled(LeaderService.this)) {
											// Customers get their missed-call message whether or
											// not a contact is linked.
											boolean includeCredit = Prefs.getMissedCallFromCustomerMessageIncludeCredit(LeaderService.this);
											Utils.sendSMS(LeaderService.this, useSubscriptionId, cd.e164, Prefs.getMissedCallFromCustomerMessage(LeaderService.this, includeCredit));
											Analytics.logEvent(LeaderService.this, "SMS Sent", Analytics.eventParams("Type", "Missed Call From Customer"));
										}
										break;
								}
							}
						}
					}
				};
				int autoCloseDelayed = Prefs.getCallViewAutoCloseDelay(this);
				// With a delay of 0 or more, messages go out one second after the countdown ends;
				// for example, a delay of 5 closes the overlay after 5 s and sends at 6000 ms.
				// With a negative delay, no close is scheduled and the messages go out after 15 s.
				if (autoCloseDelayed >= 0) {
					new Handler().postDelayed(sendMessages, (autoCloseDelayed + 1) * 1000);
					closeCallView(autoCloseDelayed, true, true);
				} else {
					new Handler().postDelayed(sendMessages, 15000L);
				}

				// Update notifications
				NotificationsManager.handleMissedCallsNotification(this, DbHelper.getInstance(this).getMissedCallsCount(true, false, false), DbHelper.getInstance(this).getMissedCallsCount(false, true, false), DbHelper.getInstance(this).getRemindersCount(false, false));

				// Set only after the notification update, which counts the events inserted above.
				mLastPhoneState = TelephonyManager.CALL_STATE_IDLE;

				// Expand callviews displayed once a session is completed
				if (Prefs.getCallViewAutoExpand(this)) {
					// Expands the overlay, if one is still shown, once the session ends;
					// minimizeCallView returns at once when there is none.
					minimizeCallView(false);
				}
				break;
		}
	}

	private void showCallViewIfNeeded(final CallData cd) {
		// For calls that pass the filter, a customer must exist before IDLE so the event can be
		// stored. A contact is imported as a lead; otherwise a bare lead is built from the number.
		if (!shouldIgnoreThisCall(cd)) {
			if (cd.customer == null) {
				Customer lead;
				if (cd.contactId > 0) {
					lead = Customer.fromContact(this, cd.contactId, "autoImport", "lead");
				} else {
					lead = new Customer("auto", "lead", "", "");
					lead.addData(this, new DataPhoneNumber(this, true, cd.subId, cd.incomingPhoneNumber, "mobile", "", cd.e164));
				}
				// The customer returned by addCustomer is the one kept on the call, and later
				// events use its id.
				cd.customer = DbHelper.getInstance(LeaderService.this).addCustomer(lead);
			} else if (TextUtils.equals(cd.customer.getStatus(), "hidden")) {
				// A hidden customer who calls again is made visible again as a lead.
				cd.customer.setStatus(this, "lead");
			}

			// Show CallView only if there are no other calls ongoing
			if (mCurrentCalls.size() == 0) {
				// Reached only when no other call is in the session; a waiting call during an
				// active one still gets its lead, but no overlay and no lookup.
				showCallView(cd);

				// The remote lookup runs only with a stored access token, and only when spam
				// blocking is on or the customer has no name yet.
				String syncMePlatformToken = Prefs.getSyncMeAccessToken(this);
				if (!TextUtils.isEmpty(syncMePlatformToken)) {
					// Make request only if does not have name or blocking spam
					if (Prefs.getBlockSpam(this) || TextUtils.isEmpty(cd.customer.getName())) {
						try {
							// The leading plus sign is removed from the number; for example,
							// +15551234567 is sent as 15551234567. A malformed URL or request
							// error is swallowed by the outer catch.
							URL url = new URL(Prefs.getSyncMeBaseUrl(this) + "/api/third/search?access_token=" + syncMePlatformToken + "&phone=" + cd.e164.replace("+", ""));
							// The reply arrives later, when the view may belong to another call.
							// That is why each action compares e164 with mCurrentCallViewData
							// first, when a view was shown.
							Utils.openUrlAsync(url, new Utils.OnOpenUrlComplete() {
								@Override
								public void onOpenUrlComplete(String response) {
									try {
										if (!TextUtils.isEmpty(response)) {
											JSONObject jo = new JSONObject(response);
											// The reply must hold a results object; if it is
											// missing, a JSONException is thrown and swallowed,
											// and nothing changes.
											jo = jo.getJSONObject("results");
											cd.isSpam = jo.optBoolean("is_spammer");

											if (cd.isSpam && Prefs.getBlockSpam(LeaderService.this)) {
												// With spam blocking on, the call is ended only when
												// no overlay data exists or the overlay shows this
												// same number. The close is immediate, with no
												// animation.
												if (mCurrentCallViewData == null || TextUtils.equals(mCurrentCallViewData.e164, cd.e164)) {
													closeCallView(false, false, null);
													Utils.endCall(LeaderService.this);

													// The customer is deleted only for a first call, so
													// an existing customer is kept even when flagged as
													// spam. The call then has no customer, so no event
													// or SMS follows.
													if (cd.isFirstCall) {
														DbHelper.getInstance(LeaderService.this).deleteCustomer(cd.customer.getId());
														cd.customer = null;
													}
												}
											} else {
												// A name is filled in only when the customer has
												// none. When nothing changed (no new name and not
												// spam), the method returns without redrawing.
												if (TextUtils.isEmpty(cd.customer.getName())) {
													String name = jo.optString("name");
													if (!TextUtils.isEmpty(name)) {
														cd.customer.setName(LeaderService.this, name);
													} else if (!cd.isSpam) { return; }
												} else if (!cd.isSpam) { return; }

												// Show the customer that might have been set meanwhile
												if (mCallView != null &&
														TextUtils.equals(mCurrentCallViewData.e164, cd.e164)) {
													// Redraws the overlay so it shows the new name or
													// the spam button; showCallView first removes the
													// current overlay and then builds a new one.
													showCallView(cd);
												}
											}
										}
									} catch (JSONException ignored) {
									}
								}
							});
						} catch (Exception ignored) {
						}
					}
				}
			}
		}
	}

	/**
	 * Handles three modes. A negative value stops the countdown and clears the button label, as
	 * used by touches and scrolls; 0 closes the overlay now; a positive value shows the count and
	 * schedules one tick a second later. Each tick calls this method with one less, so 3 shows 3,
	 * then 2, then 1, and then closes with the given animation flags.
	 */
	private void closeCallView(int autoClose, final boolean fadeOut, final boolean dropDown) {
		// When no overlay is shown, any pending countdown ends here without a further tick.
		if (mCallView == null) { return; }

		if (mHideCallViewHandler == null) {
			mHideCallViewHandler = new Handler();
		}
		// Only one timer runs at a time; the previous one is cancelled before a new countdown or a
		// stop.
		if (mHideCallViewTimer != null) { mHideCallViewTimer.cancel(); }
		mHideCallViewTimer = null;
		if (autoClose < 0) { // Dismiss button down
			mDismissCount = 0;
			TextView dismissButtonLabel = mCallView.findViewById(R.id.buttonText);
			dismissButtonLabel.setText(null);
		} else if (autoClose == 0) { // Close immediately
			mDismissCount = 0;
			closeCallView(fadeOut, dropDown, null);
		} else { // Start auto-close countdown
			mDismissCount = autoClose;
			TextView dismissButtonLabel = mCallView.findViewById(R.id.buttonText);
			dismissButtonLabel.setText(String.valueOf(mDismissCount));
			mHideCallViewTimer = new Timer();
			// The timer runs on its own thread, so the tick is posted to the handler before it
			// touches views.
			mHideCallViewTimer.schedule(new TimerTask() {
				public void run() {
					mHideCallViewHandler.post(new Runnable() {
						@Override
						public void run() {
							// A touch, scroll or other close resets mDismissCount to 0 in the
							// meantime, which makes this tick do nothing.
							if (mDismissCount > 0) {
								closeCallView(mDismissCount - 1, fadeOut, dropDown);
							}
						}
					});
				}
			}, 1000L);
		}
	}


	/**
	 * Shared by the card, the maximize icon and the notes text, and tells them apart on release.
	 * Once a gesture has drifted 20 px it locks to one axis: horizontal drags change the window
	 * width, vertical drags move the window.
	 */
	private View.OnTouchListener mCallViewOnTouchListener = new View.OnTouchListener() {

		private int mCallViewLastX;
		private int mCallViewLastY;
		private int mCallViewFirstX;
		private int mCallViewFirstY;
		private boolean moveHorizontal = false;
		private boolean moveVertical = false;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (mCallView == null) { return false; }

			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mCallView.getLayoutParams();
			if (lp == null) { return false; }

			// These use the positions saved before this event, so they give the total drift since
			// touch-down up to the previous move.
			int diffX = mCallViewLastX - mCallViewFirstX;
			int diffY = mCallViewLastY - mCallViewFirstY;

			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// Touching the card wakes the screen and stops the auto-close countdown.
					// Returning false lets the view's own touch handling run too.
					wakeLockAcquire();

					closeCallView(-1, false, false);
					mCallViewLastX = (int) event.getRawX();
					mCallViewFirstX = mCallViewLastX;
					mCallViewLastY = (int) event.getRawY();
					mCallViewFirstY = mCallViewLastY;
					moveVertical = false;
					moveHorizontal = false;
					return false;

				case MotionEvent.ACTION_MOVE:
					// Movement since the previous event, applied incrementally to the window
					// parameters below.
					int movedByX = (int) event.getRawX() - mCallViewLastX;
					int movedByY = (int) event.getRawY() - mCallViewLastY;

					mCallViewLastX = (int) event.getRawX();
					mCallViewLastY = (int) event.getRawY();

					// If only one touch is being used
					if (event.getPointerCount() == 1) {
						if (Math.abs(diffX) >= 20 || Math.abs(diffY) >= 20) {
							if (Math.abs(diffX) >= 20 && !moveVertical) {
								moveHorizontal = true;
								// The window is anchored to the right edge, so a drag to the left
								// (negative movedByX) widens it; for example, moving 30 px left
								// adds 30 px of width.
								lp.width -= movedByX;
								int minWidth = Utils.dp2px(LeaderService.this, MINIMIZED_WIDTH);
								if (lp.width < minWidth) { lp.width = minWidth; }
							}
							if (Math.abs(diffY) >= 20 && !moveHorizontal) {
								moveVertical = true;
								lp.y += movedByY;
							}
							// Layout updates are sent only while the view is attached; updating a
							// detached view with WindowManager throws.
							if (ViewCompat.isAttachedToWindow(mCallView)) {
								WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
								mWindowManager.updateViewLayout(mCallView, lp);
							}
							return true;
						}
					}
					return false;

				case MotionEvent.ACTION_UP:
					// After a horizontal swipe, the overlay snaps to one of two widths. On a 1080
					// px screen, a collapsed card dragged to 400 px expands, since 400 is not
					// below 360; an expanded card narrowed to 700 px collapses, since 700 is below
					// 720.
					if (moveHorizontal) {
						int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
						if (mCallViewMinimized) {
							minimizeCallView(lp.width < (screenWidth / 3));
						} else {
							minimizeCallView(lp.width < (2 * screenWidth / 3));
						}
					} else if (!moveVertical) {
						// A release with no movement counts as a tap: the card body opens the app,
						// the notes text opens notes editing, and the maximize icon toggles the
						// size.
						if (view == mCallView) {
							onOpenButtonClick(view);
						} else if (view == mCallView.findViewById(R.id.textView16)) {
							onEditNotesButtonClick(null);
						} else {
							minimizeCallView(!mCallViewMinimized);
						}
					}
					// Saved after every release so the next overlay opens at the same height.
					Prefs.setCallViewY(LeaderService.this, lp.y);

					// The drag hint is hidden for good once the user has dragged the expanded card
					// vertically away from the origin.
					if (!mCallViewMinimized && moveVertical && (lp.x != 0 || lp.y != 0)) {
						Prefs.setShowedDragToMove(LeaderService.this, true);
						mCallView.findViewById(R.id.layoutDragToMove).setVisibility(View.GONE);
					}
					return false;

				default: return false;
			}
		}
	};

	/**
	 * Returns silently when the overlay is disabled or overlay permission is missing. Otherwise it
	 * replaces any current overlay immediately, fills a new view from cd, and adds it to the
	 * window after 756 ms. cd must carry a customer, which showCallViewIfNeeded ensures before
	 * calling.
	 */
	private void showCallView(final CallData cd) {
		if (!Prefs.getCallViewEnabled(this)) { return; }
		if (!PermissionsManager.canDrawOverlays(this)) { return; }
		if (mCallView != null) { closeCallView(false, false, null); }

		// Set before the view is built; the click handlers and the lookup reply both read this
		// field.
		mCurrentCallViewData = cd;
		// Inflated in this service, where the layout's android:onClick handlers are
		LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(this);
		LinearLayout rootView = new LinearLayout(this);
		mCallView = inflater.inflate(R.layout.call_view, rootView);

		// Button Listeners
		mCallView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseButtonClick(v);
			}
		});
		View buttonWhatsapp = mCallView.findViewById(R.id.buttonWhatsapp);
		buttonWhatsapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendWhatsAppClick(v);
			}
		});
		mCallView.findViewById(R.id.button18).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddReminderClick(v);
			}
		});

		// Icons
		((ImageView) mCallView.findViewById(R.id.imageButton)).setImageResource(R.drawable.cancel);
		((ImageView) mCallView.findViewById(R.id.imageViewWhatsapp)).setImageResource(R.drawable.whatsapp);
		((ImageView) mCallView.findViewById(R.id.imageView)).setImageResource(R.drawable.menu_reminder);
		((ImageView) mCallView.findViewById(R.id.imageView16)).setImageResource(R.drawable.callview_maximize);

		// Title
		TextView title = mCallView.findViewById(R.id.textView15);
		title.setText(mCurrentCallViewData.customer.getDisplayName(this));

		// Short info: Latest lead event and time
		TextView textViewShortInfo = mCallView.findViewById(R.id.textViewShortInfo);
		// A new lead shows the lead-added text without an icon. Otherwise the icon follows the
		// latest event type, and any other type leaves the layout's default icon.
		if (mCurrentCallViewData.customer.isNewLead) {
			textViewShortInfo.setText(R.string.call_view_lead_added);
			mCallView.findViewById(R.id.imageShortInfo).setVisibility(View.GONE);
		} else {
			// Latest event icon
			if (mCurrentCallViewData.customer.latestEventType != null) {
				ImageView imageShortInfo = mCallView.findViewById(R.id.imageShortInfo);
				switch (mCurrentCallViewData.customer.latestEventType) {
					case "add": {
						imageShortInfo.setImageResource(R.drawable.event_type_add);
						break;
					}
					case "archive": {
						imageShortInfo.setImageResource(R.drawable.event_type_archive);
						break;
					}
					case "missedCall": {
						imageShortInfo.setImageResource(R.drawable.event_type_missed_call);
						break;
					}
					case "incomingCall": {
						imageShortInfo.setImageResource(R.drawable.event_type_incoming_call);
						break;
					}
					case "outgoingCall": {
						imageShortInfo.setImageResource(R.drawable.event_type_outgoing_call);
						break;
					}
				}
			}

			// Latest event date-time
			if (mCurrentCallViewData.customer.latestEventTimestamp != null) {
				// Times are shown to the minute; events more than two days old show an absolute
				// date and time instead of a relative phrase.
				textViewShortInfo.setText(DateUtils.getRelativeDateTimeString(this,
						mCurrentCallViewData.customer.latestEventTimestamp.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, DateUtils.FORMAT_ABBREV_ALL).toString());
			}
		}

		// Status customer/lead
		TextView status = mCallView.findViewById(R.id.textView9);
		Button spamButton = mCallView.findViewById(R.id.buttonSpam);
		// A spam call shows the spam button instead of the status text.
		if (mCurrentCallViewData.isSpam) {
			spamButton.setVisibility(View.VISIBLE);
			status.setVisibility(View.GONE);
			spamButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the button turns on spam blocking for later calls, ends this call,
					// and deletes the customer. The customer is set to null, so at IDLE this call
					// gets no event and no message.
					Prefs.setBlockSpam(LeaderService.this, true);
					Utils.endCall(LeaderService.this);
					DbHelper.getInstance(LeaderService.this).deleteCustomer(mCurrentCallViewData.customer.getId());
					mCurrentCallViewData.customer = null;

					closeCallView(true, true, null);
				}
			});
		} else {
			spamButton.setVisibility(View.GONE);
			status.setVisibility(View.VISIBLE);
			if (mCurrentCallViewData.customer.isNewLead) {
				status.setText(R.string.new_lead);
			} else if (TextUtils.equals(mCurrentCallViewData.customer.getStatus(), "customer")) {
				status.setText(R.string.customer);
			} else {
				status.setText(R.string.lead);
			}
		}

		// Labels
		final LinearLayout labelsLayout = mCallView.findViewById(R.id.layoutLabels);
		labelsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onEditNotesButtonClick(null);
			}
		});

		labelsLayout.removeAllViews();
		List<Label> labels = mCurrentCallViewData.customer.getLabels(this);
		boolean hasLabels = false;
		int margin = Utils.dp2px(this, 2);
		// Each label becomes its own TextView. The margins are set after addView, because the view
		// only holds LinearLayout parameters to cast once it has been added.
		for (Label label : labels) {
			TextView tv = new TextView(this);
			label.configureTextView(tv, true);
			labelsLayout.addView(tv);
			hasLabels = true;

			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) tv.getLayoutParams();
			layout.setMargins(margin, 0, margin, 0);
			tv.setLayoutParams(layout);
		}
		// The labels row is hidden when the customer has no labels.
		labelsLayout.setVisibility(hasLabels ? View.VISIBLE : View.GONE);

		// Notes
		TextView notes = mCallView.findViewById(R.id.textView16);
		notes.setText(Utils.fromHtml(mCurrentCallViewData.customer.getNotesHtml()));

		// Drag to move hint animation
		if (Prefs.getShowedDragToMove(this)) {
			// Once the hint has been seen, it stays hidden; otherwise it bounces 4 dp down and
			// back, every 450 ms, until it is hidden.
			mCallView.findViewById(R.id.layoutDragToMove).setVisibility(View.GONE);
		} else {
			TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
					Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, (float) Utils.dp2px(this, 4));
			anim.setDuration(450);
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			mCallView.findViewById(R.id.layoutDragToMove).setAnimation(anim);
		}

		mCallView.setOnTouchListener(mCallViewOnTouchListener);
		mCallView.findViewById(R.id.imageView16).setOnTouchListener(mCallViewOnTouchListener);
		mCallView.findViewById(R.id.textView16).setOnTouchListener(mCallViewOnTouchListener);
		// Scrolling the card's content also stops the auto-close countdown.
		mCallView.findViewById(R.id.scrollView).setOnScrollChangeListener(new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				closeCallView(-1, false, false);
			}
		});

		int dropDownWidth = Utils.dp2px(this, MINIMIZED_WIDTH);
		// The window starts at the collapsed width. FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL
		// let touches outside the card reach the app below without taking key focus, and the other
		// flags let the card show over the lock screen and turn the screen on.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(dropDownWidth, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);

		// Forcing left-to-right with END gravity keeps the card anchored to the right edge in
		// every locale, which the width math in the touch listener relies on.
		mCallView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
		params.y = Prefs.getCallViewY(this);

		ViewGroup.LayoutParams mainLayoutParams = mCallView.findViewById(R.id.rootLayout).getLayoutParams();
		// The inner layout is always full screen width, so collapsing changes only the window
		// width and not the content's layout.
		mainLayoutParams.width = Resources.getSystem().getDisplayMetrics().widthPixels;
		mCallView.findViewById(R.id.rootLayout).setLayoutParams(mainLayoutParams);

		// minimizeCallView is not called for the initial state, so the flag is reset here to match
		// the collapsed width set above.
		mCallViewMinimized = true;

		// The default size of the Callview is minimized
		// If autoexpand then the callview is shown expanded if there are any labels, notes, a custom name or it is spam
		boolean minimizeByDefault = !Prefs.getCallViewAutoExpand(this) || (labels.size() == 0 && !mCurrentCallViewData.isSpam && TextUtils.isEmpty(cd.customer.getName()) && TextUtils.isEmpty(cd.customer.getNotesString()));

		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// With auto-expand on, one label, a spam flag, a custom name or notes makes this false,
		// and the card expands 50 ms after it is added.
		final boolean minimized = minimizeByDefault;

		mShowCallViewHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A close during the 756 ms wait sets mCallView to null, and then nothing is
				// added.
				if (mCallView != null) {
					wm.addView(mCallView, params);
					if (!minimized) {
						mShowCallViewHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								minimizeCallView(false);
							}
						}, 50L);
					}
				}
			}
		}, 756L);
	}

	private void wakeLockAcquire() {
		// The lock has a 10-second timeout, so it releases itself without a release call.
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
		PowerManager.WakeLock wakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");
		wakeLock.acquire(10000L);
	}

	/**
	 * Sets the window to the collapsed width or the full screen width, and shows the maximize icon
	 * only while collapsed.
	 */
	private void minimizeCallView(final boolean minimize) {
		if (mCallView == null) { return; }

		// Layout params are not available until the view has been added to the window
		ViewGroup.LayoutParams lp = mCallView.getLayoutParams();
		// Until the view is attached, this retries every 200 ms for as long as an overlay exists.
		if (lp == null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					minimizeCallView(minimize);
				}
			}, 200L);
			return;
		}

		int dp50 = Utils.dp2px(this, MINIMIZED_WIDTH);
		int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		lp.width = minimize ? dp50 : screenWidth;
		wm.updateViewLayout(mCallView, lp);

		mCallView.findViewById(R.id.imageView16).setVisibility(minimize ? View.VISIBLE : View.GONE);
		((ImageView) mCallView.findViewById(R.id.imageView16)).setImageResource(minimize ? R.drawable.callview_maximize : R.drawable.callview_minimize);

		mCallViewMinimized = minimize;
	}

	/**
	 * Closes the overlay and then runs onCompleted. Without animation, it removes the view, or
	 * cancels a pending add that has not happened yet, and runs the callback at once. With fading
	 * or dropping, mCallView is cleared first so a new overlay can be shown and the click handlers
	 * ignore this one; the view is removed and the callback runs when the animation ends.
	 */
	private void closeCallView(final boolean fadeOut, final boolean dropDown, final Runnable onCompleted) {
		// Clearing the count makes any countdown tick still queued do nothing.
		mDismissCount = 0;

		final View callView = mCallView;
		if (callView == null) { return; }
		if (!fadeOut && !dropDown) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			if (ViewCompat.isAttachedToWindow(mCallView)) {
				wm.removeView(callView);
			} else {
				// The view was never attached, so the queued add is cancelled instead. This clears
				// every pending post on that handler, including a queued expand.
				mShowCallViewHandler.removeCallbacksAndMessages(null);
			}

			mCallView = null;
			if (onCompleted != null) { onCompleted.run(); }
			return;
		}
		mCallView = null;

		final WindowManager.LayoutParams lp = (WindowManager.LayoutParams) callView.getLayoutParams();
		if (lp == null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					closeCallView(fadeOut, dropDown, onCompleted);
				}
			}, 200L);
			return;
		}

		final int[] valueRange = new int[2];
		// The drop moves y from its current value toward the bottom of the screen.
		int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
		valueRange[0] = lp.y;
		valueRange[1] = screenHeight - lp.height;

		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		ValueAnimator animator = ValueAnimator.ofInt(valueRange);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Alpha follows the animated fraction, going from 1 at the start to 0 at the end;
				// y moves only when dropDown is set.
				if (fadeOut) { callView.setAlpha(1 - animation.getAnimatedFraction()); }
				if (dropDown) {
					lp.y = (Integer) animation.getAnimatedValue();
					wm.updateViewLayout(callView, lp);
				}
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) { }

			@Override
			public void onAnimationEnd(Animator animation) {
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				// The view is removed before onCompleted runs, so any activity started in the
				// callback opens with no overlay on top.
				if (ViewCompat.isAttachedToWindow(callView)) {
					wm.removeView(callView);
				} else {
					mShowCallViewHandler.removeCallbacksAndMessages(null);
				}

				if (onCompleted != null) { onCompleted.run(); }
			}

			@Override
			public void onAnimationCancel(Animator animation) { }

			@Override
			public void onAnimationRepeat(Animator animation) { }
		});
		animator.start();
	}

	/**
	 * Each action handler follows the same steps: it returns when no overlay is shown, wakes the
	 * screen, fades the card out without dropping it, and starts the next screen only after the
	 * view is removed. A default email saved for the customer is passed to the message intent
	 * along with the number.
	 */
	public void onSendWhatsAppClick(View v) {
		if (mCallView == null) { return; }
		wakeLockAcquire();

		closeCallView(true, false, new Runnable() {
			@Override
			public void run() {
				// If contact has default email, we use it as a destination
				String defaultEmailId = null;
				if (mCurrentCallViewData.customer != null) {
					defaultEmailId = Customer.getDefaultEmail(LeaderService.this, mCurrentCallViewData.customer.getId());
				}
				Intent intent = Utils.sendMessageOrEmailIntent(LeaderService.this, mCurrentCallViewData.e164, defaultEmailId, null, null, null, null, null);
				// NEW_TASK is needed to start an activity from a service context; CLEAR_TASK
				// replaces any task the activity already has.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
	}

	public void onAddReminderClick(View v) {
		if (mCallView == null) { return; }
		wakeLockAcquire();

		closeCallView(true, false, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(LeaderService.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// Opens the main screen with the customer id, so it starts adding a reminder for
				// that customer.
				intent.putExtra("actionAddReminderToCustomerID", mCurrentCallViewData.customer.getId());
				startActivity(intent);

				Analytics.logEvent(LeaderService.this, "Call View", Analytics.eventParams("Action", "Add Reminder"));
			}
		});
	}

	public void onSettingsButtonClick(View v) {
		if (mCallView == null) { return; }
		wakeLockAcquire();

		closeCallView(true, false, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(LeaderService.this, SettingsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// This extra asks SettingsActivity to open the call-view preference fragment
				// directly.
				intent.putExtra(":android:show_fragment", SettingsActivity.CallViewPreferenceFragment.class.getName());
				startActivity(intent);
			}
		});
	}

	public void onCloseButtonClick(View v) {
		if (mCallView == null) { return; }
		// A close from the button both fades the card and drops it.
		closeCallView(true, true, null);

		// The explanation dialog appears once, the first time the card is closed while no call is
		// active. The shown flag is saved before the dialog opens, so the dialog never repeats.
		if (Prefs.getShowedMessageID(this, "ackCallView") == 0 && mLastPhoneState == TelephonyManager.CALL_STATE_IDLE) {
			Prefs.setShowedMessageID(this, "ackCallView", 1);
			wakeLockAcquire();
			final MessageDialog md = new MessageDialog(this, true)
					.setHasCancelButton(true)
					.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_launcher))
					.setTitle(getString(R.string.ack_callview_title))
					.setMessage(getString(R.string.ack_callview_message))
					.addActionButton(getString(R.string.ack_callview_action_change), MessageDialog.ActionButtonType.NORMAL, new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(LeaderService.this, SettingsActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtra(":android:show_fragment", SettingsActivity.CallViewPreferenceFragment.class.getName());
							startActivity(intent);
						}
					})
					.addActionButton(getString(R.string.ack_callview_action_ok), MessageDialog.ActionButtonType.BOLD, null);
			md.show();
		}

		Analytics.logEvent(this, "Call View", Analytics.eventParams("Action", "Close"));
	}

	public void onEditNotesButtonClick(View v) {
		if (mCallView == null) { return; }
		wakeLockAcquire();

		closeCallView(true, false, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(LeaderService.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// The customer id goes under the actionEditPhoneNumber key, so the main screen
				// opens notes editing for that customer.
				intent.putExtra("actionEditPhoneNumber", mCurrentCallViewData.customer.getId());
				startActivity(intent);

				Analytics.logEvent(LeaderService.this, "Call View", Analytics.eventParams("Action", "Edit Notes"));
			}
		});
	}

	public void onOpenButtonClick(View v) {
		if (mCallView == null) { return; }
		// Opening the app also counts as having seen the drag hint, so later cards skip its
		// animation.
		Prefs.setShowedDragToMove(this, true);
		wakeLockAcquire();

		closeCallView(true, false, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(LeaderService.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// The customer id is passed under the phone_number key.
				intent.putExtra("phone_number", mCurrentCallViewData.customer.getId());
				startActivity(intent);

				Analytics.logEvent(LeaderService.this, "Call View", Analytics.eventParams("Action", "Open App"));
			}
		});
	}

	/**
	 * Deletion marks the customer notCustomer instead of removing the record, so
	 * shouldIgnoreThisCall skips every later call from that number. A confirmation is asked only
	 * when the customer has a name, notes or labels.
	 */
	public void onDeleteClick(View v) {
		if (mCallView == null) { return; }

		DialogInterface.OnClickListener actionDelete = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The call data is captured before the close, and the status change runs after it.
				final CallData cd = mCurrentCallViewData;
				closeCallView(true, false, null);

				cd.customer.setStatus(LeaderService.this, "notCustomer");
			}
		};

		// First we check that there is any content on this customer to delete
		List<Label> labels = mCurrentCallViewData.customer.getLabels(this);
		if (TextUtils.isEmpty(mCurrentCallViewData.customer.getName()) &&
				TextUtils.isEmpty(mCurrentCallViewData.customer.getNotesString()) &&
				labels.size() == 0) {
			// With nothing to lose, the delete action runs directly with no dialog; the listener
			// ignores its dialog and button arguments.
			actionDelete.onClick(null, 0);
		} else {
			wakeLockAcquire();

			AlertDialog dlg = (new AlertDialog.Builder(this, R.style.AppDialogTheme)).
					setMessage(getString(R.string.prompt_customer_delete, mCurrentCallViewData.customer.getDisplayName(this))).
					setCancelable(true).
					setPositiveButton(R.string.prompt_customer_delete_button, actionDelete).
					setNeutralButton(android.R.string.cancel, null).
					create();
			// The prompt is shown over the lock screen so it can appear during or right after a
			// call.
			Utils.setWindowShowOnLockScreen(dlg.getWindow());
			Utils.setWindowDismissKeyGuard(dlg.getWindow());
			dlg.show();
		}

		// Logged when the delete action starts, whether or not a confirmation dialog is later
		// accepted.
		Analytics.logEvent(this, "Call View", Analytics.eventParams("Action", "Delete"));
	}

}
