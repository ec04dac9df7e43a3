/*
 * Represents a stored document, such as a quotation, as one row of the documents table plus an
 * ordered list of typed item rows in documents_items, and moves it between objects and SQLite.
 * fromCursor, fromId and getCustomerDocuments read the document row and then run a second query
 * for its items sorted by ORDER, choosing PriceInfo, QuotationItem or plain Item from each row's
 * type string. save inserts or updates the row and, only when the item list has changed since load
 * or the last save, deletes and reinserts every item row with fresh order numbers. Item subclasses
 * keep their typed fields as strings in the generic data1 to data8 slots, and calculateGrandTotal
 * reads them back to produce a formatted total.
 */
package com.tormetia.leader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetia.leader.db.DbContract.DocumentEntry;
import com.tormetia.leader.db.DbContract.DocumentItemEntry;
import com.tormetia.leader.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Set;

public class Document {
	public static final String STATUS_DRAFT = "draft";
	public static final String STATUS_SIGNED = "signed";

	public static final String DOCUMENT_TYPE_QUOTATION = "quotation";

	/**
	 * Zero until the row is stored; isNew treats any value of zero or below as unsaved, and it is
	 * set only by insert in save, by fromCursor, or reset by cloneDocument.
	 */
	private long id = 0;

	public long customerId;
	private String documentType;
	public String documentNumber;
	public Date date;
	public Date expireDate;
	/**
	 * New documents start as drafts; fromCursor overwrites this with the stored status.
	 */
	public String status = STATUS_DRAFT;
	public String to;
	public String title;
	public String content;
	public String comments;
	
	/**
	 * List order becomes the ORDER column on save, so reordering this list reorders the stored
	 * items.
	 */
	private ArrayList<Item> items = new ArrayList<Item>();
	/**
	 * Set by addItem, removeItem and cloneDocument; save rewrites item rows only while this is
	 * true, and fromCursor leaves it false because the loaded items already match the table.
	 */
	private boolean itemsDirty = false;

	/**
	 * Type strings stored in the TYPE column; fromCursor maps them back to PriceInfo and
	 * QuotationItem.
	 */
	private static final String ITEM_PRICE_INFO = "price_info";
	private static final String ITEM_PRICE_LIST_ITEM = "price_list_item";

	/**
	 * Resetting id makes the next save insert a new document row, and marking items dirty makes
	 * that save copy every item under the new id instead of leaving the copy without items.
	 */
	public void cloneDocument() {
		id = 0;
		itemsDirty = !items.isEmpty();
	}
	
	/**
	 * Item does not override equals, so this removes the first entry that is the same object; the
	 * flag is set even when nothing was removed.
	 */
	public void removeItem(Item item) {
		items.remove(item);
		itemsDirty = true;
	}

	public void addItem(Item item) {
		items.add(item);
		itemsDirty = true;
	}

	/**
	 * @param itemClass
	 *            {@link PriceInfo}, {@link QuotationItem} or other item
	 */
	public final Item getItem(Class<?> itemClass) {
		for (Item item : items) {
			// Exact class match, so a subclass never satisfies a superclass query:
			// getItem(Item.class) skips PriceInfo and QuotationItem; the first match in list order
			// wins, and null is returned when none matches.
			if (item.getClass() == itemClass) {
				return item;
			}
		}

		return null;
	}

	/**
	 * @param itemClass
	 *            {@link PriceInfo}, {@link QuotationItem} or other item
	 */
	public final ArrayList<Item> getItems(Class<?> itemClass) {
		// This local list shadows the field, so the loop names the field as this.items.
		ArrayList<Item> items = new ArrayList<Item>();

		for (Item item : this.items) {
			if (item.getClass() == itemClass) {
				items.add(item);
			}
		}

		return items;
	}

