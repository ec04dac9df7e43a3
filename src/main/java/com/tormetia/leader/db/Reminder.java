/*
 * Holds one customer reminder, built either from a customer, title and date or from a cursor row
 * of the reminder columns.
 */
package com.tormetia.leader.db;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.Date;

public class Reminder
{
	/**
	 * -1 marks a reminder not yet read from the database.
	 */
	public long id = -1;
	public long customerId;
	public String title;
	public Date date;
	public boolean completed = false;
	public long linkedDocumentId;

	public Reminder(long customerId, String title, Date date)
	{
		this.customerId = customerId;
		this.title = TextUtils.isEmpty(title) ? "" : title;
		this.date = date;
	}
	
	public Reminder(Cursor cursor)
	{
		int columnIndex = cursor.getColumnIndex("_id");
		id = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndex("reminder_customer_id");
		customerId = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndex("reminder_linked_document_id");
		linkedDocumentId = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndex("reminder_title");
		title = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndex("reminder_date");
		// A stored date of 0 means no date and becomes null; any nonzero completed value reads as
		// true.
		long tempTime = cursor.getLong(columnIndex);
		date = tempTime == 0 ? null : new Date(tempTime);

		columnIndex = cursor.getColumnIndex("reminder_completed");
		completed = cursor.getLong(columnIndex) != 0;
	}

}
