/*
 * Decides when to show a rate-the-app dialog and drives it: showPromptIfConditionsMet runs a chain
 * of preference and Prefs checks and, if all pass, calls showPrompt. showPrompt inflates one
 * layout holding a face prompt, a star prompt and two thank-you panels, wires every button, and
 * uses transit to cross-fade from a prompt panel to a thank-you panel. Any face or star answer, or
 * a don't-show-again tap, writes one of four preference keys, and once any of them is present no
 * further prompt is shown. Prefs also keeps a shown counter and date keyed by
 * rateRequestMessageID.
 */
package com.tormetia.leader.utils;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.tormetia.leader.R;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RateRequest {

    /**
     * Each key is written with the string "3.0.24", but showPromptIfConditionsMet only tests
     * whether a key is present, so any stored value blocks the prompt.
     */
    private static final String PREF_SAD_FACE_IN_VERSION          = "rateRequest/sadFaceInVersion";
    private static final String PREF_HAPPY_FACE_IN_VERSION        = "rateRequest/happyFaceInVersion";
    private static final String PREF_NORMAL_FACE_IN_VERSION       = "rateRequest/normalFaceInVersion";
    private static final String PREF_DONT_SHOW_AGAIN_IN_VERSION   = "rateRequest/dontShowAgainInVersion";


    // ---------------------------------------------------------------------------------------------------------------------------------
    // Check if Show Rate Request
    // ---------------------------------------------------------------------------------------------------------------------------------
    public static boolean showPromptIfConditionsMet(Context context) {
        SharedPreferences sharedPreferences = Prefs.getSharedPreferences(context);

        // The four answer keys are checked first; once the user has answered or opted out, none of
        // the time or launch rules below are reached.
        if (sharedPreferences.getString(PREF_DONT_SHOW_AGAIN_IN_VERSION, null) != null)
            return false;

        if (sharedPreferences.getString(PREF_HAPPY_FACE_IN_VERSION, null) != null)
            return false;

        if (sharedPreferences.getString(PREF_NORMAL_FACE_IN_VERSION, null) != null)
            return false;

        if (sharedPreferences.getString(PREF_SAD_FACE_IN_VERSION, null) != null)
            return false;

        // The counter is read from Prefs for this message ID; showPrompt in this class only ever
        // stores 1 into it.
        if (Prefs.getShowedMessageID(context, rateRequestMessageID(context)) > 5)
            return false;

        Date now = new Date();

        // Wait 24 hours after the last Prompt to show another
        long lastDateShownMD = now.getTime() - Prefs.getShowedMessageIDDate(context, rateRequestMessageID(context)).getTime();
        // toHours truncates, so 23 h 59 min since the last prompt gives 23 and still blocks. A
        // negative difference, as when the device clock was set back, also gives a value below 24
        // and blocks.
        long hoursSinceLastPrompt = TimeUnit.MILLISECONDS.toHours(lastDateShownMD);
        if (hoursSinceLastPrompt < 24)
            return false;

        // Wait 24 hours after the First Open before the first prompt
        long firstOpenMD = now.getTime() - Prefs.getFirstOpenDate(context).getTime();
        long hoursSinceFirstOpen = TimeUnit.MILLISECONDS.toHours(firstOpenMD);
        // The same whole-hour rule measured from the first open date; both gaps must reach 24
        // hours before the launch count is read.
        if (hoursSinceFirstOpen < 24)
            return false;

        // A count of exactly 5 passes; 4 or fewer blocks.
        if (Prefs.getLaunchCount(context) < 5) // Prompt only after 5 launches
            return false;

        // The dialog is shown before returning, and true tells the caller it was displayed.
        showPrompt(context);
        return true;
    }

    private static String rateRequestMessageID(Context context) {
        // The context is not consulted; the ID is fixed, so the shown counter and date in Prefs
        // are shared by every call.
        return "rateRequest/Prompt/3.0.24";
    }

    public static void dontShowAgainInThisVersion(Context context) {
        // apply() writes to disk asynchronously, but a later getString on the same
        // SharedPreferences already sees the value, so the next check is blocked at once.
        Prefs.getSharedPreferences(context).edit().putString(PREF_DONT_SHOW_AGAIN_IN_VERSION, "3.0.24").apply();
    }


    /**
     * Cross-fades two children of view: toView is made visible and animated to alpha 1 while
     * fromView goes to alpha 0 and is set INVISIBLE only when its fade ends. toView must already
     * be at alpha 0 for the fade-in to show, which showPrompt arranges for both thank-you panels.
     */
    private static void transit(View view, int fromViewId, int toViewId) {
        View fromView = view.findViewById(fromViewId);
        View toView = view.findViewById(toViewId);

        toView.setVisibility(View.VISIBLE);
        toView.animate().alpha(1);
        // The end listener is attached to fromView's animation only; toView needs no action when
        // its fade ends.
        fromView.animate().alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) { }
            @Override
            public void onAnimationEnd(Animator animator) {
                // INVISIBLE rather than GONE keeps the faded panel's space in the layout, and an
                // invisible view no longer takes taps.
                fromView.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationCancel(Animator animator) { }
            @Override
            public void onAnimationRepeat(Animator animator) { }
        });
    }


    // ---------------------------------------------------------------------------------------------------------------------------------
    // Show Prompt
    // ---------------------------------------------------------------------------------------------------------------------------------
    public static void showPrompt(final Context context) {
        // Inflate the dialog layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Null root because the view gets its window through setView below, so it is inflated
        // without a parent.
        final View dialogView = inflater.inflate(R.layout.rate_request, null);

        // Hide Thanks Layout
        dialogView.findViewById(R.id.layoutThanksFeedback).setVisibility(View.INVISIBLE);
        // Alpha 0 as well as INVISIBLE is needed because transit animates alpha upward from its
        // current value; left at 1, the panel would appear at once.
        dialogView.findViewById(R.id.layoutThanksFeedback).setAlpha(0);
        dialogView.findViewById(R.id.layoutThanksRate).setVisibility(View.INVISIBLE);
        dialogView.findViewById(R.id.layoutThanksRate).setAlpha(0);
        // layoutPrompt starts hidden, while layoutPrompt2 is left as inflated, so which panel is
        // visible first depends on the layout resource.
        dialogView.findViewById(R.id.layoutPrompt).setVisibility(View.INVISIBLE);

        // Build the dialog
        final AlertDialog dialog = new AlertDialog.Builder(context)
                                        .setCancelable(false) // Cant dismiss the dialog clicking outside
                                        .setView(dialogView)
                                        .create();

        // Cancel button
        dialogView.findViewById(R.id.buttonCancelPrompt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing here writes no answer key, so the prompt stays eligible again once
                // the 24-hour gap has passed.
                Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "Cancel Prompt"));
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.buttonCancelPrompt2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "Cancel Prompt"));
                dialog.dismiss();
            }
        });

        // Cancel on the feedback and rate stages is logged under its own action name but likewise
        // stores nothing.
        dialogView.findViewById(R.id.buttonCancelFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "Cancel Feedback"));
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.buttonCancelRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "Cancel Rate"));
                dialog.dismiss();
            }
        });

        // Close button
        dialogView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "Close"));
                dialog.dismiss();
            }
        });

        // Send Feedback Button
        dialogView.findViewById(R.id.buttonSendFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "Send Feedback"));
                Utils.contactUs(context, null);
                dialog.dismiss();
            }
        });

        // Rate Button
        dialogView.findViewById(R.id.buttonRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "Rate"));
                Utils.rateAppInGooglePlay(context, false);
                dialog.dismiss();
            }
        });

        // Don't show again button
        dialogView.findViewById(R.id.buttonDontShowAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "Don't show again"));
                // The opt-out key is written before dismissing, so the next
                // showPromptIfConditionsMet returns false at its first check.
                dontShowAgainInThisVersion(context);
                dialog.dismiss();
            }
        });
        // Don't show again button
        dialogView.findViewById(R.id.buttonDontShowAgain2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "Don't show again"));
                dontShowAgainInThisVersion(context);
                dialog.dismiss();
            }
        });

        // Happy Face button
        dialogView.findViewById(R.id.buttonHappy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The face answers record the preference but do not dismiss; the dialog stays open
                // on the thank-you panel until one of its buttons is tapped.
                Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "Happy"));
                // Mark as Happy Face in Version
                Prefs.getSharedPreferences(context).edit().putString(PREF_HAPPY_FACE_IN_VERSION, "3.0.24").apply();
                // Happy leads to the rate panel; Sad and Normal both lead to the feedback panel.
                transit(dialogView, R.id.layoutPrompt, R.id.layoutThanksRate);
            }
        });

        // Sad Face button
        dialogView.findViewById(R.id.buttonSad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "Sad"));
                // Mark as Sad Face in Version
                Prefs.getSharedPreferences(context).edit().putString(PREF_SAD_FACE_IN_VERSION, "3.0.24").apply();
                transit(dialogView, R.id.layoutPrompt, R.id.layoutThanksFeedback);
            }
        });

        // Normal Face button
        dialogView.findViewById(R.id.buttonNormal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "Normal"));
                // Mark as Normal Face in Version
                Prefs.getSharedPreferences(context).edit().putString(PREF_NORMAL_FACE_IN_VERSION, "3.0.24").apply();
                transit(dialogView, R.id.layoutPrompt, R.id.layoutThanksFeedback);
            }
        });

        // Prepare the Stars
        final ImageButton buttonStar1 = dialogView.findViewById(R.id.buttonStar1);
        final ImageButton buttonStar2 = dialogView.findViewById(R.id.buttonStar2);
        final ImageButton buttonStar3 = dialogView.findViewById(R.id.buttonStar3);
        final ImageButton buttonStar4 = dialogView.findViewById(R.id.buttonStar4);
        final ImageButton buttonStar5 = dialogView.findViewById(R.id.buttonStar5);
        final Button buttonSend = dialogView.findViewById(R.id.buttonSend);
        // Send stays hidden until a star is picked, since no listener is set on it before then.
        buttonSend.setVisibility(View.INVISIBLE);

        // Star 1 Stars
        buttonStar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once a star is picked, both don't-show-again buttons are hidden and stay hidden,
                // since no star handler shows them again.
                dialogView.findViewById(R.id.buttonDontShowAgain).setVisibility(View.INVISIBLE);
                dialogView.findViewById(R.id.buttonDontShowAgain2).setVisibility(View.INVISIBLE);
                // Stars up to the tapped one are filled and the rest emptied, so tapping a lower
                // star after a higher one shrinks the rating.
                buttonStar1.setImageResource(R.drawable.rate_star_full);
                buttonStar2.setImageResource(R.drawable.rate_star_empty);
                buttonStar3.setImageResource(R.drawable.rate_star_empty);
                buttonStar4.setImageResource(R.drawable.rate_star_empty);
                buttonStar5.setImageResource(R.drawable.rate_star_empty);
                buttonSend.setVisibility(View.VISIBLE);
                // Each star puts a new listener on Send in place of the previous one, so Send acts
                // on the most recent star; tapping 4 then 2 makes Send log "2 Star" and write the
                // sad key.
                buttonSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "1 Star"));
                        // Mark as Sad Face in Version
                        Prefs.getSharedPreferences(context).edit().putString(PREF_SAD_FACE_IN_VERSION, "3.0.24").apply();
                        // Star answers fade out layoutPrompt2 rather than the face panel
                        // layoutPrompt.
                        transit(dialogView, R.id.layoutPrompt2, R.id.layoutThanksFeedback);
                    }
                });
            }
        });

        // Star 2 Stars
        buttonStar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogView.findViewById(R.id.buttonDontShowAgain).setVisibility(View.INVISIBLE);
                dialogView.findViewById(R.id.buttonDontShowAgain2).setVisibility(View.INVISIBLE);
                buttonStar1.setImageResource(R.drawable.rate_star_full);
                buttonStar2.setImageResource(R.drawable.rate_star_full);
                buttonStar3.setImageResource(R.drawable.rate_star_empty);
                buttonStar4.setImageResource(R.drawable.rate_star_empty);
                buttonStar5.setImageResource(R.drawable.rate_star_empty);
                buttonSend.setVisibility(View.VISIBLE);
                buttonSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "2 Star"));
                        // Mark as Sad Face in Version
                        Prefs.getSharedPreferences(context).edit().putString(PREF_SAD_FACE_IN_VERSION, "3.0.24").apply();
                        transit(dialogView, R.id.layoutPrompt2, R.id.layoutThanksFeedback);
                    }
                });
            }
        });

        // Star 3 Stars
        buttonStar3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogView.findViewById(R.id.buttonDontShowAgain).setVisibility(View.INVISIBLE);
                dialogView.findViewById(R.id.buttonDontShowAgain2).setVisibility(View.INVISIBLE);
                buttonStar1.setImageResource(R.drawable.rate_star_full);
                buttonStar2.setImageResource(R.drawable.rate_star_full);
                buttonStar3.setImageResource(R.drawable.rate_star_full);
                buttonStar4.setImageResource(R.drawable.rate_star_empty);
                buttonStar5.setImageResource(R.drawable.rate_star_empty);
                buttonSend.setVisibility(View.VISIBLE);
                buttonSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "3 Star"));
                        // Mark as Normal Face in Version
                        Prefs.getSharedPreferences(context).edit().putString(PREF_NORMAL_FACE_IN_VERSION, "3.0.24").apply();
                        transit(dialogView, R.id.layoutPrompt2, R.id.layoutThanksFeedback);
                    }
                });
            }
        });

        // Star 4 Stars
        buttonStar4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogView.findViewById(R.id.buttonDontShowAgain).setVisibility(View.INVISIBLE);
                dialogView.findViewById(R.id.buttonDontShowAgain2).setVisibility(View.INVISIBLE);
                buttonStar1.setImageResource(R.drawable.rate_star_full);
                buttonStar2.setImageResource(R.drawable.rate_star_full);
                buttonStar3.setImageResource(R.drawable.rate_star_full);
                buttonStar4.setImageResource(R.drawable.rate_star_full);
                buttonStar5.setImageResource(R.drawable.rate_star_empty);
                buttonSend.setVisibility(View.VISIBLE);
                buttonSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "4 Star"));
                        // Mark as Normal Face in Version
                        Prefs.getSharedPreferences(context).edit().putString(PREF_NORMAL_FACE_IN_VERSION, "3.0.24").apply();
                        transit(dialogView, R.id.layoutPrompt2, R.id.layoutThanksFeedback);
                    }
                });
            }
        });

        // Star 5 Stars
        buttonStar5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogView.findViewById(R.id.buttonDontShowAgain).setVisibility(View.INVISIBLE);
                dialogView.findViewById(R.id.buttonDontShowAgain2).setVisibility(View.INVISIBLE);
                buttonStar1.setImageResource(R.drawable.rate_star_full);
                buttonStar2.setImageResource(R.drawable.rate_star_full);
                buttonStar3.setImageResource(R.drawable.rate_star_full);
                buttonStar4.setImageResource(R.drawable.rate_star_full);
                buttonStar5.setImageResource(R.drawable.rate_star_full);
                buttonSend.setVisibility(View.VISIBLE);
                buttonSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.logEvent(context, "Rate Request", Analytics.eventParams("Action", "5 Star"));
                        // Mark as Happy Face in Version
                        Prefs.getSharedPreferences(context).edit().putString(PREF_HAPPY_FACE_IN_VERSION, "3.0.24").apply();
                        // Only five stars goes to the rate panel; every lower rating goes to the
                        // feedback panel.
                        transit(dialogView, R.id.layoutPrompt2, R.id.layoutThanksRate);
                    }
                });
            }
        });

        // On the first showing, while the counter is still 0, the opt-out buttons are hidden; this
        // must run before the counter is set below, or they would never be hidden.
        if (Prefs.getShowedMessageID(context, rateRequestMessageID(context)) == 0) {
            dialogView.findViewById(R.id.buttonDontShowAgain).setVisibility(View.INVISIBLE);
            dialogView.findViewById(R.id.buttonDontShowAgain2).setVisibility(View.INVISIBLE);
        }

        // Mark the prompt as shown for this version
        Prefs.setShowedMessageID(context, rateRequestMessageID(context), 1);

        // Show the dialog
        dialog.show();
    }
}
