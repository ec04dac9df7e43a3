/*
 * Models a customer stored in a local SQLite database reached through DbHelper, and builds one
 * from a device contact, a JSON object or a joined cursor row. A Customer whose id is 0 is
 * unsaved: addData and setLabels keep changes in its in-memory data and labels lists, and the
 * instance setters only change fields. Once id is positive, each setter writes straight to the
 * customers, data, labels_to_customers or events table and then updates its field. toJson and
 * fromJson form a pair: toJson writes header fields, the chosen data rows and labels by name and
 * color, and fromJson reads that shape back into a new unsaved customer. Static setters work on a
 * bare customer id, and Parcelable support carries only the scalar fields between components.
 */
package com.tormetia.leader.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances read from a cursor also carry a summary of the customer's latest events, taken from
 * joined columns; no method here writes those summary fields back to the database.
 */
public class Customer implements Parcelable {
    /**
     * Android looks up this field by name when rebuilding a Customer from a Parcel, so it must
     * stay public, static and named CREATOR.
     */
    public static final Creator<Customer> CREATOR = new Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel parcel) {
            return new Customer(parcel);
        }

        @Override
        public Customer[] newArray(int size) {
            return new Customer[size];
        }
    };

    /**
     * Status strings are stored unchanged in the status column; STATUS_LEAD combined with an
     * automatic source is what makes isNewLead true in the cursor constructor.
     */
    public static final String STATUS_LEAD = "lead";
    public static final String STATUS_NOT_CUSTOMER = "notCustomer";
    public static final String STATUS_CUSTOMER = "customer";
    public static final String STATUS_HIDDEN = "hidden";

    /**
     * Source values record how a customer came to exist; toJson always writes SOURCE_IMPORT, and
     * only SOURCE_AUTO and SOURCE_AUTO_IMPORT can make isNewLead true.
     */
    public static final String SOURCE_AUTO = "auto";
    public static final String SOURCE_AUTO_IMPORT = "autoImport";
    public static final String SOURCE_MANUAL = "manual";
    public static final String SOURCE_IMPORT = "import";

    /**
     * Database row id; 0 means not yet stored, which sends addData, setLabels and the instance
     * setters to memory only.
     */
    private long id = 0;
    private String source = "";
    private String name = "";
    private String company = "";
    private String notes = "";
    private String status = "";
    /**
     * Mirrors whether the row's archive_date column holds a value, not the value itself.
     */
    private boolean archived = false;
    private boolean favorite = false;
    /**
     * Defaults to the construction time; the cursor constructor replaces it with create_date, and
     * a Parcel can restore it as null when -1 was written.
     */
    private Date createDate = new Date();
    /**
     * Computed once in the cursor constructor and carried through parcels; later setSource or
     * setStatus calls do not recompute it.
     */
    public boolean isNewLead = false;

    /**
     * -1 means the row had no such event; idOfLatestMissedCallEvent is the event id that
     * clearMissedCall rewrites.
     */
    private long idOfLatestEvent = -1;
    private long idOfLatestDoneCallEvent = -1;
    private long idOfLatestMissedCallEvent = -1;
    /**
     * Set only when the cursor row has a latest event; otherwise it stays null, as does
     * latestEventType.
     */
    public Date latestEventTimestamp = null;
    public String latestEventType = null;
    private long latestEventDuration = 0;
    private String latestEventData = null;

    /**
     * Hold labels and data for an unsaved customer; once id is set, getLabels and getData read the
     * tables instead of these lists.
     */
    private ArrayList<Label> labels = new ArrayList<>();
    private ArrayList<Data> data = new ArrayList<>();

    /**
     * Builds an unsaved Customer (id 0) from a device contact, so every addData call below appends
     * to the in-memory data list instead of inserting rows. The first query reads only the display
     * name; the second reads every data row of the contact and sorts each one by its mime type.
     */
    public static Customer fromContact(Context context, long contactRef, String source, String status) {
        Customer customer = new Customer(source, status, "", "");
        // Selects the one contact whose _ID equals contactRef; if none matches, name keeps the
        // empty string set by the constructor.
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME
                },
                ContactsContract.Contacts._ID + " =?",
                new String[]{String.valueOf(contactRef)},
                null
        );
        if (cursor != null && cursor.moveToFirst()) {
            customer.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }
        if (cursor != null) cursor.close();

        // Removes one fixed character sequence wherever it occurs in the name; the emptiness check
        // also keeps replace from running on a null display name.
        if (!TextUtils.isEmpty(customer.name)) {
            customer.name = customer.name.replace("\ud83d\udcca", "");
        }

        // The entity directory returns one row per data item across all raw contacts joined into
        // this contact, so the same phone or email can appear several times.
        Uri baseUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactRef);
        Uri uriEntities = Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);
        cursor = context.getContentResolver().query(
                uriEntities,
                new String[]{
                        ContactsContract.Contacts.Entity.RAW_CONTACT_ID,
                        ContactsContract.Contacts.Entity.MIMETYPE,
                        ContactsContract.Contacts.Entity.DATA1,
                        ContactsContract.Contacts.Entity.DATA2,
                        ContactsContract.Contacts.Entity.DATA3,
                        ContactsContract.Contacts.Entity.DATA4,
                        ContactsContract.Contacts.Entity.DATA5,
                        ContactsContract.Contacts.Entity.DATA6,
                        ContactsContract.Contacts.Entity.DATA7,
                        ContactsContract.Contacts.Entity.DATA8,
                        ContactsContract.Contacts.Entity.DATA9,
                        ContactsContract.Contacts.Entity.DATA10,
                        ContactsContract.Contacts.Entity.DATA11,
                        ContactsContract.Contacts.Entity.DATA12,
                        ContactsContract.Contacts.Entity.DATA13,
                        ContactsContract.Contacts.Entity.DATA14,
                        ContactsContract.Contacts.Entity.DATA15
                }, null, null, null
        );
        // Organization and note rows overwrite these on each match, so when a contact has several
        // such rows the last one read wins.
        String organization = null;
        String department = null;
        String jobTitle = null;
        String office = null;
        String notes = null;
        if (cursor != null) {
            // Keys already added, used to drop duplicates; phones are keyed by their E.164 form,
            // so two spellings of one number collapse into a single entry.
            HashMap<String, Boolean> phones = new HashMap<>();
            HashMap<String, Boolean> emails = new HashMap<>();
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String mime = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.MIMETYPE));
                if (mime != null) {
                    String dt;
                    int typePre;
                    String label;

                    switch (mime) {
                        case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                            // DATA1, DATA4, DATA5 and DATA6 of an organization row are the
                            // company, department, job title and office location columns.
                            organization = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA1));
                            department = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA4));
                            jobTitle = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA5));
                            office = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA6));
                            break;
                        case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                            notes = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA1));
                            break;
                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                            dt = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA1));
                            if (!TextUtils.isEmpty(dt)) {
                                // DATA2 holds the numeric type of the item and DATA3 its custom
                                // label text; the same pair is read for email, address and event
                                // rows.
                                typePre = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA2));
                                label = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA3));
                                // DATA4 of a phone row is the number in normalized form; it is
                                // formatted with the default SIM's subscription id, and if that
                                // yields nothing the raw number from DATA1 is formatted instead.
                                String e164 = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA4));
                                e164 = Utils.formatNumberToE164(context, Prefs.getSimCardsDefaultSimSubscriptionId(context), e164);
                                if (TextUtils.isEmpty(e164)) {
                                    e164 = Utils.formatNumberToE164(context, Prefs.getSimCardsDefaultSimSubscriptionId(context), dt);
                                }
                                // An empty or null E.164 result is itself used as a key, so among
                                // numbers that cannot be formatted only the first is kept.
                                if (!phones.containsKey(e164)) {
                                    DataPhoneNumber pn = new DataPhoneNumber(context, false, Prefs.getSimCardsDefaultSimSubscriptionId(context), dt, DataPhoneNumber.typeFromInt(typePre), label, e164);
                                    customer.addData(context, pn);
                                    phones.put(e164, true);
                                }
                            }
                            break;
                        case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                            dt = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA1));
                            if (!TextUtils.isEmpty(dt)) {
                                typePre = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA2));
                                label = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA3));
                                if (!emails.containsKey(dt)) {
                                    DataEmail e = new DataEmail(context, false, dt, DataEmail.typeFromInt(typePre), label);
                                    customer.addData(context, e);
                                    emails.put(dt, true);
                                }
                            }
                            break;
                        case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                            dt = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA1));
                            if (!TextUtils.isEmpty(dt)) {
                                typePre = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA2));
                                label = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA3));
                                // Addresses are not checked for duplicates, so each non-empty
                                // postal row becomes its own DataAddress.
                                customer.addData(context, new DataAddress(context, false, dt, DataAddress.typeFromInt(typePre), label));
                            }
                            break;
                        case ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                            dt = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA1));
                            if (!TextUtils.isEmpty(dt)) {
                                typePre = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA2));
                                label = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DATA3));
                                // A full date such as 2020-03-14 parses with the first pattern. A
                                // date without a year such as --03-14 fails there, is logged, then
                                // parses with the second pattern and has its year field set to 0.
                                // A failed first parse is logged even when the second one
                                // succeeds.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                SimpleDateFormat sdf2 = new SimpleDateFormat("--MM-dd", Locale.US);
                                Date date = null;
                                try {
                                    date = sdf.parse(dt);
                                } catch (ParseException e) {
                                    Analytics.logException(context, e);
                                }
                                if (date == null) {
                                    try {
                                        date = sdf2.parse(dt);
                                        if (date != null) {
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTime(date);
                                            cal.set(Calendar.YEAR, 0);
                                            date = cal.getTime();
                                        }
                                    } catch (ParseException e) {
                                        Analytics.logException(context, e);
                                    }
                                }
                                // When neither pattern matches, date stays null and the event row
                                // is dropped after both failures are logged.
                                if (date != null) {
                                    customer.addData(context, new DataEvent(context, date, DataEvent.typeFromInt(typePre), label));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();

        // company starts as the empty string from the constructor, so the first non-empty part is
        // added without a separator. Example: organization "Alpha", department "Sales", job title
        // "Manager" and office "Floor 3" give "Alpha, Sales, Manager" followed by a newline and
        // "Floor 3".
        if (!TextUtils.isEmpty(organization)) {
            customer.company += organization;
        }
        if (!TextUtils.isEmpty(department)) {
            customer.company += (TextUtils.isEmpty(customer.company) ? "" : ", ") + department;
        }
        if (!TextUtils.isEmpty(jobTitle)) {
            customer.company += (TextUtils.isEmpty(customer.company) ? "" : ", ") + jobTitle;
        }
        if (!TextUtils.isEmpty(office)) {
            customer.company += (TextUtils.isEmpty(customer.company) ? "" : "\n") + office;
        }

        // Line breaks become "<br>" plus a newline so the note keeps its lines once stored as
        // HTML; "a\nb" becomes "a<br>\nb". customer.notes is still empty at this point, so the
        // result is just the converted note, then passed through Utils.fixHtml.
        if (!TextUtils.isEmpty(notes)) {
            notes = notes.replace("\n", "<br>\n");
            customer.notes += (TextUtils.isEmpty(customer.notes) ? "" : "<br>\n") + notes;
            customer.notes = Utils.fixHtml(customer.notes);
        }

        return customer;
    }

    /**
     * Reads the shape written by toJson. source and status are required: if either is missing,
     * getString throws, the exception is logged and null is returned. A JSONException later, in a
     * data or label entry, is also logged, but then the partly filled customer is returned, since
     * it was already assigned.
     */
    public static Customer fromJson(Context context, JSONObject jsonObject, boolean updateLabels) {
        Customer customer = null;
        try {
            String source = jsonObject.getString("source");
            String status = jsonObject.getString("status");
            String name = jsonObject.optString("name");
            String company = jsonObject.optString("company");
            // The new customer has id 0, so the addData and setLabels calls below only fill its
            // in-memory lists.
            customer = new Customer(source, status, name, company);
            customer.notes = jsonObject.optString("notes");

            JSONArray data = jsonObject.optJSONArray("data");
            if (data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject mt = data.getJSONObject(i);
                    // Data.fromMimeType picks the object from the mime type string, and the four
                    // generic data columns are copied without parsing; optInt yields 0 for a
                    // missing flag, so isPrimary defaults to false.
                    Data d = Data.fromMimeType(mt.optString("data_mimetype"));
                    d.isPrimary = mt.optInt("data_is_primary") != 0;
                    d.data1 = mt.optString("data_data1");
                    d.data2 = mt.optString("data_data2");
                    d.data3 = mt.optString("data_data3");
                    d.data4 = mt.optString("data_data4");
                    customer.addData(context, d);
                }
            }

            // Labels are matched by name against all stored labels, so an import reuses an
            // existing label even when the JSON colors differ; an unknown name gets one new Label
            // that later entries with the same name share.
            if (updateLabels) {
                JSONArray labels = jsonObject.optJSONArray("labels");
                if (labels != null && labels.length() > 0) {
                    HashMap<String, Label> labelsByName = new HashMap<>();
                    for (Label label : Label.getLabels(context)) {
                        labelsByName.put(label.name, label);
                    }
                    ArrayList<Label> labelList = new ArrayList<>();
                    for (int i = 0; i < labels.length(); i++) {
                        JSONObject label = labels.getJSONObject(i);
                        String labelName = label.getString("labels_name");
                        int labelFgColor = label.getInt("labels_color_fg");
                        int labelBgColor = label.getInt("labels_color_bg");
                        Label l = labelsByName.get(labelName);
                        if (l == null) {
                            l = new Label(labelName, labelBgColor, labelFgColor);
                            labelsByName.put(labelName, l);
                        }
                        labelList.add(l);
                    }
                    // Because id is 0, setLabels only stores the list; new labels, whose id is
                    // still 0, are not inserted here.
                    customer.setLabels(context, labelList);
                }
            }
        } catch (JSONException e) {
            Analytics.logException(context, e);
        }
        return customer;
    }

    /**
     * Serializes the customer at the current position of headersCursor, which the caller must have
     * moved to a row exposing x_customer_id, name, company, notes and status columns. The flags
     * choose which data mime types go into "data" and whether notes and labels are included; the
     * cursor's position is left unchanged.
     */
    public static JSONObject toJson(Context context, Cursor headersCursor, boolean phones, boolean emails, boolean addresses, boolean events, boolean notes, boolean withLabels) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        JSONObject jo = new JSONObject();
        try {
            long customerRef = headersCursor.getLong(headersCursor.getColumnIndex("x_customer_id"));

            // The stored source is not exported; every object says SOURCE_IMPORT, so reloading it
            // through fromJson yields an imported customer.
            jo.put("source", Customer.SOURCE_IMPORT);
            jo.put("name", headersCursor.getString(headersCursor.getColumnIndex("name")));
            jo.put("company", headersCursor.getString(headersCursor.getColumnIndex("company")));
            if (notes) jo.put("notes", headersCursor.getString(headersCursor.getColumnIndex("notes")));
            jo.put("status", headersCursor.getString(headersCursor.getColumnIndex("status")));

            // All data rows of the customer are loaded and then filtered in Java by the flags
            // below; rows of any other mime type are skipped.
            Cursor cursor = db.rawQuery("SELECT * FROM data WHERE data_customer_id = ?", new String[]{String.valueOf(customerRef)});
            JSONArray ja = new JSONArray();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String mime = cursor.getString(cursor.getColumnIndex("data_mimetype"));
                // Example: with only phones true, just phone rows reach the array; the "data" key
                // is always written, holding an empty array when nothing matches.
                if ((phones && "com.tormetia.leader.item/phone".equals(mime)) ||
                        (emails && "com.tormetia.leader.item/email".equals(mime)) ||
                        (events && "com.tormetia.leader.item/contact_event".equals(mime)) ||
                        (addresses && "com.tormetia.leader.item/address".equals(mime))) {
                    JSONObject mt = new JSONObject();
                    mt.put("data_mimetype", mime);
                    mt.put("data_is_primary", cursor.getInt(cursor.getColumnIndex("data_is_primary")));
                    mt.put("data_data1", cursor.getString(cursor.getColumnIndex("data_data1")));
                    mt.put("data_data2", cursor.getString(cursor.getColumnIndex("data_data2")));
                    mt.put("data_data3", cursor.getString(cursor.getColumnIndex("data_data3")));
                    mt.put("data_data4", cursor.getString(cursor.getColumnIndex("data_data4")));
                    ja.put(mt);
                }
                cursor.moveToNext();
            }
            jo.put("data", ja);
            cursor.close();

            if (withLabels) {
                // Only each label's name and colors are exported, not its id, because fromJson
                // matches labels back by name.
                cursor = db.rawQuery("SELECT * FROM labels_to_customers INNER JOIN labels ON labels_to_customers_label_id = _id WHERE labels_to_customers_customer_id=?", new String[]{String.valueOf(customerRef)});
                ja = new JSONArray();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    JSONObject labelObj = new JSONObject();
                    labelObj.put("labels_name", cursor.getString(cursor.getColumnIndex("labels_name")));
                    labelObj.put("labels_color_bg", cursor.getInt(cursor.getColumnIndex("labels_color_bg")));
                    labelObj.put("labels_color_fg", cursor.getInt(cursor.getColumnIndex("labels_color_fg")));
                    ja.put(labelObj);
                    cursor.moveToNext();
                }
                jo.put("labels", ja);
                cursor.close();
            }
        } catch (JSONException e) {
            // On a JSONException the object is returned holding whatever keys were put before the
            // failure.
            Analytics.logException(context, e);
        }
        return jo;
    }

    /**
     * Returns the stored HTML notes converted to plain text by Utils.fromHtml; getNotesHtml
     * returns the raw HTML.
     */
    public String getNotesString() {
        return Utils.fromHtml(notes).toString();
    }

    /**
     * Creates an unsaved customer with id 0 and empty notes; a null name or company becomes an
     * empty string, which fromContact relies on when appending, while source and status are kept
     * as given.
     */
    public Customer(String source, String status, String name, String company) {
        this.source = source;
        this.status = status;
        this.name = name == null ? "" : name;
        this.company = company == null ? "" : company;
    }

    /**
     * Expects a joined row with customer columns, x_customer_id for the customer's id and the
     * latest-event columns; archived is true whenever archive_date holds any value.
     */
    public Customer(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("x_customer_id"));
        source = cursor.getString(cursor.getColumnIndex("source"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        company = cursor.getString(cursor.getColumnIndex("company"));
        notes = cursor.getString(cursor.getColumnIndex("notes"));
        status = cursor.getString(cursor.getColumnIndex("status"));
        archived = !cursor.isNull(cursor.getColumnIndex("archive_date"));
        favorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) != 0;
        createDate = new Date(cursor.getLong(cursor.getColumnIndex("create_date")));

        // Event details are read only when the row has a latest event; otherwise the fields keep
        // their defaults of -1, null and 0.
        if (!cursor.isNull(cursor.getColumnIndex("id_of_latest_event"))) {
            idOfLatestEvent = cursor.getLong(cursor.getColumnIndex("id_of_latest_event"));
            latestEventTimestamp = new Date(cursor.getLong(cursor.getColumnIndex("event_timestamp")));
            latestEventType = cursor.getString(cursor.getColumnIndex("event_type"));
            latestEventDuration = cursor.getLong(cursor.getColumnIndex("event_duration"));
            latestEventData = cursor.getString(cursor.getColumnIndex("event_data1"));
        }

        if (!cursor.isNull(cursor.getColumnIndex("id_of_latest_done_event"))) {
            idOfLatestDoneCallEvent = cursor.getLong(cursor.getColumnIndex("id_of_latest_done_event"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("id_of_latest_missed_call_event"))) {
            idOfLatestMissedCallEvent = cursor.getLong(cursor.getColumnIndex("id_of_latest_missed_call_event"));
        }

        // Example: source auto, status lead and no done event gives true; the same row with a done
        // event id, or with source manual, gives false.
        isNewLead = cursor.isNull(cursor.getColumnIndex("id_of_latest_done_event")) &&
                (TextUtils.equals(source, SOURCE_AUTO) || TextUtils.equals(source, SOURCE_AUTO_IMPORT)) &&
                TextUtils.equals(status, STATUS_LEAD);
    }

    /**
     * Reads in the order writeToParcel writes; a stored -1 for either date becomes null.
     */
    private Customer(Parcel parcel) {
        id = parcel.readLong();
        source = parcel.readString();
        name = parcel.readString();
        company = parcel.readString();
        notes = parcel.readString();
        parcel.readLong(); // unused slot
        isNewLead = parcel.readInt() != 0;
        long l = parcel.readLong();
        createDate = l != -1 ? new Date(l) : null;
        status = parcel.readString();
        archived = parcel.readInt() != 0;
        favorite = parcel.readInt() != 0;
        idOfLatestEvent = parcel.readLong();
        idOfLatestDoneCallEvent = parcel.readLong();
        idOfLatestMissedCallEvent = parcel.readLong();
        l = parcel.readLong();
        latestEventTimestamp = l != -1 ? new Date(l) : null;
        latestEventType = parcel.readString();
        latestEventDuration = parcel.readLong();
        latestEventData = parcel.readString();
    }

    /**
     * Each instance setter returns early when the value is unchanged, otherwise writes the
     * database through the static setter and then updates the field; for id 0 the static setter
     * writes nothing, so only the field changes.
     */
    public void setSource(Context context, String source) {
        if (TextUtils.equals(this.source, source)) return;
        setSource(context, id, source);
        this.source = source;
    }

    public void setName(Context context, String name) {
        if (TextUtils.equals(this.name, name)) return;
        setName(context, id, name);
        this.name = name;
    }

    public void setCompany(Context context, String company) {
        if (TextUtils.equals(this.company, company)) return;
        setCompany(context, id, company);
        this.company = company;
    }

    public void setNotesHtml(Context context, String notes) {
        if (TextUtils.equals(this.notes, notes)) return;
        setNotesHtml(context, id, notes);
        this.notes = notes;
    }

    /**
     * Adds "<br>" and a newline only when notes already exist: existing "a" plus "b" gives
     * "a<br>\nb", while empty notes give just "b". The result goes through Utils.fixHtml and
     * setNotesHtml, so it is saved only if it differs from the current notes.
     */
    public void appendNotesHtml(Context context, String notes) {
        String n = getNotesHtml();
        if (!TextUtils.isEmpty(n)) {
            n += "<br>\n";
        }
        n += notes;
        setNotesHtml(context, Utils.fixHtml(n));
    }

    /**
     * Unlike name or company changes, a status change also makes the static setter recalculate
     * statistics.
     */
    public void setStatus(Context context, String status) {
        if (TextUtils.equals(this.status, status)) return;
        setStatus(context, id, status);
        this.status = status;
    }

    /**
     * Only the archived flag is compared, so a call that changes isClosed while archived stays the
     * same writes nothing.
     */
    public void setIsArchived(Context context, boolean isArchived, boolean isClosed) {
        if (archived == isArchived) return;
        setIsArchived(context, id, isArchived, isClosed);
        archived = isArchived;
    }

    public void setIsFavorite(Context context, boolean isFavorite) {
        if (favorite == isFavorite) return;
        setIsFavorite(context, id, isFavorite);
        favorite = isFavorite;
    }

    /**
     * The static setters act only on positive ids; for 0 or a negative id nothing is written. The
     * update matches the row by _id, so an id with no row changes nothing.
     */
    public static void setSource(Context context, long customerRef, String source) {
        if (customerRef > 0) {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("source", source);
            db.update("customers", values, BaseColumns._ID + " = ?", new String[]{String.valueOf(customerRef)});
        }
    }

    public static void setName(Context context, long customerRef, String name) {
        if (customerRef > 0) {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", name);
            db.update("customers", values, BaseColumns._ID + " = ?", new String[]{String.valueOf(customerRef)});
        }
    }

    public static void setCompany(Context context, long customerRef, String company) {
        if (customerRef > 0) {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("company", company);
            db.update("customers", values, BaseColumns._ID + " = ?", new String[]{String.valueOf(customerRef)});
        }
    }

    public static void setNotesHtml(Context context, long customerRef, String notesHtml) {
        if (customerRef > 0) {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("notes", notesHtml);
            db.update("customers", values, BaseColumns._ID + " = ?", new String[]{String.valueOf(customerRef)});
        }
    }

    public static void setStatus(Context context, long customerRef, String status) {
        if (customerRef > 0) {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("status", status);
            db.update("customers", values, BaseColumns._ID + " = ?", new String[]{String.valueOf(customerRef)});
            DbHelper.getInstance(context).recalculateStatistics();
        }
    }

    /**
     * Both columns get the same timestamp, and every call sets or clears each of them: archiving
     * without closing stores archive_date and clears close_date.
     */
    public static void setIsArchived(Context context, long customerRef, boolean isArchived, boolean isClosed) {
        if (customerRef > 0) {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            Date d = new Date();
            if (isArchived) {
                values.put("archive_date", d.getTime());
            } else {
                values.putNull("archive_date");
            }
            if (isClosed) {
                values.put("close_date", d.getTime());
            } else {
                values.putNull("close_date");
            }
            db.update("customers", values, BaseColumns._ID + " = ?", new String[]{String.valueOf(customerRef)});
            DbHelper.getInstance(context).recalculateStatistics();
        }
    }

    public static void setIsFavorite(Context context, long customerRef, boolean isFavorite) {
        if (customerRef > 0) {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("is_favorite", isFavorite ? 1 : 0);
            db.update("customers", values, BaseColumns._ID + " = ?", new String[]{String.valueOf(customerRef)});
        }
    }

    /**
     * Marks the latest missed call by renaming its event type to silentMissedCall instead of
     * deleting the row, then recalculates statistics; idOfLatestMissedCallEvent itself is left as
     * loaded.
     */
    public void clearMissedCall(Context context) {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("event_type", "silentMissedCall");
        db.update("events", values, BaseColumns._ID + " = ?", new String[]{String.valueOf(idOfLatestMissedCallEvent)});
        DbHelper.getInstance(context).recalculateStatistics();
    }

    /**
     * Falls back in order: "Ann" with "Alpha" gives "Ann (Alpha)", a name alone gives "Ann", no
     * name gives the company, and with neither it tries the first phone, then the first email, and
     * finally the id as text. The phone and email lookups query the tables by id, even for an
     * unsaved customer.
     */
    public String getDisplayName(Context context) {
        if (!TextUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(company)) {
                return String.format("%s (%s)", name, company);
            } else {
                return name;
            }
        } else {
            if (!TextUtils.isEmpty(company)) {
                return company;
            } else {
                String phoneNumber = getDefaultPhoneNumberForDisplay(context, id);
                if (!TextUtils.isEmpty(phoneNumber)) {
                    return phoneNumber;
                } else {
                    String email = getDefaultEmail(context, id);
                    if (!TextUtils.isEmpty(email)) {
                        return email;
                    } else {
                        return String.valueOf(id);
                    }
                }
            }
        }
    }

    /**
     * Takes the first row in getData's order, so a primary phone wins, then the lowest _id; the
     * cast requires Data.fromCursor to build a DataPhoneNumber for phone rows. Returns null when
     * the customer has no phone.
     */
    public static String getDefaultPhoneNumberForDisplay(Context context, long customerRef) {
        List<Data> phones = getData(context, customerRef, "com.tormetia.leader.item/phone");
        if (phones.size() > 0) {
            DataPhoneNumber phoneNumber = (DataPhoneNumber) phones.get(0);
            return phoneNumber.getPhoneNumberForDisplay();
        }
        return null;
    }

    /**
     * Same choice of phone as getDefaultPhoneNumberForDisplay, but returns its E.164 form.
     */
    public static String getDefaultPhoneNumberE164(Context context, long customerRef) {
        List<Data> phones = getData(context, customerRef, "com.tormetia.leader.item/phone");
        if (phones.size() > 0) {
            DataPhoneNumber phoneNumber = (DataPhoneNumber) phones.get(0);
            return phoneNumber.getPhoneNumberE164();
        }
        return null;
    }

    /**
     * Takes the first email in getData's order, primary first, and returns null when there is
     * none; the cast requires a DataEmail for email rows.
     */
    public static String getDefaultEmail(Context context, long customerRef) {
        List<Data> emails = getData(context, customerRef, "com.tormetia.leader.item/email");
        if (emails.size() > 0) {
            DataEmail email = (DataEmail) emails.get(0);
            return email.getEmail();
        }
        return null;
    }

    /**
     * For a saved customer, reads labels through the link table in labels_display_order, aliasing
     * labels._id as x_label_id so Label.fromCursor has a distinct column for the label id. For an
     * unsaved one it returns the internal list itself, so changes to the result change the
     * customer.
     */
    public List<Label> getLabels(Context context) {
        if (id > 0) {
            SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT *, labels._id AS x_label_id FROM labels_to_customers INNER JOIN labels ON labels_to_customers_label_id = _id WHERE labels_to_customers_customer_id=? ORDER BY labels_display_order", new String[]{String.valueOf(id)});
            ArrayList<Label> labels = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                labels.add(Label.fromCursor(cursor));
            }
            cursor.close();
            return labels;
        } else {
            return labels;
        }
    }

    /**
     * For a saved customer, compares against stored labels: links missing from the new list are
     * deleted, then each new label without an id is inserted and linked if it was not linked
     * before. Example: stored {A, B} and new {B, C} delete the A link, add a C link and leave B
     * alone. Membership uses Label.equals through contains.
     */
    public void setLabels(Context context, List<Label> labels) {
        if (id > 0) {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            List<Label> oldLabels = getLabels(context);
            for (Label label : oldLabels) {
                if (!labels.contains(label)) {
                    db.delete("labels_to_customers", "labels_to_customers_customer_id=? AND labels_to_customers_label_id=?", new String[]{String.valueOf(id), String.valueOf(label.getId())});
                }
            }
            for (Label label : labels) {
                if (label.getId() == 0) {
                    // Inserting first gives the label the id that the new link row needs.
                    label.insert(context);
                }
                if (!oldLabels.contains(label)) {
                    ContentValues values = new ContentValues();
                    values.put("labels_to_customers_customer_id", id);
                    values.put("labels_to_customers_label_id", label.getId());
                    db.insert("labels_to_customers", null, values);
                }
            }
        }
        // The list is copied in both cases, so later changes to the caller's list do not reach
        // this customer.
        this.labels = new ArrayList<>(labels);
    }

    /**
     * Any nonzero id reads the table. For id 0 an empty mime type returns the in-memory list
     * itself, and otherwise a new list holding only the entries whose mimetype matches.
     */
    public List<Data> getData(Context context, String mimeType) {
        if (id != 0) {
            return getData(context, id, mimeType);
        } else {
            if (TextUtils.isEmpty(mimeType)) {
                return data;
            } else {
                ArrayList<Data> res = new ArrayList<>();
                for (Data d : data) {
                    if (TextUtils.equals(d.mimetype, mimeType)) {
                        res.add(d);
                    }
                }
                return res;
            }
        }
    }

    /**
     * Orders primary rows first, then by _id ascending, so index 0 is the default used by the
     * getDefault methods; rows for which Data.fromCursor returns null are left out.
     */
    public static List<Data> getData(Context context, long customerRef, String mimeType) {
        SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
        String query;
        String[] params;
        if (!TextUtils.isEmpty(mimeType)) {
            query = "SELECT * FROM data WHERE data_customer_id = ? AND data_mimetype = ?";
            params = new String[]{String.valueOf(customerRef), mimeType};
        } else {
            query = "SELECT * FROM data WHERE data_customer_id = ?";
            params = new String[]{String.valueOf(customerRef)};
        }
        query += " ORDER BY data_is_primary DESC, _id ASC";

        Cursor cursor = db.rawQuery(query, params);

        ArrayList<Data> data = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            Data d = Data.fromCursor(context, cursor);
            if (d != null) {
                data.add(d);
            }
        }
        cursor.close();

        return data;
    }

    /**
     * A saved customer gets one new data row, and d.id receives the row id from
     * SQLiteDatabase.insert, which is -1 if the insert fails; for an unsaved customer the same
     * object is appended to the in-memory list.
     */
    public void addData(Context context, Data d) {
        if (id > 0) {
            SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("data_customer_id", id);
            values.put("data_mimetype", d.mimetype);
            values.put("data_is_primary", d.isPrimary ? 1 : 0);
            values.put("data_data1", d.data1);
            values.put("data_data2", d.data2);
            values.put("data_data3", d.data3);
            values.put("data_data4", d.data4);
            d.id = db.insert("data", null, values);
        } else {
            data.add(d);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Fields must stay in exactly the order the Parcel constructor reads them. Labels and data
        // are not written, so a Customer rebuilt from a Parcel has empty label and data lists.
        parcel.writeLong(id);
        parcel.writeString(source);
        parcel.writeString(name);
        parcel.writeString(company);
        parcel.writeString(notes);
        parcel.writeLong(0L); // unused slot, skipped by the Parcel constructor
        parcel.writeInt(isNewLead ? 1 : 0);
        // -1 stands in for a null date, and the Parcel constructor turns it back into null;
        // latestEventTimestamp uses the same rule.
        parcel.writeLong(createDate != null ? createDate.getTime() : -1);
        parcel.writeString(status);
        parcel.writeInt(archived ? 1 : 0);
        parcel.writeInt(favorite ? 1 : 0);
        parcel.writeLong(idOfLatestEvent);
        parcel.writeLong(idOfLatestDoneCallEvent);
        parcel.writeLong(idOfLatestMissedCallEvent);
        parcel.writeLong(latestEventTimestamp != null ? latestEventTimestamp.getTime() : -1);
        parcel.writeString(latestEventType);
        parcel.writeLong(latestEventDuration);
        parcel.writeString(latestEventData);
    }

    public String getCompany() {
        return company;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public long getId() {
        return id;
    }

    /**
     * Reflects whether archive_date was set when loaded or through setIsArchived; the archive time
     * itself is not kept on the object.
     */
    public boolean getIsArchived() {
        return archived;
    }

    public boolean getIsFavorite() {
        return favorite;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the notes as stored, in HTML; use getNotesString for plain text.
     */
    public String getNotesHtml() {
        return notes;
    }

    public String getSource() {
        return source;
    }

    public String getStatus() {
        return status;
    }
}
