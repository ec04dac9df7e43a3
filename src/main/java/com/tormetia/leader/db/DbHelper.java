/*
 * Stores and migrates the app's SQLite data: customers with their phone, email and other data
 * rows, call and status events, labels, documents, reminders, personal notes and one business
 * profile. A single DbHelper instance is shared through getInstance; its context is used to read
 * resources, format phone numbers and schedule reminder notifications. Every customer row points
 * at its latest event through id_of_latest_event, and most customer reads INNER JOIN on that
 * pointer, so addCustomer records an "add" event straight away. Writes that change counts start a
 * StatisticsCountTask, which runs nine COUNT queries in the background and passes the results to
 * the registered listeners on the main thread. Call-log import runs in its own AsyncTask, and the
 * mImportingFromCallLog flag lets only one run at a time.
 */
package com.tormetia.leader.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.tormetia.leader.R;
import com.tormetia.leader.managers.NotificationsManager;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.utils.PermissionsManager;
import com.tormetia.leader.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

public class DbHelper extends SQLiteOpenHelper {
	/**
	 * Values stored in events.event_type. insertEventInternal reads the missed, incoming and
	 * outgoing values to decide which latest-event pointer on the customer to move.
	 * clearMissedCalls rewrites missed calls to the silent value, so they drop out of every query
	 * that matches 'missedCall'.
	 */
	public static final String EVENT_TYPE_INCOMING_CALL = "incomingCall";
	public static final String EVENT_TYPE_OUTGOING_CALL = "outgoingCall";
	public static final String EVENT_TYPE_MISSED_CALL = "missedCall";
	public static final String EVENT_TYPE_SILENT_MISSED_CALL = "silentMissedCall";
	public static final String EVENT_TYPE_ADD = "add";
	public static final String EVENT_TYPE_ARCHIVE = "archive";

	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade with the old version. A new schema
	 * step needs an "if (oldVersion < N)" block there and the same change in onCreate, because
	 * fresh installs only run onCreate.
	 */
	private static final int DATABASE_VERSION = 27;
	public static final String DATABASE_NAME = "leader.sqlite";

	/**
	 * importFromCallLog sets this before it starts the import task, and the task's onPostExecute
	 * clears it. While it is true, further import requests report failure at once instead of
	 * starting a second task.
	 */
	boolean mImportingFromCallLog = false;
	/**
	 * Replaced on every later getInstance call, so resource lookups, phone formatting and
	 * NotificationsManager calls use the context most recently passed in.
	 */
	private Context mContext;
	/**
	 * Read by StatisticsCountTask in the background, to skip the queries when the list is empty,
	 * and again on the main thread to deliver the results.
	 */
	private ArrayList<OnStatisticsListener> mStatisticsListeners = new ArrayList<OnStatisticsListener>();
	/**
	 * Shared random source, used only by the helpers that build sample data.
	 */
	private static Random mRandom = new Random();

