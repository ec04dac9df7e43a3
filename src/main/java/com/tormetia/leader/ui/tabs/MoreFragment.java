/*
 * Shows the business card screen inside a tab and sends the user on to other screens.
 * onViewCreated wires each row or button to an intent: settings pages open through
 * SettingsActivity with a preference fragment name, and several list screens open through
 * FragmentHostActivity. refreshBusinessCard fills in the logo and profile fields, hiding each view
 * whose value is empty, and runs on every onResume and whenever the tab becomes visible.
 * sendBusinessCard asks where to send the card: a typed phone number or email launches a send
 * intent at once, while picking a customer goes through a search screen. The chosen customer comes
 * back in onActivityResult, where the customer's phones and emails are offered for a final choice
 * before sending.
 */
package com.tormetia.leader.ui.tabs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tormetia.leader.R;
import com.tormetia.leader.db.BusinessProfile;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.Data;
import com.tormetia.leader.db.DataEmail;
import com.tormetia.leader.db.DataPhoneNumber;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.settings.SettingsActivity;
import com.tormetia.leader.ui.ContactsPickerActivity;
import com.tormetia.leader.ui.CsvFileExportActivity;
import com.tormetia.leader.ui.TabBaseFragment;
import com.tormetia.leader.utils.FragmentHostActivity;
import com.tormetia.leader.utils.Utils;

import java.util.List;

public class MoreFragment extends TabBaseFragment
{
    /**
     * Request code for the contacts import picker; onActivityResult matches it to log either the
     * number of imported contacts or a cancel.
     */
    private static final int REQUEST_PICK_CONTACT = 34;
    /**
     * Request code for the customer search started from sendBusinessCard; only a RESULT_OK reply
     * is handled, and it carries the chosen customer id.
     */
    private static final int REQUEST_CODE_SEARCH = 666;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        setTitle(R.string.nav_my_business);

        ImageView imageViewBusinessLogo = view.findViewById(R.id.businessLogo);
        // Anchors the logo at the start of the reading direction: FIT_START for left-to-right,
        // FIT_END otherwise, so in a right-to-left locale the logo sits on the right.
        imageViewBusinessLogo.setScaleType(getActivity().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR ? ImageView.ScaleType.FIT_START : ImageView.ScaleType.FIT_END);

