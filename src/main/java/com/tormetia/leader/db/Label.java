/*
 * Maps rows of the labels table to Label objects and writes them back through the shared DbHelper
 * database. fromId, getLabels and getSelectQuery all use the same query, which joins each label
 * with a count of its linked customers whose status is neither 'notCustomer' nor 'hidden'.
 * fromCursor turns each row of that query into an object. Labels are ordered by
 * labels_display_order, which insert and move renumber with whole-table UPDATE statements.
 * configureTextView renders a label as a colored single-line chip.
 */
package com.tormetia.leader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.tormetia.leader.R;

import java.util.ArrayList;
import java.util.Locale;

public class Label
{
    /**
     * Stays 0 until the row is inserted or read; equals treats 0 as unsaved and then compares
     * names instead.
     */
    private long id = 0;
    public String name;
    /**
     * Position in the label list; insert moves every existing label at or after this value down
     * one.
     */
    private int displayOrder = 0;
    public int color_bg, color_fg;
    /**
     * Filled only when the cursor carries the CNT column of the joined query; otherwise it stays
     * 0.
     */
    public long customerCount = 0;

    public Label()
    {

    }

    public Label(String name, int color_bg, int color_fg)
    {
        this.name = name;
        this.color_bg = color_bg;
        this.color_fg = color_fg;
    }

    /**
     * Expects a row shaped like the joined label query: the label id is read from the x_label_id
     * alias, not from _id.
     */
    public static Label fromCursor(Cursor cursor)
    {
        Label label = new Label();
        int columnIndex = cursor.getColumnIndex("x_label_id");
        label.id = cursor.getLong(columnIndex);

        columnIndex = cursor.getColumnIndex("labels_name");
        label.name = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("labels_display_order");
        label.displayOrder = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex("labels_color_bg");
        label.color_bg = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex("labels_color_fg");
        label.color_fg = cursor.getInt(columnIndex);

        // the customer count column is only present in the joined query
        columnIndex = cursor.getColumnIndex("CNT");
        if(columnIndex >= 0)
            label.customerCount = cursor.getLong(columnIndex);

        return label;
    }

    /**
     * Looks up one label with its customer count and returns null when no row has that id; the
     * loop breaks after one pass, so only the first row is read.
     */
    public static Label fromId(Context context, long id)
    {
        Label retLabel = null;

        DbHelper dbHelper = DbHelper.getInstance(context);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // A link whose customer row is missing gets a NULL status, which fails both != tests, so
        // it is not counted. The outer LEFT JOIN keeps labels that have no counted customer.
        String selection = "SELECT *, A._id AS x_label_id FROM labels AS A  LEFT JOIN    (SELECT labels_to_customers_label_id, COUNT(labels_to_customers_customer_id) AS CNT    FROM labels_to_customers   LEFT JOIN customers   ON labels_to_customers_customer_id=_id   WHERE status != 'notCustomer'    AND status != 'hidden'   GROUP BY labels_to_customers_label_id) AS B  ON A._id =  B.labels_to_customers_label_id"+
                " WHERE A._id = "+
                id;

        Cursor cursor = db.rawQuery(selection,null);

        while(cursor.moveToFirst())
        {
            retLabel = Label.fromCursor(cursor);
            break;
        }

        cursor.close();

        return retLabel;
    }

    /**
     * Same joined query as getLabels, ordered by display order and wrapped in an array for callers
     * that take a list of queries.
     */
    public static String[] getSelectQuery()
    {
        return new String[]{"SELECT *, A._id AS x_label_id FROM labels AS A  LEFT JOIN    (SELECT labels_to_customers_label_id, COUNT(labels_to_customers_customer_id) AS CNT    FROM labels_to_customers   LEFT JOIN customers   ON labels_to_customers_customer_id=_id   WHERE status != 'notCustomer'    AND status != 'hidden'   GROUP BY labels_to_customers_label_id) AS B  ON A._id =  B.labels_to_customers_label_id ORDER BY A.labels_display_order"};
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == null)
        {
            return false;
        }