	private static DbHelper instance = null;
	/**
	 * Private so that instances are made only through getInstance. The database name and version
	 * are fixed here, so every caller opens the same file.
	 */
	private DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	/**
	 * The first call builds the helper. Later calls return the same object and only swap in the
	 * new context.
	 */
	public static DbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DbHelper(context);
		} else {
			instance.mContext = context;
		}
		return instance;
	}

	private boolean isColumnExists(SQLiteDatabase db, String tableName, String columnName) {
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				if (columnName.equalsIgnoreCase(name)) {
					cursor.close();
					return true;
				}
			}
			cursor.close();
		}
		return false;
	}

	private boolean isIndexExists(SQLiteDatabase db, String tableName, String indexName) {
		Cursor cursor = db.rawQuery("PRAGMA index_list(" + tableName + ")", null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				if (indexName.equalsIgnoreCase(name)) {
					cursor.close();
					return true;
				}
			}
			cursor.close();
		}
		return false;
	}

	/**
	 * SQLiteOpenHelper calls onConfigure before onCreate, onUpgrade and onOpen, so foreign keys
	 * are on for the migrations and for every later connection.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		// SQLite ignores REFERENCES and ON DELETE CASCADE unless foreign keys are enabled on the
		// connection. Without this line, deleting a customer would leave its data, events, label
		// links, documents and reminders behind.
		db.setForeignKeyConstraintsEnabled(true);
	}

	/**
	 * Builds the current schema in one pass for a new database, so it must match the state that
	 * onUpgrade reaches. The quotations and quotations_items tables are not created here: they
	 * only exist on databases upgraded from older versions, where step 26 copies them into
	 * documents.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A single-row table. setBusinessProfile updates the existing row or inserts the first
		// one, and getBusinessProfile reads only the first row.
		db.execSQL("CREATE TABLE IF NOT EXISTS businesses ("
				+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
				+ "business_name TEXT NOT NULL DEFAULT '', "
				+ "business_description TEXT NOT NULL DEFAULT '', "
				+ "business_open_hours TEXT NOT NULL DEFAULT '', "
				+ "business_address TEXT NOT NULL DEFAULT '', "
				+ "business_email TEXT NOT NULL DEFAULT '', "
				+ "business_phone TEXT NOT NULL DEFAULT '', "
				+ "business_logo BLOB);"
		);

		// The three id_of_latest_* columns are plain integers without REFERENCES.
		// insertEventInternal keeps them in step with the events table. The "source" and "status"
		// columns hold free text such as 'import', 'lead', 'customer' or 'hidden'.
		db.execSQL("CREATE TABLE IF NOT EXISTS customers ("
				+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
				+ "source TEXT NOT NULL DEFAULT 'auto', "
				+ "name TEXT NOT NULL DEFAULT '', "
				+ "company TEXT NOT NULL DEFAULT '', "
				+ "notes TEXT NOT NULL DEFAULT '', "
				+ "archive_date INTEGER, "
				+ "close_date INTEGER, "
				+ "create_date INTEGER NOT NULL DEFAULT 0, "
				+ "status TEXT NOT NULL DEFAULT 'lead', "
				+ "is_favorite INTEGER NOT NULL DEFAULT 0, "
				+ "id_of_latest_event INTEGER, "
				+ "id_of_latest_missed_call_event INTEGER, "
				+ "id_of_latest_done_event INTEGER);"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS customers_status_idx ON customers(status);");
		db.execSQL("CREATE INDEX IF NOT EXISTS customers_company_idx ON customers(company);");

		// A generic attribute table keyed by mimetype. For phone rows, data_data1 holds the E.164
		// number that findCustomer matches on, data_data2 the type label and data_data4 the
		// display form. The (mimetype, data1) index serves that lookup.
		db.execSQL("CREATE TABLE IF NOT EXISTS data ("
				+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
				+ "data_mimetype TEXT NOT NULL, "
				+ "data_customer_id INTEGER NOT NULL REFERENCES customers(" + BaseColumns._ID + ") ON DELETE CASCADE, "
				+ "data_is_primary INTEGER NOT NULL DEFAULT 0, "
				+ "data_data1 TEXT, "
				+ "data_data2 TEXT, "
				+ "data_data3 TEXT, "
				+ "data_data4 TEXT"
				+ ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS data_customer_id_idx ON data(data_customer_id);");
		db.execSQL("CREATE INDEX IF NOT EXISTS data_mimetype_status_idx ON data(data_mimetype,data_data1);");

		// Every event belongs to one customer and is removed with it. event_timestamp and
		// event_duration are stored in milliseconds, as written by insertEventInternal and the
		// call-log import.
		db.execSQL("CREATE TABLE IF NOT EXISTS events ("
				+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
				+ "event_customer_id INTEGER NOT NULL REFERENCES customers(" + BaseColumns._ID + ") ON DELETE CASCADE, "
				+ "event_type TEXT NOT NULL DEFAULT '', "
				+ "event_data1 TEXT, "
				+ "event_timestamp INTEGER, "
				+ "event_duration INTEGER"
				+ ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS events_customer_id_idx ON events(event_customer_id);");


		// labels_display_order gives the order in which labels are shown. Its own index lets label
		// lists sort on it.
		db.execSQL("CREATE TABLE IF NOT EXISTS labels ("
				+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
				+ "labels_name TEXT NOT NULL, "
				+ "labels_color_bg INTEGER NOT NULL, "
				+ "labels_color_fg INTEGER NOT NULL,"
				+ "labels_display_order INTEGER NOT NULL DEFAULT 0"
				+ ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS labels_display_order_idx ON labels(labels_display_order);");
		// Each row holds a label name from resources, a background colour string and a foreground
		// colour string. Color.parseColor turns the two colour strings into ARGB ints.
		String[][] sampleLabels = new String[][]{
				new String[]{mContext.getString(R.string.sample_label_name_1), "#ff000000", "#ffffffff"},
				new String[]{mContext.getString(R.string.sample_label_name_2), "#ffe6194b", "#ffffffff"},
				new String[]{mContext.getString(R.string.sample_label_name_3), "#ff3cb44b", "#ffffffff"},
				new String[]{mContext.getString(R.string.sample_label_name_5), "#ff0082c8", "#ffffffff"},
				new String[]{mContext.getString(R.string.sample_label_name_6), "#fff58231", "#ffffffff"}
		};
		// The bound of 5 matches the five rows above. displayOrder counts 0 to 4 alongside i, so
		// the sample labels keep the order of the array.
		for (int i = 0, displayOrder = 0; i < 5; i++) {
			String[] values = sampleLabels[i];
			ContentValues labelValues = new ContentValues();
			labelValues.put("labels_name", values[0]);
			labelValues.put("labels_display_order", displayOrder++);
			labelValues.put("labels_color_bg", Color.parseColor(values[1]));
			labelValues.put("labels_color_fg", Color.parseColor(values[2]));
			db.insert("labels", null, labelValues);
		}
		// Links labels to customers. The composite primary key stops the same label from being
		// linked twice to one customer, and deleting either the customer or the label removes the
		// link.
		db.execSQL("CREATE TABLE IF NOT EXISTS labels_to_customers ("
				+ "labels_to_customers_customer_id INTEGER NOT NULL REFERENCES customers(" + BaseColumns._ID + ") ON DELETE CASCADE, "
				+ "labels_to_customers_label_id INTEGER NOT NULL REFERENCES labels(" + BaseColumns._ID + ") ON DELETE CASCADE, "
				+ "PRIMARY KEY (labels_to_customers_customer_id,labels_to_customers_label_id)"
				+ ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS labels_to_customers_customer_id_idx ON labels_to_customers(labels_to_customers_customer_id);");
		db.execSQL("CREATE INDEX IF NOT EXISTS labels_to_customers_label_id_idx ON labels_to_customers(labels_to_customers_label_id);");


		// document_customer_id may be NULL, so a document can exist without a customer. One with a
		// customer is deleted together with that customer.
		db.execSQL("CREATE TABLE IF NOT EXISTS documents ("
				+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
				+ "document_customer_id INTEGER REFERENCES customers(" + BaseColumns._ID + ") ON DELETE CASCADE, "
				+ "document_type TEXT NOT NULL, "
				+ "document_date INTEGER NOT NULL, "
				+ "document_status TEXT NOT NULL, "
				+ "document_number TEXT, "
				+ "document_expire_date INTEGER, "
				+ "document_to TEXT, "
				+ "document_title TEXT, "
				+ "document_content TEXT, "
				+ "document_comments TEXT"
				+ ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS documents_customer_id_idx ON documents(document_customer_id);");
		db.execSQL("CREATE INDEX IF NOT EXISTS documents_type_idx ON documents(document_type);");
		db.execSQL("CREATE INDEX IF NOT EXISTS documents_number_idx ON documents(document_number);");

		// document_item_id holds the owning document's _id, not an id of the item itself. The
		// meaning of data1 to data8 depends on document_item_type: see upgrade step 26 for the
		// 'price_info' and 'price_list_item' layouts.
		db.execSQL("CREATE TABLE IF NOT EXISTS documents_items ("
				+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
				+ "document_item_id INTEGER NOT NULL REFERENCES documents(" + BaseColumns._ID + ") ON DELETE CASCADE, "
				+ "document_item_type TEXT NOT NULL, "
				+ "document_item_order INTEGER NOT NULL, "
				+ "document_item_data1 TEXT, "
				+ "document_item_data2 TEXT, "
				+ "document_item_data3 TEXT, "
				+ "document_item_data4 TEXT, "
				+ "document_item_data5 TEXT, "
				+ "document_item_data6 TEXT, "
				+ "document_item_data7 TEXT, "
				+ "document_item_data8 TEXT" + ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS documents_items_document_id_idx ON documents_items(document_item_id);");

		// Both links are optional. A reminder with a customer or a linked document is removed when
		// that row is deleted, and getRemindersQuery uses LEFT JOINs so that reminders without a
		// customer are still listed.
		db.execSQL("CREATE TABLE IF NOT EXISTS reminders ("
				+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
				+ "reminder_customer_id INTEGER REFERENCES customers(" + BaseColumns._ID + ") ON DELETE CASCADE, "
				+ "reminder_title TEXT NOT NULL, "
				+ "reminder_date INTEGER, "
				+ "reminder_completed INTEGER NOT NULL DEFAULT 0," +
				"reminder_linked_document_id INTEGER REFERENCES documents(" + BaseColumns._ID + ") ON DELETE CASCADE"
				+ ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS reminders_customer_id_idx ON reminders(reminder_customer_id);");
		db.execSQL("CREATE INDEX IF NOT EXISTS reminders_linked_document_id_idx ON reminders(reminder_linked_document_id);");
		db.execSQL("CREATE INDEX IF NOT EXISTS reminders_date_idx ON reminders(reminder_date);");


		// Stand-alone notes that do not belong to any customer, ordered by
		// personal_note_display_order.
		db.execSQL("CREATE TABLE IF NOT EXISTS personal_notes ("
				+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
				+ "personal_note_display_order INTEGER NOT NULL DEFAULT 0,"
				+ "personal_note_text TEXT NOT NULL DEFAULT ''"
				+ ");"
		);
		db.execSQL("CREATE INDEX IF NOT EXISTS personal_notes_display_order_idx ON personal_notes(personal_note_display_order);");
	}

	/**
	 * SQLiteOpenHelper's default onDowngrade throws. This empty override lets an older build open
	 * a newer database and keep its schema unchanged.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Applies every upgrade step above oldVersion in order, so a version 1 database passes through
	 * all of them. Later steps rely on the columns and tables created by earlier ones. Steps that
	 * may meet a partly migrated schema first check with isColumnExists, isIndexExists or IF NOT
	 * EXISTS.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 2) {
			// ALTER TABLE ADD COLUMN with NOT NULL needs a non-NULL default, so existing rows get
			// 0.
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0; ", "customers", "create_date"));
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0; ", "customers", "ignore_until_date"));
		}
		if (oldVersion < 3) {
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT ''; ", "customers", "phone_number_for_display"));
			// Seeds the new display column from the stored phone_number, so every existing row
			// starts with a display value.
			db.execSQL(String.format("UPDATE %s SET %s=%s", "customers", "phone_number_for_display", "phone_number"));
		}
		if (oldVersion < 4) {
			// Version 4 quotation tables use the older, unprefixed column names. Step 11 rebuilds
			// them with prefixed names and foreign keys, and step 26 copies their contents into
			// documents.
			db.execSQL("CREATE TABLE quotations (" + BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, quotation_number TEXT NOT NULL, phone_number TEXT NOT NULL, price_locale TEXT, to_title TEXT, comments TEXT, date INTEGER, expire_date INTEGER, tax_rate DOUBLE, prices_include_tax INTEGER NOT NULL DEFAULT 0);");
			db.execSQL("CREATE INDEX quotations_quotation_number_idx ON quotations(quotation_number);");
			db.execSQL("CREATE INDEX quotations_phone_number_idx ON quotations(phone_number);");
			db.execSQL("CREATE TABLE quotations_items (" + BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, quotation_number INTEGER NOT NULL, description TEXT, price DOUBLE);");
			db.execSQL("CREATE INDEX quotation_entry_quotation_id_idx ON quotations_items(quotation_number);");
		}
		if (oldVersion < 5) {
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT NULL; ", "customers", "email"));
		}
		if (oldVersion < 6) {
			// Customers with a non-zero ignore_until_date become 'notCustomer' and the rest become
			// 'customer', so every existing row gets a status.
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT NULL; ", "customers", "status"));
			db.execSQL("CREATE INDEX customers_status_idx ON customers(status);");
			db.execSQL(String.format("UPDATE %s SET %s = '%s' WHERE %s != 0", "customers", "status", "notCustomer", "ignore_until_date"));
			db.execSQL(String.format("UPDATE %s SET %s = '%s' WHERE %s == 0", "customers", "status", "customer", "ignore_until_date"));
		}
		if (oldVersion < 7) {
			// Gives any status still NULL after step 6 the value 'notCustomer'.
			db.execSQL(String.format("UPDATE %s SET %s = '%s' WHERE %s IS NULL", "customers", "status", "notCustomer", "status"));
		}
		if (oldVersion < 8) {
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER; ", "customers", "id_of_latest_event"));
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT; ", "customers", "source"));
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT; ", "events", "data"));

			// latest event is the newer of the latest done event and the latest missed call event
			db.execSQL(String.format("UPDATE %1$s SET " +
					"%2$s = CASE " +
					"WHEN %3$s IS NOT NULL AND %4$s IS NOT NULL AND %3$s > %4$s THEN %3$s " +
					"WHEN %3$s IS NOT NULL AND %4$s IS NOT NULL AND %4$s > %3$s THEN %4$s " +
					"WHEN %3$s IS NOT NULL THEN %3$s " +
					"WHEN %4$s IS NOT NULL THEN %4$s " +
					"ELSE NULL " +
					"END", "customers", "id_of_latest_event", "id_of_latest_done_event", "id_of_latest_missed_call_event"
			));
			// Marks every customer that already existed as imported, because the new source column
			// starts empty.
			db.execSQL(String.format("UPDATE %s SET %s = '%s';", "customers", "source", "import"));
		}
		if (oldVersion < 9) {
			// Any status still NULL is set to 'lead'.
			db.execSQL(String.format("UPDATE %1$s SET %2$s = '%3$s' WHERE %2$s IS NULL", "customers", "status", "lead"));
		}
		// Events and quotations were linked to customers by phone number. This step adds a
		// customer_id column to each and fills it from the matching customer.
		if (oldVersion < 10) {
			if (!isColumnExists(db, "events", "customer_id")) {
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT -1; ", "events", "customer_id"));
			}
			// With the format arguments filled in, this reads "DELETE FROM events WHERE _id IN
			// (SELECT B._id FROM events B LEFT JOIN customers A ON B.phone_number = A.phone_number
			// WHERE A.phone_number IS NULL)". It deletes events whose number matches no customer.
			// The fourth argument is not referenced.
			db.execSQL(String.format(
					"DELETE FROM %1$s WHERE %2$s IN (SELECT B.%2$s FROM %1$s B LEFT JOIN %3$s A ON B.%5$s = A.%6$s WHERE A.%6$s IS NULL); ",
					"events", "_id", "customers", "_id", "phone_number", "phone_number"
			));
			// A correlated subquery copies the matching customer's _id into each remaining event.
			// Running the delete first means every event left here has a matching customer.
			db.execSQL(String.format(
					"UPDATE %1$s SET %2$s = (SELECT %3$s FROM %4$s WHERE %4$s.%5$s = %1$s.%6$s); ",
					"events", "customer_id", "_id", "customers", "phone_number", "phone_number"
			));
			if (!isIndexExists(db, "events", "events_customer_id_idx"))
				db.execSQL("CREATE INDEX events_customer_id_idx ON events(customer_id);");
			if (!isColumnExists(db, "quotations", "customer_id")) {
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT -1; ", "quotations", "customer_id"));
			}
			// Does for quotations what the two statements above do for events: first remove
			// quotations without a matching customer, then copy in the customer's id.
			db.execSQL(String.format(
					"DELETE FROM %1$s WHERE %2$s IN (SELECT B.%2$s FROM %1$s B LEFT JOIN %3$s A ON B.%5$s = A.%6$s WHERE A.%6$s IS NULL); ",
					"quotations", "_id", "customers", "_id", "phone_number", "phone_number"
			));
			db.execSQL(String.format(
					"UPDATE %1$s SET %2$s = (SELECT %3$s FROM %4$s WHERE %4$s.%5$s = %1$s.%6$s); ",
					"quotations", "customer_id", "_id", "customers", "phone_number", "phone_number"
			));
			if (!isIndexExists(db, "quotations", "quotations_customer_id_idx"))
				db.execSQL("CREATE INDEX quotations_customer_id_idx ON quotations(customer_id);");
		}
		// Rebuilds customers, events, quotations and quotations_items with prefixed column names
		// and NOT NULL foreign keys, and moves phone and email into the new data table. The three
		// orphan deletes come first so that, with foreign keys enabled, each copied child row has
		// an existing parent.
		if (oldVersion < 11) {
			// Filled in, this reads "... FROM events B LEFT JOIN customers A ON B.customer_id =
			// A._id WHERE A._id IS NULL", removing events that point at a customer id that no
			// longer exists.
			db.execSQL(String.format("DELETE FROM %1$s WHERE %2$s IN (SELECT B.%2$s FROM %1$s B LEFT JOIN %3$s A ON B.%5$s = A.%6$s WHERE A.%6$s IS NULL); ",
					"events", "_id", "customers", "_id", "customer_id", "_id"
			));
			db.execSQL(String.format("DELETE FROM %1$s WHERE %2$s IN (SELECT B.%2$s FROM %1$s B LEFT JOIN %3$s A ON B.%5$s = A.%6$s WHERE A.%6$s IS NULL); ",
					"quotations", "_id", "customers", "_id", "customer_id", "_id"
			));
			// In quotations_items, the quotation_number column holds the owning quotation's _id,
			// so orphans are found by joining it to quotations._id.
			db.execSQL(String.format("DELETE FROM %1$s WHERE %2$s IN (SELECT B.%2$s FROM %1$s B LEFT JOIN %3$s A ON B.%5$s = A.%6$s WHERE A.%6$s IS NULL); ",
					"quotations_items", "_id", "quotations", "_id", "quotation_number", "_id"
			));



			// SQLite's ALTER TABLE cannot change constraints or drop columns. Each table is
			// therefore renamed to a *_temp copy, recreated with the new layout, filled from the
			// copy, and the copy is dropped afterwards.
			db.execSQL("ALTER TABLE customers RENAME TO customers_temp;");
			db.execSQL("CREATE TABLE IF NOT EXISTS customers ("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
					+ "source TEXT NOT NULL DEFAULT 'auto', "
					+ "name TEXT NOT NULL DEFAULT '', "
					+ "notes TEXT NOT NULL DEFAULT '', "
					+ "reminder_date INTEGER, "
					+ "reminder_message TEXT NOT NULL DEFAULT '', "
					+ "archive_date INTEGER, "
					+ "close_date INTEGER, "
					+ "create_date INTEGER NOT NULL DEFAULT 0, "
					+ "status TEXT NOT NULL DEFAULT 'lead', "
					+ "is_favorite INTEGER NOT NULL DEFAULT 0, "
					+ "id_of_latest_event INTEGER, "
					+ "id_of_latest_missed_call_event INTEGER, "
					+ "id_of_latest_done_event INTEGER);"
			);
			// Reads the camelCase reminderDate and reminderMessage columns from the old table into
			// reminder_date and reminder_message. IFNULL turns NULLs into '' so that the NOT NULL
			// text columns accept them.
			db.execSQL("INSERT INTO customers(_id,source,name,notes,reminder_date,reminder_message,archive_date,close_date,create_date,status,is_favorite,id_of_latest_event,id_of_latest_missed_call_event,id_of_latest_done_event) SELECT _id,IFNULL(source,'') AS source,IFNULL(name,'') AS name,IFNULL(notes,'') AS notes,reminderDate,IFNULL(reminderMessage,'') AS reminderMessage,archive_date,close_date,create_date,status,is_favorite,id_of_latest_event,id_of_latest_missed_call_event,id_of_latest_done_event FROM customers_temp");


			// Created here for databases upgraded from before version 11. onCreate builds the same
			// table for new databases.
			db.execSQL("CREATE TABLE IF NOT EXISTS data ("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
					+ "data_mimetype TEXT NOT NULL, "
					+ "data_customer_id INTEGER NOT NULL REFERENCES customers(" + BaseColumns._ID + ") ON DELETE CASCADE, "
					+ "data_is_primary INTEGER NOT NULL DEFAULT 0, "
					+ "data_data1 TEXT, "
					+ "data_data2 TEXT, "
					+ "data_data3 TEXT, "
					+ "data_data4 TEXT"
					+ ");"
			);
			// Each non-empty phone_number becomes a primary phone row: data1 is the stored number,
			// data2 'mobile', data3 '' and data4 the display form kept since step 3.
			db.execSQL("INSERT INTO data(data_mimetype,data_customer_id,data_is_primary,data_data1,data_data2,data_data3,data_data4) SELECT "
					+ "'com.tormetia.leader.item/phone',_id,1,phone_number,'mobile','',phone_number_for_display "
					+ "FROM customers_temp WHERE phone_number IS NOT NULL AND phone_number != '';"
			);
			// Each non-empty email becomes a primary email row with type 'home'. data_data4 is not
			// set, so it stays NULL.
			db.execSQL("INSERT INTO data(data_mimetype,data_customer_id,data_is_primary,data_data1,data_data2,data_data3) SELECT "
					+ "'com.tormetia.leader.item/email',_id,1,email,'home','' "
					+ "FROM customers_temp WHERE email IS NOT NULL AND email != '';"
			);


			db.execSQL("ALTER TABLE events RENAME TO events_temp;");
			db.execSQL("CREATE TABLE IF NOT EXISTS events ("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
					+ "event_customer_id INTEGER NOT NULL REFERENCES customers(" + BaseColumns._ID + ") ON DELETE CASCADE, "
					+ "event_type TEXT NOT NULL DEFAULT '', "
					+ "event_data1 TEXT, "
					+ "event_timestamp INTEGER, "
					+ "event_duration INTEGER"
					+ ");"
			);
			// Keeps each event's _id, so the customers' id_of_latest_* pointers still match after
			// the rebuild. The old data, timestamp and duration columns map to the prefixed names.
			db.execSQL("INSERT INTO events(_id,event_customer_id,event_type,event_data1,event_timestamp,event_duration) "
					+ "SELECT _id,customer_id,IFNULL(event_type,'') AS event_type,data,timestamp,duration FROM events_temp");


			db.execSQL("ALTER TABLE quotations RENAME TO quotations_temp;");
			db.execSQL("CREATE TABLE IF NOT EXISTS quotations ("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
					+ "quotation_customer_id INTEGER NOT NULL REFERENCES customers(" + BaseColumns._ID + ") ON DELETE CASCADE, "
					+ "quotation_number TEXT NOT NULL, "
					+ "quotation_price_locale TEXT, "
					+ "quotation_to_title TEXT NOT NULL DEFAULT '', "
					+ "quotation_comments TEXT NOT NULL DEFAULT '', "
					+ "quotation_date INTEGER, "
					+ "quotation_expire_date INTEGER, "
					+ "quotation_tax_rate DOUBLE, "
					+ "quotation_prices_include_tax INTEGER NOT NULL DEFAULT 0);"
			);
			// Keeps the quotation _ids so the items copied next still point at their parents.
			// Empty to_title and comments become '' for the NOT NULL columns.
			db.execSQL("INSERT INTO quotations(_id,quotation_customer_id,quotation_number,quotation_price_locale,quotation_to_title,quotation_comments,quotation_date,quotation_expire_date,quotation_tax_rate,quotation_prices_include_tax) "
					+ "SELECT _id,customer_id,quotation_number,price_locale,IFNULL(to_title,'') AS to_title,IFNULL(comments,'') AS comments,"
					+ "date,expire_date,tax_rate,prices_include_tax FROM quotations_temp");

			db.execSQL("ALTER TABLE quotations_items RENAME TO quotations_items_temp;");
			db.execSQL("CREATE TABLE IF NOT EXISTS quotations_items ("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
					+ "quotation_item_quotation_id INTEGER NOT NULL REFERENCES quotations(" + BaseColumns._ID + ") ON DELETE CASCADE, "
					+ "quotation_item_description TEXT NOT NULL DEFAULT '', "
					+ "quotation_item_price DOUBLE);"
			);
			// The old quotation_number column of each item holds its parent quotation's _id, so it
			// becomes quotation_item_quotation_id.
			db.execSQL("INSERT INTO quotations_items(_id,quotation_item_quotation_id,quotation_item_description,quotation_item_price) "
					+ "SELECT _id,quotation_number,IFNULL(description,'') AS description,price FROM quotations_items_temp");

			// The temp tables are dropped only after every copy, because the data inserts above
			// also read customers_temp.
			db.execSQL("DROP TABLE customers_temp;");
			db.execSQL("DROP TABLE events_temp;");
			db.execSQL("DROP TABLE quotations_temp;");
			db.execSQL("DROP TABLE quotations_items_temp;");

			// A renamed table keeps its indexes, and index names are unique across the database.
			// The old index names only become free once the *_temp tables are dropped, so the
			// indexes are created after the drops.
			db.execSQL("CREATE INDEX IF NOT EXISTS customers_status_idx ON customers(status);");

			db.execSQL("CREATE INDEX IF NOT EXISTS data_customer_id_idx ON data(data_customer_id);");
			db.execSQL("CREATE INDEX IF NOT EXISTS data_mimetype_status_idx ON data(data_mimetype,data_data1);");

			db.execSQL("CREATE INDEX IF NOT EXISTS events_customer_id_idx ON events(event_customer_id);");

			db.execSQL("CREATE INDEX IF NOT EXISTS quotations_customer_id_idx ON quotations(quotation_customer_id);");
			db.execSQL("CREATE INDEX IF NOT EXISTS quotations_quotation_number_idx ON quotations(quotation_number);");
			db.execSQL("CREATE INDEX IF NOT EXISTS quotations_items_quotation_id_idx ON quotations_items(quotation_item_quotation_id);");

			// Moves extra phone numbers out of the free-text notes into data rows. Each occurrence
			// of the resource marker string is followed by a number that runs to the end of its
			// line.
			Cursor cursor = db.rawQuery("SELECT * FROM customers WHERE notes != ''", null);
			String anotherPhoneNumber = mContext.getString(R.string.another_phone_number);
			int anotherPhoneNumberLen = anotherPhoneNumber.length();
			while (cursor.moveToNext()) {
				long customerId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				String notes = cursor.getString(cursor.getColumnIndex("notes"));
				boolean foundPhone = false;
				// The search is repeated until the marker no longer occurs. Because each found
				// segment is cut out of notes, the next search restarts at the same offset.
				int offset = notes.indexOf(anotherPhoneNumber);
				while (offset != -1) {
					int pos1 = offset + anotherPhoneNumberLen;
					// When no newline follows, the number runs to the end of the notes. Otherwise
					// pos2 moves one past the newline so that the line break is removed together
					// with the number.
					int pos2 = notes.indexOf("\n", pos1);
					if (pos2 == -1)
						pos2 = notes.length();
					else
						pos2++;
					// Example: with notes "abc\n" + marker + " 0501\nxyz", pos1 lands just after
					// the marker, pos2 just after the following "\n", and trimming gives "0501".
					// That number is stored as a non-primary 'other' phone row, with the E.164
					// form in data_data1 and the text as found in data_data4.
					String phoneNumber = notes.substring(pos1, pos2).trim();
					if (!TextUtils.isEmpty(phoneNumber)) {
						//insert phone number
						ContentValues dataValues = new ContentValues();
						dataValues.put("data_customer_id", customerId);
						dataValues.put("data_mimetype", "com.tormetia.leader.item/phone");
						dataValues.put("data_is_primary", 0);
						dataValues.put("data_data1", Utils.formatNumberToE164(mContext, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), phoneNumber));
						dataValues.put("data_data2", "other");
						dataValues.put("data_data3", "");
						dataValues.put("data_data4", phoneNumber);
						db.insert("data", null, dataValues);
					}

					// String.replace removes every occurrence of the exact segment, not only the
					// one at offset. With the example above, the notes become "abc\nxyz".
					notes = notes.replace(notes.substring(offset, pos2), "");
					foundPhone = true;
					offset = notes.indexOf(anotherPhoneNumber, offset);
				}
				// Only customers from whom a number was taken get their notes rewritten, trimmed
				// of the leftover whitespace.
				if (foundPhone) {
					ContentValues customerValues = new ContentValues();
					customerValues.put("notes", notes.trim());
					db.update("customers", customerValues, BaseColumns._ID + "=" + customerId, null);
				}
			}
			cursor.close();

		}
		// Creates labels without labels_display_order; step 22 adds that column and numbers the
		// labels. The five sample labels are added here only on this upgrade path.
		if (oldVersion < 12) {
			db.execSQL("CREATE TABLE IF NOT EXISTS labels ("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
					+ "labels_name TEXT NOT NULL, "
					+ "labels_color_bg INTEGER NOT NULL, "
					+ "labels_color_fg INTEGER NOT NULL"
					+ ");"
			);
			String[][] sampleLabels = new String[][]{
					new String[]{mContext.getString(R.string.sample_label_name_1), "#ff000000", "#ffffffff"},
					new String[]{mContext.getString(R.string.sample_label_name_2), "#ffe6194b", "#ffffffff"},
					new String[]{mContext.getString(R.string.sample_label_name_3), "#ff3cb44b", "#ffffffff"},
					new String[]{mContext.getString(R.string.sample_label_name_5), "#ff0082c8", "#ffffffff"},
					new String[]{mContext.getString(R.string.sample_label_name_6), "#fff58231", "#ffffffff"}
			};
			for (int i = 0; i < 5; i++) {
				String[] values = sampleLabels[i];
				ContentValues labelValues = new ContentValues();
				labelValues.put("labels_name", values[0]);
				labelValues.put("labels_color_bg", Color.parseColor(values[1]));
				labelValues.put("labels_color_fg", Color.parseColor(values[2]));
				db.insert("labels", null, labelValues);
			}
			db.execSQL("CREATE TABLE IF NOT EXISTS labels_to_customers ("
					+ "labels_to_customers_customer_id INTEGER NOT NULL REFERENCES customers(" + BaseColumns._ID + ") ON DELETE CASCADE, "
					+ "labels_to_customers_label_id INTEGER NOT NULL REFERENCES labels(" + BaseColumns._ID + ") ON DELETE CASCADE, "
					+ "PRIMARY KEY (labels_to_customers_customer_id,labels_to_customers_label_id)"
					+ ");"
			);
			db.execSQL("CREATE INDEX IF NOT EXISTS labels_to_customers_customer_id_idx ON labels_to_customers(labels_to_customers_customer_id);");
			db.execSQL("CREATE INDEX IF NOT EXISTS labels_to_customers_label_id_idx ON labels_to_customers(labels_to_customers_label_id);");
		}

		if (oldVersion < 13) {
			// A nullable DOUBLE column. Step 26 reads it back with getDouble when it turns each
			// item into a document item.
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s DOUBLE; ", "quotations_items", "quotation_item_quantity"));
		}

		// Adds a currency-code column and fills it from each quotation's stored price locale,
		// using Utils.stringToLocale and Currency.getInstance. Quotations with an empty locale
		// keep ''.
		if (oldVersion < 14) {
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT ''; ", "quotations", "quotation_currency"));

			Cursor cursor = db.rawQuery("SELECT * FROM quotations", null);
			while (cursor.moveToNext()) {
				long quotationId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				String localeString = cursor.getString(cursor.getColumnIndex("quotation_price_locale"));
				if (!TextUtils.isEmpty(localeString)) {
					ContentValues values = new ContentValues();
					values.put("quotation_currency", Currency.getInstance(Utils.stringToLocale(localeString)).getCurrencyCode());
					db.update("quotations", values, BaseColumns._ID + "=" + quotationId, null);
				}
			}
			cursor.close();
		}

		// Moves the single per-customer reminder stored on the customers row into the new
		// reminders table. Only rows whose reminder_date reads as greater than 0 are copied.
		if (oldVersion < 15) {
			db.execSQL("CREATE TABLE IF NOT EXISTS reminders ("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
					+ "reminder_customer_id INTEGER NOT NULL REFERENCES customers(" + BaseColumns._ID + ") ON DELETE CASCADE, "
					+ "reminder_title TEXT NOT NULL, "
					+ "reminder_date INTEGER, "
					+ "reminder_completed INTEGER NOT NULL DEFAULT 0);"
			);
			db.execSQL("CREATE INDEX IF NOT EXISTS reminders_customer_id_idx ON reminders(reminder_customer_id);");
			db.execSQL("CREATE INDEX IF NOT EXISTS reminders_date_idx ON reminders(reminder_date);");

			Cursor cursor = db.rawQuery("SELECT * FROM customers WHERE reminder_date IS NOT NULL OR reminder_message != ''", null);
			while (cursor.moveToNext()) {
				long reminderDate = cursor.getLong(cursor.getColumnIndex("reminder_date"));
				if (reminderDate > 0) {
					ContentValues values = new ContentValues();
					values.put("reminder_customer_id", cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
					values.put("reminder_title", cursor.getString(cursor.getColumnIndex("reminder_message")));
					values.put("reminder_date", reminderDate);
					db.insert("reminders", null, values);
				}
			}
			cursor.close();
		}

		// Phone rows whose data_data1 is exactly one character long have it recomputed from the
		// display value in data_data4, formatted to E.164 with the default SIM's subscription id.
		if (oldVersion < 16) {
			//update phone numbers to E164
			Cursor cursor = db.rawQuery("SELECT * FROM data WHERE data_mimetype='com.tormetia.leader.item/phone' AND  LENGTH(data_data1) = 1", null);
			while (cursor.moveToNext()) {
				long dataId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				String phoneNumber = cursor.getString(cursor.getColumnIndex("data_data4"));
				String phoneNumberE164 = Utils.formatNumberToE164(mContext, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), phoneNumber);
				ContentValues values = new ContentValues();
				values.put("data_data1", phoneNumberE164);
				db.update("data", values, BaseColumns._ID + "=?", new String[]{String.valueOf(dataId)});
			}
			cursor.close();
		}

		if (oldVersion < 17) {
			db.execSQL("CREATE TABLE IF NOT EXISTS businesses ("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
					+ "business_name TEXT NOT NULL DEFAULT '', "
					+ "business_description TEXT NOT NULL DEFAULT '', "
					+ "business_open_hours TEXT NOT NULL DEFAULT '', "
					+ "business_address TEXT NOT NULL DEFAULT '', "
					+ "business_email TEXT NOT NULL DEFAULT '', "
					+ "business_phone TEXT NOT NULL DEFAULT '', "
					+ "business_logo BLOB);"
			);
		}
		// Reformats every non-empty display number through Utils.formatPhoneNumber, and writes it
		// only when the result differs, so rows that are already formatted stay untouched.
		if (oldVersion < 18) {
			//update phone numbers to display format
			Cursor cursor = db.rawQuery("SELECT * FROM data WHERE data_mimetype='com.tormetia.leader.item/phone' AND  LENGTH(data_data4) > 0", null);
			while (cursor.moveToNext()) {
				long dataId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				String phoneNumber = cursor.getString(cursor.getColumnIndex("data_data4"));
				String phoneNumberForDisplay = Utils.formatPhoneNumber(mContext, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), phoneNumber);
				if (!TextUtils.equals(phoneNumber, phoneNumberForDisplay)) {
					ContentValues values = new ContentValues();
					values.put("data_data4", phoneNumberForDisplay);
					db.update("data", values, BaseColumns._ID + "=?", new String[]{String.valueOf(dataId)});
				}
			}
			cursor.close();
		}

		// The column check makes this step safe to run on a table that already has the company
		// column.
		if (oldVersion < 19) {
			if (!isColumnExists(db, "customers", "company")) {
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT ''; ", "customers", "company"));
			}
		}

		// Rebuilds reminders so that reminder_customer_id may be NULL, which allows reminders
		// without a customer. The INSERT has no column list, so it relies on the new table having
		// the same five columns in the same order.
		if (oldVersion < 20) {
			db.execSQL("ALTER TABLE reminders RENAME TO reminders_temp;");
			db.execSQL("CREATE TABLE IF NOT EXISTS reminders ("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
					+ "reminder_customer_id INTEGER REFERENCES customers(" + BaseColumns._ID + ") ON DELETE CASCADE, "
					+ "reminder_title TEXT NOT NULL, "
					+ "reminder_date INTEGER, "
					+ "reminder_completed INTEGER NOT NULL DEFAULT 0"
					+ ");"
			);
			db.execSQL("INSERT INTO reminders SELECT _id,reminder_customer_id,reminder_title,reminder_date,reminder_completed FROM reminders_temp");
			db.execSQL("DROP TABLE reminders_temp;");
			db.execSQL("CREATE INDEX IF NOT EXISTS reminders_customer_id_idx ON reminders(reminder_customer_id);");
			db.execSQL("CREATE INDEX IF NOT EXISTS reminders_date_idx ON reminders(reminder_date);");
		}

		if (oldVersion < 21) {
			db.execSQL("CREATE TABLE IF NOT EXISTS personal_notes ("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
					+ "personal_note_display_order INTEGER NOT NULL DEFAULT 0,"
					+ "personal_note_text TEXT NOT NULL DEFAULT ''"
					+ ");"
			);
			db.execSQL("CREATE INDEX IF NOT EXISTS personal_notes_display_order_idx ON personal_notes(personal_note_display_order);");
		}

		// Numbers the existing labels 0, 1, 2 and so on, in case-insensitive alphabetical order,
		// so that the new display order starts out matching the old sorting by name.
		if (oldVersion < 22) {
			db.execSQL("CREATE INDEX IF NOT EXISTS customers_company_idx ON customers(company);");

			if (!isColumnExists(db, "labels", "labels_display_order")) {
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0; ", "labels", "labels_display_order"));
			}
			db.execSQL("CREATE INDEX IF NOT EXISTS labels_display_order_idx ON labels(labels_display_order);");
			Cursor cursor = db.rawQuery("SELECT _id FROM labels ORDER BY labels_name COLLATE NOCASE ASC", null);
			int displayOrder = 0;
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				ContentValues values = new ContentValues();
				values.put("labels_display_order", displayOrder++);
				db.update("labels", values, BaseColumns._ID + "=" + id, null);
			}
			cursor.close();
		}

		// Turns plain-text notes into HTML by replacing every newline with "<br>\n". For example,
		// "a\nb" becomes "a<br>\nb". Only notes that contain a newline are written back.
		if (oldVersion < 23) {
			Cursor cursor = db.rawQuery("SELECT _id,notes FROM customers WHERE LENGTH(notes) > 0", null);
			while (cursor.moveToNext()) {
				long customerId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				String text = cursor.getString(cursor.getColumnIndex("notes"));
				String html = text.replace("\n", "<br>\n");
				if (!TextUtils.equals(text, html)) {
					ContentValues values = new ContentValues();
					values.put("notes", html);
					db.update("customers", values, BaseColumns._ID + "=" + customerId, null);
				}
			}
			cursor.close();
		}

		// Applies the same newline-to-"<br>\n" conversion as step 23 to the personal notes.
		if (oldVersion < 24) {
			Cursor cursor = db.rawQuery("SELECT _id,personal_note_text FROM personal_notes WHERE LENGTH(personal_note_text) > 0", null);
			while (cursor.moveToNext()) {
				long personalNoteId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
				String text = cursor.getString(cursor.getColumnIndex("personal_note_text"));
				String html = text.replace("\n", "<br>\n");
				if (!TextUtils.equals(text, html)) {
					ContentValues values = new ContentValues();
					values.put("personal_note_text", html);
					db.update("personal_notes", values, BaseColumns._ID + "=" + personalNoteId, null);
				}
			}
			cursor.close();
		}

		if (oldVersion < 25) {
			if (!isColumnExists(db, "quotations", "quotation_include_total")) {
				// Existing quotations get 1 through the column default. Step 26 copies that flag
				// into the price_info item's data4.
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 1; ", "quotations", "quotation_include_total"));
			}
		}

		// Copies each quotation into the documents tables: one 'quotation' document with status
		// 'signed', a 'price_info' item at order 0, then one 'price_list_item' per quotation item
		// at orders 1, 2, and so on. For example, a quotation with two items gives a document with
		// items at orders 0, 1 and 2. The quotation tables themselves are left in place.
		if (oldVersion < 26) {
			db.execSQL("CREATE TABLE IF NOT EXISTS documents ("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
					+ "document_customer_id INTEGER REFERENCES customers(" + BaseColumns._ID + ") ON DELETE CASCADE, "
					+ "document_type TEXT NOT NULL, "
					+ "document_date INTEGER NOT NULL, "
					+ "document_status TEXT NOT NULL, "
					+ "document_number TEXT, "
					+ "document_expire_date INTEGER, "
					+ "document_to TEXT, "
					+ "document_title TEXT, "
					+ "document_content TEXT, "
					+ "document_comments TEXT"
					+ ");"
			);
			db.execSQL("CREATE INDEX IF NOT EXISTS documents_customer_id_idx ON documents(document_customer_id);");
			db.execSQL("CREATE INDEX IF NOT EXISTS documents_type_idx ON documents(document_type);");
			db.execSQL("CREATE INDEX IF NOT EXISTS documents_number_idx ON documents(document_number);");

			db.execSQL("CREATE TABLE IF NOT EXISTS documents_items ("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, "
					+ "document_item_id INTEGER NOT NULL REFERENCES documents(" + BaseColumns._ID + ") ON DELETE CASCADE, "
					+ "document_item_type TEXT NOT NULL, "
					+ "document_item_order INTEGER NOT NULL, "
					+ "document_item_data1 TEXT, "
					+ "document_item_data2 TEXT, "
					+ "document_item_data3 TEXT, "
					+ "document_item_data4 TEXT, "
					+ "document_item_data5 TEXT, "
					+ "document_item_data6 TEXT, "
					+ "document_item_data7 TEXT, "
					+ "document_item_data8 TEXT" + ");"
			);
			db.execSQL("CREATE INDEX IF NOT EXISTS documents_items_document_id_idx ON documents_items(document_item_id);");


			Cursor cursor = db.rawQuery("SELECT * FROM quotations", null);
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("document_customer_id", cursor.getLong(cursor.getColumnIndex("quotation_customer_id")));
				values.put("document_type", "quotation");
				values.put("document_number", cursor.getString(cursor.getColumnIndex("quotation_number")));
				values.put("document_date", cursor.getLong(cursor.getColumnIndex("quotation_date")));
				values.put("document_expire_date", cursor.getLong(cursor.getColumnIndex("quotation_expire_date")));
				values.put("document_status", "signed");
				values.put("document_to", cursor.getString(cursor.getColumnIndex("quotation_to_title")));
				values.put("document_comments", cursor.getString(cursor.getColumnIndex("quotation_comments")));
				// Per SQLiteDatabase.insert, the result is the new row id, or -1 if the insert
				// failed. The items below are written against this id.
				long documentId = db.insert("documents", null, values);

				values = new ContentValues();
				values.put("document_item_id", documentId);
				values.put("document_item_type", "price_info");
				values.put("document_item_order", 0);
				values.put("document_item_data1", cursor.getString(cursor.getColumnIndex("quotation_currency")));
				// The tax rate is stored as text through String.valueOf(double), so 17.5 becomes
				// "17.5". The two flags become the strings "1" or "0".
				values.put("document_item_data2", String.valueOf(cursor.getDouble(cursor.getColumnIndex("quotation_tax_rate"))));
				values.put("document_item_data3", cursor.getInt(cursor.getColumnIndex("quotation_prices_include_tax")) != 0 ? "1" : "0");
				values.put("document_item_data4", cursor.getInt(cursor.getColumnIndex("quotation_include_total")) != 0 ? "1" : "0");
				db.insert("documents_items", null, values);

				// Reads the items of the current quotation by its _id. No ORDER BY is given, so
				// the numbering follows the order in which the rows come back.
				Cursor items = db.rawQuery("SELECT * FROM quotations_items WHERE quotation_item_quotation_id=?",
						new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)))});
				int itemOrderNumber = 1;
				while (items.moveToNext()) {
					values = new ContentValues();
					values.put("document_item_id", documentId);
					values.put("document_item_type", "price_list_item");
					values.put("document_item_order", itemOrderNumber);
					// The post-increment stores the same value in data1 as the order column above,
					// then moves to the next number.
					values.put("document_item_data1", String.valueOf(itemOrderNumber++));
					values.put("document_item_data2", items.getString(items.getColumnIndex("quotation_item_description")));
					values.put("document_item_data3", String.valueOf(items.getDouble(items.getColumnIndex("quotation_item_quantity"))));
					// A NULL price leaves document_item_data4 unset, so it stays NULL instead of
					// becoming "0.0".
					if (!items.isNull(items.getColumnIndex("quotation_item_price")))
						values.put("document_item_data4", String.valueOf(items.getDouble(items.getColumnIndex("quotation_item_price"))));
					db.insert("documents_items", null, values);
				}
				items.close();
			}
			cursor.close();
		}

		if (oldVersion < 27) {
			if (!isColumnExists(db, "reminders", "reminder_linked_document_id")) {
				// With foreign keys enabled, SQLite allows ADD COLUMN with REFERENCES only when
				// the column's default is NULL, which holds here because no default is given.
				db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER REFERENCES documents(" + BaseColumns._ID + ") ON DELETE CASCADE; ", "reminders", "reminder_linked_document_id"));
			}
			db.execSQL("CREATE INDEX IF NOT EXISTS reminders_linked_document_id_idx ON reminders(reminder_linked_document_id);");
		}
	}


	/**
	 * Returns a BusinessProfile built from the first businesses row, or a fresh empty profile when
	 * the table has no rows. The logo blob is loaded only when Prefs.getShouldLimitFeatures
	 * reports false.
	 */
	public BusinessProfile getBusinessProfile() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM businesses", null);
		BusinessProfile profile = new BusinessProfile();
		if (cursor.moveToFirst()) {
			profile = new BusinessProfile();
			profile.name = cursor.getString(cursor.getColumnIndex("business_name"));
			profile.description = cursor.getString(cursor.getColumnIndex("business_description"));
			profile.openHours = cursor.getString(cursor.getColumnIndex("business_open_hours"));
			profile.address = cursor.getString(cursor.getColumnIndex("business_address"));
			profile.email = cursor.getString(cursor.getColumnIndex("business_email"));
			profile.phoneNumber = cursor.getString(cursor.getColumnIndex("business_phone"));
			if (!Prefs.getShouldLimitFeatures(mContext))
				profile.setLogo(cursor.getBlob(cursor.getColumnIndex("business_logo")));
		}
		cursor.close();
		return profile;
	}

	/**
	 * Treats businesses as a single-row table: when any row exists, the update with a null where
	 * clause rewrites every row; otherwise the profile is inserted as the first row.
	 */
	public void setBusinessProfile(BusinessProfile profile) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("business_name", profile.name);
		values.put("business_description", profile.description);
		values.put("business_open_hours", profile.openHours);
		values.put("business_address", profile.address);
		values.put("business_email", profile.email);
		values.put("business_phone", profile.phoneNumber);
		values.put("business_logo", profile.getLogoAsByteArray(mContext));

		Cursor cursor = db.rawQuery("SELECT * FROM businesses", null);
		boolean businessProfileExists = cursor.moveToFirst();
		cursor.close();
		if (businessProfileExists) {
			db.update("businesses", values, null, null);
		} else {
			db.insert("businesses", null, values);
		}
	}


	/**
	 * Only the customers row is deleted. Its data, events, label links, documents and reminders go
	 * through ON DELETE CASCADE, so the reminders' notifications are cleared first. The method
	 * always returns true.
	 */
	public boolean deleteCustomer(long customerId) {
		// The reminders are read and their notifications cleared before the delete, because the
		// cascade removes the reminder rows and their ids could no longer be looked up afterwards.
		for (Reminder reminder: getReminders(customerId)) {
			NotificationsManager.clearReminder(mContext, reminder.id);
		}
		SQLiteDatabase db = getReadableDatabase();
		db.delete("customers", BaseColumns._ID + "=" + customerId, null);
		new StatisticsCountTask().execute();
		return true;
	}

	/**
	 * Null name or company becomes '' to satisfy the NOT NULL columns, and create_date is set to
	 * the current time in milliseconds. The "add" event gives the new row an id_of_latest_event;
	 * without it, getCustomer's INNER JOIN would find nothing and return null.
	 */
	public Customer addCustomer(final String source, final String status, String name, String company) {
		if (name == null)
			name = "";
		if (company == null)
			company = "";
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("source", source);
		values.put("status", status);
		values.put("name", name);
		values.put("company", company);
		values.put("create_date", new Date().getTime());
		// If the insert fails it returns -1. The event insert then violates the foreign key and
		// fails too, and getCustomer(-1) returns null.
		long customerId = db.insert("customers", null, values);
		insertEvent(customerId, EVENT_TYPE_ADD, 0, null);
		return getCustomer(customerId);
	}

	/**
	 * Returns null at once for a null or empty value, without querying. When several data rows
	 * match, the customer of the first row returned is used.
	 */
	public Customer findCustomer(String data_mimetype, String data_data1) {
		if (TextUtils.isEmpty(data_data1))
			return null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM data WHERE data_mimetype = ? AND data_data1 = ? ", new String[]{data_mimetype, data_data1});
		Customer customer = null;
		if (cursor.moveToFirst()) {
			long customerId = cursor.getLong(cursor.getColumnIndex("data_customer_id"));
			cursor.close();
			customer = getCustomer(customerId);
		} else {
			cursor.close();
		}
		return customer;

	}

	/**
	 * Returns null when no customer has this id or when its id_of_latest_event matches no event.
	 * SELECT * over the join yields both tables' _id columns, so the customer id is also selected
	 * as x_customer_id, a name that does not clash.
	 */
	public Customer getCustomer(long customerId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT *, A." + BaseColumns._ID + " AS x_customer_id FROM customers AS A INNER JOIN events AS B ON A.id_of_latest_event = B._id WHERE A." + BaseColumns._ID + " = ?",
				new String[]{String.valueOf(customerId)});
		Customer customer = null;
		if (cursor.moveToFirst()) {
			customer = new Customer(cursor);
		}
		cursor.close();
		return customer;
	}

	/**
	 * Accepts only an unsaved customer, one whose id is 0; any other id throws
	 * IllegalArgumentException. Each phone number's E.164 form is looked up in turn, and the first
	 * stored customer found receives the merge. If none is found, a new customer is created as a
	 * copy.
	 */
	public Customer addOrMergeCustomer(Customer customer) {
		if (customer.getId() != 0)
			throw new IllegalArgumentException();

		//look for existing customer with the same phone number
		Customer existingCustomer = null;
		for (Data data: customer.getData(mContext, "com.tormetia.leader.item/phone")) {
			DataPhoneNumber dataPhoneNumber = (DataPhoneNumber) data;
			existingCustomer = findCustomer("com.tormetia.leader.item/phone", dataPhoneNumber.getPhoneNumberE164());
			if (existingCustomer != null)
				break;
		}

		if (existingCustomer == null) {
			return addCustomer(customer);
		} else {
			return mergeCustomer(existingCustomer, customer);
		}
	}

	/**
	 * Creates the customer row through the four-argument addCustomer, which records its "add"
	 * event. The remaining fields, data rows and labels are then copied through the new Customer's
	 * own setters.
	 */
	public Customer addCustomer(Customer customerToCopy) {
		Customer customer = addCustomer(customerToCopy.getSource(), customerToCopy.getStatus(), customerToCopy.getName(), customerToCopy.getCompany());
		customer.setNotesHtml(mContext, customerToCopy.getNotesHtml());
		customer.setIsArchived(mContext, customerToCopy.getIsArchived(), false);
		customer.setIsFavorite(mContext, customerToCopy.getIsFavorite());
		for (Data data: customerToCopy.getData(mContext, null)) {
			customer.addData(mContext, data);
		}
		customer.setLabels(mContext, customerToCopy.getLabels(mContext));
		return customer;
	}

	/**
	 * Merges newCustomer into existingCustomer. Status is always overwritten, a name only when the
	 * new one is non-empty. Notes are set when the existing ones are empty and appended when they
	 * differ, and labels are united using Label.equals. Phones (by E.164), emails and addresses
	 * are compared without case, contact events by exact timestamp. New ones are added as
	 * non-primary, so the existing primary entries stay primary.
	 */
	private Customer mergeCustomer(Customer existingCustomer, Customer newCustomer) {
		existingCustomer.setStatus(mContext, newCustomer.getStatus());
		if (!TextUtils.isEmpty(newCustomer.getName()))
			existingCustomer.setName(mContext, newCustomer.getName());
		if (!TextUtils.isEmpty(newCustomer.getNotesString())) {
			if (TextUtils.isEmpty(existingCustomer.getNotesString())) {
				existingCustomer.setNotesHtml(mContext, newCustomer.getNotesHtml());
			} else if (!TextUtils.equals(existingCustomer.getNotesHtml(), newCustomer.getNotesHtml())) {
				existingCustomer.appendNotesHtml(mContext, newCustomer.getNotesHtml());
			}
		}
		List<Label> newLabels = newCustomer.getLabels(mContext);
		if (newLabels.size() > 0) {
			ArrayList<Label> labelsToAdd = new ArrayList(existingCustomer.getLabels(mContext));
			for (Label newLabel: newLabels) {
				if (!labelsToAdd.contains(newLabel)) {
					labelsToAdd.add(newLabel);
				}
			}
			existingCustomer.setLabels(mContext, labelsToAdd);
		}
		// The existing lists are read once before each loop, so new entries added during a loop
		// are not compared against the later entries of the same new list.
		List<Data> phoneNumbersInExistingCustomer = existingCustomer.getData(mContext, "com.tormetia.leader.item/phone");
		for (Data newDataPhoneNumber: newCustomer.getData(mContext, "com.tormetia.leader.item/phone")) {
			boolean exists = false;
			for (Data existingDataPhoneNumber: phoneNumbersInExistingCustomer) {
				if (((DataPhoneNumber) existingDataPhoneNumber).getPhoneNumberE164().equalsIgnoreCase(((DataPhoneNumber) newDataPhoneNumber).getPhoneNumberE164())) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				newDataPhoneNumber.isPrimary = false;
				existingCustomer.addData(mContext, newDataPhoneNumber);
			}
		}
		List<Data> emailsInExistingCustomer = existingCustomer.getData(mContext, "com.tormetia.leader.item/email");
		for (Data newDataEmail: newCustomer.getData(mContext, "com.tormetia.leader.item/email")) {
			boolean exists = false;
			for (Data existingDataEmail: emailsInExistingCustomer) {
				if (((DataEmail) existingDataEmail).getEmail().equalsIgnoreCase(((DataEmail) newDataEmail).getEmail())) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				newDataEmail.isPrimary = false;
				existingCustomer.addData(mContext, newDataEmail);
			}
		}
		List<Data> addressesInExistingCustomer = existingCustomer.getData(mContext, "com.tormetia.leader.item/address");
		for (Data newDataAddress: newCustomer.getData(mContext, "com.tormetia.leader.item/address")) {
			boolean exists = false;
			for (Data existingDataAddress: addressesInExistingCustomer) {
				if (((DataAddress) existingDataAddress).getAddress().equalsIgnoreCase(((DataAddress) newDataAddress).getAddress())) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				newDataAddress.isPrimary = false;
				existingCustomer.addData(mContext, newDataAddress);
			}
		}
		List<Data> eventsInExistingCustomer = existingCustomer.getData(mContext, "com.tormetia.leader.item/contact_event");
		for (Data newDataEvent: newCustomer.getData(mContext, "com.tormetia.leader.item/contact_event")) {
			boolean exists = false;
			for (Data existingDataEvent: eventsInExistingCustomer) {
				if (((DataEvent) existingDataEvent).getDate().getTime() == ((DataEvent) newDataEvent).getDate().getTime()) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				newDataEvent.isPrimary = false;
				existingCustomer.addData(mContext, newDataEvent);
			}
		}
		return existingCustomer;
	}

	/**
	 * Ids of 0 or less and a null date are stored as SQL NULL, so the optional foreign keys are
	 * left empty instead of pointing at a row that does not exist. On success the new id is
	 * written back into reminder before the notification is scheduled, so the notification carries
	 * the stored id.
	 */
	public boolean addReminder(Reminder reminder) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("reminder_customer_id", reminder.customerId > 0 ? reminder.customerId : null);
		values.put("reminder_linked_document_id", reminder.linkedDocumentId > 0 ? reminder.linkedDocumentId : null);
		values.put("reminder_date", reminder.date != null ? reminder.date.getTime() : null);
		values.put("reminder_title", reminder.title);
		values.put("reminder_completed", reminder.completed);
		// Per SQLiteDatabase.insert, a failed insert returns -1, which leads to the false branch
		// without scheduling anything.
		long reminderId = db.insert("reminders", null, values);
		if (reminderId > 0) {
			reminder.id = reminderId;
			NotificationsManager.addReminder(mContext, reminder);
			new StatisticsCountTask().execute();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the same column mapping as addReminder and matches the row by reminder.id.
	 * NotificationsManager.addReminder is called again with that id, and no notification work or
	 * statistics refresh happens when no row matched.
	 */
	public boolean updateReminder(Reminder reminder) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("reminder_customer_id", reminder.customerId > 0 ? reminder.customerId : null);
		values.put("reminder_linked_document_id", reminder.linkedDocumentId > 0 ? reminder.linkedDocumentId : null);
		values.put("reminder_date", reminder.date != null ? reminder.date.getTime() : null);
		values.put("reminder_title", reminder.title);
		values.put("reminder_completed", reminder.completed);
		int affectedRows = db.update("reminders", values, BaseColumns._ID + "=" + reminder.id, null);
		if (affectedRows > 0) {
			NotificationsManager.addReminder(mContext, reminder);
			new StatisticsCountTask().execute();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false, with no notification or statistics change, when no row had this id.
	 */
	public boolean deleteReminder(long reminderId) {
		SQLiteDatabase db = getWritableDatabase();
		int affectedRows = db.delete("reminders", BaseColumns._ID + "=" + reminderId, null);
		if (affectedRows > 0) {
			NotificationsManager.clearReminder(mContext, reminderId);
			new StatisticsCountTask().execute();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns null when no reminder has this id. The id is a long joined into the SQL text, so the
	 * selection arguments array is empty.
	 */
	public Reminder getReminder(long reminderId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM reminders WHERE " + BaseColumns._ID + " = " + reminderId, new String[]{});
		Reminder reminder = null;
		if (cursor.moveToFirst()) {
			reminder = new Reminder(cursor);
		}
		cursor.close();
		return reminder;
	}

	/**
	 * Incomplete reminders (0) come before completed ones (1). Within each group they are ordered
	 * by date, then by title. SQLite sorts NULL first in ascending order, so undated reminders
	 * come before dated ones in each group.
	 */
	public List<Reminder> getReminders(long customerId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM reminders WHERE reminder_customer_id = " + customerId + " ORDER BY reminder_completed,reminder_date,reminder_title", new String[]{});
		ArrayList<Reminder> reminders = new ArrayList<>();
		while (cursor.moveToNext()) {
			reminders.add(new Reminder(cursor));
		}
		cursor.close();
		return reminders;
	}

	/**
	 * Returns every reminder that has a date, completed or not, with no customer filter and no
	 * ordering.
	 */
	public List<Reminder> getRemindersWithDate() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM reminders WHERE reminder_date IS NOT NULL", new String[]{});
		ArrayList<Reminder> reminders = new ArrayList<>();
		while (cursor.moveToNext()) {
			reminders.add(new Reminder(cursor));
		}
		cursor.close();
		return reminders;
	}



	/**
	 * Returns every event of the customer, newest first by event_timestamp.
	 */
	public List<Log> getLog(long customerId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM events WHERE event_customer_id = " + customerId + " ORDER BY event_timestamp DESC", new String[]{});
		ArrayList<Log> logs = new ArrayList<>();
		while (cursor.moveToNext()) {
			logs.add(new Log(cursor));
		}
		cursor.close();
		return logs;
	}


	/**
	 * Stamps the event with the current time and refreshes the statistics. Bulk callers use
	 * insertEventInternal directly to give their own date and skip the refresh.
	 */
	public boolean insertEvent(long customer_id, String event_type, long event_duration, String event_data) {
		return insertEventInternal(customer_id, event_type, new Date(), event_duration, event_data, true);
	}

	/**
	 * Inserts the event, then updates its customer. archive_date is cleared, so any new event
	 * unarchives the customer, and id_of_latest_event moves to the new event. A missed call also
	 * moves id_of_latest_missed_call_event; an incoming or outgoing call moves
	 * id_of_latest_done_event. Other types move only the general pointer. If the insert fails, the
	 * customer row is left unchanged and false is returned.
	 */
	private boolean insertEventInternal(long customer_id, String event_type, Date date, long event_duration, String event_data, boolean recalculateStatistics) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("event_customer_id", customer_id);
		values.put("event_type", event_type);
		values.put("event_timestamp", date.getTime());
		values.put("event_duration", event_duration);
		if (event_data != null)
			values.put("event_data1", event_data);
		long eventId = db.insert("events", null, values);
		if (eventId != -1) {
			values = new ContentValues();
			values.putNull("archive_date");
			values.put("id_of_latest_event", eventId);
			if (event_type.equals(DbHelper.EVENT_TYPE_MISSED_CALL))
				values.put("id_of_latest_missed_call_event", eventId);
			else if (event_type.equals(DbHelper.EVENT_TYPE_OUTGOING_CALL) || event_type.equals(DbHelper.EVENT_TYPE_INCOMING_CALL))
				values.put("id_of_latest_done_event", eventId);
			// Because the pointer always takes the newest inserted id, an event inserted later
			// with an older timestamp still becomes the customer's latest event.
			db.update("customers", values, BaseColumns._ID + "=?", new String[] { String.valueOf(customer_id) });
			if (recalculateStatistics)
				new StatisticsCountTask().execute();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true when a row with this id existed and was deleted.
	 */
	public boolean deleteData(long dataId) {
		SQLiteDatabase db = getWritableDatabase();
		int rowsAffected = db.delete("data", BaseColumns._ID + "=?", new String[]{String.valueOf(dataId)});
		return rowsAffected > 0;
	}

	/**
	 * Overwrites every column of the row matched by data.id except data_customer_id, so the row
	 * stays with its customer. Returns false when no row has that id.
	 */
	public boolean updateData(Data data) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("data_mimetype", data.mimetype);
		values.put("data_is_primary", data.isPrimary ? 1 : 0);
		values.put("data_data1", data.data1);
		values.put("data_data2", data.data2);
		values.put("data_data3", data.data3);
		values.put("data_data4", data.data4);
		return db.update("data", values, BaseColumns._ID + "=?", new String[]{String.valueOf(data.id)}) > 0;
	}

	/**
	 * CAST turns document_number into an integer before MAX, so "10" ranks above "9". Text that
	 * SQLite cannot read as a number casts to 0.
	 */
	public long getQuotationGreatestNumber() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT MAX(CAST(document_number AS INTEGER))  FROM documents WHERE document_type= 'quotation'", null);
		long value = 0;
		if (cursor.moveToNext()) {
			value = cursor.getLong(0);
		}
		cursor.close();
		return value;
	}

	/**
	 * Performs the same steps as deleteCustomer: clear the reminder notifications, delete the
	 * customer row and let the cascades remove its children. The id is bound as an argument, and
	 * nothing is returned.
	 */
	public void deletePhoneNumber(long customerId) {
		List<Reminder> reminders = getReminders(customerId);
		for (Reminder reminder: reminders) {
			NotificationsManager.clearReminder(mContext, reminder.id);
		}
		SQLiteDatabase db = getWritableDatabase();
		db.delete("customers", BaseColumns._ID+"=?", new String[]{String.valueOf(customerId)});
		new StatisticsCountTask().execute();
	}

	/**
	 * Finds the events that are the latest event of a customer with a matching status and are
	 * still of type missedCall, and retypes them to silentMissedCall. The customers'
	 * id_of_latest_missed_call_event pointers are left unchanged. Hidden leads are never included.
	 */
	public void clearMissedCalls(boolean isCustomer, boolean isLead) {
		String baseSql =
				"SELECT B._id FROM customers AS A INNER JOIN events AS B ON A.id_of_latest_event = B._id" +
				getBasicWhereClause(isCustomer, isLead, false) +
				" AND B.event_type = '" + DbHelper.EVENT_TYPE_MISSED_CALL+"'";
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("event_type", EVENT_TYPE_SILENT_MISSED_CALL);
		// The subquery returns event ids, so a single UPDATE on events handles all matching
		// customers at once.
		db.update("events", values, BaseColumns._ID+ " IN ("+baseSql+")", null);
		new StatisticsCountTask().execute();
	}

	/**
	 * Cancels all reminder notifications, then empties the tables, child tables before their
	 * parents: documents_items before documents, and customers last. The businesses table and any
	 * old quotation tables are not cleared. The sample labels are then added again, as onCreate
	 * does.
	 */
	public void deleteAllData() {
		NotificationsManager.removeAllReminders(mContext);
		SQLiteDatabase db = getWritableDatabase();
		db.delete("personal_notes", null, null);
		db.delete("reminders", null, null);
		db.delete("labels_to_customers", null, null);
		db.delete("labels", null, null);
		db.delete("events", null, null);
		db.delete("data", null, null);
		db.delete("documents_items", null, null);
		db.delete("documents", null, null);
		db.delete("customers", null, null);

		//insert sample labels
		String[][] sampleLabels = new String[][]{
				new String[]{mContext.getString(R.string.sample_label_name_1), "#ff000000", "#ffffffff"},
				new String[]{mContext.getString(R.string.sample_label_name_2), "#ffe6194b", "#ffffffff"},
				new String[]{mContext.getString(R.string.sample_label_name_3), "#ff3cb44b", "#ffffffff"},
				new String[]{mContext.getString(R.string.sample_label_name_5), "#ff0082c8", "#ffffffff"},
				new String[]{mContext.getString(R.string.sample_label_name_6), "#fff58231", "#ffffffff"}
		};
		for (int i = 0, displayOrder = 0; i < 5; i++) {
			String[] values = sampleLabels[i];
			ContentValues labelValues = new ContentValues();
			labelValues.put("labels_name", values[0]);
			labelValues.put("labels_display_order", displayOrder++);
			labelValues.put("labels_color_bg", Color.parseColor(values[1]));
			labelValues.put("labels_color_fg", Color.parseColor(values[2]));
			db.insert("labels", null, labelValues);
		}
		new StatisticsCountTask().execute();
	}

	/**
	 * Counts customers whose latest event is a missed call, limited to the chosen statuses. SQLite
	 * accepts "==" as the same test as "=".
	 */
	public int getMissedCallsCount(boolean isCustomer, boolean isLead, boolean hiddenLeads) {
		Cursor cursor = getReadableDatabase().rawQuery(
				getBasicSelectClause(true, "id_of_latest_event")+
				getBasicWhereClause(isCustomer, isLead, hiddenLeads)+
				" AND B.event_type == '"+DbHelper.EVENT_TYPE_MISSED_CALL+"'",
				null);
		int value = 0;
		if (cursor.moveToNext()) {
			value = cursor.getInt(0);
		}
		cursor.close();
		return value;
	}


	public int getRemindersCount(boolean getAll, boolean getCompleted) {
		//lets take a complete SQL statement for counting reminders
		SQLiteDatabase database = getReadableDatabase();
		// getRemindersQuery returns a one-element array holding only the SQL. selection is that
		// element, and selectionArgs stays null because the length is not greater than 1.
		String[] selectionAndArgs = getRemindersQuery(getAll, getCompleted, true);
		String selection = selectionAndArgs != null && selectionAndArgs.length > 0 ? selectionAndArgs[0] : "";
		String[] selectionArgs = selectionAndArgs != null && selectionAndArgs.length > 1 ? Arrays.copyOfRange(selectionAndArgs, 1, selectionAndArgs.length) : null;
		Cursor cursor = database.rawQuery(selection, selectionArgs);
		int value = 0;
		if (cursor.moveToNext()) {
			value = cursor.getInt(0);
		}
		cursor.close();
		return value;
	}

	/**
	 * Counts customer rows with status 'customer' or 'lead' and a non-empty company, not distinct
	 * companies: two leads at the same company count as 2.
	 */
	public int getCompaniesCount() {
		SQLiteDatabase database = getReadableDatabase();
		String selection = "SELECT COUNT(*) FROM customers WHERE (status == 'customer'  "+
				"OR status == 'lead' ) AND company != '' AND company IS NOT NULL";
		Cursor cursor = database.rawQuery(selection, null);
		int value = 0;
		if (cursor.moveToNext()) {
			value = cursor.getInt(0);
		}
		cursor.close();
		return value;
	}

	/**
	 * Adding a listener that is already registered does not add it twice. A count is started
	 * either way, so the new listener gets current numbers soon; every registered listener
	 * receives them.
	 */
	public void addStatisticsListener(OnStatisticsListener listener) {
		if (!mStatisticsListeners.contains(listener))
			mStatisticsListeners.add(listener);
		new StatisticsCountTask().execute();
	}

	public void removeStatisticsListener(OnStatisticsListener listener) {
		mStatisticsListeners.remove(listener);
	}

	/**
	 * Lets callers refresh the listeners after changes made outside this class's own write
	 * methods.
	 */
	public void recalculateStatistics() {
		new StatisticsCountTask().execute();
	}





	/**
	 * The join column chooses which event B stands for: id_of_latest_event,
	 * id_of_latest_done_event or id_of_latest_missed_call_event. The INNER JOIN drops customers
	 * whose chosen pointer is NULL. The non-count list also selects A._id again as x_customer_id,
	 * matching getCustomer.
	 */
	public static String getBasicSelectClause(boolean count, String idOfLatestEventColumnName) {
		return (count ? "SELECT COUNT(*)" : "SELECT A._id,source,name,company,notes,archive_date,close_date,create_date,status,is_favorite,id_of_latest_event,id_of_latest_missed_call_event,id_of_latest_done_event,event_customer_id,event_type,event_timestamp,event_duration,event_data1,A._id AS x_customer_id")+
				" FROM customers AS A INNER JOIN events AS B ON A."+idOfLatestEventColumnName+" = B._id";
	}
	/**
	 * Builds an OR chain of status tests and closes it with "0=1", so the last OR is valid SQL and
	 * choosing no status matches nothing. For example, (true, true, false) gives " WHERE (
	 * A.status == 'customer' OR A.status == 'lead' OR 0=1)". Callers append " AND ..." conditions
	 * after the closing parenthesis.
	 */
	public static String getBasicWhereClause(boolean isCustomer, boolean isLead, boolean isHiddenLead) {
		String sql = "";
		if (isCustomer) {
			sql += " WHERE ( A.status == 'customer' OR";
		} else {
			sql += " WHERE (";
		}
		if (isLead)
			sql += " A.status == 'lead' OR";
		if (isHiddenLead)
			sql += " A.status == 'hidden' OR";
		sql += " 0=1)";
		return sql;
	}

	/**
	 * Returns "" for count queries. Otherwise rows are ordered with missed calls first, then
	 * unarchived before archived (the IS NOT NULL test gives 0 before 1), then favourites first,
	 * and then by the chosen key.
	 */
	public static String getBasicOrderByClause(boolean count, Prefs.ListOrder listOrder) {
		String sql = "";
		if (!count) {
			sql += " ORDER BY B.event_type == 'missedCall' DESC,  A.archive_date IS NOT NULL,  A.is_favorite DESC, ";
			switch (listOrder) {
				case Alphabet:
					// Alphabetical order sorts on the name joined with the company, so a customer
					// with an empty name sorts by company.
					sql += " A.name || A.company COLLATE NOCASE ASC";
					break;
				case DateAdded:
					sql += " A.create_date DESC";
					break;
				case DateEvent:
					sql += " B.event_timestamp DESC";
					break;
			}
		}
		return sql;
	}


	/**
	 * Each query builder returns a one-element array holding only the SQL, without selection
	 * arguments. Leads and hidden leads are separate lists: getLeadsQuery leaves out the 'hidden'
	 * status.
	 */
	public static String[] getLeadsQuery(boolean count, Prefs.ListOrder listOrder) {
		return new String[] {getBasicSelectClause(count, "id_of_latest_event")+getBasicWhereClause(false, true, false) +  getBasicOrderByClause(count, listOrder)};
	}
	public static String[] getHiddenLeadsQuery(boolean count, Prefs.ListOrder listOrder) {
		return new String[] {getBasicSelectClause(count, "id_of_latest_event")+getBasicWhereClause(false, false, true)+ getBasicOrderByClause(count, listOrder)};
	}
	public static String[] getCustomersQuery(Prefs.ListOrder listOrder) {
		return new String[] {getBasicSelectClause(false, "id_of_latest_event")+getBasicWhereClause(true, false, false) + getBasicOrderByClause(false, listOrder)};
	}
	/**
	 * The LEFT JOINs keep reminders that have no customer, whose customer and event columns come
	 * back NULL. Each row's own id is D._id, while the customer's id is given as x_customer_id.
	 */
	public static String[] getRemindersQuery(boolean showAll, boolean showCompleted, boolean count) {
		String query = (count ? "SELECT COUNT(*)" : "SELECT D._id,source,name,company,notes,archive_date,close_date,create_date,status,is_favorite,id_of_latest_event,id_of_latest_missed_call_event,id_of_latest_done_event,event_customer_id,event_type,event_timestamp,event_duration,event_data1,reminder_customer_id,reminder_title,D.reminder_date,reminder_completed,reminder_linked_document_id,A._id AS x_customer_id");
		query += " FROM reminders AS D LEFT JOIN customers AS A ON A._id = D.reminder_customer_id LEFT JOIN events AS B ON B._id = A.id_of_latest_event";
		query += " WHERE (1 == 1";
		if (!showCompleted)
			query += " AND D.reminder_completed == 0";
		// When showAll is false, only reminders dated before now are kept; a NULL date fails the
		// comparison, so undated reminders drop out. The time is written into the SQL as a literal
		// when the string is built, so a query string kept and reused later still uses the old
		// cutoff.
		if (!showAll)
			query += " AND D.reminder_date < "+new Date().getTime();
		query += ") ";
		if (!count)
			query += " ORDER BY D.reminder_date";
		return new String[] {query};
	}


	/**
	 * AsyncTask.execute runs tasks one after another on the shared serial executor, so the many
	 * refreshes started by writes queue up instead of running in parallel. Each run reads the
	 * whole current state, so the last run to finish delivers the latest numbers.
	 */
	private class StatisticsCountTask extends AsyncTask<Void, Void, int[]> {

		@Override
		protected int[] doInBackground(Void... params) {
			// The nine slots map, in order, to the parameters of
			// OnStatisticsListener.onStatisticsChange. With no listeners the task returns null and
			// skips every query, and onPostExecute then does nothing.
			int[] values = new int[]{0,0,0,0,0,0,0,0,0};
			if (mStatisticsListeners.size() > 0) {
				SQLiteDatabase db = getReadableDatabase();

				// The cutoff is one calendar month before now; it bounds the last-month counts
				// below.
				Calendar calendarOneMonthAgo = new GregorianCalendar();
				calendarOneMonthAgo.add(Calendar.MONTH, -1);

				//CUSTOMERS MISSED CALLS
				values[0] = getMissedCallsCount(true, false, false);
				//LEADS MISSED CALLS
				values[1] = getMissedCallsCount(false, true, false);
				//total reminders
				values[2] = getRemindersCount(false, false);

				//calls done in the last month
				String selection = getBasicSelectClause(true, "id_of_latest_done_event")+
						getBasicWhereClause(true, true, true)+
						" AND B.event_timestamp > ?";
				// Slot 3 counts customers, leads and hidden leads whose latest incoming or
				// outgoing call is later than the cutoff. It counts customers, not individual
				// calls.
				Cursor cursor = db.rawQuery(selection, new String[]{String.valueOf(calendarOneMonthAgo.getTimeInMillis())});
				if (cursor.moveToNext()) {
					values[3] = cursor.getInt(0);
				}
				cursor.close();

				//customers closed in the last month
				cursor = db.rawQuery("SELECT COUNT(*) FROM customers AS A WHERE A.close_date > ?",
						new String[]{String.valueOf(calendarOneMonthAgo.getTimeInMillis())}
				);
				// Slot 4 counts customers of any status whose close_date is later than the cutoff.
				if (cursor.moveToNext()) {
					values[4] = cursor.getInt(0);
				}
				cursor.close();

				//active calls last month (exclude archived and closed customers)
				String activeCallsLastMonthQuery = getBasicSelectClause(true, "id_of_latest_done_event")+
						getBasicWhereClause(true, true, true)+
						" AND B.event_timestamp > ?" +
						" AND A.archive_date IS NULL" +
						" AND A.close_date IS NULL";
				cursor = db.rawQuery(activeCallsLastMonthQuery, new String[]{String.valueOf(calendarOneMonthAgo.getTimeInMillis())});
				if (cursor.moveToNext()) {
					// Slot 5 counts what slot 3 counts, minus customers that are archived or
					// closed.
					values[5] = cursor.getInt(0);
				}
				cursor.close();

				//customers whose missed call in the last month was followed by a done call
				cursor = db.rawQuery("SELECT COUNT(*) FROM customers AS A " +
								"INNER JOIN events AS B ON A.id_of_latest_done_event =  B._id " +
								"INNER JOIN events AS C ON A.id_of_latest_missed_call_event =  C._id "+
								"WHERE A.status == 'customer' AND C.event_timestamp > ? AND C.event_timestamp < B.event_timestamp",
						new String[]{String.valueOf(calendarOneMonthAgo.getTimeInMillis())});
				if (cursor.moveToNext()) {
					// Slot 6 counts customers with status 'customer' whose latest missed call is
					// within the last month and older than their latest done call, so that missed
					// call was followed by a call.
					values[6] = cursor.getInt(0);
				}
				cursor.close();

				//missed calls unarchived
				String missedCallsUnarchivedQuery =
						getBasicSelectClause(true, "id_of_latest_missed_call_event")+
						getBasicWhereClause(true, false, false)+
						" AND (A.id_of_latest_missed_call_event > A.id_of_latest_done_event  OR A.id_of_latest_done_event IS NULL)  " +
						" AND A.archive_date IS NULL";
				// Slot 7 counts unarchived customers with status 'customer' whose latest missed
				// call came after their latest done call, or who have no done call. "After"
				// compares event ids, which follow insertion order, not timestamps.
				cursor = db.rawQuery(missedCallsUnarchivedQuery, null);
				if (cursor.moveToNext()) {
					values[7] = cursor.getInt(0);
				}
				// Slot 8 reuses the count form of the leads query; the list order passed in has no
				// effect when count is true.
				cursor.close();


				//total leads
				cursor = db.rawQuery(getLeadsQuery(true, Prefs.ListOrder.DateEvent) [0], null);
				if (cursor.moveToNext()) {
					values[8] = cursor.getInt(0);
				}
				cursor.close();
			} else {
				return null;
			}
			return values;
		}

		/**
		 * Runs on the main thread, so listeners may update the UI directly. A null result means no
		 * listeners were registered when the task started.
		 */
		@Override
		protected void onPostExecute(int[] result) {
			if (result != null) {
				for (OnStatisticsListener listener: mStatisticsListeners) {
					listener.onStatisticsChange(result[0],result[1],result[2],result[3],result[4], result[5], result[6], result[7], result[8]);
				}
			}
		}
	}




	/**
	 * Receives the nine counts computed by StatisticsCountTask each time a refresh finishes.
	 */
	public interface OnStatisticsListener {
		void onStatisticsChange(int customerMissedCalls, int leadMissedCalls, int remindersCount, int callsLastMonth, int closedLastMonth, int activeCallsCount, int missedCallsAfterDoneCount, int missedCallsUnarchived, int leadsTotal);
	}

	/**
	 * Both ends are inclusive: getRandom(6, 19) calls nextInt(14) and adds 6, giving 6 to 19. max
	 * must not be lower than min.
	 */
	private int getRandom(int min, int max) {
		int diff = max - min;
		return mRandom.nextInt(diff + 1) + min;
	}

	/**
	 * Joins the resource prefix with a random integer drawn from the resource range.
	 * Integer.parseInt throws if either bound resource is not an integer.
	 */
	private String getRandomPhoneNumber() {
		String from = mContext.getString(R.string.sample_data_phone_prefix);
		String from_number_min = mContext.getString(R.string.sample_data_phone_suffix_from);
		String from_number_max = mContext.getString(R.string.sample_data_phone_suffix_to);
		return from+getRandom(Integer.parseInt(from_number_min),Integer.parseInt(from_number_max));
	}
	/**
	 * Goes back daysAgo days from now and sets the given hour and minute, with seconds and
	 * milliseconds at zero. For example, getDate(1, 16, 22) gives yesterday at 16:22:00.
	 * DAY_IN_MILLIS is a long, so the multiplication is done in long.
	 */
	private Date getDate(int daysAgo, int hour, int minutes) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeInMillis(new Date().getTime()-(daysAgo*DateUtils.DAY_IN_MILLIS));
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Picks the day once, then draws an hour from 6 to 19 and a minute until the result is not
	 * later than now. When the day is today, times later than the current time are drawn again.
	 */
	private Date getRandomDate(int minDaysAgo, int maxDaysAgo) {
		int randomDaysAgo = getRandom(minDaysAgo, maxDaysAgo);
		Calendar calendar = GregorianCalendar.getInstance();
		do {
			calendar.setTimeInMillis(new Date().getTime() - (randomDaysAgo * DateUtils.DAY_IN_MILLIS));
			calendar.set(Calendar.HOUR_OF_DAY, getRandom(6, 19));
			calendar.set(Calendar.MINUTE, getRandom(0, 59));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		} while (calendar.getTimeInMillis() > new Date().getTime());
		return calendar.getTime();

	}
	/**
	 * Draws from 0 to 100, or 0 to 70: 0 to 20 gives outgoing, 21 to 70 incoming and 71 to 100
	 * missed. For example, 45 gives an incoming call. With wantMissedCalls false the top is 70, so
	 * a missed call is never returned.
	 */
	private String getRandomCallType(boolean wantMissedCalls) {
		int random = getRandom(0, wantMissedCalls ? 100 : 70);
		if (random<=20)
			return EVENT_TYPE_OUTGOING_CALL;
		else if (random<=70)
			return EVENT_TYPE_INCOMING_CALL;
		else
			return EVENT_TYPE_MISSED_CALL;
	}

	/**
	 * Adds six sample customers and five sample leads. Each is created with addCustomer, whose
	 * "add" event already refreshes the statistics, and then gets a call at a fixed time relative
	 * to today, inserted without a refresh. That call is inserted last, so it becomes the
	 * customer's latest event although its timestamp is earlier than the "add" event.
	 */
	public void insertSampleData() {
		// sample customers
		Customer customer1 = addCustomer("import", "customer", mContext.getString(R.string.sample_customer_1_name), null);
		// Notes come from string resources and are stored as HTML through setNotesHtml. Each phone
		// number is random and is formatted with the default SIM's subscription id.
		customer1.setNotesHtml(mContext, mContext.getString(R.string.sample_customer_1_notes));
		customer1.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "mobile", null, null));
		customer1.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "home", null, null));
		customer1.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "fax", null, null));
		customer1.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "other", null, null));
		customer1.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "work", null, null));
		insertEventInternal(customer1.getId(), EVENT_TYPE_MISSED_CALL, getDate(0, 9, 30), 0, null, false);

		Customer customer2 = addCustomer("import", "customer", mContext.getString(R.string.sample_customer_2_name), null);
		customer2.setNotesHtml(mContext, mContext.getString(R.string.sample_customer_2_notes));
		customer2.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "mobile", null, null));
		insertEventInternal(customer2.getId(), EVENT_TYPE_INCOMING_CALL, getDate(0, 8, 40), 0, null, false);

		Customer customer3 = addCustomer("import", "customer", mContext.getString(R.string.sample_customer_3_name), null);
		customer3.setNotesHtml(mContext, mContext.getString(R.string.sample_customer_3_notes));
		customer3.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "mobile", null, null));
		insertEventInternal(customer3.getId(), EVENT_TYPE_INCOMING_CALL, getDate(1, 16, 22), 0, null, false);

		Customer customer4 = addCustomer("import", "customer", mContext.getString(R.string.sample_customer_4_name), null);
		customer4.setNotesHtml(mContext, mContext.getString(R.string.sample_customer_4_notes));
		customer4.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "mobile", null, null));
		insertEventInternal(customer4.getId(), EVENT_TYPE_OUTGOING_CALL, getDate(2, 13, 30), 0, null, false);

		Customer customer5 = addCustomer("import", "customer", mContext.getString(R.string.sample_customer_5_name), null);
		customer5.setNotesHtml(mContext, mContext.getString(R.string.sample_customer_5_notes));
		customer5.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "mobile", null, null));
		insertEventInternal(customer5.getId(), EVENT_TYPE_INCOMING_CALL, getDate(2, 9, 15), 0, null, false);

		Customer customer6 = addCustomer("import", "customer", mContext.getString(R.string.sample_customer_6_name), null);
		customer6.setNotesHtml(mContext, mContext.getString(R.string.sample_customer_6_notes));
		customer6.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "mobile", null, null));
		insertEventInternal(customer6.getId(), EVENT_TYPE_MISSED_CALL, getDate(2, 8, 13), 0, null, false);

		// sample leads
		Customer customer7 = addCustomer("import", "lead", "", null);
		// The first three sample leads have no name, so the UI shows them by their phone number.
		customer7.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "mobile", null, null));
		insertEventInternal(customer7.getId(), EVENT_TYPE_MISSED_CALL, getDate(0, 14, 43), 0, null, false);

		Customer customer8 = addCustomer("import", "lead", "", null);
		customer8.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "mobile", null, null));
		insertEventInternal(customer8.getId(), EVENT_TYPE_MISSED_CALL, getDate(0, 11, 33), 0, null, false);

		Customer customer9 = addCustomer("import", "lead", "", null);
		customer9.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "mobile", null, null));
		insertEventInternal(customer9.getId(), EVENT_TYPE_INCOMING_CALL, getDate(0, 10, 15), 0, null, false);

		Customer customer10 = addCustomer("import", "lead", mContext.getString(R.string.sample_customer_7_name), null);
		customer10.setNotesHtml(mContext, mContext.getString(R.string.sample_customer_7_notes));
		customer10.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "mobile", null, null));
		insertEventInternal(customer10.getId(), EVENT_TYPE_INCOMING_CALL, getDate(1, 9, 10), 0, null, false);


		Customer customer11 = addCustomer("import", "lead", mContext.getString(R.string.sample_customer_8_name), null);
		customer11.addData(mContext, new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), getRandomPhoneNumber(), "mobile", null, null));
		insertEventInternal(customer11.getId(), EVENT_TYPE_INCOMING_CALL, getDate(2, 8, 20), 0, null, false);
	}

	/**
	 * delay is the minimum run time in milliseconds given to the task. While an import is running,
	 * the listener, when given, is told at once that this request failed, and no second task
	 * starts.
	 */
	public void importFromCallLog(final int delay, final OnImportFromCallLogCompletedListener listener) {
		if (mImportingFromCallLog) {
			if (listener != null) {
				listener.importFromCallLogCompleted(false);
			}
		} else {
			mImportingFromCallLog = true;
			new ImportFromCallLogTask(delay, listener).execute();
		}
	}


	/**
	 * Creates customers from recent incoming and missed calls in the system call log, or logs the
	 * call on the customer that already has its number. Progress goes to 5, then up to 95 through
	 * the rows, then 100 at the end.
	 */
	private class ImportFromCallLogTask extends AsyncTask<Void, Integer, Boolean> {
		private OnImportFromCallLogCompletedListener mListener;
		private int mMinTime;

		ImportFromCallLogTask(int minTime, OnImportFromCallLogCompletedListener listener) {
			mListener = listener;
			mMinTime = minTime;
		}

		@Override
		protected Boolean doInBackground(Void...params) {
			if (!PermissionsManager.hasPhonePermissions(mContext)) {
				return false;
			} else {
				// The start time is taken here so that the minimum run time at the end includes
				// the time spent querying.
				final Date startTime = new Date();
				ContentResolver cr = mContext.getContentResolver();
				Calendar calendarThreeDaysAgo = new GregorianCalendar();
				calendarThreeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
				// Asks the system call log for calls from the last three days, oldest first.
				// Processing in that order means each customer's latest-event pointer ends on
				// their newest call.
				Cursor cursor = cr.query(
						CallLog.Calls.CONTENT_URI,
						null, // columns
						CallLog.Calls.DATE + " > ?",
						new String[] {String.valueOf(calendarThreeDaysAgo.getTimeInMillis())},
						CallLog.Calls.DATE // order
				);
				// Progress runs from 5 to 95 across the rows. With no rows the loop body never
				// runs, so the division by total is never reached.
				int total = cursor.getCount();
				int lastPercent = 5;
				publishProgress(lastPercent);
				while (cursor.moveToNext()) {
					// Example: with total 50 and position 25, this gives 5 + round(0.5 * 90) = 50.
					// Only changes in the value are published.
					int percent = 5 + (int)Math.round((double)cursor.getPosition() / total * 90d);
					if (percent != lastPercent) {
						lastPercent = percent;
						publishProgress(percent);
					}
					// Only calls with no cached contact name are imported; numbers the system
					// already shows with a contact name are skipped.
					if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)))) {
						String phoneNumberRaw = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
						Date date = new Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
						// The call log gives the duration in seconds; it is stored in milliseconds
						// like the other event times.
						long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION)) * 1000;
						String type;
						// Call types other than missed and incoming fall through to outgoing.
						switch ((int) cursor.getLong(cursor.getColumnIndex(CallLog.Calls.TYPE))) {
							case CallLog.Calls.MISSED_TYPE:
								type = EVENT_TYPE_MISSED_CALL;
								break;
							case CallLog.Calls.INCOMING_TYPE:
								type = EVENT_TYPE_INCOMING_CALL;
								break;
							case CallLog.Calls.OUTGOING_TYPE:
							default:
								type = EVENT_TYPE_OUTGOING_CALL;
								break;
						}

						// Only incoming and missed calls are imported. Outgoing calls, and the
						// other types mapped to outgoing, are skipped.
						switch (type) {
							case EVENT_TYPE_INCOMING_CALL:
							case EVENT_TYPE_MISSED_CALL:
								DataPhoneNumber phoneNumber = new DataPhoneNumber(mContext, true, Prefs.getSimCardsDefaultSimSubscriptionId(mContext), phoneNumberRaw, null, null, null);
								// The number is matched in E.164 form. An unknown number becomes a
								// new customer with status 'customer', source 'import' and empty
								// name and company, and the number is added to it.
								Customer customer = findCustomer("com.tormetia.leader.item/phone", phoneNumber.getPhoneNumberE164());
								if (customer == null) {
									customer = addCustomer("import", "customer", "", "");
									customer.addData(mContext, phoneNumber);
								}
								// Passes false to skip a statistics refresh for each row;
								// onPostExecute runs one refresh after the whole import.
								insertEventInternal(customer.getId(), type, date, duration, null, false);
								break;
							case EVENT_TYPE_OUTGOING_CALL:
								//do nothing
						}

					}
				}
				cursor.close();

				//keep the import running for at least the minimum time
				Date nowTime = new Date();
				// If the import finished in less than mMinTime, the thread sleeps for the rest. It
				// then publishes 100 and waits one more second before reporting success.
				long diff = nowTime.getTime() - startTime.getTime();
				if (diff < mMinTime) {
					try {
						Thread.sleep(mMinTime-diff);
					} catch (InterruptedException ignored) {
					}
				}
				publishProgress(100);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignored) {
				}
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			new StatisticsCountTask().execute();
			mImportingFromCallLog = false;
			if (mListener != null)
				mListener.importFromCallLogCompleted(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (mListener != null)
				mListener.importProgress(values[0]);
		}
	}


	/**
	 * importProgress receives values from 5 to 100 during an import. importFromCallLogCompleted
	 * reports false when phone permissions are missing or an import was already running.
	 */
	public interface OnImportFromCallLogCompletedListener {
		void importFromCallLogCompleted(boolean success);
		public void importProgress(int progress);
	}


}
