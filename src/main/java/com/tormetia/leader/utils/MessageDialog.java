/*
 * Builds and shows an alert dialog from a custom layout with a title, a message, an optional icon,
 * a cancel button and any number of action buttons. Each setter edits the inflated view or the
 * AlertDialog.Builder right away and returns this, so calls can be chained, and show creates the
 * dialog from the builder at the end. Builder options such as setCancelable must therefore be set
 * before show. One cancel callback is run both when the dialog is cancelled by the system and when
 * the cancel button is tapped.
 */
package com.tormetia.leader.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tormetia.leader.R;

public class MessageDialog {
    private View mView;
    private Context mContext;
    private boolean mSystemDialog;
    private AlertDialog.Builder mBuilder;
    private AlertDialog mDialog;
    /**
     * Read only when a cancel happens, so it can be set or replaced after show.
     */
    private Runnable mOnCancelListener;

    public MessageDialog(Context context, boolean systemDialog) {
        mContext = context;
        mSystemDialog = systemDialog;
        // Inflated with no parent, because the builder places the view in the dialog.
        mView = LayoutInflater.from(context).inflate(R.layout.message_dialog, null);
        mBuilder = new AlertDialog.Builder(context)
                .setView(mView);

        mBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (mOnCancelListener != null)
                    mOnCancelListener.run();
            }
        });

        ImageButton buttonCancel = mView.findViewById(R.id.imageButtonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss does not fire the builder's cancel listener, so the callback is run here
                // directly and runs only once per tap.
                mDialog.dismiss();
                if (mOnCancelListener != null)
                    mOnCancelListener.run();
            }
        });

        // Starts with the no-icon layout, 20 dp top padding and no top margin, so the content sits
        // right for dialogs that never call setIcon.
        setIcon(null);
    }

    public MessageDialog setTitle(String value) {
        TextView textViewTitle = mView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(value);

        return this;
    }

    public MessageDialog setMessageHtml(String message) {
        TextView textViewMessage = mView.findViewById(R.id.textViewMessage);
        textViewMessage.setText(Utils.fromHtml(message));

        return this;
    }

    /**
     * Plain text; setMessageHtml is the version that passes the string through Utils.fromHtml
     * first.
     */
    public MessageDialog setMessage(String message) {
        TextView textViewMessage = mView.findViewById(R.id.textViewMessage);
        textViewMessage.setText(message);

        return this;
    }

    public MessageDialog setMessageGravity(int gravity) {
        TextView textViewMessage = mView.findViewById(R.id.textViewMessage);
        textViewMessage.setGravity(gravity);

        return this;
    }

    public MessageDialog setIcon(Drawable value) {
        ImageView imageViewIcon = mView.findViewById(R.id.imageViewIcon);
        imageViewIcon.setImageDrawable(value);
        imageViewIcon.setVisibility((value != null) ? View.VISIBLE : View.GONE);

        // Adjust content padding to avoid rendering over the icon
        ViewGroup layoutContent = mView.findViewById(R.id.layoutContent);
        layoutContent.setPadding(layoutContent.getPaddingLeft(),
                    Utils.dp2px(mContext, (value != null) ? 40 : 20),
                    layoutContent.getPaddingRight(), layoutContent.getPaddingBottom());

        // Adjust content margin to avoid rendering over the icon
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layoutContent.getLayoutParams();
        params.setMargins(0, Utils.dp2px(mContext, (value != null) ? 55 : 0), 0, 0);

        return this;
    }

    public MessageDialog setCancelable(boolean value) {
        // Takes effect only if called before show, since the builder is read just once, when the
        // dialog is created.
        mBuilder.setCancelable(value);

        return this;
    }

    public MessageDialog setHasCancelButton(boolean value) {
        View imageButtonCancel = mView.findViewById(R.id.imageButtonCancel);
        imageButtonCancel.setVisibility(value ? View.VISIBLE : View.GONE);

        return this;
    }

    public enum ActionButtonType {BOLD, NORMAL}

    public MessageDialog addActionButton(String text, ActionButtonType type, final Runnable onClickListener) {
        View buttonLayout = LayoutInflater.from(mContext).inflate(R.layout.message_dialog_button, null);
        Button button = buttonLayout.findViewById(R.id.button);
        // BOLD keeps the button's styling from the layout; NORMAL drops the background and uses
        // the accent color for the text.
        switch (type) {
            case NORMAL:
                button.setBackground(null);
                button.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                break;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every action button closes the dialog first and only then runs its callback,
                // which may be null.
                mDialog.dismiss();
                if (onClickListener != null)
                    onClickListener.run();
            }
        });

        ViewGroup layoutButtons = mView.findViewById(R.id.layoutButtons);
        // Buttons appear in the order they were added.
        layoutButtons.addView(buttonLayout);

        return this;
    }

    public MessageDialog show() {
        // mDialog stays null until this point, so the click handlers above rely on show having
        // been called.
        mDialog = mBuilder.create();
        if (mSystemDialog) {
            // For a system dialog the window is set to show above the lock screen and to dismiss
            // the keyguard before it is shown.
            Utils.setWindowShowOnLockScreen(mDialog.getWindow());
            Utils.setWindowDismissKeyGuard(mDialog.getWindow());
        }
        mDialog.show();

        return this;
    }

    public MessageDialog setOnCancelListener(Runnable onCancelListener) {
        mOnCancelListener = onCancelListener;

        return this;
    }

}