	/**
	 * Create document from cursor. This method does a separate DB query for
	 * document items outside of cursor, so in order to avoid cursor
	 * invalidation, cursor must be closed outside the scope of this method.
	 * 
	 * @param cursor
	 *            Cursor on {@link DbContract.DocumentEntry}
	 * @return {@link Document} object
	 */
	public static Document fromCursor(Context context, Cursor cursor) {
		// The type is read first because the constructor needs it.
		String documentType = cursor.getString(cursor.getColumnIndex(DocumentEntry.TYPE));
		Document document = new Document(documentType);
		document.id = cursor.getLong(cursor.getColumnIndex(DocumentEntry._ID));
		document.customerId = cursor.getLong(cursor
				.getColumnIndex(DocumentEntry.CUSTOMER_ID));
		document.documentNumber = cursor.getString(cursor
				.getColumnIndex(DocumentEntry.NUMBER));
		document.date = new Date(cursor.getLong(cursor
				.getColumnIndex(DocumentEntry.DATE)));
		document.expireDate = new Date(cursor.getLong(cursor
				.getColumnIndex(DocumentEntry.EXPIRE_DATE)));
		document.status = cursor.getString(cursor
				.getColumnIndex(DocumentEntry.STATUS));
		document.to = cursor.getString(cursor.getColumnIndex(DocumentEntry.TO));
		document.title = cursor.getString(cursor
				.getColumnIndex(DocumentEntry.TITLE));
		document.content = cursor.getString(cursor
				.getColumnIndex(DocumentEntry.CONTENT));
		document.comments = cursor.getString(cursor
				.getColumnIndex(DocumentEntry.COMMENTS));

		SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
		// The parameter is reused for the items query, so the close below closes only the items
		// cursor; the caller's document cursor stays open and remains the caller's to close.
		cursor = db.rawQuery("SELECT * FROM " + DocumentItemEntry.TABLE_NAME
				+ " WHERE " + DocumentItemEntry.DOCUMENT_ID + " = ? "
				+ " ORDER BY " + DocumentItemEntry.ORDER + " ASC",
				new String[] { String.valueOf(document.id) });

		while (cursor.moveToNext()) {
			String itemType = cursor.getString(cursor
					.getColumnIndex(DocumentItemEntry.TYPE));
			Item item = null;
			switch (itemType) {
			case ITEM_PRICE_INFO:
				item = new PriceInfo();
				break;

			case ITEM_PRICE_LIST_ITEM:
				item = new QuotationItem();
				break;

			// Unknown types still load as plain Items, so they are written back unchanged on the
			// next save.
			default:
				item = new Item();
				break;
			}

			// Overwrites the type set by the subclass constructor with the stored string; for the
			// two known types the value is the same.
			item.type = itemType;
			item.data1 = cursor.getString(cursor
					.getColumnIndex(DocumentItemEntry.DATA1));
			item.data2 = cursor.getString(cursor
					.getColumnIndex(DocumentItemEntry.DATA2));
			item.data3 = cursor.getString(cursor
					.getColumnIndex(DocumentItemEntry.DATA3));
			item.data4 = cursor.getString(cursor
					.getColumnIndex(DocumentItemEntry.DATA4));
			item.data5 = cursor.getString(cursor
					.getColumnIndex(DocumentItemEntry.DATA5));
			item.data6 = cursor.getString(cursor
					.getColumnIndex(DocumentItemEntry.DATA6));
			item.data7 = cursor.getString(cursor
					.getColumnIndex(DocumentItemEntry.DATA7));
			item.data8 = cursor.getString(cursor
					.getColumnIndex(DocumentItemEntry.DATA8));
			document.items.add(item);
		}
		cursor.close();

		return document;
	}

	/**
	 * Find document by row ID. This method does a separate DB query for
	 * document items so cursor must be closed by explicit call to
	 * <code>Cursor.close()</code>.
	 */
	public static Document fromId(Context context, long id) {
		Document document = null;

		SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
		// The id is placed directly into the SQL text; when no row matches, moveToFirst fails and
		// null is returned.
		Cursor cursor = db.rawQuery("SELECT * FROM "
				+ DbContract.DocumentEntry.TABLE_NAME + " WHERE "
				+ DbContract.DocumentEntry._ID + " = " + id, null);

		if (cursor.moveToFirst()) {
			document = fromCursor(context, cursor);
		}

		cursor.close();

		return document;
	}