        if(obj instanceof Label)
        {
            Label label = (Label)obj;
            // Two unsaved labels (both id 0) are equal when their names match. Every other pair,
            // including one saved and one unsaved label, compares ids only, so ids 0 and 5 are
            // unequal.
            if(this.id == 0L && label.id == 0L)
                return this.name.equals(label.name);
            else
                return this.id == label.id;
        }
        else
        {
            return super.equals(obj);
        }
    }

    /**
     * One line, ellipsized at the end, 11sp when small and 14sp otherwise, with color_fg as the
     * text color.
     */
    public void configureTextView(TextView textView, boolean isSmall)
    {
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isSmall ? 11 : 14);
        textView.setText(name);
        textView.setTextColor(color_fg);
        textView.setBackgroundResource(R.drawable.customer_label_text_bg);

        // change drawable color
        LayerDrawable drawable = (LayerDrawable) textView.getBackground();
        GradientDrawable gradientDrawable = (GradientDrawable) drawable.findDrawableByLayerId(R.id.shape_id);
        gradientDrawable.setColor(color_bg);
    }

    public void insert(Context context)
    {
        DbHelper dbHelper = DbHelper.getInstance(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // update display order
        db.execSQL("UPDATE labels " +
                "SET labels_display_order = labels_display_order + 1 " +
                "WHERE labels_display_order >= "+displayOrder);

        ContentValues cv = new ContentValues();
        cv.put("labels_name", name);
        cv.put("labels_color_bg", color_bg);
        cv.put("labels_color_fg", color_fg);

        // Keeps the new row id for later update and equals calls; SQLiteDatabase.insert returns -1
        // on failure, and that value becomes the id.
        id = db.insert("labels", null, cv);
    }

    public void update(Context context)
    {
        DbHelper dbHelper = DbHelper.getInstance(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put("labels_name", name);
        cv.put("labels_color_bg", color_bg);
        cv.put("labels_color_fg", color_fg);

        // Writes name and colors only; the display order changes only through move.
        db.update("labels", cv, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Moves the label at sourcePosition to targetPosition and shifts the labels in between by one.
     * For example, from 1 to 3: the label at 1 becomes -1, the labels at 2 and 3 become 1 and 2,
     * then -1 becomes 3.
     */
    public static void move(Context context, int sourcePosition, int targetPosition)
    {
        if(sourcePosition == targetPosition)
            return;

        DbHelper dbHelper = DbHelper.getInstance(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // set label display order to -1
        db.execSQL("UPDATE labels SET labels_display_order = -1 WHERE labels_display_order == "+sourcePosition);

        // sort other labels
        if(sourcePosition < targetPosition)
        {
            db.execSQL(String.format(
                    Locale.US,
                    "UPDATE %1$s SET %2$s = %2$s - 1 WHERE %2$s > %3$d AND %2$s <= %4$d",
                    "labels",
                    "labels_display_order",
                    sourcePosition,
                    targetPosition));
        }
        else
        {
            // Moving up the list, e.g. from 3 to 1: the labels at 1 and 2 become 2 and 3, which
            // frees slot 1.
            db.execSQL(String.format(
                    Locale.US,
                    "UPDATE %1$s SET %2$s = %2$s + 1 WHERE %2$s >= %3$d AND %2$s < %4$d",
                    "labels",
                    "labels_display_order",
                    targetPosition,
                    sourcePosition));
        }

        // set label display order to targetPosition
        db.execSQL("UPDATE labels SET labels_display_order = "+targetPosition+" WHERE labels_display_order == -1");
    }

    /**
     * Removes only the labels row; the other labels keep their display order values.
     */
    public static void delete(Context context, long labelId)
    {
        DbHelper dbHelper = DbHelper.getInstance(context);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("labels", "_id=?", new String[]{String.valueOf(labelId)});
    }

    public static ArrayList<Label> getLabels(Context context)
    {
        ArrayList<Label> labelList = null;
        DbHelper dbHelper = DbHelper.getInstance(context);

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(
                "SELECT *, A._id AS x_label_id FROM labels AS A  LEFT JOIN    (SELECT labels_to_customers_label_id, COUNT(labels_to_customers_customer_id) AS CNT    FROM labels_to_customers   LEFT JOIN customers   ON labels_to_customers_customer_id=_id   WHERE status != 'notCustomer'    AND status != 'hidden'   GROUP BY labels_to_customers_label_id) AS B  ON A._id =  B.labels_to_customers_label_id ORDER BY A.labels_display_order",
                null);

        labelList = new ArrayList<Label>(cursor.getCount());

        while(cursor.moveToNext())
        {
            Label tempLabel = Label.fromCursor(cursor);
            if(tempLabel != null)
                labelList.add(tempLabel);
        }

        cursor.close();

        return labelList;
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
