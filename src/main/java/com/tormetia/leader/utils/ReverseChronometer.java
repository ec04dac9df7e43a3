/*
 * Displays a countdown of the whole seconds left from overallDuration, measured from the
 * elapsedRealtime instant stored by reset. run redraws the text and posts itself on this view
 * again each second until the time is used up, then shows 0:00:00 and stops; stop removes any
 * pending run. Callers set the duration, then post or call run to start.
 */
package com.tormetia.leader.utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ReverseChronometer extends AppCompatTextView implements Runnable {
    long startTime = 0;
    long overallDuration = 0;

    public ReverseChronometer(Context context) {
        super(context);
        reset();
    }

    public ReverseChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public void reset() {
        // elapsedRealtime ignores wall-clock changes. reset does not remove a pending run, so a
        // running countdown carries on from the new start.
        startTime = SystemClock.elapsedRealtime();
        setText("--:--:--");
    }

    @Override
    public void run() {
        long millis = SystemClock.elapsedRealtime() - startTime;
        // After this division the value is whole elapsed seconds, in the same unit as
        // overallDuration.
        millis = millis / 1000;

        if (millis < overallDuration) {
            millis = overallDuration - millis;

            // Days are shown separately only when more than 3 remain
            long millisToDays = (millis / 60 / 60 / 24);
            long millisDayOnly = 0;
            // With 400000 s left there are 4 days, so 345600 s are removed, leaving "4d+
            // 15:06:40"; 100000 s is only 1 day, which is folded into the hours as "27:46:40".
            if (millisToDays > 3) {
                millisDayOnly = 60 * 60 * 24 * millisToDays;
                millis -= millisDayOnly;
            } else {
                millisToDays = 0;
            }

            long millisToHours = (millis / 60 / 60);
            long millisHourOnly = 60 * 60 * millisToHours;

            long millisToMinutes = (millis - millisHourOnly) / 60;
            long millisMinuteOnly = 60 * millisToMinutes;

            long millisSecondOnly = millis - millisHourOnly - millisMinuteOnly;
            if (millisToDays > 0)
                setText(String.format("%dd+ %d:%02d:%02d", millisToDays, millisToHours, millisToMinutes, millisSecondOnly));
            else
                setText(String.format("%d:%02d:%02d", millisToHours, millisToMinutes, millisSecondOnly));

            postDelayed(this, 1000);
        } else {
            // Reached once elapsed seconds reach the duration, and at once if the duration is
            // still 0; nothing is posted again, so the loop ends.
            setText("0:00:00");
        }
    }

    public void stop() {
        removeCallbacks(this);
    }

    public void setOverallDuration(long overallDurationInSeconds) {
        overallDuration = overallDurationInSeconds;
    }
}