	public static ArrayList<Document> getCustomerDocuments(Context context, long customerId) {
		String sql = "SELECT * FROM " + DocumentEntry.TABLE_NAME + " WHERE " +
				DocumentEntry.CUSTOMER_ID + " = ? ORDER BY " + DocumentEntry.DATE + " DESC";
		SQLiteDatabase db = DbHelper.getInstance(context).getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(customerId) });

		// Each fromCursor call runs its own items query, so loading N documents costs N + 1
		// queries.
		ArrayList<Document> documents = new ArrayList<>(cursor.getCount());
		while (cursor.moveToNext()) {
			documents.add(Document.fromCursor(context, cursor));
		}
		cursor.close();
		
		return documents;
	}
	
	/**
	 * Get SQL select query to load all document records that contain data for all document fields
	 * except document items, which must be loaded in separate SQL queries. If <i>customerId</i>
	 * parameter is <code>0</code> or negative, all documents are returned, otherwise only documents
	 * with <i>document_customer_id = customerId</i> are returned.
	 */
	public static String[] getSelectQuery(long customerId) {
		String sql = "SELECT * FROM " + DocumentEntry.TABLE_NAME;
		// Example: customerId 7 gives "SELECT * FROM documents WHERE document_customer_id=7 ORDER
		// BY document_date DESC", while 0 or -1 drops the WHERE clause.
		if (customerId > 0) {
			sql += " WHERE " + DocumentEntry.CUSTOMER_ID + "=" + customerId;
		}

		sql += " ORDER BY " + DocumentEntry.DATE + " DESC";
		return new String[] { sql };
	}

	/**
	 * Generic item row; subclasses only add typed accessors over the same string fields, so every
	 * item saves the same way.
	 */
	public static class Item {
		public String type;
		public String data1;
		public String data2;
		public String data3;
		public String data4;
		public String data5;
		public String data6;
		public String data7;
		public String data8;
	}

	public static class PriceInfo extends Item {
		public PriceInfo() {
			type = ITEM_PRICE_INFO;
		}

		public Currency getCurrency() {
			// Currency.getInstance throws when data1 is not a known ISO 4217 code.
			return Currency.getInstance(data1);
		}

		public void setCurrency(Currency currency) {
			data1 = currency.getCurrencyCode();
		}
		
		public double getTaxRate() {
			return Utils.parseDouble(data2);
		}
		
		public void setTaxRate(double taxRate) {
			data2 = String.valueOf(taxRate);
		}
		
		public boolean getPricesIncludeTax() {
			// Flags are stored as "1" or "0"; any other value that parses to nonzero also counts
			// as true.
			return Utils.parseInt(data3) != 0;
		}
		
		public void setPricesIncludeTax(boolean pricesIncludeTax) {
			data3 = pricesIncludeTax ? "1" : "0";
		}

		public boolean getIncludeTotal() {
			return Utils.parseInt(data4) != 0;
		}

		public void setIncludeTotal(boolean includeTotal) {
			data4 = includeTotal ? "1" : "0";
		}
	}

	public static class QuotationItem extends Item {
		public QuotationItem() {
			type = ITEM_PRICE_LIST_ITEM;
		}

		/**
		 * This order lives in data1 and is separate from the ORDER column that save assigns from
		 * list position.
		 */
		public int getOrder() {
			return Utils.parseInt(data1);
		}

		public void setOrder(int order) {
			data1 = String.valueOf(order);
		}

		public String getDescription() {
			return data2;
		}

		public void setDescription(String description) {
			data2 = description;
		}

		public double getQuantity() {
			return Utils.parseDouble(data3);
		}

		public void setQuantity(double quantity) {
			data3 = String.valueOf(quantity);
		}

		public double getPrice() {
			return Utils.parseDouble(data4);
		}

		public void setPrice(double price) {
			data4 = String.valueOf(price);
		}
		
		public boolean getIsPriceEmpty() {
			// An empty price is encoded only as a null data4, so setPrice always makes the price
			// non-empty.
			return data4 == null;
		}
		
		public void setIsPriceEmpty(boolean isEmpty) {
			// Example: true sets data4 to null; false keeps an existing price such as "12.5" or,
			// when data4 is null, sets "0".
			data4 = isEmpty ? null : data4 == null ? "0" : data4;  
		}
	}

	public Document(String documentType) {
		this.documentType = documentType;
	}

	public void save(Context context) {
		SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
		
		ContentValues values = new ContentValues();
		// A customer id of zero or below is stored as NULL, leaving the document unattached to a
		// customer.
		values.put(DocumentEntry.CUSTOMER_ID, customerId > 0 ? customerId : null);
		values.put(DocumentEntry.TYPE, documentType);
		values.put(DocumentEntry.NUMBER, documentNumber);
		// date and expireDate must be set before saving; calling getTime on a null Date throws
		// NullPointerException.
		values.put(DocumentEntry.DATE, date.getTime());
		values.put(DocumentEntry.EXPIRE_DATE, expireDate.getTime());
		values.put(DocumentEntry.STATUS, status);
		values.put(DocumentEntry.TO, to);
		values.put(DocumentEntry.TITLE, title);
		values.put(DocumentEntry.CONTENT, content);
		values.put(DocumentEntry.COMMENTS, comments);

		if (isNew()) {
			// SQLiteDatabase.insert returns -1 on failure; id then stays at or below zero, isNew
			// stays true and the items block below is skipped.
			id = db.insert(DocumentEntry.TABLE_NAME, null, values);
		} else {
			db.update(DocumentEntry.TABLE_NAME, values, DocumentEntry._ID + " = " + id, null);
		}
		
		if (itemsDirty && id > 0) {
			// Items are replaced wholesale rather than matched row by row, so an item removed from
			// the list disappears from the table.
			db.delete(DocumentItemEntry.TABLE_NAME, 
					DocumentItemEntry.DOCUMENT_ID + "=?", 
					new String[] { String.valueOf(id) });
			
			int order = 0;
			for (Item item : items) {
				values = new ContentValues();
				values.put(DocumentItemEntry.DOCUMENT_ID, id);
				values.put(DocumentItemEntry.TYPE, item.type);
				// Order numbers restart at 0 on every save, for example 0, 1, 2 for three items,
				// whatever they were before.
				values.put(DocumentItemEntry.ORDER, order++);
				values.put(DocumentItemEntry.DATA1, item.data1);
				values.put(DocumentItemEntry.DATA2, item.data2);
				values.put(DocumentItemEntry.DATA3, item.data3);
				values.put(DocumentItemEntry.DATA4, item.data4);
				values.put(DocumentItemEntry.DATA5, item.data5);
				values.put(DocumentItemEntry.DATA6, item.data6);
				values.put(DocumentItemEntry.DATA7, item.data7);
				values.put(DocumentItemEntry.DATA8, item.data8);

				db.insert(DocumentItemEntry.TABLE_NAME, null, values);
			}
		}
		
		// Cleared on every call, so the next save skips the item table unless the list changes
		// again.
		itemsDirty = false;
	}

	public long getId() {
		return id;
	}

	public boolean isNew() {
		return id <= 0;
	}
	
	public static void delete(Context context, Set<Long> documentIds) {
		if (documentIds == null || documentIds.isEmpty()) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		for (long id : documentIds) {
			// Example: ids {3, 8} build "3,8," and, once the trailing comma is removed, the
			// statement becomes "DELETE FROM documents WHERE _id IN (3,8)".
			sb.append(id + ",");
		}
		
		// Remove last comma
		sb.deleteCharAt(sb.length() - 1);
		
		String sql = "DELETE FROM " + DbContract.DocumentEntry.TABLE_NAME + 
				" WHERE " + DbContract.DocumentEntry._ID +
				" IN (" + sb.toString() + ")";
		
		SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
		db.execSQL(sql);
	}

	/**
	 * Without a PriceInfo item, total and tax stay 0 and the result is zero formatted in the
	 * default locale's currency. Example with tax 17 and prices excluding tax: price 100, quantity
	 * 2 gives 200, tax 34, result 234; with prices including tax, price 117, quantity 0 counts as
	 * 1, becomes 117 / 1.17 = 100, then tax brings it back to 117.
	 */
	public String calculateGrandTotal() {
		NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
		double total = 0;
		double taxRate = 0;
		PriceInfo priceInfo = (PriceInfo) getItem(PriceInfo.class);
		if (priceInfo != null) {
			numberFormat.setCurrency(priceInfo.getCurrency());
			taxRate = priceInfo.getTaxRate();
			boolean pricesIncludeTax = priceInfo.getPricesIncludeTax();

			ArrayList<Item> items = getItems(Document.QuotationItem.class);
			for (Item item : items) {
				QuotationItem quotationItem = (QuotationItem) item;
				// Items whose price is empty add nothing to the total.
				if (quotationItem.getIsPriceEmpty()) {
					continue;
				}

				double quantity = quotationItem.getQuantity();
				double price = quotationItem.getPrice();
				// A quantity of 0 is treated as 1.
				quantity = quantity == 0 ? 1 : quantity;
				double quotationItemCost = price * quantity;
				if (taxRate > 0 && pricesIncludeTax) {
					// Strips the included tax so that tax is added only once below.
					quotationItemCost = quotationItemCost
							/ ((taxRate + 100) / 100);
				}

				total += quotationItemCost;
			}
		}

		// Tax is computed once on the net sum of all items and added to it.
		double taxCost = total * taxRate / 100;

		total += taxCost;
		return numberFormat.format(total);
	}	
}
