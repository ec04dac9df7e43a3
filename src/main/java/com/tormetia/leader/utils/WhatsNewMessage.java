/*
 * Shows a one-time what's-new dialog when the Prefs flag is set, clearing the flag first so the
 * dialog appears once each time the flag is set.
 */
package com.tormetia.leader.utils;

import android.content.Context;
import android.view.Gravity;

import androidx.core.content.ContextCompat;

import com.tormetia.leader.R;
import com.tormetia.leader.managers.Prefs;

public class WhatsNewMessage {

    private static boolean isConditionsMet(Context context) {
        return Prefs.getShowWhatsNew(context);
    }

    /**
     * Shows the "what's new" message if needed, and marks it as shown
     * @param context activity context
     * @return If a message was shown
     */
    public static boolean showPromptIfConditionsMet(Context context) {
        boolean shown = false;

        if (isConditionsMet(context)) {
            // The flag is cleared before the dialog is built, so an error while building or
            // showing it still prevents a repeat.
            Prefs.setShowWhatsNew(context, false);

            // Joins the five resource lines with newlines; setMessageGravity(Gravity.START) below
            // aligns them to the start side.
            String message = String.format("%s\n%s\n%s\n%s\n%s",
                    context.getString(R.string.whats_new_message_1),
                    context.getString(R.string.whats_new_message_2),
                    context.getString(R.string.whats_new_message_3),
                    context.getString(R.string.whats_new_message_4),
                    context.getString(R.string.whats_new_message_5));

            MessageDialog dlg = new MessageDialog(context, false);
            shown = true;
            // Unlike the campaign prompts, this dialog is cancelable and its OK button carries no
            // callback.
            dlg.setCancelable(true)
                    .setHasCancelButton(true)
                    .setIcon(ContextCompat.getDrawable(context, R.mipmap.ic_launcher))
                    .setTitle(context.getString(R.string.whats_new_title))
                    .setMessage(message)
                    .setMessageGravity(Gravity.START)
                    .addActionButton(context.getString(android.R.string.ok), MessageDialog.ActionButtonType.NORMAL, null)
                    .show();
        }

        return shown;
    }
}
