/*
 * Holds the SQLite table and column names as string constants, one nested class per table:
 * customers, contact data, events, reminders, documents and their items, businesses, labels and
 * their links to customers, personal notes and quotations. Each nested class implements
 * BaseColumns, so each also inherits the "_id" column name as _ID. Some classes add ALL_COLS, a
 * comma-separated column list built from their own constants for splicing into SQL text. Classes
 * whose names start with a double underscore name some of the same tables ("events", "quotations",
 * "quotations_items", "customers") but give different column values, so the two sets of constants
 * cannot be mixed in one query.
 */
package com.tormetia.leader.db;

import android.provider.BaseColumns;

/**
 * Table and table column names.
 */
public final class DbContract {
	/**
	 * Customer table columns. The column values carry no table prefix, unlike most other tables
	 * here, so a join must qualify any name that another joined table also uses.
	 */
	public static abstract class CustomerEntry implements BaseColumns {
		public static final String TABLE_NAME = "customers";

		public static final String SOURCE = "source";
		public static final String X_CUSTOMER_ID = "x_customer_id";
		public static final String NAME = "name";
		public static final String COMPANY = "company";
		public static final String NOTES = "notes";
		public static final String ARCHIVE_DATE = "archive_date";
		public static final String CLOSE_DATE = "close_date";
		public static final String CREATE_DATE = "create_date";
		public static final String STATUS = "status";
		public static final String IS_FAVORITE = "is_favorite";
		/**
		 * The constant names start with a double underscore but the values do not; "reminder_date"
		 * is also the value of ReminderEntry.DATE, so a join of customers with reminders sees that
		 * name twice unless each is qualified.
		 */
		public static final String __REMINDER_DATE = "reminder_date";
		public static final String __REMINDER_MESSAGE = "reminder_message";
		public static final String ID_OF_LATEST_EVENT = "id_of_latest_event";
		public static final String ID_OF_LATEST_MISSED_CALL_EVENT = "id_of_latest_missed_call_event";
		/**
		 * The value is "id_of_latest_done_event", without the word call, so code must use the
		 * constant rather than spell the column from its name.
		 */
		public static final String ID_OF_LATEST_DONE_CALL_EVENT = "id_of_latest_done_event";

		/**
		 * Twelve columns joined by commas with no spaces and no trailing comma, for example
		 * "source,name,company,...", ready to sit between SELECT and FROM; _ID, X_CUSTOMER_ID and
		 * both reminder columns are left out and must be named separately when needed.
		 */
		public static final String ALL_COLS = SOURCE + "," + NAME + ","
				+ COMPANY + "," + NOTES + "," + ARCHIVE_DATE + "," + CLOSE_DATE
				+ "," + CREATE_DATE + "," + STATUS + "," + IS_FAVORITE + ","
				+ ID_OF_LATEST_EVENT + "," + ID_OF_LATEST_MISSED_CALL_EVENT
				+ "," + ID_OF_LATEST_DONE_CALL_EVENT;
	}

	/**
	 * Every column value starts with "data_", so these names never clash with customer columns in
	 * a join; only "_id" from BaseColumns is shared with every other table.
	 */
	public static abstract class DataEntry implements BaseColumns {
		public static final String TABLE_NAME = "data";

		public static final String CUSTOMER_ID = "data_customer_id";
		public static final String MIMETYPE = "data_mimetype";
		public static final String IS_PRIMARY = "data_is_primary";
		public static final String DATA1 = "data_data1";
		public static final String DATA2 = "data_data2";
		public static final String DATA3 = "data_data3";
		public static final String DATA4 = "data_data4";

		/**
		 * MIMETYPE comes before CUSTOMER_ID here, unlike the declaration order, so code reading
		 * these columns by position must follow this list.
		 */
		public static final String ALL_COLS = MIMETYPE + "," + CUSTOMER_ID
				+ "," + IS_PRIMARY + "," + DATA1 + "," + DATA2 + "," + DATA3
				+ "," + DATA4;
	}

	/**
	 * Shares the table name "events" with __EventEntry, but every column here carries the "event_"
	 * prefix; only TYPE ("event_type") has the same value in both.
	 */
	public static abstract class EventEntry implements BaseColumns {
		public static final String TABLE_NAME = "events";

		public static final String CUSTOMER_ID = "event_customer_id";
		public static final String TYPE = "event_type";
		public static final String TIMESTAMP = "event_timestamp";
		public static final String DURATION = "event_duration";
		/**
		 * The constant is DATA but the stored column is "event_data1".
		 */
		public static final String DATA = "event_data1";

