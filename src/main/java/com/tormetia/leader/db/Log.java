/*
 * Holds one customer event, built either from explicit values or from a cursor row of the event
 * columns, and maps event type strings to drawable icons. A timestamp stored as 0 is read back as
 * null.
 */
package com.tormetia.leader.db;

import android.database.Cursor;

import com.tormetia.leader.R;

import java.util.Date;

public class Log
{
	/**
	 * -1 marks an event not read from the database; the cursor constructor overwrites it.
	 */
	public long id = -1;
	public long customerId;
	public String type;
	public Date timestamp;
	public long duration;
	public String data;
	
	public Log(long customerId, String type, Date timestamp, long duration, String data)
	{
		this.customerId = customerId;
		this.type = type;
		this.timestamp = timestamp;
		this.duration = duration;
		this.data = data;
	}
	
	public Log(Cursor cursor)
	{
		int columnIndex;

		columnIndex = cursor.getColumnIndex("_id");
		id = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndex("event_customer_id");
		customerId = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndex("event_type");
		type = cursor.getString(columnIndex);
	
		columnIndex = cursor.getColumnIndex("event_timestamp");
		long tempTime = cursor.getLong(columnIndex);
		timestamp = tempTime == 0 ? null : new Date(tempTime);
	
		columnIndex = cursor.getColumnIndex("event_duration");
		duration = cursor.getLong(columnIndex);
	
		columnIndex = cursor.getColumnIndex("event_data1");
		data = cursor.getString(columnIndex);
	}

	/**
	 * Missed and silent missed calls share one icon; a null or unrecognized type falls through to
	 * the archive icon.
	 */
	public static int imageResourceForLogType(String type)
	{
		if(type != null)
		{
			switch (type)
			{
				case "incomingCall":
					return R.drawable.event_type_incoming_call;
				case "missedCall":
				case "silentMissedCall":
					return R.drawable.event_type_missed_call;
				case "outgoingCall":
					return R.drawable.event_type_outgoing_call;
				case "add":
					return R.drawable.event_type_add;
			}
		}

		return R.drawable.event_type_archive;
	}
}
