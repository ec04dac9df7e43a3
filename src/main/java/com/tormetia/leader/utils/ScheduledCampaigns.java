/*
 * Holds an ordered list of promotional campaigns, each an anonymous subclass of the inner Campaign
 * class that supplies its time window, text, discount offer and eligibility rule.
 * showPromptIfConditionsMet takes the first campaign active now and shows its dialog once,
 * recorded in Prefs under a "prompt/" key. scheduleAlarms sets an exact alarm for each campaign
 * still due, with the campaign id as the broadcast action. onReceive maps that action back to a
 * campaign and notifies at most once, recorded under a "notification/" key. The receiver the
 * system creates and the getInstance object each build their own list, so they share state only
 * through Prefs.
 */
package com.tormetia.leader.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.tormetia.leader.R;
import com.tormetia.leader.common.Coupon;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.NotificationsManager;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.UpgradeToProActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ScheduledCampaigns extends BroadcastReceiver {

    /**
     * Created lazily by getInstance, and separate from the instances the system constructs to
     * deliver alarm broadcasts to onReceive.
     */
    private static ScheduledCampaigns instance;

    /**
     * Filled once by the constructor. List order decides which campaign wins when several windows
     * overlap, because the lookup stops at the first match.
     */
    private List<Campaign> campaigns;

    /**
     * The public no-argument constructor lets the system instantiate this receiver for each alarm
     * broadcast, and it loads the list; with an empty list, onReceive would match no action.
     */
    public ScheduledCampaigns() {
        campaigns = new ArrayList<>();
        loadMessages();
    }

    private void loadMessages() {
        // Fixed one-off window with an absolute year: once the end has passed, this campaign is
        // never active or scheduled again.
        final Campaign defaultMessage = new Campaign() {

            @Override
            public String id(Context context) {
                // Constant id that keys the Prefs flags, the notification, the alarm action and
                // the launch-intent category, so changing it makes the campaign count as never
                // shown.
                return "RR/07/2020";
            }

            @Override
            public String title(Context context) {
                return context.getString(R.string.gift_2_title);
            }

            @Override
            public String message(Context context) {
                return context.getString(R.string.gift_3_message);
            }

            // Overrides Campaign.positiveButtonText even without the annotation, since the
            // signature matches.
            public String positiveButtonText(Context context) {
                return context.getString(R.string.gift_out_app_positive);
            }

            @Override
            public Calendar campaignStart(Context context) {
                // Starts from the current time and set() leaves MILLISECOND untouched, so the
                // returned start and end carry the current millisecond value.
                Calendar c = Calendar.getInstance();
                c.set(2020, Calendar.JULY, 10, 17, 55, 00);
                return  c;
            }

            @Override
            public Calendar campaignEnd(Context context) {
                Calendar c = Calendar.getInstance();
                c.set(2020, Calendar.AUGUST, 10, 00, 00, 00);
                return  c;
            }

            @Override
            public Calendar notificationDate(Context context) {
                // The alarm aims at the moment the window opens, and scheduleAlarms moves it to a
                // later day if that moment has passed.
                return campaignStart(context);
            }

            @Override
            public boolean includeCancelButton(Context context) {
                return true;
            }

            @Override
            public void onPositiveButtonSelected(Context context) {
                // Sends the user to rate the app, then stores a coupon tagged with this campaign's
                // id.
                Utils.rateAppInGooglePlay(context, false);

                Prefs.setCurrentCoupon(context, new Coupon(id(context)));
            }

            @Override
            public String negativeButtonText(Context context) {
                //skip showing "no" button
                return null;
            }

            @Override
            public boolean isConditionsMet(Context context) {
                //show only to users who haven't purchased
                return !Prefs.getPurchased(context);
            }

            @Override
            public void showPrompt(Context context) {
                super.showPrompt(context);

                //skip showing the generic rate request for this version
                RateRequest.dontShowAgainInThisVersion(context);
            }

            @Override
            public int icon(Context context) {
                return R.drawable.gift;
            }
        };

        Campaign BirthdaySaleMessage = new Campaign() {
            @Override
            public String id(Context context) {
                // Appends the start year with no separator, so each year yields a new id and
                // therefore fresh prompt and notification flags, which lets the sale show again
                // every year.
                return "SALE-BIRTHDAY"+campaignStart(context).get(Calendar.YEAR);
            }

            @Override
            public String title(Context context) {
                return context.getString(R.string.gift_2_title);
            }

            // showPrompt and the notification use this HTML text whenever it is non-empty, ahead
            // of message().
            @Override
            public String messageHtml(Context context) {
                // The numbers 2 and 50 are format arguments for the string resources; the 50
                // matches the value offerID passes for the offer.
                return String.format("%s<br><br><big><strong>%s</strong></big><br><br>%s",
                        context.getString(R.string.gift_sale_birthday, 2),
                        context.getString(R.string.gift_sale_yearly_discount, 50),
                        context.getString(R.string.gift_dont_miss));
            }

            public String positiveButtonText(Context context) {
                return context.getString(R.string.button_go_for_it);
            }

            @Override
            public Calendar campaignStart(Context context) {
                Calendar c = Calendar.getInstance();
                // Uses the current year on every call, so the window recurs yearly; after the end
                // passes, the campaign stays inactive until the same window the next year.
                c.set(c.get(Calendar.YEAR), Calendar.APRIL, 15, 17, 05, 00);
                return  c;
            }

            @Override
            public Calendar campaignEnd(Context context) {
                Calendar c = Calendar.getInstance();
                c.set(c.get(Calendar.YEAR), Calendar.APRIL, 29, 00, 00, 00);
                return  c;
            }

            @Override
            public Calendar notificationDate(Context context) {
                return campaignStart(context);
            }

            @Override
            public boolean includeCancelButton(Context context) {
                return true;
            }

            @Override
            public String offerID(Context context) {
                // Passes the same 50 that the message text shows, so the offer and the text agree.
                return Prefs.getProDiscountYearlyOfferId(context, 50);
            }

            @Override
            public void onPositiveButtonSelected(Context context) {
                context.startActivity(new Intent(context, UpgradeToProActivity.class));
            }

            @Override
            public String negativeButtonText(Context context) {
                //skip showing "no" button
                return null;
            }

            @Override
            public boolean isConditionsMet(Context context) {
                //show only to users who haven't purchased
                return !Prefs.getPurchased(context);
            }

            @Override
            public int icon(Context context) {
                return R.drawable.gift;
            }

        };

        Campaign BlackFridayMessage = new Campaign() {
            @Override
            public String id(Context context) {
                // Puts a dash before the year, unlike the birthday id; the year comes from the
                // computed start, so each year has its own flags.
                return "SALE-BLACKFRIDAY-"+campaignStart(context).get(Calendar.YEAR);
            }

            @Override
            public String title(Context context) {
                return context.getString(R.string.gift_title_black_friday).toUpperCase();
            }

            @Override
            public String message(Context context) {
                return String.format("%s\n\n%s\n\n%s",
                        context.getString(R.string.gift_biggest_sale),
                        context.getString(R.string.gift_sale_yearly_discount, 50),
                        context.getString(R.string.gift_dont_miss));
            }

            public String positiveButtonText(Context context) {
                return context.getString(R.string.button_upgrade_now);
            }

            @Override
            public Calendar campaignStart(Context context) {
                // MONTH, DAY_OF_WEEK and DAY_OF_WEEK_IN_MONTH are set after the day of month was
                // last computed, so GregorianCalendar resolves the date from them as the fourth
                // Thursday of November.
                GregorianCalendar gc = new GregorianCalendar();
                gc.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
                gc.set(Calendar.MONTH, Calendar.NOVEMBER);
                gc.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                gc.set(Calendar.DAY_OF_WEEK_IN_MONTH, 4);
                gc.set(Calendar.HOUR_OF_DAY, 17);
                gc.set(Calendar.MINUTE, 55);
                gc.set(Calendar.SECOND, 0);

                //campaign starts 6 days before the fourth Thursday of November
                gc.add(Calendar.DAY_OF_YEAR, -6);

                return  gc;
            }

            @Override
            public Calendar campaignEnd(Context context) {
                // Recomputes the start, so the end always tracks it; the time is zeroed so the
                // count begins at midnight of the start day.
                Calendar c = campaignStart(context);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                //campaign ends at midnight, 11 days after the start day
                c.add(Calendar.DAY_OF_YEAR, 3 + 8);
                return  c;
            }

            @Override
            public Calendar notificationDate(Context context) {
                return campaignStart(context);
            }

            @Override
            public boolean includeCancelButton(Context context) {
                return true;
            }

            @Override
            public String offerID(Context context) {
                return Prefs.getProDiscountYearlyOfferId(context, 50);
            }

            @Override
            public void onPositiveButtonSelected(Context context) {
                context.startActivity(new Intent(context, UpgradeToProActivity.class));
            }

            @Override
            public String negativeButtonText(Context context) {
                //skip showing "no" button
                return null;
            }

            @Override
            public boolean isConditionsMet(Context context) {
                //show only to users who haven't purchased
                return !Prefs.getPurchased(context);
            }

            @Override
            public int icon(Context context) {
                return R.drawable.gift;
            }

        };

        Campaign NewYearMessage = new Campaign() {

            private int getNewYear() {
                //current year + 1, unless it is already January
                Calendar c = Calendar.getInstance();
                // In January the sale still belongs to the year just begun; in any other month it
                // targets next year. For example, in December of year Y this returns Y+1, and in
                // January of Y+1 it also returns Y+1, so id, start and end stay the same across
                // the change of year.
                int yearsToAdd = c.get(Calendar.MONTH) == Calendar.JANUARY ? 0 : 1;
                return c.get(Calendar.YEAR) + yearsToAdd;
            }

            @Override
            public String id(Context context) {
                return "SALE-NEWYEAR-" + getNewYear();
            }

            @Override
            public String title(Context context) {
                return context.getString(R.string.gift_title_new_year, getNewYear()).toUpperCase();
            }

            @Override
            public String message(Context context) {
                return String.format("%s\n\n%s",
                        context.getString(R.string.gift_sale_yearly_discount, 30),
                        context.getString(R.string.gift_dont_miss));
            }

            public String positiveButtonText(Context context) {
                return context.getString(R.string.button_upgrade_now);
            }

            @Override
            public Calendar campaignStart(Context context) {
                Calendar c = Calendar.getInstance();
                // The start falls in December of the year before getNewYear() and the end in
                // January of getNewYear(); from February to November both lie in the future, so
                // the campaign can be scheduled but is not active.
                c.set(getNewYear()-1, Calendar.DECEMBER, 14, 17, 55, 00);
                return  c;
            }

            @Override
            public Calendar campaignEnd(Context context) {
                Calendar c = Calendar.getInstance();
                c.set(getNewYear(), Calendar.JANUARY, 3, 00, 00, 00);
                return  c;
            }

            @Override
            public Calendar notificationDate(Context context) {
                return campaignStart(context);
            }

            @Override
            public boolean includeCancelButton(Context context) {
                return true;
            }

            @Override
            public String offerID(Context context) {
                // 30 matches the discount shown in message().
                return Prefs.getProDiscountYearlyOfferId(context, 30);
            }

            @Override
            public void onPositiveButtonSelected(Context context) {
                context.startActivity(new Intent(context, UpgradeToProActivity.class));
            }

            @Override
            public String negativeButtonText(Context context) {
                //skip showing "no" button
                return null;
            }

            @Override
            public boolean isConditionsMet(Context context) {
                //show only to users who haven't purchased
                return !Prefs.getPurchased(context);
            }

            @Override
            public int icon(Context context) {
                return R.drawable.gift;
            }

        };

        Campaign FirstOpenMessage = new Campaign() {
            @Override
            public String id(Context context) {
                return "SALE-FIRSTOPEN";
            }

            @Override
            public String title(Context context) {
                return context.getString(R.string.gift_2_title);
            }

            @Override
            public String message(Context context) {
                // The discount comes from Prefs and is cast to int for the string; offerID uses
                // the same cast value, so the text and the offer agree.
                return String.format("%s\n\n%s",
                        context.getString(R.string.gift_sale_yearly_discount, (int)Prefs.getOfferSaleDiscountPercent(context)),
                        context.getString(R.string.gift_dont_miss));
            }

            public String positiveButtonText(Context context) {
                return context.getString(R.string.button_upgrade_now);
            }

            @Override
            public Calendar campaignStart(Context context) {
                Calendar c = Calendar.getInstance();

                //sale starts a configured number of hours after first open
                c.setTime(Prefs.getFirstOpenDate(context));
                // Adding hours rolls over the date, so an offset that crosses midnight lands on
                // the next day.
                c.add(Calendar.HOUR_OF_DAY, (int)Prefs.getOfferSaleAfterFirstOpenHours(context));

                // The hour is read once before any adjustment, so both checks below test the same
                // value even after a day has been added.
                int newHour = c.get(Calendar.HOUR_OF_DAY);

                //if the new time is after hours (9:00pm or later), it starts next day morning (9:00am);
                //if it is before 9:00am, it starts at 9:00am the same day
                if (newHour >= 21)
                    c.add(Calendar.DAY_OF_YEAR, 1);

                // Example: a first open at 15:00 plus 8 hours gives 23:00, so the start moves to
                // 09:00 the next day. A first open at 20:00 plus 10 hours gives 06:00 the next
                // day, which becomes 09:00 that day. A first open at 10:00 plus 4 hours stays at
                // 14:00 with its original minutes.
                if (newHour >= 21 || newHour < 9) {
                    // MILLISECOND is not reset, so it keeps the value carried over from the
                    // first-open date.
                    c.set(Calendar.HOUR_OF_DAY, 9);
                    c.set(Calendar.MINUTE, 00);
                    c.set(Calendar.SECOND, 00);
                }

                return  c;
            }

            @Override
            public Calendar campaignEnd(Context context) {
                // Built from campaignStart, so the 9:00 adjustment shifts the end as well; for
                // example, a 09:00 start with a 24-hour duration ends at 09:00 the next day.
                Calendar c = campaignStart(context);
                //sale lasts a configured number of hours
                c.add(Calendar.HOUR_OF_DAY, (int)Prefs.getOfferSaleDurationHours(context));
                return  c;
            }

            @Override
            public Calendar notificationDate(Context context) {
                return campaignStart(context);
            }

            @Override
            public boolean includeCancelButton(Context context) {
                return true;
            }

            @Override
            public boolean includeCountdown(Context context) {
                return true;
            }

            @Override
            public String offerID(Context context) {
                return Prefs.getProDiscountYearlyOfferId(context, (int)Prefs.getOfferSaleDiscountPercent(context));
            }

            @Override
            public void onPositiveButtonSelected(Context context) {
                context.startActivity(new Intent(context, UpgradeToProActivity.class));
            }

            @Override
            public String negativeButtonText(Context context) {
                //skip showing "no" button
                return null;
            }

            @Override
            public boolean isConditionsMet(Context context) {
                //show only to users who haven't purchased
                return !Prefs.getPurchased(context);
            }

            @Override
            public int icon(Context context) {
                return R.drawable.gift;
            }

        };

        //order here dictates order of prompting
        campaigns.add(defaultMessage);
        // When windows overlap, the earlier entry wins; for instance, a first-open sale that falls
        // inside the New Year window stays hidden behind NewYearMessage while that campaign is
        // active for the user.
        campaigns.add(BirthdaySaleMessage);
        campaigns.add(BlackFridayMessage);
        campaigns.add(NewYearMessage);
        campaigns.add(FirstOpenMessage);
    }

    /**
     * Creates the shared instance on the first call; later calls return the same object and its
     * list.
     */
    public static ScheduledCampaigns getInstance() {
        if (instance == null)
            instance = new ScheduledCampaigns();

        return instance;
    }

    /**
     * Returns the first campaign in list order whose start is strictly before now, whose end is
     * strictly after now and whose conditions hold, or null. Calendar.after and before return
     * false for a null argument, so a campaign with no start or end is never active. A campaign
     * already prompted is still returned, so showPromptIfConditionsMet then shows nothing rather
     * than trying a later entry.
     */
    public Campaign getCurrentActiveCampaign(Context context) {
        Campaign current = null;

        for (Campaign campaign : campaigns) {
            Calendar now = Calendar.getInstance();

            if (now.after(campaign.campaignStart(context)) &&
                    now.before(campaign.campaignEnd(context)) &&
                    campaign.isConditionsMet(context)) {
                current = campaign;
                break;
            }
        }

        return current;
    }

    private boolean showedPrompt(Context context, Campaign message) {
        // A stored value above zero means shown, and the setters always store 1. Prompt and
        // notification keys use different prefixes, so the two are tracked separately for the same
        // id.
        return Prefs.getShowedMessageID(context, "prompt/"+message.id(context)) > 0;
    }

    private void setShowedPrompt(Context context, Campaign message) {
        Prefs.setShowedMessageID(context, "prompt/"+message.id(context), 1);
    }

    private boolean showedNotification(Context context, Campaign message) {
        return Prefs.getShowedMessageID(context, "notification/"+message.id(context)) > 0;
    }

    private void setShowedNotification(Context context, Campaign message) {
        Prefs.setShowedMessageID(context, "notification/"+message.id(context), 1);
    }

    /**
     * Applies the same window and condition test as getCurrentActiveCampaign, plus the once-only
     * prompt flag.
     */
    private boolean shouldShowPromptNow(Context context, Campaign message) {
        Calendar now = Calendar.getInstance();
        return !showedPrompt(context, message) &&
                now.after(message.campaignStart(context)) &&
                now.before(message.campaignEnd(context)) &&
                message.isConditionsMet(context);
    }

    /**
     * Shows active campaign if any, and marks it as shown
     * @param context activity context
     * @return If a message was shown
     */
    public boolean showPromptIfConditionsMet(Context context) {

        boolean shown = false;

        Campaign message = getCurrentActiveCampaign(context);

        if (message != null) {

            // The flag is written before the dialog opens, so the prompt is not repeated even if
            // the user leaves without answering.
            if (shouldShowPromptNow(context, message)) {
                //ensure we show only once
                setShowedPrompt(context, message);

                //close notification if it was showing
                NotificationsManager.clearNotification(context, message.id(context));

                // Showing the prompt also blocks any later notification for this campaign, because
                // shouldScheduleNotification checks the prompt flag.
                message.showPrompt(context);
                shown = true;
            }
        }

        return shown;
    }

    /**
     * Sends the campaign notification if it is still due and the campaign can be prompted now
     * @param context
     * @param message
     */
    private void showNotificationIfConditionsMet(Context context, Campaign message) {

        // Runs when an alarm fires. It needs the notification to be still due (not sent, not
        // prompted, before the end) and the campaign to be active now, so an alarm that fires
        // outside the window sends nothing.
        if (shouldScheduleNotification(context, message)) {
             if (shouldShowPromptNow(context, message)) {
                 //mark as shown so the notification is sent only once
                 setShowedNotification(context, message);

                 Intent notificationIntent = Utils.getAppLaunchIntent(context);
                 // Adding the id as a category makes the intent differ for each campaign under
                 // Intent.filterEquals, so campaigns sharing request code 0 still get separate
                 // PendingIntents.
                 notificationIntent.addCategory(message.id(context));
                 notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                 // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent, and
                 // FLAG_ONE_SHOT lets it be sent only once.
                 PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                       notificationIntent,  PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                 // The campaign id also serves as the notification key, which
                 // showPromptIfConditionsMet later uses to clear it.
                 NotificationsManager.sendNotification(
                         context,
                         message.id(context),
                         message.title(context),
                         // As in showPrompt, a campaign's HTML text comes ahead of its plain message.
                         !TextUtils.isEmpty(message.messageHtml(context)) ? Utils.fromHtml(message.messageHtml(context)).toString() : message.message(context),
                         pendingIntent);
             }
        }
    }

    private boolean shouldScheduleNotification(Context context, Campaign message) {
        // Does not check campaignStart or isConditionsMet, so a campaign is scheduled ahead of its
        // window and those checks run again when the alarm fires. A null end makes before() return
        // false, so such a campaign is never scheduled.
        return message.notificationDate(context) != null &&
                !showedNotification(context, message) &&
                !showedPrompt(context, message) &&
                Calendar.getInstance().before(message.campaignEnd(context));
    }

    /**
     * Schedules next message as needed
     * @param context
     */
    public void scheduleAlarms(Context context) {
        // Can be called repeatedly: registering an alarm with an equal PendingIntent replaces the
        // earlier one, so alarms do not stack.
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        for (Campaign message : campaigns) {

            if (shouldScheduleNotification(context, message)) {

                Intent alarmIntent = new Intent(context, ScheduledCampaigns.class);
                // The action carries the campaign id, which onReceive matches against each
                // campaign; it also keeps each campaign's PendingIntent distinct.
                alarmIntent.setAction(message.id(context));

                PendingIntent alarmPendingIntent =
                        PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Calendar calendar = message.notificationDate(context);
                Calendar now = Calendar.getInstance();

                //if the notification date has passed, use its time of day today
                if (now.after(calendar)) {
                    // Example: with a notification time of 17:55 on a past day, at 10:00 the alarm
                    // moves to 17:55 today, and at 19:00 it moves to 17:55 tomorrow. MILLISECOND
                    // keeps the current value.
                    Calendar startOfDay = Calendar.getInstance();
                    startOfDay.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                    startOfDay.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                    startOfDay.set(Calendar.SECOND, calendar.get(Calendar.SECOND));

                    //if that time already passed today, use it tomorrow
                    if (now.after(startOfDay)) {
                        startOfDay.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    calendar = startOfDay;
                }

                // Skips the alarm when the moved time is at or after the end, for example when
                // tomorrow's time would fall after the sale is over.
                if (calendar.before(message.campaignEnd(context))) {
                    try {
                        // Fires at the exact time even when the device is idle. A refusal throws
                        // IllegalStateException, which is logged so the remaining campaigns still
                        // get scheduled.
                        mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(),
                                alarmPendingIntent);
                    } catch (IllegalStateException ex) {
                        Analytics.logException(context, ex);
                    }
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent received) {
        // An empty or missing action is ignored. The loop does not stop at a match, so every
        // campaign with that id is handled.
        if (!TextUtils.isEmpty(received.getAction())) {
            for (Campaign campaign : campaigns) {
                if (TextUtils.equals(received.getAction(), campaign.id(context))) {
                    showNotificationIfConditionsMet(context, campaign);
                }
            }
        }
    }

    /**
     * Base for every campaign. The defaults return null text and dates, no icon and false from
     * isConditionsMet, so a subclass that does not override the window and condition methods is
     * never selected or scheduled. As an inner class, each instance holds a reference to its
     * ScheduledCampaigns.
     */
    public class Campaign {
        public String id(Context context) {return null;};
        public String title(Context context) { return null; };
        public String message(Context context) { return null; };
        public String messageHtml(Context context) { return null; };
        public String positiveButtonText(Context context) { return null; };
        public String offerID(Context context) { return null; };

        public int icon(Context context) { return  0; }; // default 0 means no icon

        /**
         * Whether the campaign may be shown to the user
         * @param context
         * @return
         */
        public boolean isConditionsMet(Context context) { return false; } ;
        public Calendar campaignStart(Context context) { return  null; };
        public Calendar campaignEnd(Context context) { return  null; };
        public Calendar notificationDate(Context context) { return  null; };

        /**
         * The only non-null text default; every campaign here returns null instead, so showPrompt
         * adds no negative button.
         */
        public String negativeButtonText(Context context) { return context.getString(R.string.gift_out_app_negative); };

        public boolean includeCancelButton(Context context) { return false; };

        public boolean includeCountdown(Context context) { return false; }

        //--------------------------------------------------------------------------------------
        // How many seconds left for this campaign to finish (only relevant when includeCountdown is true)
        //--------------------------------------------------------------------------------------
        public long getCountdownLeft(Context context) {
            // Example: an end 90.5 seconds away gives 90, since integer division truncates; an end
            // already passed gives 0 through Math.max.
            return !includeCountdown(context) ? 0 :
                    Math.max(0, (campaignEnd(context).getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000);
        }

        public void onPositiveButtonSelected(Context context) {}
        public void onNegativeButtonSelected(Context context) {}

        public void showPrompt(Context context) {
            // Built with setCancelable(false), and with a cancel button only when
            // includeCancelButton is true, which every campaign here returns.
            MessageDialog dlg = new MessageDialog(context, false)
                    .setCancelable(false)
                    .setHasCancelButton(includeCancelButton(context))
                    .setTitle(title(context));

            if (icon(context) != 0)
                dlg.setIcon(ContextCompat.getDrawable(context, icon(context)));

            // HTML text takes precedence; the plain message() is used only when messageHtml is
            // null or empty.
            if (!TextUtils.isEmpty(messageHtml(context)))
                dlg.setMessageHtml(messageHtml(context));
            else
                dlg.setMessage(message(context));

            // Buttons are added only for non-empty labels, the negative one first and then the
            // bold positive one; each callback runs the campaign's handler with the same context.
            if (!TextUtils.isEmpty(negativeButtonText(context))) {
                dlg.addActionButton(negativeButtonText(context), MessageDialog.ActionButtonType.NORMAL, new Runnable() {
                    @Override
                    public void run() {
                        onNegativeButtonSelected(context);
                    }
                });
            }

            if (!TextUtils.isEmpty(positiveButtonText(context))) {
                dlg.addActionButton(positiveButtonText(context), MessageDialog.ActionButtonType.BOLD, new Runnable() {
                    @Override
                    public void run() {
                        onPositiveButtonSelected(context);
                    }
                });
            }

            dlg.show();
        }
    }
}