		public static final String ALL_COLS = CUSTOMER_ID + "," + TYPE + ","
				+ TIMESTAMP + "," + DURATION + "," + DATA;
	}
	
	/**
	 * Reminder columns, each prefixed "reminder_".
	 */
	public static abstract class ReminderEntry implements BaseColumns {
		public static final String TABLE_NAME = "reminders";

		public static final String CUSTOMER_ID = "reminder_customer_id";
		public static final String TITLE = "reminder_title";
		public static final String DATE = "reminder_date";
		public static final String COMPLETED = "reminder_completed";
		public static final String LINKED_DOCUMENT_ID = "reminder_linked_document_id";
		
		
		/**
		 * DATE is written as "D.reminder_date", so any query using this list must give some table
		 * in its FROM clause the alias D; the other four columns are unqualified.
		 */
		public static final String ALL_COLS = CUSTOMER_ID + "," + TITLE + ","
				+ "D." + DATE + "," + COMPLETED + "," + LINKED_DOCUMENT_ID;
	}

	/**
	 * Columns read and written by Document; there is no ALL_COLS, and Document reads rows with
	 * SELECT * and getColumnIndex.
	 */
	public static abstract class DocumentEntry implements BaseColumns {
		public static final String TABLE_NAME = "documents";

		public static final String CUSTOMER_ID = "document_customer_id";
		public static final String TYPE = "document_type";
		public static final String NUMBER = "document_number";
		public static final String DATE = "document_date";
		public static final String EXPIRE_DATE = "document_expire_date";
		public static final String STATUS = "document_status";
		public static final String TO = "document_to";
		public static final String TITLE = "document_title";
		public static final String CONTENT = "document_content";
		public static final String COMMENTS = "document_comments";
	}

	public static abstract class DocumentItemEntry implements BaseColumns {
		public static final String TABLE_NAME = "documents_items";

		/**
		 * Holds the owning document's _ID (Document.save puts the document id here and fromCursor
		 * filters on it), even though the value reads "document_item_id".
		 */
		public static final String DOCUMENT_ID = "document_item_id";
		/**
		 * Position of the item within its document; Document.save writes 0, 1, 2, ... in list
		 * order and fromCursor sorts ascending on it.
		 */
		public static final String ORDER = "document_item_order";
		public static final String TYPE = "document_item_type";
		/**
		 * Eight untyped text slots whose meaning depends on TYPE; Document's Item subclasses map
		 * their fields onto them.
		 */
		public static final String DATA1 = "document_item_data1";
		public static final String DATA2 = "document_item_data2";
		public static final String DATA3 = "document_item_data3";
		public static final String DATA4 = "document_item_data4";
		public static final String DATA5 = "document_item_data5";
		public static final String DATA6 = "document_item_data6";
		public static final String DATA7 = "document_item_data7";
		public static final String DATA8 = "document_item_data8";
	}

	public static abstract class BusinessEntry implements BaseColumns {
		public static final String TABLE_NAME = "businesses";

		public static final String NAME = "business_name";
		public static final String LOGO = "business_logo";
		public static final String ADDRESS = "business_address";
		public static final String PHONE = "business_phone";
		public static final String EMAIL = "business_email";
		public static final String DESCRIPTION = "business_description";
		public static final String OPEN_HOURS = "business_open_hours";
	}

	/**
	 * Has both its own _ID and a separate X_LABEL_ID column.
	 */
	public static abstract class LabelEntry implements BaseColumns {
		public static final String TABLE_NAME = "labels";

		public static final String X_LABEL_ID = "x_label_id";
		public static final String NAME = "labels_name";
		public static final String COLOR_FG = "labels_color_fg";
		public static final String COLOR_BG = "labels_color_bg";
		/**
		 * Value ends in "display_order"; PersonalNoteEntry uses the same pattern with its own
		 * prefix, so the two never clash.
		 */
		public static final String DISPLAY_ORDER = "labels_display_order";
	}

	public static abstract class LabelToCustomerEntry implements BaseColumns {
		public static final String TABLE_NAME = "labels_to_customers";

		public static final String LABEL_ID = "labels_to_customers_label_id";
		public static final String CUSTOMER_ID = "labels_to_customers_customer_id";
	}

	public static abstract class PersonalNoteEntry implements BaseColumns {
		public static final String TABLE_NAME = "personal_notes";

		public static final String TEXT = "personal_note_text";
		public static final String DISPLAY_ORDER = "personal_note_display_order";
	}
	
	/**
	 * Names the same "quotations" table as __QuotationEntry but with "quotation_"-prefixed values;
	 * only QUOTATION_NUMBER has the same value in both.
	 */
	public static abstract class __QuotationEntry2 implements BaseColumns {
		public static final String TABLE_NAME = "quotations";

