/*
 * A dialog for entering an Earth date and time in six digit-only fields: year, month, day, hour,
 * minute and second. Each field has plus and minus buttons that step the value and wrap round its
 * range. Every field starts at its minimum, except the year, which is set to the current year.
 */
package org.mivano.android.marsclock;

import android.app.Dialog;
import android.content.Context;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

class EarthTimeDialog extends Dialog {

    private final View view;

    private final int yr;
    private final int mn;
    private final int dy;
    private final int hh;
    private final int mm;
    private volatile int ss;

    private TextView yrText;
    private TextView mnText;
    private TextView dyText;
    private TextView hhText;
    private TextView mmText;
    private TextView ssText;

    public EarthTimeDialog(Context context) {
        super(context);
        mm = hh = dy = mn = yr = -1;
        // createView both sets the layout and returns its outermostScrollyThing view, which the
        // next line makes the content view again.
        view = createView(context);
        setContentView(view);
    }

    private View createView(Context context) {
        setContentView(R.layout.earth_time_dialog);

        // The ranges are year 2012–9999, month 1–12, day 1–31, hour 0–23, and minute and second
        // 0–59.
        yrText = makeText(2012, 9999, R.id.yrText, R.id.yrPlus, R.id.yrMinus);
        mnText = makeText(1, 12, R.id.mnText, R.id.mnPlus, R.id.mnMinus);
        dyText = makeText(1, 31, R.id.dyText, R.id.dyPlus, R.id.dyMinus);

        hhText = makeText(0, 23, R.id.hhText, R.id.hhPlus, R.id.hhMinus);
        mmText = makeText(0, 59, R.id.mmText, R.id.mmPlus, R.id.mmMinus);
        ssText = makeText(0, 59, R.id.ssText, R.id.ssPlus, R.id.ssMinus);

        Calendar nowEarth = new GregorianCalendar();
        yrText.setText("" + nowEarth.get(Calendar.YEAR));
        return findViewById(R.id.outermostScrollyThing);
    }

    private TextView makeText(final int min, final int max, int textId, int plusId, int minusId) {
        // The width is the longer bound's digit count: 0–59 gives 2, so 7 shows as "07", and
        // 2012–9999 gives 4.
        final int nDigits = Math.max(nDigits(min), nDigits(max));
        final EditText text = findViewById(textId);
        text.setText(zfill(min, nDigits));
        // A sign is accepted only when the range includes negatives, and decimal points never are.
        text.setKeyListener(new DigitsKeyListener(min < 0, false));

        final Button plusButton = findViewById(plusId);
        plusButton.setOnClickListener(view -> adjust(text, +1, min, max, nDigits));

        final Button minusButton = findViewById(minusId);
        minusButton.setOnClickListener(view -> adjust(text, -1, min, max, nDigits));

        return text;
    }

    private static void adjust(EditText text, int change, int min, int max, int nDigits) {
        final String valueStr = text.getText().toString().trim();
        try {
            int value = Integer.parseInt(valueStr);
            value += change;
            // Values wrap: minute 59 plus 1 gives 60, above max, so it becomes "00", and month 1
            // minus 1 gives 0, below min, so it becomes 12. Typed values outside the range also
            // snap to an end, so minute 75 plus 1 becomes 0.
            if (value < min) {
                value = max;
            } else if (value > max) {
                value = min;
            }
            text.setText(zfill(value, nDigits));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private static String zfill(int x, int nDigits) {
        // The magnitude is padded first and the sign added after, so zfill(-5, 2) is "-05".
        String result = "" + Math.abs(x);
        while (result.length() < nDigits) {
            result = "0" + result;
        }
        if (x < 0) {
            result = "-" + result;
        }
        return result;
    }

    private static int nDigits(int x) {
        return ("" + Math.abs(x)).length();
    }

    public static final int TAG_DIALOG = 2;
}
