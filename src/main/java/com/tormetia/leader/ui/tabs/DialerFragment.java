/*
 * Lets the user type a phone number on an on-screen keypad and places or prepares the call from a
 * tab. Each key press reads the number shown in textViewPhoneNumber, changes it, and writes it
 * back through Utils.formatPhoneNumber using the default SIM subscription id from Prefs, so the
 * text view is the only place the number lives between presses. Long presses add a plus sign or
 * clear the field. When the tab becomes visible, a tel: URI carried by the hosting activity's
 * intent pre-fills the number once and is then removed from that intent.
 */
package com.tormetia.leader.ui.tabs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormetia.leader.R;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.TabBaseFragment;
import com.tormetia.leader.utils.PermissionsManager;
import com.tormetia.leader.utils.Utils;

public class DialerFragment extends TabBaseFragment
{

    /*####################################################
     ##
     ##          Vars
     ##
     ####################################################*/
    TextView textViewPhoneNumber;

    /*####################################################
     ##
     ##          Overrides
     ##
     ####################################################*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dialer, container, false);
    }

    /*####################################################
     ##
     ##          Init
     ##
     ####################################################*/
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle("Dialer");

        // Holds the number as displayed, formatting included; every listener below reads from and
        // writes back to this view.
        textViewPhoneNumber = view.findViewById(R.id.textViewPhoneNumber);

        // One listener serves all keypad, delete and dial buttons and branches on the clicked
        // view's id.
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // The current text already carries formatting from the previous press, so each new
                // key is appended to formatted text and the whole string is formatted again.
                String phoneNumber = textViewPhoneNumber.getText().toString();

                switch(view.getId()) {
                    case R.id.button0:
                        // For example, with "555" shown, pressing 1 passes "5551" and the default
                        // SIM subscription id to the formatter, and its result replaces the text.
                        textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber + "0"));
                        break;

                    case R.id.button1:
                        textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber + "1"));
                        break;

                    case R.id.button2:
                        textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber + "2"));
                        break;

                    case R.id.button3:
                        textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber + "3"));
                        break;

                    case R.id.button4:
                        textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber + "4"));
                        break;

                    case R.id.button5:
                        textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber + "5"));
                        break;

                    case R.id.button6:
                        textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber + "6"));
                        break;

                    case R.id.button7:
                        textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber + "7"));
                        break;

                    case R.id.button8:
                        textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber + "8"));
                        break;

                    case R.id.button9:
                        textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber + "9"));
                        break;

                    case R.id.buttonStar:
                        textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber + "*"));
                        break;

                    case R.id.buttonHash:
                        textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber + "#"));
                        break;

                    case R.id.buttonDelete:
                        // The length check stops substring from getting a negative end index on an
                        // empty field; an empty field is formatted again as an empty string.
                        if (phoneNumber.length() > 0)
                            phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
                        textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber));
                        break;

                    case R.id.buttonDial:
                        // Dialing an empty field does nothing, and the field is left as it is.
                        if (phoneNumber.length() > 0) {
                            // With phone permission the call starts at once through ACTION_CALL;
                            // without it, ACTION_DIAL opens the system dialer with the number
                            // filled in for the user to confirm. The tel URI is built with
                            // Uri.fromParts so characters such as # in the scheme-specific part
                            // are encoded.
                            Intent callIntent = new Intent(PermissionsManager.hasPhonePermissions(getActivity()) ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
                            startActivity(callIntent);
                            // The field is cleared only after the call intent has been started.
                            textViewPhoneNumber.setText(null);
                        }
                        break;
                }
            }
        };

        // Long click for plus (+) sign
        view.findViewById(R.id.button0).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view) {
                // The plus sign is appended to the current text without passing through the
                // formatter.
                textViewPhoneNumber.setText(textViewPhoneNumber.getText() + "+");
                // Returning true consumes the long press, so the 0 click handler does not also
                // append a 0.
                return true;
            }
        });

        // The long-click listener above and this click listener on button0 live side by side, and
        // Android picks one of them by how long the key is held.
        view.findViewById(R.id.button0).setOnClickListener(onClickListener);
        view.findViewById(R.id.button1).setOnClickListener(onClickListener);
        view.findViewById(R.id.button2).setOnClickListener(onClickListener);
        view.findViewById(R.id.button3).setOnClickListener(onClickListener);
        view.findViewById(R.id.button4).setOnClickListener(onClickListener);
        view.findViewById(R.id.button5).setOnClickListener(onClickListener);
        view.findViewById(R.id.button6).setOnClickListener(onClickListener);
        view.findViewById(R.id.button7).setOnClickListener(onClickListener);
        view.findViewById(R.id.button8).setOnClickListener(onClickListener);
        view.findViewById(R.id.button9).setOnClickListener(onClickListener);
        view.findViewById(R.id.button0).setOnClickListener(onClickListener);
        view.findViewById(R.id.buttonStar).setOnClickListener(onClickListener);
        view.findViewById(R.id.buttonHash).setOnClickListener(onClickListener);

        // Long click for delete button
        view.findViewById(R.id.buttonDelete).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view) {
                // A long press on delete clears the whole number instead of removing one
                // character.
                textViewPhoneNumber.setText(null);
                // Consumed here as well, so the single-character delete from the click handler
                // does not also run.
                return true;
            }
        });

        view.findViewById(R.id.buttonDelete).setOnClickListener(onClickListener);
        view.findViewById(R.id.buttonDial).setOnClickListener(onClickListener);
    }

    @Override
    public void onTabVisibilityChanged(boolean visible) {
        super.onTabVisibilityChanged(visible);

        // Only a tab that has just become visible looks at the activity's intent.
        if (visible) {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                Uri data = intent.getData();

                // Only tel: URIs are read; intents with no data or with other schemes leave the
                // field unchanged.
                if (data != null && TextUtils.equals(data.getScheme(), "tel")) {
                    String phoneNumber = data.getSchemeSpecificPart();
                    textViewPhoneNumber.setText(Utils.formatPhoneNumber(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), phoneNumber));
                    // The data is cleared and the intent is stored back on the activity, so later
                    // visibility changes do not overwrite what the user has typed since.
                    intent.setData(null);
                    getActivity().setIntent(intent);
                }
            }
        }
    }


}