        view.findViewById(R.id.layoutSettings).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // EXTRA_SHOW_FRAGMENT makes the PreferenceActivity open this preference page
                // directly, here the main settings page.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.MainPreferenceFragment.class.getName());
                startActivity(intent);
            }
        });

        // button15 and button20 both open the business details page; refreshBusinessCard shows
        // button15 only while no logo is stored.
        view.findViewById(R.id.button15).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.BusinessDetailsPreferenceFragment.class.getName());
                startActivity(intent);
            }
        });

        view.findViewById(R.id.button20).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.BusinessDetailsPreferenceFragment.class.getName());
                startActivity(intent);
            }
        });

        // The share button and the send-card row below both lead to the same target chooser in
        // sendBusinessCard.
        view.findViewById(R.id.buttonShareCard).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sendBusinessCard();
            }
        });

        view.findViewById(R.id.layoutSendBusinessCard).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sendBusinessCard();
            }
        });

        view.findViewById(R.id.layoutImport).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Started for a result so that onActivityResult can log, under
                // REQUEST_PICK_CONTACT, how many contacts were imported.
                startActivityForResult(new Intent(getActivity(), ContactsPickerActivity.class), REQUEST_PICK_CONTACT);
            }
        });

        view.findViewById(R.id.layoutExport).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(getActivity(), CsvFileExportActivity.class));
            }
        });

        view.findViewById(R.id.layoutCompanies).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // FragmentHostActivity builds an intent that hosts the given fragment class; the
                // notes, statistics, documents and dialer rows below use the same pattern.
                startActivity(FragmentHostActivity.getStartIntent(getActivity(), CompaniesListFragment.class));
            }
        });

        view.findViewById(R.id.layoutPersonalNotes).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(FragmentHostActivity.getStartIntent(getActivity(), PersonalNotesListFragment.class));
            }
        });

        view.findViewById(R.id.layoutStats).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(FragmentHostActivity.getStartIntent(getActivity(), StatisticsFragment.class));
            }
        });

        view.findViewById(R.id.layoutAllDocuments).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(FragmentHostActivity.getStartIntent(getActivity(), DocumentsListFragment.class));
            }
        });

        view.findViewById(R.id.layoutDialer).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(FragmentHostActivity.getStartIntent(getActivity(), DialerFragment.class));
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshing here makes the card show the stored profile each time the fragment returns to
        // the foreground, for example after the settings screens opened from here close.
        refreshBusinessCard();

        // The companies row and its separator appear only when at least one company is stored;
        // with a count of 0 both are GONE, so no empty entry or stray divider is left.
        if (DbHelper.getInstance(getActivity()).getCompaniesCount() > 0)
        {
            getView().findViewById(R.id.layoutCompanies).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.layoutCompaniesSeparator).setVisibility(View.VISIBLE);
        }
        else
        {
            getView().findViewById(R.id.layoutCompanies).setVisibility(View.GONE);
            getView().findViewById(R.id.layoutCompaniesSeparator).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, including the user backing out of the picker, is logged
        // as a cancel.
        if (requestCode == REQUEST_PICK_CONTACT)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Falls back to 0 when the picker returns no count extra.
                int selectedContacts = data.getIntExtra("selectedContacts", 0);
                Analytics.logEvent(getActivity(), "Import From Contacts Complete", Analytics.eventParams("Count", selectedContacts));
            }
            else
            {
                Analytics.logEvent(getActivity(), "Import From Contacts Cancel");
            }
        }
        else if (requestCode == REQUEST_CODE_SEARCH && resultCode == Activity.RESULT_OK)
        {
            // Defaults to -1 when the search screen returns no customer id.
            long idCustomer = data.getLongExtra("extraCustomerId", -1L);
            Customer customer = DbHelper.getInstance(getActivity()).getCustomer(idCustomer);
            // Puts the customer's phone items first and then the email items into one list, so
            // both kinds are offered in a single chooser.
            List<Data> dataToSend = Customer.getData(getActivity(), idCustomer, "com.tormetia.leader.item/phone");
            dataToSend.addAll(Customer.getData(getActivity(), idCustomer, "com.tormetia.leader.item/email"));

            // Utils.selectData shows the customer's display name with the gathered items and calls
            // back with the item the user chose.
            Utils.selectData(getActivity(), customer.getDisplayName(getActivity()), dataToSend, new Utils.OnSelectDataCompleted()
            {
                @Override
                public void onSelectDataCompleted(Data selectedData)
                {
                    //Start send card to selected data
                    Uri attachUri = null;
                    String attachMime = null;

                    // Only an email target gets the vCard attachment; for a phone number both the
                    // uri and the MIME type stay null, so the card travels only as text.
                    if (selectedData instanceof DataEmail)
                    {
                        attachUri = Utils.getBusinessCardUri(getActivity());
                        attachMime = "text/vcard";
                    }

                    // The event name ends in Phone for a phone item and in Email for any other
                    // item.
                    Analytics.logEvent(getActivity(), "Send_Business_Card_Customer_" + (selectedData instanceof DataPhoneNumber ? "Phone" : "Email"));
                    Prefs.setUsedFeature(getActivity(), "featureSendBusinessCard", 1);
                    // Passes the E.164 number only for a phone item and the address only for an
                    // email item, leaving the other null. The card text is built twice, with false
                    // and with true, for the two body arguments.
                    startActivity(Utils.sendMessageOrEmailIntent(getActivity(), selectedData instanceof DataPhoneNumber ? ((DataPhoneNumber) selectedData).getPhoneNumberE164() : null,
                            selectedData instanceof DataEmail ? ((DataEmail) selectedData).getEmail() : null, Prefs.getBusinessName(getActivity()),
                            Utils.getBusinessCardString(getActivity(), false), Utils.getBusinessCardString(getActivity(), true),
                            attachUri, attachMime));
                }
            });
        }
    }

    @Override
    public void onTabVisibilityChanged(boolean visible)
    {
        super.onTabVisibilityChanged(visible);

        // Refreshes when the tab turns visible as well as in onResume, so the card is current
        // either way the screen is shown.
        if (visible)
            refreshBusinessCard();
    }

    //Refreshes logo & info
    public void refreshBusinessCard()
    {
        // getActivity returns null once the fragment is detached; the null check turns the refresh
        // into a no-op instead of a crash.
        Activity activity = getActivity();

        if (activity != null)
        {
            // The text fields come from Prefs, while the logo bitmap is read from the database
            // profile.
            BusinessProfile businessProfile = Prefs.getBusinessProfile(activity);
            Bitmap logoBitmap = DbHelper.getInstance(activity).getBusinessProfile().getLogo();

            ImageView imageViewLogo = activity.findViewById(R.id.businessLogo);
            // The logo and button15 are never visible together: with a logo the image shows and
            // the button is hidden, without one it is the reverse.
            imageViewLogo.setVisibility(logoBitmap != null ? View.VISIBLE : View.GONE);
            imageViewLogo.setImageBitmap(logoBitmap);

            Button buttonSelectLogo = activity.findViewById(R.id.button15);
            buttonSelectLogo.setVisibility(logoBitmap != null ? View.GONE : View.VISIBLE);

            TextView textBusinessName = activity.findViewById(R.id.businessName);
            // Every text field follows the same rule: GONE when its value is null or empty,
            // otherwise VISIBLE with that value as its text.
            textBusinessName.setVisibility(TextUtils.isEmpty(businessProfile.name) ? View.GONE : View.VISIBLE);
            textBusinessName.setText(businessProfile.name);

            TextView textDesc = activity.findViewById(R.id.businessDescription);
            textDesc.setVisibility(TextUtils.isEmpty(businessProfile.description) ? View.GONE : View.VISIBLE);
            textDesc.setText(businessProfile.description);

            TextView textWebsite = activity.findViewById(R.id.businessWebsite);
            textWebsite.setVisibility(TextUtils.isEmpty(businessProfile.website) ? View.GONE : View.VISIBLE);
            textWebsite.setText(businessProfile.website);

            TextView textAddress = activity.findViewById(R.id.businessAddress);
            textAddress.setVisibility(TextUtils.isEmpty(businessProfile.address) ? View.GONE : View.VISIBLE);
            textAddress.setText(businessProfile.address);

            TextView textOpenHours = activity.findViewById(R.id.businessOpenHours);
            textOpenHours.setVisibility(TextUtils.isEmpty(businessProfile.openHours) ? View.GONE : View.VISIBLE);
            textOpenHours.setText(businessProfile.openHours);

            TextView textEmail = activity.findViewById(R.id.businessEmail);
            textEmail.setVisibility(TextUtils.isEmpty(businessProfile.email) ? View.GONE : View.VISIBLE);
            textEmail.setText(businessProfile.email);

            TextView textPhone = activity.findViewById(R.id.businessPhone);
            textPhone.setVisibility(TextUtils.isEmpty(businessProfile.phoneNumber) ? View.GONE : View.VISIBLE);
            textPhone.setText(businessProfile.phoneNumber);

            TextView textOthers = activity.findViewById(R.id.businessOthers);
            textOthers.setVisibility(TextUtils.isEmpty(businessProfile.others) ? View.GONE : View.VISIBLE);
            textOthers.setText(businessProfile.others);

            TextView textWhatsApp = activity.findViewById(R.id.businessWhatsApp);
            textWhatsApp.setVisibility(TextUtils.isEmpty(businessProfile.whatsAppLink) ? View.GONE : View.VISIBLE);
            // The WhatsApp line puts a localized label, a colon and a line break before the link.
            textWhatsApp.setText(getString(R.string.message_text_whatsapp) + ":\n" + businessProfile.whatsAppLink);
        }
    }

    //Lets the user send the card to a typed phone number, a typed email or a selected customer
    private void sendBusinessCard()
    {
        Analytics.logEvent(getActivity(), "Send_Business_Card");
        // The order of these items fixes the which index in the listener: 0 is phone number, 1 is
        // email, 2 is lead or customer.
        String[] options = new String[]{getString(R.string.phone_number), getString(R.string.email), getString(R.string.lead_slash_customer)};

        new AlertDialog.Builder(getActivity()).setTitle(R.string.send_to).setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0)
                {
                    //Phone number input
                    final EditText inputText = new EditText(getActivity());
                    inputText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    // The phone entry is a large centered field with a phone keypad and 20 dp of
                    // padding on each side, converted to pixels.
                    inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                    inputText.setInputType(InputType.TYPE_CLASS_PHONE);
                    inputText.setImeActionLabel(getString(R.string.send), KeyEvent.KEYCODE_ENTER);
                    int padding = Utils.dp2px(getActivity(), 20);
                    inputText.setPadding(padding, padding, padding, padding);

                    // The send step is held in a Runnable so the Send button and the keyboard Done
                    // action run the same code.
                    Runnable sendRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Analytics.logEvent(getActivity(), "Send_Business_Card_Phone");
                            Prefs.setUsedFeature(getActivity(), "featureSendBusinessCard", 1);
                            // The typed number is converted to E.164 using the default SIM
                            // subscription id from Prefs; no email, attachment or MIME type is
                            // passed.
                            startActivity(Utils.sendMessageOrEmailIntent(getActivity(), Utils.formatNumberToE164(getActivity(), Prefs.getSimCardsDefaultSimSubscriptionId(getActivity()), inputText.getText().toString()), null,
                                    Prefs.getBusinessName(getActivity()), Utils.getBusinessCardString(getActivity(),
                                            false), Utils.getBusinessCardString(getActivity(), true), null, null));
                        }
                    };

                    // Cancel is a neutral button with no listener, so it only closes the dialog.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.enter_phone_number).setView(inputText).setNeutralButton(android.R.string.cancel, null).setPositiveButton(R.string.send, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendRunnable.run();
                        }
                    }).create();
                    // The dialog is created before this listener is set, so the listener can
                    // dismiss it after sending.
                    inputText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                        {
                            // Acts only when the keyboard's Done action fires with no key event.
                            // It returns false, so the editor's default handling still runs.
                            if (event == null)
                            {
                                if (actionId == EditorInfo.IME_ACTION_DONE)
                                {
                                    sendRunnable.run();
                                    alertDialog.dismiss();
                                }
                            }

                            return false;
                        }
                    });
                    // SOFT_INPUT_STATE_VISIBLE is set before show so the keyboard opens together
                    // with the dialog, and requestFocus then puts the cursor in the field.
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    alertDialog.show();
                    inputText.requestFocus();
                }
                else if (which == 1)
                {
                    //Email input
                    final EditText inputText = new EditText(getActivity());
                    inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // The email entry uses an email-address keyboard and smaller 18 sp text,
                    // without the centering used for phone numbers.
                    inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    inputText.setImeActionLabel(getString(R.string.send), KeyEvent.KEYCODE_ENTER);
                    int padding = Utils.dp2px(getActivity(), 20);
                    inputText.setPadding(padding, padding, padding, padding);

                    Runnable sendRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Analytics.logEvent(getActivity(), "Send_Business_Card_Email");
                            Prefs.setUsedFeature(getActivity(), "featureSendBusinessCard", 1);
                            // Unlike the phone path, the address is passed exactly as typed, the
                            // second body argument is null and the vCard is attached.
                            startActivity(Utils.sendMessageOrEmailIntent(getActivity(), null, inputText.getText().toString(),
                                    Prefs.getBusinessName(getActivity()), Utils.getBusinessCardString(getActivity(),
                                            false), null, Utils.getBusinessCardUri(getActivity()), "text/vcard"));
                        }
                    };
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.enter_email).setView(inputText).setNeutralButton(android.R.string.cancel, null).setPositiveButton(R.string.send, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            sendRunnable.run();
                        }
                    }).create();
                    inputText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                        {
                            if (event == null)
                            {
                                if (actionId == EditorInfo.IME_ACTION_DONE)
                                {
                                    sendRunnable.run();
                                    alertDialog.dismiss();
                                }
                            }

                            return false;
                        }
                    });
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    alertDialog.show();
                    inputText.requestFocus();
                }
                else if (which == 2)
                {
                    // Opens the customer search in selection mode; the chosen customer comes back
                    // in onActivityResult under REQUEST_CODE_SEARCH.
                    Intent intent = FragmentHostActivity.getStartIntent(getActivity(), CustomersSearchListFragment.class);
                    intent.putExtra("extraSelectCustomer", true);
                    startActivityForResult(intent, REQUEST_CODE_SEARCH);
                }
            }
        }).show();
    }
}
