/*
 * Maps rows of the personal_notes table to PersonalNote objects and writes them back through the
 * shared DbHelper database. Notes are ordered by personal_note_display_order: insert opens a slot
 * at the note's own order, move shifts the notes between two positions, and getSelectQuery returns
 * the ordered query used for listing. fromCursor is the single path from row to object, used by
 * fromId and by whoever runs the select query.
 */
package com.tormetia.leader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;
import java.util.Set;

public class PersonalNote
{
    /**
     * Stays 0 until the note is inserted or loaded; update targets the row with this id.
     */
    private long id = 0;
    private int displayOrder = 0;
    public String textHtml = "";

    public static PersonalNote fromCursor(Cursor cursor)
    {
        PersonalNote personalNote = new PersonalNote();

        int columnIndex = cursor.getColumnIndex("_id");
        personalNote.id = cursor.getLong(columnIndex);

        columnIndex = cursor.getColumnIndex("personal_note_display_order");
        personalNote.displayOrder = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex("personal_note_text");
        personalNote.textHtml = cursor.getString(columnIndex);

        return personalNote;
    }

    /**
     * Returns a new empty note (id 0, empty text) when no row matches, never null.
     */
    public static PersonalNote fromId(Context context, long id)
    {
        PersonalNote retPersonalNote = null;

        DbHelper dbHelper = DbHelper.getInstance(context);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        StringBuilder selection = new StringBuilder();

        selection.append("SELECT * FROM ");
        selection.append("personal_notes");
        selection.append(" WHERE ");
        selection.append("_id");
        selection.append(" = ");
        selection.append(id);

        Cursor cursor = db.rawQuery(selection.toString(),null);

        if(cursor.moveToFirst())
        {
            retPersonalNote = PersonalNote.fromCursor(cursor);
        }
        else
        {
            retPersonalNote = new PersonalNote();
        }

        cursor.close();

        return retPersonalNote;
    }

    public static String[] getSelectQuery()
    {
        StringBuilder selection = new StringBuilder();

        selection.append("SELECT * FROM ");
        selection.append("personal_notes");
        selection.append(" ORDER BY ");
        selection.append("personal_note_display_order");
        selection.append(" ASC");

        return new String[]{selection.toString()};
    }

    public void insert(Context context)
    {
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Moves notes at or after displayOrder down one before inserting, so the new note takes
        // that slot. With displayOrder 0, existing orders 0,1 become 1,2 and the new note gets 0.
        db.execSQL("UPDATE personal_notes " +
                "SET personal_note_display_order = personal_note_display_order + 1 " +
                "WHERE personal_note_display_order >= "+displayOrder);

        ContentValues cv = new ContentValues();
        cv.put("personal_note_text", textHtml);
        cv.put("personal_note_display_order", displayOrder);

        id = db.insert("personal_notes", null, cv);
    }

    public void update(Context context)
    {
        DbHelper dbHelper = DbHelper.getInstance(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();

        // Only the text changes; order changes go through move.
        cv.put("personal_note_text", textHtml);

        db.update(
                "personal_notes",
                cv,
                "_id = "+id,
                null);
    }

    /**
     * Reorders in three steps: park the source at -1, shift the notes in between, then put the
     * parked note at targetPosition. For example, from 4 to 2: note 4 becomes -1, notes 2 and 3
     * become 3 and 4, then -1 becomes 2.
     */
    public static void move(Context context, int sourcePosition, int targetPosition)
    {
        if(sourcePosition == targetPosition)
            return;

        DbHelper dbHelper = DbHelper.getInstance(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // set personal note display order to -1 (so that next updates do not change it)
        db.execSQL(
                "UPDATE personal_notes SET personal_note_display_order = -1 WHERE personal_note_display_order == "+
                        sourcePosition);

        // sort other personal notes
        if(sourcePosition < targetPosition)
        {
            // Moving down, e.g. from 0 to 2: notes 1 and 2 become 0 and 1.
            db.execSQL(String.format(
                    Locale.US,
                    "UPDATE %1$s SET %2$s = %2$s - 1 WHERE %2$s > %3$d AND %2$s <= %4$d",
                    "personal_notes",
                    "personal_note_display_order",
                    sourcePosition,
                    targetPosition));
        }
        else
        {
            db.execSQL(String.format(
                    Locale.US,
                    "UPDATE %1$s SET %2$s = %2$s + 1 WHERE %2$s >= %3$d AND %2$s < %4$d",
                    "personal_notes",
                    "personal_note_display_order",
                    targetPosition,
                    sourcePosition));
        }

        // set personal note display order to targetPosition
        db.execSQL("UPDATE personal_notes SET personal_note_display_order = "+targetPosition+
                " WHERE personal_note_display_order == -1");
    }

    public static void delete(Context context, Set<Long> ids)
    {
        // Returning early also stops deleteCharAt below from running on an empty builder, where
        // index -1 would throw.
        if (ids == null || ids.isEmpty())
        {
            return;
        }

        // create string
        StringBuilder deletedIds = new StringBuilder();
        for(long id : ids)
        {
            deletedIds.append(id+",");
        }
        // Drops the trailing comma, so ids 4 and 9 give "4,9" for the IN list.
        deletedIds.deleteCharAt(deletedIds.length()-1);

        // delete ids
        DbHelper dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM personal_notes WHERE _id IN ("+deletedIds.toString()+")");
    }

    public int getDisplayOrder()
    {
        return displayOrder;
    }

    public long getId()
    {
        return id;
    }
}
