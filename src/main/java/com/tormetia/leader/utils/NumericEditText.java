package com.tormetia.leader.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.text.DecimalFormatSymbols;

/**
 * Numeric/Decimal EditText:<br/><br/>
 * - Allow only 1 Dot or Comma based on the Current Country
 */
public class NumericEditText extends AppCompatEditText {
    Context context;

    public NumericEditText (Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setInputFilter();
    }

    public NumericEditText (Context context) {
        super(context);
        this.context = context;
        setInputFilter();
    }

    public NumericEditText (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setInputFilter();
    }

    /**
     * setFilters replaces every filter already on the view, so a length limit set in XML
     * (android:maxLength) no longer applies.
     */
    private void setInputFilter() {
        // Build a custom filter that accept only digits and one decimal separator (a comma in place of the arabic decimal separator)
        // Remove default filters
        setFilters(new InputFilter[]{ new LocalDecimalInputFilter() });
    }

    class LocalDecimalInputFilter implements InputFilter {
        private final char DECIMAL_SEPARATOR;
        private static final int ARABIC_DECIMAL_SEPARATOR_CODE = 1643;

        /**
         * The separator is read once, from the default locale, when the view is built. A later
         * locale change is not picked up until the view is recreated.
         */
        public LocalDecimalInputFilter() {
            char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            if (decimalSeparator == ARABIC_DECIMAL_SEPARATOR_CODE)
                this.DECIMAL_SEPARATOR = ',';
            else
                this.DECIMAL_SEPARATOR = decimalSeparator;
        }

        /**
         * Digits always pass; Character.isDigit also accepts digits from other scripts. The
         * separator passes only if neither the field's current text nor the text accepted so far
         * contains one yet.
         */
        private boolean isCharAllowed(char c, String destString) {
            if (Character.isDigit(c))
                return true;
            else if (DECIMAL_SEPARATOR == c && !destString.contains(String.valueOf(c)))
                return true;
            else
                return false;
        }

        @Override
        public CharSequence filter(CharSequence source, int sourceStart,
                                   int sourceEnd, Spanned dest, int destStart,
                                   int destEnd) {

            // A String is always returned, even when nothing was removed, so spans on the typed
            // text are dropped. Typing "a" returns "", which discards the keystroke.
            StringBuilder filtered = new StringBuilder(sourceEnd - sourceStart);

            String destString = dest.toString();
            char d;

            for (int i = sourceStart; i < sourceEnd; i++) {
                d = source.charAt(i);
                if (this.isCharAllowed(d, destString + filtered))
                    filtered.append(d);
            }

            return filtered.toString();
        }
    }
}
