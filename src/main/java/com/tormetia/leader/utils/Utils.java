/*
 * Static Android helpers built on a common Utils base: they set lock-screen window flags, format
 * phone numbers, turn locales into strings and back, build contact, share, store and call intents,
 * render the business profile as text, HTML or a vCard file, add quotation links to note text,
 * parse numbers without throwing, fetch a URL off the main thread, show a save-changes dialog and
 * end the current call. Profile, coupon and SIM data come from Prefs, while the logo and quotation
 * ids come from DbHelper. The intent builders only return or start intents; the vCard builder
 * writes its file before it returns the FileProvider URI for it.
 */
package com.tormetia.leader.utils;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.core.text.util.LinkifyCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.tormetia.leader.R;
import com.tormetia.leader.common.Coupon;
import com.tormetia.leader.db.BusinessProfile;
import com.tormetia.leader.db.Data;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.QuotationPreviewActivity;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Kind;
import ezvcard.property.Photo;
import ezvcard.property.Revision;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils extends com.tormetia.leader.common.Utils {

    public static void setWindowShowOnLockScreen(Window window) {
        // The overlay window type is set only when the overlay permission is held; without it the
        // window keeps its current type, but both lock-screen flags are still added.
        if (PermissionsManager.canDrawOverlays(window.getContext()))
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    public static void setWindowDismissKeyGuard(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * The dismiss-keyguard flag is set first, and then the system is asked to dismiss the keyguard
     * for this activity. If the service is not available, only the flag applies.
     */
    public static void setWindowDismissKeyGuard(Activity activity) {
        setWindowDismissKeyGuard(activity.getWindow());
        KeyguardManager keyguardManager =
                (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) keyguardManager.requestDismissKeyguard(activity,
                new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissError() {
                        // A failed dismissal only reaches the default handler, so the caller is
                        // not told about it.
                        super.onDismissError();
                    }
                });
    }

    /**
     * A null title or message leaves the layout's own text in place. The dialog cannot be
     * cancelled by the user, so the caller must dismiss it.
     */
    public static AlertDialog createProgressDialog(Context context, String title, String message) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.progress_dialog, null);
        if (title != null) ((TextView) view.findViewById(R.id.textViewTitle)).setText(title);
        if (message != null) ((TextView) view.findViewById(R.id.textViewMessage)).setText(message);
        return new AlertDialog.Builder(context)
                .setCancelable(false)
                .setView(view)
                .create();
    }

    /**
     * Null becomes an empty string. Dial strings that contain ';' or ',' are returned as they are,
     * because the platform formatter is not given numbers with extension or pause parts. For
     * example, "555 1234;12" from callPhoneIntent stays unchanged. If the formatter returns null,
     * the input is kept.
     */
    public static String formatPhoneNumber(Context context, int simCardDefaultSubId, String phoneNumber) {
        if (phoneNumber == null) phoneNumber = "";
        if (!phoneNumber.contains(";") && !phoneNumber.contains(",")) {
            String s = PhoneNumberUtils.formatNumber(phoneNumber, getUserCountry(context, simCardDefaultSubId));
            if (s != null) phoneNumber = s;
        }
        return phoneNumber;
    }

    /**
     * Null or empty input is returned as it is. The number is parsed against the user's country,
     * taken from the given SIM subscription, and then written as E.164.
     */
    public static String formatNumberToE164(Context context, int simCardDefaultSubId, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) return phoneNumber;
        String e164 = null;
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            PhoneNumber phoneNumberProto = phoneNumberUtil.parse(phoneNumber, Utils.getUserCountry(context, simCardDefaultSubId));
            e164 = phoneNumberUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            Analytics.logException(context, e);
        }
        // If parsing failed, the fallback keeps only the digits and restores a leading '+'. For
        // example, "+1 (555) 123" becomes "+1555123", while "(555) 123" becomes "555123" with no
        // country code.
        if (TextUtils.isEmpty(e164)) {
            e164 = phoneNumber.replaceAll("[^\\d]", "");
            if (phoneNumber.trim().startsWith("+"))
                e164 = "+" + e164;
        }
        return e164;
    }

    /**
     * The output always has three comma-separated fields, even when some are empty. For example,
     * US English gives "en,US," and plain English gives "en,,".
     */
    public static String localeToString(Locale locale) {
        return String.format("%s,%s,%s", locale.getLanguage(), locale.getCountry(), locale.getVariant());
    }

    public static Locale stringToLocale(String locale) {
        // The -1 limit keeps trailing empty fields, so "en,US," splits into three tokens and
        // rebuilds the same locale. A string with no comma becomes a language-only locale. Tokens
        // after the third are ignored.
        String[] tokens = locale.split(",", -1);
        if (tokens.length == 1) return new Locale(tokens[0]);
        else if (tokens.length == 2) return new Locale(tokens[0], tokens[1]);
        else return new Locale(tokens[0], tokens[1], tokens[2]);
    }

    public static int dp2px(Context context, float dipValue) {
        Resources r = context.getResources();
        // The fractional pixel value is truncated, not rounded. For example, 10dp at density 1.5
        // gives 15, but 1.3dp gives 1.95, which becomes 1.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
        return (int) px;
    }

    public static void rateAppInGooglePlay(Context context, boolean newTask) {
        // With no app id and no referrer, this opens this app's own store page.
        openAppInPlayStore(context, null, null, null, newTask);
    }

    /**
     * Opens an e-mail to support with diagnostic lines under a placeholder message. If a zip URI
     * is given, it is attached instead, and the user picks any app that accepts the send.
     */
    public static void contactUs(Context context, Uri zipFile) {
        // The coupon shown is the first non-empty one in this order: the "purchased" preference,
        // the "canceled" preference, the current coupon, then the first element that the
        // used-coupon set yields.
        String couponString = Prefs.getSharedPreferences(context).getString("purchased", null);
        if (TextUtils.isEmpty(couponString))
            couponString = Prefs.getSharedPreferences(context).getString("canceled", null);
        if (TextUtils.isEmpty(couponString)) {
            Coupon coupon = Prefs.getCurrentCoupon(context);
            if (coupon != null)
                couponString = coupon.getCouponString();
        }
        if (TextUtils.isEmpty(couponString)) {
            Set<String> coupons = Prefs.getUsedCoupons(context);
            if (coupons != null && !coupons.isEmpty())
                couponString = (String) coupons.toArray()[0];
        }
        // The state is P for paid, C for purchased and F otherwise, with "/coupon" added when a
        // coupon was found. For example, a paid user with coupon "ABC" reports "P/ABC".
        String state = Prefs.getPaid(context) ? "P" :
                Prefs.getPurchased(context) ? "C" : "F";
        if (!TextUtils.isEmpty(couponString))
            state += "/" + couponString;
        String text = String.format("%s\n\n\n\nApp version: %s\nApp state: %s\nLocation: %s\nAndroid version: %s\nDevice model: %s (%s)",
                context.getString(R.string.message_here), "3.0.24", state, Utils.getUserCountry(context,
                        Prefs.getSimCardsDefaultSimSubscriptionId(context)), Build.VERSION.RELEASE, Build.MODEL, Build.PRODUCT);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The attachment branch sends ACTION_SEND with no recipient. The read grant lets the
        // receiving app open the zip URI. Without a zip, a mailto SENDTO addressed to the support
        // e-mail is used instead.
        if (zipFile != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_STREAM, zipFile);
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", Prefs.getSupportEmail(context), null));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s - %s",
                context.getString(R.string.app_name), context.getString(R.string.contact_and_support)));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // If no app can handle the intent, the request is silently dropped.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static void openFacebook(Context context, String pageName) {
        String facebookUrl = "https://www.facebook.com/" + pageName;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + facebookUrl)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    public static void shareOnFacebook(Context context, String referralLink) {
        // The link is first offered to any app that accepts plain text. The Facebook sharer web
        // page is used only when no such app exists.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, referralLink);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            String url = "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(referralLink);
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignored1) {
            }
        }
    }

    /**
     * Adds links to the text in two passes. Standard links are added first, and then each
     * quotation filename gets a clickable span that opens that quotation's preview.
     */
    public static void linkifyNotesTextView(Context context, TextView textView) {
        // linkify web addresses, e-mails, phone numbers and map addresses
        LinkifyCompat.addLinks(textView, Linkify.ALL);
        // linkify the quotations filenames
        Pattern pattern = Pattern.compile("\\bQ-[0-9]+\\.(?i)PDF(?-i)\\b");
        // The pattern needs an upper-case "Q-", digits and a ".pdf" extension in any case. For
        // example, "Q-42.PDF" and "Q-42.pdf" match, but "q-42.pdf" does not.
        Matcher matcher = pattern.matcher(textView.getText());
        // The builder is made from the already linkified text, so it keeps the spans from the
        // first pass and adds the new ones to them.
        SpannableStringBuilder sb = new SpannableStringBuilder(textView.getText());
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String filename = matcher.group();
            // The database lookup runs on each click, not when the text is linkified, so the link
            // always follows the current newest matching quotation.
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(context, QuotationPreviewActivity.class);
                    // For "Q-42.pdf" this passes the id of the latest quotation numbered "42", or 0
                    // when there is none; the pattern ensures the first '.' follows the digits.
                    intent.putExtra("quotation_id", DatabaseUtils.longForQuery(DbHelper.getInstance(context).getReadableDatabase(),
                            "SELECT IFNULL(MAX(_id), 0) FROM documents WHERE document_number = ?", new String[] { filename.substring(2, filename.indexOf(".")) }));
                    context.startActivity(intent);
                }
            };
            sb.setSpan(cs, start, end, 0);
        }
        textView.setText(sb);
        // Without the link movement method, the TextView would show the spans but not send taps to
        // them.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static String toHtml(Spanned text) {
        // TO_HTML_PARAGRAPH_LINES_CONSECUTIVE writes each line as its own paragraph when
        // converting spans back to markup.
        return HtmlCompat.toHtml(text, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
    }

    public static Spanned fromHtml(String text) {
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Rebuilds the HTML by parsing it into spans and writing them back. Any markup that fromHtml
     * does not turn into spans is lost, so the output only holds markup that HtmlCompat itself
     * produces.
     */
    public static String fixHtml(String text) {
        return toHtml(fromHtml(text));
    }

    public static void openAppInPlayStore(Context context, String appId, String utm_source, String utm_medium, boolean newTask) {
        // An empty app id means this app's own package.
        String marketUri = "id=" + (TextUtils.isEmpty(appId) ? context.getApplicationContext().getPackageName() : appId);
        // Referrer example: source "app" with medium "share" gives
        // "utm_source=app&utm_medium=share". This is URL-encoded into a single referrer value, so
        // its '=' and '&' do not split the store URI's own query.
        if (!TextUtils.isEmpty(utm_source) || !TextUtils.isEmpty(utm_medium)) {
            String referrerString = "";
            if (!TextUtils.isEmpty(utm_source)) {
                referrerString = "utm_source=" + utm_source;
                if (!TextUtils.isEmpty(utm_medium))
                    referrerString += "&";
            }
            if (!TextUtils.isEmpty(utm_medium))
                referrerString += "utm_medium=" + utm_medium;
            try {
                referrerString = URLEncoder.encode(referrerString, "UTF-8");
                marketUri += "&referrer=" + referrerString;
            } catch (UnsupportedEncodingException e) {
                Analytics.logException(context, e);
            }
        }
        // The market scheme is tried first, and on success the method returns there. The flags
        // keep the store out of this app's back stack and open it as a separate document.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + marketUri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // With newTask, the store starts in a new, cleared task, which also lets a non-activity
        // context start it.
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(intent);
            return;
        } catch (ActivityNotFoundException ignored) {
        }
        // no market app, fall back to the web store
        intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?" + marketUri));
        // The web fallback gets the same flags as the market intent, so both paths behave alike.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Builds the card from the stored profile in a fixed field order, and every line ends with a
     * break, including the last one. An empty profile gives "". In HTML mode the name is bold and
     * WhatsApp becomes a link; in plain mode the label and the link go on separate lines.
     */
    public static String getBusinessCardString(Context context, boolean html) {
        String string = "";
        BusinessProfile businessProfile = Prefs.getBusinessProfile(context);
        String lineBreak = html ? "<br>" : "\n";
        if (!TextUtils.isEmpty(businessProfile.name))
            string += (html ? "<strong>" : "") + businessProfile.name + (html ? "</strong>" : "") + lineBreak;
        if (!TextUtils.isEmpty(businessProfile.description))
            string += businessProfile.description + lineBreak;
        if (!TextUtils.isEmpty(businessProfile.website))
            string += businessProfile.website + lineBreak;
        if (!TextUtils.isEmpty(businessProfile.address))
            string += businessProfile.address + lineBreak;
        if (!TextUtils.isEmpty(businessProfile.openHours))
            string += businessProfile.openHours + lineBreak;
        if (!TextUtils.isEmpty(businessProfile.email))
            string += businessProfile.email + lineBreak;
        if (!TextUtils.isEmpty(businessProfile.phoneNumber))
            string += businessProfile.phoneNumber + lineBreak;
        if (!TextUtils.isEmpty(businessProfile.others))
            string += businessProfile.others + lineBreak;
        if (!TextUtils.isEmpty(businessProfile.whatsAppLink))
            if (!html)
                string += context.getString(R.string.message_text_whatsapp) + ":\n" + businessProfile.whatsAppLink + lineBreak;
            else
                string += "<a href=\"" + businessProfile.whatsAppLink + "\">" + context.getString(R.string.message_text_whatsapp) + "</a>" + lineBreak;
        return string;
    }

    /**
     * Writes the profile as a vCard 3.0 organisation card to cache/share/me.vcf, which is reused
     * and written again on every call, and returns a content URI for it. The authority must match
     * a FileProvider declared as "<package>.fileprovider".
     */
    public static Uri getBusinessCardUri(Context context) {
        File file = null;
        try {
            file = new File(context.getCacheDir().getAbsolutePath(), "share");
            file.mkdirs();
            file = new File(file, "me.vcf");
            // Both the directory and the file are created if they are missing. An IOException here
            // becomes a RuntimeException below.
            file.createNewFile();
            VCard vcard = new VCard();
            BusinessProfile businessProfile = Prefs.getBusinessProfile(context);
            // Kind
            vcard.setKind(Kind.org());
            // Formatted name
            if (!TextUtils.isEmpty(businessProfile.name))
                vcard.setFormattedName(businessProfile.name);
            // title
            if (!TextUtils.isEmpty(businessProfile.description))
                vcard.addTitle(businessProfile.description);
            // phone
            if (!TextUtils.isEmpty(businessProfile.phoneNumber))
                vcard.addTelephoneNumber(businessProfile.phoneNumber, TelephoneType.WORK);
            // email
            if (!TextUtils.isEmpty(businessProfile.email))
                vcard.addEmail(businessProfile.email, EmailType.WORK);
            // url
            if (!TextUtils.isEmpty(businessProfile.website))
                vcard.addUrl(businessProfile.website);
            // address
            if (!TextUtils.isEmpty(businessProfile.address)) {
                // The whole free-text address goes into the street field as a single work address.
                // It is not split into parts.
                Address address = new Address();
                address.setStreetAddress(businessProfile.address);
                address.getTypes().add(AddressType.WORK);
                vcard.addAddress(address);
            }
            // notes
            String notes = "";
            // Opening hours and other info are combined into one note, one per line. The note is
            // left out when both are empty.
            if (!TextUtils.isEmpty(businessProfile.openHours))
                notes += businessProfile.openHours + "\n";
            if (!TextUtils.isEmpty(businessProfile.others))
                notes += businessProfile.others + "\n";
            if (!TextUtils.isEmpty(notes))
                vcard.addNote(notes);
            // photo
            try {
                // The logo comes from the database profile, not the Prefs copy used above. An I/O
                // error only drops the photo, and the card is still written.
                Bitmap logo = DbHelper.getInstance(context).getBusinessProfile().getLogo();
                if (logo != null) {
                    ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
                    // PNG is lossless, so quality 100 has no effect on the output.
                    logo.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);
                    Photo photo = new Photo(bitmapStream.toByteArray(), ImageType.PNG);
                    bitmapStream.close();
                    vcard.addPhoto(photo);
                }
            } catch (IOException e) {
                Analytics.logException(context, e);
            }
            // revision
            vcard.setRevision(Revision.now());
            // write
            Ezvcard.write(vcard).version(VCardVersion.V3_0).go(file);
        } catch (IOException ex) {
            throw new RuntimeException("Error generating file", ex);
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException is only logged, and a URI for the file is still
            // returned, even if the file was not written.
            Analytics.logException(context, ex);
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Receives the item the user chose, or null when there was nothing to choose from.
     */
    public interface OnSelectDataCompleted {
        void onSelectDataCompleted(Data data);
    }

    /**
     * Resolves a choice from the list. A null callback does nothing. An empty or null list gives
     * null at once, and a single item is returned at once with no dialog. Otherwise a dialog lists
     * each item's toString(context) label, and the tapped position picks the same element. Closing
     * the dialog without a choice means no callback is made.
     */
    public static void selectData(Context context, String title, final List<Data> dataList,
                                  final OnSelectDataCompleted onSelectDataCompleted) {
        // validate params
        if (onSelectDataCompleted == null) return;
        if (dataList == null || dataList.isEmpty()) {
            onSelectDataCompleted.onSelectDataCompleted(null);
        } else if (dataList.size() == 1) {
            onSelectDataCompleted.onSelectDataCompleted(dataList.get(0));
        } else {
            final String[] items = new String[dataList.size()];
            for (int i = 0; i < dataList.size(); i++)
                items[i] = dataList.get(i).toString(context);
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onSelectDataCompleted.onSelectDataCompleted(dataList.get(which));
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns null for an empty number. Otherwise it returns a direct call intent if phone
     * permissions are held, or a dialer intent if they are not.
     */
    public static Intent callPhoneIntent(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber))
            return null;
        // Turning " ext. " into ';' makes a dialable extension, and it also makes
        // formatPhoneNumber leave the number unformatted. For example, "555 1234 ext. 12" becomes
        // "555 1234;12".
        phoneNumber = phoneNumber.replace(" ext. ", ";");
        phoneNumber = Utils.formatPhoneNumber(context,
                Prefs.getSimCardsDefaultSimSubscriptionId(context), phoneNumber);
        return new Intent(
                PermissionsManager.hasPhonePermissions(context) ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                Uri.fromParts("tel", phoneNumber, null));
    }

    /**
     * Builds a single share intent wrapped in a chooser with no title. It carries an attachment
     * with a read grant when given, plain text otherwise, and an e-mail recipient and WhatsApp jid
     * when they are present.
     */
    public static Intent sendDocumentIntent(Context context, String phoneNumberOrJid, String emailRecipient,
                                            String subject, String message, Uri attachmentUri, String mimeType) {
        // normalize the phone extension
        if (!TextUtils.isEmpty(phoneNumberOrJid))
            phoneNumberOrJid = phoneNumberOrJid.replace(" ext. ", ";");

        Intent intent = new Intent(Intent.ACTION_SEND);
        if (attachmentUri != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
        } else {
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        if (!TextUtils.isEmpty(emailRecipient))
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailRecipient});
        if (!TextUtils.isEmpty(phoneNumberOrJid))
            intent.putExtra("jid", phoneNumberOrJid.replace("+", "") + "@s.whatsapp.net");
        return Intent.createChooser(intent, null);
    }

    /**
     * Collects one explicit intent per matching app, then offers the first as the chooser target
     * and the rest as extra entries at the top of the chooser. E-mail apps come first, then
     * messaging targets, and a generic share intent is used only if none were found.
     */
    public static Intent sendMessageOrEmailIntent(Context context, String phoneNumberOrJid,
                                                  String emailRecipient, String subject, String message,
                                                  String html, Uri attachmentUri, String mimeType) {
        // normalize the phone extension
        if (!TextUtils.isEmpty(phoneNumberOrJid))
            phoneNumberOrJid = phoneNumberOrJid.replace(" ext. ", ";");
        List<Intent> targetedShareIntents = new ArrayList<>();
        // add email intent[s]
        if (!TextUtils.isEmpty(emailRecipient)) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", emailRecipient, null));
            // E-mail apps are found by who handles mailto, but each one gets an ACTION_SEND aimed
            // at that exact activity, so it can carry the attachment and the subject.
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(emailIntent, 0)) {
                String packageName = info.activityInfo.packageName;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                intent.setPackage(packageName);
                if (attachmentUri != null) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType(mimeType);
                    intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                }
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailRecipient});
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, message);
                // The HTML body is added only when there is also a plain message, so apps that
                // ignore HTML still get the text.
                if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(html))
                    intent.putExtra(Intent.EXTRA_HTML_TEXT, Utils.fromHtml(html));
                targetedShareIntents.add(intent);
            }
        }
        // add message intent[s]
        if (!TextUtils.isEmpty(phoneNumberOrJid)) {
            // Only '+' is removed. For example, "+15551234" becomes "15551234" for the WhatsApp
            // URI and jid.
            String waFormattedJid = phoneNumberOrJid.replace("+", "");
            if (attachmentUri == null) {
                String phoneNumber = Utils.formatPhoneNumber(context,
                        Prefs.getSimCardsDefaultSimSubscriptionId(context), phoneNumberOrJid);
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("smsto", phoneNumber, null));
                for (ResolveInfo info : context.getPackageManager().queryIntentActivities(smsIntent, 0)) {
                    String packageName = info.activityInfo.packageName;
                    // WhatsApp is left out of the SMS list because it gets its own send intent
                    // next.
                    if (!packageName.toLowerCase().contains("whatsapp")) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.fromParts("smsto", phoneNumber, null));
                        intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                        intent.setPackage(packageName);
                        intent.putExtra("sms_body", message);
                        targetedShareIntents.add(intent);
                    }
                }
                Intent waIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("whatsapp://send?phone=" + waFormattedJid +
                                (message != null ? "&text=" + Uri.encode(message) : "")));
                // The WhatsApp intent is added even if WhatsApp is not installed, and it goes to
                // index 0, so it becomes the chooser's main intent ahead of any e-mail apps. As a
                // result, the list is never empty on this path.
                targetedShareIntents.add(0, waIntent);
            } else {
                Intent waIntent = new Intent(Intent.ACTION_SEND);
                waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                waIntent.setType(mimeType);
                waIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                // With an attachment, only WhatsApp packages that accept this MIME type are added,
                // each addressed by jid. No SMS apps are offered here.
                for (ResolveInfo info : context.getPackageManager().queryIntentActivities(waIntent, 0)) {
                    String packageName = info.activityInfo.packageName;
                    if (packageName.toLowerCase().contains("whatsapp")) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                        intent.setPackage(packageName);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setType(mimeType);
                        intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                        intent.putExtra("jid", waFormattedJid + "@s.whatsapp.net");
                        targetedShareIntents.add(intent);
                    }
                }
            }
        }
        // The fallback puts every known extra on one intent, so it still works whichever app the
        // user picks.
        if (targetedShareIntents.isEmpty()) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            if (attachmentUri != null) {
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            }
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(html))
                shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, Utils.fromHtml(html));
            shareIntent.putExtra("sms_body", message);
            if (!TextUtils.isEmpty(emailRecipient))
                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailRecipient});
            targetedShareIntents.add(shareIntent);
        }
        // The first intent is removed and becomes the chooser target, so it does not also appear
        // among the initial intents.
        Intent intent = Intent.createChooser(targetedShareIntents.remove(0), context.getString(R.string.send_using));
        if (!targetedShareIntents.isEmpty()) {
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        }
        return intent;
    }

    /**
     * Returns 0 for null or unparseable input, so a real "0" cannot be told apart from bad input.
     * Double parsing ignores surrounding spaces, so " 7" gives 7.0.
     */
    public static double parseDouble(String value) {
        double result = 0;
        if (value != null) {
            try {
                result = Double.parseDouble(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    /**
     * Returns 0 for null, unparseable or out-of-range input. For example, "12.5", " 7" and
     * "3000000000" all give 0.
     */
    public static int parseInt(String value) {
        int result = 0;
        if (value != null) {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    /**
     * Uses the same rules as parseInt, with a long range. Decimals and surrounding spaces give 0.
     */
    public static long parseLong(String value) {
        long result = 0;
        if (value != null) {
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public interface OnOpenUrlComplete {
        void onOpenUrlComplete(String content);
    }

    /**
     * AsyncTask.execute must be called on the main thread, and the callback runs there as well.
     */
    public static void openUrlAsync(URL url, OnOpenUrlComplete onOpenUrlComplete) {
        OpenUrlAsyncTask openUrlAsyncTask = new OpenUrlAsyncTask(url, onOpenUrlComplete);
        openUrlAsyncTask.execute();
    }

    private static class OpenUrlAsyncTask extends AsyncTask<Void, Void, String> {
        OnOpenUrlComplete onOpenUrlComplete;
        URL url;

        public OpenUrlAsyncTask(URL url, OnOpenUrlComplete onOpenUrlComplete) {
            this.onOpenUrlComplete = onOpenUrlComplete;
            this.url = url;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(url.openStream()))) {
                String strTemp = "";
                StringBuilder sb = new StringBuilder();
                while (null != (strTemp = br.readLine()))
                    sb.append(strTemp);
                br.close();
                result = sb.toString();
            } catch (Exception ignored) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            // The callback is called even on failure, with a null result, so it must handle null.
            onOpenUrlComplete.onOpenUrlComplete(s);
        }
    }

    /**
     * Three-button dialog for unsaved changes. Save and discard run the matching Runnable if one
     * is set, while cancel and back do nothing. The fields are read at click time, so a setter
     * called after show still applies until a button is pressed.
     */
    public static class DialogAskIfSaveChanges {
        private Runnable onSaveChanges, onDiscardChanges;

        public DialogAskIfSaveChanges show(final Context context) {
            new AlertDialog.Builder(context)
                    .setIcon(R.drawable.alert)
                    .setTitle(R.string.save_changes)
                    .setCancelable(true)
                    .setPositiveButton(R.string.save_changes_action, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (onSaveChanges != null)
                                onSaveChanges.run();
                        }
                    })
                    .setNegativeButton(R.string.discard_changes_action, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (onDiscardChanges != null)
                                onDiscardChanges.run();
                        }
                    })
                    .setNeutralButton(android.R.string.cancel, null)
                    .show();
            return this;
        }

        public DialogAskIfSaveChanges setOnDiscardChanges(Runnable onDiscardChanges) {
            this.onDiscardChanges = onDiscardChanges;
            return this;
        }

        public DialogAskIfSaveChanges setOnSaveChanges(Runnable onSaveChanges) {
            this.onSaveChanges = onSaveChanges;
            return this;
        }
    }

    public static boolean endCall(Context context) {
        // From Android P on, the public TelecomManager call is used, which needs
        // ANSWER_PHONE_CALLS. Without that permission nothing is ended and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                // True is returned once the call is made, whatever endCall itself reports.
                telecomManager.endCall();
                return true;
            } else {
                return false;
            }
        } else {
            try {
                // Load the telephony interface class
                Class<?> mITelephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
                // Get the interface's class definition
                Class<?> mITelephonyStub = mITelephonyClass.getClasses()[0];
                // Get the 'service manager' class definition
                Class<?> mServiceManagerClass = Class.forName("android.os.ServiceManager");
                // Get the service manager system service method reference
                java.lang.reflect.Method getServiceMethod = mServiceManagerClass.getMethod("getService", String.class);
                // Get the service manager native class definition
                Class<?> mServiceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
                // Get the service manager native inner interface definition
                Method asInterfaceMethod = mServiceManagerNativeClass.getMethod("asInterface", IBinder.class);
                // Create a new instance of the service manager native generic binder.
                // Use the system service manager to obtain a reference to the phone sub-system native
                // generic binder
                IBinder phoneServiceBinder = (IBinder) getServiceMethod.invoke(asInterfaceMethod.invoke(null, new Binder() {{
                            attachInterface(null, "fake");
                        }}), Context.TELEPHONY_SERVICE);
                // Get the telephony interface definition
                Method asInterfaceTelephonyMethod = mITelephonyStub.getMethod("asInterface", IBinder.class);
                // Obtain ITelephony lib access
                Object mITelephony = asInterfaceTelephonyMethod.invoke(null, phoneServiceBinder);
                // Get the ITelephony call end method definition
                Method endCallingMethod = mITelephonyClass.getMethod("endCall");
                // End the call
                endCallingMethod.invoke(mITelephony);
                // True means the reflective call finished without throwing. Any missing class,
                // missing method or permission error instead prints the stack trace and returns
                // false.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