		public static final String QUOTATION_NUMBER = "quotation_number";
		public static final String DATE = "quotation_date";
		public static final String EXPIRE_DATE = "quotation_expire_date";
		public static final String CUSTOMER_ID = "quotation_customer_id";
		public static final String TAX_RATE = "quotation_tax_rate";
		public static final String PRICES_INCLUDE_TAX = "quotation_prices_include_tax";
		public static final String COMMENTS = "quotation_comments";		
		public static final String __PRICE_LOCALE = "quotation_price_locale";
		/**
		 * TO maps to "quotation_to_title", not "quotation_to".
		 */
		public static final String TO = "quotation_to_title";
		public static final String CURRENCY = "quotation_currency";
		public static final String INCLUDE_TOTAL = "quotation_include_total";
	}
	
	public static abstract class __QuotationItemEntry2 implements BaseColumns {
		public static final String TABLE_NAME = "quotations_items";

		/**
		 * Value is "quotation_item_quotation_id", whereas __QuotationItemEntry.QUOTATION_ID maps
		 * to "quotation_number".
		 */
		public static final String QUOTATION_ID = "quotation_item_quotation_id";
		public static final String DESCRIPTION = "quotation_item_description";
		public static final String QUANTITY = "quotation_item_quantity";
		public static final String PRICE = "quotation_item_price";
	}	

	/**
	 * Same table name "events" as EventEntry, but unprefixed column values such as "timestamp" and
	 * "duration"; TYPE is the one column value that matches.
	 */
	public static abstract class __EventEntry implements BaseColumns {
		public static final String TABLE_NAME = "events";

		public static final String _PHONE_NUMBER = "phone_number";
		public static final String TIMESTAMP = "timestamp";
		public static final String TYPE = "event_type";
		public static final String DATA = "data";
		public static final String DURATION = "duration";
		public static final String CUSTOMER_ID = "customer_id";
	}
	
	public static abstract class __QuotationEntry implements BaseColumns {
		public static final String TABLE_NAME = "quotations";

		public static final String QUOTATION_NUMBER = "quotation_number";
		public static final String DATE = "date";
		public static final String EXPIRE_DATE = "expire_date";
		public static final String CUSTOMER_ID = "customer_id";
		public static final String TAX_RATE = "tax_rate";
		public static final String PRICES_INCLUDE_TAX = "prices_include_tax";
		public static final String COMMENTS = "comments";		
		public static final String PRICE_LOCALE = "price_locale";
		public static final String TO = "to_title";
		public static final String _PHONE_NUMBER = "phone_number";
	}
	
	public static abstract class __QuotationItemEntry implements BaseColumns {
		public static final String TABLE_NAME = "quotations_items";

		/**
		 * QUOTATION_ID's value is "quotation_number", the same string as
		 * __QuotationEntry.QUOTATION_NUMBER.
		 */
		public static final String QUOTATION_ID = "quotation_number";
		public static final String DESCRIPTION = "description";
		public static final String PRICE = "price";
	}	
	
	public static abstract class __CustomerEntry implements BaseColumns {
		public static final String TABLE_NAME = "customers";

		public static final String X_CUSTOMER_ID = "x_customer_id";
		public static final String X_PHONE_NUMBER = "x_phone_number";
		public static final String NOTES = "notes";
		public static final String SOURCE = "source";
		public static final String CREATE_DATE = "create_date";
		/**
		 * Reminder columns here are camelCase ("reminderDate", "reminderMessage"), while
		 * CustomerEntry uses "reminder_date" and "reminder_message".
		 */
		public static final String REMINDER_DATE = "reminderDate";
		public static final String REMINDER_MESSAGE = "reminderMessage";
		public static final String ARCHIVE_DATE = "archive_date";
		public static final String CLOSE_DATE = "close_date";
		public static final String NAME = "name";
		/**
		 * EMAIL and the phone number columns have no counterpart in CustomerEntry.
		 */
		public static final String EMAIL = "email";
		public static final String STATUS = "status";
		public static final String PHONE_NUMBER = "phone_number";
		public static final String IS_FAVORITE = "is_favorite";
		public static final String ID_OF_LATEST_EVENT = "id_of_latest_event";
		public static final String ID_OF_LATEST_MISSED_CALL_EVENT = "id_of_latest_missed_call_event";
		public static final String ID_OF_LATEST_DONE_CALL_EVENT = "id_of_latest_done_event";
		public static final String PHONE_NUMBER_FOR_DISPLAY = "phone_number_for_display";
	}
}
