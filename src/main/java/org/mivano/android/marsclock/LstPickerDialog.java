/*
 * Shows a dialog for choosing a Mars time (sol, hour, minute) on one of the `Lst` timescales,
 * either to create an alarm or to edit the one passed to `setEditingAlarm`. Building the dialog
 * wires a timescale spinner, three numeric fields with plus/minus buttons, an every-sol checkbox
 * and the action buttons. Text watchers copy each field into the `sol`, `hh` and `mm` fields on
 * every change. OK checks those values, hands them to `OnTimeSetListener`, then may prompt for
 * overlay and battery settings before closing. Remove deletes the edited alarm from the shared
 * `LstAlarmList` after a confirmation.
 */
package org.mivano.android.marsclock;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.mivano.android.marsclock.lstx.Lst;
import org.mivano.android.marsclock.util.L;
import org.mivano.android.marsclock.util.Utils;

@SuppressWarnings("CodeBlock2Expr")
class LstPickerDialog extends Dialog {
    /**
     * The picker's dialog id. It is also the request code passed to startActivityForResult for
     * both settings screens, so the owner activity receives the result under this code.
     */
    public static final int TAG_DIALOG = 1;

    /**
     * `createView` calls `initTime`, which replaces the -1 values with the current time on the
     * default timescale, so the fields start filled.
     */
    public LstPickerDialog(Context context, OnTimeSetListener callback, LstAlarmList alarms) {
        super(context);
        this.alarms = alarms;
        L.log("setting to -1");
        // -1 marks each value unset until `initTime` runs inside `createView`.
        mm = hh = sol = -1;
        view = createView(context);
        setContentView(view);
        this.callback = callback;
        ignoreSelfGeneratedLstSpinnerPick = false;
    }

    private final LstAlarmList alarms;

    /**
     * Switches the timescale and syncs the title and spinner without reloading the time fields;
     * the spinner listener path calls `initTime` itself after this.
     */
    public void setLst(Lst lst) {
        this.lst = lst;
        L.log("lst->" + this.lst.getLabel());
        setTitle(this.lst.getLabel() + " Alarm");
        // Raising the flag keeps the selection listener from treating this programmatic selection
        // as a user pick and calling back into `setLst`.
        ignoreSelfGeneratedLstSpinnerPick = true;
        setSpinner(lstSpinner, this.lst.getLabel());
        ignoreSelfGeneratedLstSpinnerPick = false;
    }

    public Lst getLst() {
        return lst;
    }

    /**
     * Defaults to the first timescale until `setLst` or a spinner pick changes it.
     */
    private volatile Lst lst = Lst.getInstances()[0];

    public LstAlarm getEditingAlarm() {
        return editingAlarm;
    }

    /**
     * Null means a new alarm: the reset button becomes "Now" and the fields keep their values.
     * Otherwise the fields are reloaded, and they take the alarm's values only if `lst` is already
     * the alarm's own `Lst` instance, so `setLst` should come first.
     */
    public void setEditingAlarm(LstAlarm editingAlarm) {
        this.editingAlarm = editingAlarm;
        L.log("editingAlarm->" + editingAlarm);
        if (editingAlarm == null) {
            resetButton.setText("Now");
            editingTextView.setText("Add Mars-Time Alarm");
        } else {
            resetButton.setText("Reset Time");
            editingTextView.setText("Editing Alarm For " + editingAlarm.readable);
            initTime();
        }
    }

    private LstAlarm editingAlarm;
    // Set while the spinner is changed from code, so the selection listener ignores it
    private boolean ignoreSelfGeneratedLstSpinnerPick;
    private final OnTimeSetListener callback;

    private Button removeButton;

    /**
     * Does not run from `setEditingAlarm`, so callers enable or disable the button after choosing
     * the alarm; the button is enabled only while editing an existing alarm.
     */
    public void enableRemoveButton() {
        if (removeButton != null)
            removeButton.setEnabled(editingAlarm != null);
    }

    /**
     * No-op `TextWatcher` so each field's watcher overrides only `afterTextChanged`.
     */
    private static class BaseTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Linear search using `t.equals` on each item; only the first match is selected, no match
     * leaves the selection as it was, and `t` must be non-null.
     */
    private static <T> void setSpinner(Spinner spinner, T t) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (t.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Returns `fail` for text `Integer.valueOf` rejects: blank, a lone "-", or a number beyond
     * `int` range. For example, "07" gives 7.
     */
    private int parseInt(Editable editable, int fail) {
        int t;
        try {
            t = Integer.valueOf(editable.toString());
        } catch (NumberFormatException e) {
            t = fail;
        }
        return t;
    }

    /**
     * Inflates the layout here so `findViewById` works during setup; the constructor then sets the
     * returned outermost view as content.
     */
    private View createView(Context activity) {
        setContentView(R.layout.lst_picker_dialog);
        lstSpinner = findViewById(R.id.lstSpinner);
        lstSpinner.setAdapter(new StringsAdapter(getLstLabels()));
        // The sol range allows negatives, so its key listener accepts a sign and its width comes
        // out as 4 digits; hours and minutes get 2.
        solText = makeText(-9999, 9999, R.id.solText, R.id.solPlus, R.id.solMinus);
        hhText = makeText(0, 23, R.id.hhText, R.id.hhPlus, R.id.hhMinus);
        mmText = makeText(0, 59, R.id.mmText, R.id.mmPlus, R.id.mmMinus);
        everySolCheckBox = findViewById(R.id.everySolCheckBox);

        everySolCheckBox.setOnClickListener((v) -> {
            enableDisableSolText();
        });

        // Applies the checkbox's initial state before any time is loaded.
        enableDisableSolText();
        initTime();

        lstSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A real user pick: the matching `Lst` is found by label, made current, and the
                // fields reloaded, showing the edited alarm's time if it belongs to that timescale
                // and the current time otherwise.
                if (!ignoreSelfGeneratedLstSpinnerPick) {
                    String label = parent.getItemAtPosition(position).toString();
                    L.log("chose label=" + label);
                    for (Lst lst : Lst.getInstances())
                        if (Utils.streq(label, lst.getLabel())) {
                            L.log("\tlst=" + lst);
                            LstPickerDialog.this.setLst(lst);
                            initTime();
                        }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        solText.addTextChangedListener(new LstPickerDialog.BaseTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // `Integer.MIN_VALUE` marks an unparseable sol because negative sols are valid;
                // hour and minute can use -1 instead.
                sol = parseInt(s, Integer.MIN_VALUE);
                L.log("after parseInt(), sol=" + sol + " because s=" + s);
            }
        });
        hhText.addTextChangedListener(new LstPickerDialog.BaseTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                hh = parseInt(s, -1);
            }
        });
        mmText.addTextChangedListener(new LstPickerDialog.BaseTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mm = parseInt(s, -1);
            }
        });
        resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(v -> {
            LstPickerDialog.this.initTime();
        });
        Button okayButton = findViewById(R.id.okayButton);
        removeButton = findViewById(R.id.removeButton);
        Button cancelButton = findViewById(R.id.cancelButton);
        okayButton.setOnClickListener((View v) -> {
            L.log("Y sol=" + sol + " hh=" + hh + " mm=" + mm);
            // A blank or non-numeric sol, or an hour or minute out of range, skips the callback.
            // The dialog still asks for permissions and closes.
            if (callback != null && sol != Integer.MIN_VALUE && hh >= 0 && hh <= 23 && mm >= 0 && mm <= 59) {
                // Passes the dialog's current timescale, which may differ from the edited alarm's
                // if the user switched it.
                callback.onTimeSet(lst, sol, hh, mm, everySolCheckBox.isChecked());
                Toast.makeText(activity, editingAlarm == null ? "Created alarm" : "Modified alarm", Toast.LENGTH_SHORT).show();
            }
            // Both prompts run on every OK, whether or not the callback fired.
            requestAlertWindowPermissionIfNeeded();
            requestDisableBatteryOptimizationIfNeeded();
            dismiss();
        });
        cancelButton.setOnClickListener(v -> {
            Toast.makeText(activity, "Canceled", Toast.LENGTH_SHORT).show();
            cancel();
        });
        // With no alarm being edited there is nothing to remove, so the button just closes the
        // dialog.
        removeButton.setOnClickListener((v) -> {
            if (editingAlarm == null) {
                dismiss();
            } else {
                confirmRemoveAlarm(() -> {
                    // Runs only when the user confirms; choosing "Keep Alarm" leaves this dialog
                    // open.
                    alarms.remove(editingAlarm);
                    Toast.makeText(activity, "Removed alarm", Toast.LENGTH_SHORT).show();
                    dismiss();
                });
            }
        });
        editingTextView = findViewById(R.id.editingTextView);
        return findViewById(R.id.outermostScrollyThing);
    }

    private void requestAlertWindowPermissionIfNeeded() {
        // Prompts only from Android Q on and only while overlay permission is missing; without an
        // owner activity it just logs, since the settings screen must be launched from an
        // activity.
        if (Utils.IS_Q_OR_LATER && !Settings.canDrawOverlays(getContext())) {
            Activity activity = getOwnerActivity();
            if (activity == null) {
                L.log("Well, fuck");
            } else {
                // The `package:` URI points the settings screen at this app's own entry.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                UiUtils.showSimpleAlertDialog(getContext(),
                        "Need Android Permission",
                        "To wake up your device when an alarm fires, I need the <b>\"Allow display over other apps\"</b> permission.<p>" +
                                "I'll take you there when you tap \"Give Permission.\"" +
                                "<p>" +
                                "(You should have to grant this permission only once.)",
                        "Give Permission",
                        (dialog, which) -> {
                            dialog.dismiss();
                            activity.startActivityForResult(intent, TAG_DIALOG);
                        });
            }
        }
    }

    private void requestDisableBatteryOptimizationIfNeeded() {
        if (Utils.IS_P_OR_LATER) {
            Activity activity = getOwnerActivity();
            if (activity == null) {
                L.log("Well, fuck");
            } else {
                PowerManager pm = ContextCompat.getSystemService(getContext(), PowerManager.class);
                ActivityManager am = ContextCompat.getSystemService(getContext(), ActivityManager.class);
                // From T on, "Optimized" is fine too, as the message says: only "Restricted" asks.
                if (Utils.IS_T_OR_LATER ? am.isBackgroundRestricted() : !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    // From S on, the system request screen for this app is used; earlier versions
                    // open the app details page, hence the manual steps in the pre-T message.
                    String action = Utils.IS_S_OR_LATER
                            ? Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                            : Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                    Intent intent = new Intent(action, Uri.parse("package:" + activity.getPackageName()));
                    UiUtils.showSimpleAlertDialog(getContext(),
                            "Need Android Permission",
                            "To wake up your device when an alarm fires, I need battery restrictions <b>disabled</b>. " +
                                    (Utils.IS_T_OR_LATER ? "<p>(Either \"Unrestricted\" or \"Optimized\" is fine, but not \"Restricted.\")" : "") +
                                    "<p>I'll take you to my Settings when you tap \"Disable Battery Restrictions.\"" +
                                    (Utils.IS_T_OR_LATER ? "" : ("<p>The exact steps are different for different Android versions, but on stock Android, do this: " +
                                            "<ol>" +
                                            "<li>Tap Battery." +
                                            "<li>Tap Battery Optimization." +
                                            "<li>At the top, change NOT OPTIMIZED to ALL APPS." +
                                            "<li>Scroll down to MarsClock and change \"Optimize\" to \"Don't Optimize.'" +
                                            "</ol>" +
                                            "<p>Phew!"
                                    )) +
                                    "<p>(You should have to do this only once.)",
                            "Disable Battery Restrictions",
                            (dialog, which) -> {
                                dialog.dismiss();
                                activity.startActivityForResult(intent, TAG_DIALOG);
                            });
                }
            }
        }
    }

    /**
     * Labels keep the order of `Lst.getInstances()`, so spinner positions match instance indexes.
     */
    private String[] getLstLabels() {
        String[] labels = new String[Lst.getInstances().length];
        for (int i = 0; i < labels.length; i++)
            labels[i] = Lst.getInstances()[i].getLabel();
        return labels;
    }

    /**
     * `positive` runs only on "Remove Alarm"; the negative button has no listener and just closes
     * the alert.
     */
    private void confirmRemoveAlarm(Runnable positive) {
        DialogInterface.OnClickListener listener = (dialog, which) -> positive.run();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Remove Alarm");
        builder.setMessage("Are you sure you want to remove this alarm?\n\nJust checking!  Sometimes people make mistakes.");
        builder.setPositiveButton("Remove Alarm", listener);
        builder.setNegativeButton("Keep Alarm", null);
        builder.show();
    }

    private void initTime() {
        // Compares `Lst` objects by reference, so the alarm's time is shown only when it uses the
        // very instance that is current.
        if (editingAlarm == null || lst != editingAlarm.lst) {
            initTime(solText, hhText, mmText);
        } else {
            L.log("setting to match " + editingAlarm);
            initTime(solText, hhText, mmText, editingAlarm.sol, editingAlarm.hh, editingAlarm.mm);
            everySolCheckBox.setChecked(editingAlarm.everySol);
            enableDisableSolText();
        }
    }

    /**
     * Writes zero-filled text, for example sol -5 as "-0005" and hour 7 as "07"; once watchers
     * exist, they copy the text back into the fields.
     */
    private void initTime(TextView solText, TextView hhText, TextView mmText, int sol, int hh, int mm) {
        solText.setText(zfill(sol, 4));
        hhText.setText(zfill(hh, 2));
        mmText.setText(zfill(mm, 2));
    }

    /**
     * All three parts come from one timestamp, so hour and minute cannot straddle a rollover
     * between reads.
     */
    private void initTime(TextView solText, TextView hhText, TextView mmText) {
        long now = System.currentTimeMillis();
        // Sets the fields directly as well, because during construction the text watchers are not
        // yet attached.
        sol = lst.getSol(now);
        hh = lst.getHh(now);
        mm = lst.getMm(now);
        L.log("X sol=" + sol + " hh=" + hh + " mm=" + mm);
        initTime(solText, hhText, mmText, sol, hh, mm);
    }

    /**
     * When every sol is checked, the sol field and its buttons are disabled and greyed, but its
     * text and `sol` value stay and are still sent on OK.
     */
    private void enableDisableSolText() {
        boolean everySol = everySolCheckBox.isChecked();
        boolean enable = !everySol;
        solText.setFocusable(enable);
        solText.setFocusableInTouchMode(enable);
        findViewById(R.id.solPlus).setEnabled(enable);
        findViewById(R.id.solMinus).setEnabled(enable);
        solText.setTextColor(everySol ? 0xffbbbbbb : Color.BLACK);
        if (!everySol)
            solText.requestFocus();
    }

    /**
     * Width is the larger digit count of the bounds: -9999 and 9999 give 4, so the initial text is
     * "-9999"; 0 and 23 give 2, so "00".
     */
    private TextView makeText(int min, int max, int textId, int incID, int decID) {
        int n = Math.max(nDigits(min), nDigits(max));
        EditText text = findViewById(textId);
        text.setText(zfill(min, n));
        text.setKeyListener(new DigitsKeyListener(min < 0, false));
        findViewById(incID).setOnClickListener(v -> adjust(text, 1, min, max, n));
        findViewById(decID).setOnClickListener(v -> adjust(text, -1, min, max, n));
        return text;
    }

    // Steps the value, wrapping around at either end of the range
    private static void adjust(EditText text, int increment, int min, int max, int nDigits) {
        // Trimmed text is parsed; if it does not parse, the stack trace is printed and the field
        // is left unchanged. For example, hour 23 plus 1 exceeds 23 and wraps to 0, shown as "00".
        String s = text.getText().toString().trim();
        try {
            int n = Integer.parseInt(s);
            n += increment;
            if (n < min)
                n = max;
            else if (n > max)
                n = min;
            s = zfill(n, nDigits);
            text.setText(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pads the magnitude and then restores the sign, so (-7, 4) gives "-0007"; numbers already as
     * wide as `nDigits` are returned unpadded.
     */
    private static String zfill(int n, int nDigits) {
        String s = "" + Math.abs(n);
        while (s.length() < nDigits)
            s = "0" + s;
        return n < 0 ? "-" + s : s;
    }

    /**
     * Counts digits ignoring the sign: -9999 gives 4, 0 gives 1.
     */
    private static int nDigits(int n) {
        return ("" + Math.abs(n)).length();
    }

    private CheckBox everySolCheckBox;
    private Spinner lstSpinner;
    private TextView solText;
    private TextView hhText;
    private TextView mmText;
    private Button resetButton;
    private TextView editingTextView;
    private final View view;
    /**
     * Mirror the field texts, with `Integer.MIN_VALUE` (sol) or -1 (hh, mm) when the text does not
     * parse.
     */
    private volatile int sol;
    private volatile int hh;
    private volatile int mm;

    /**
     * Called only with hh in 0..23, mm in 0..59 and a parsed sol; `everySol` is the checkbox state
     * at OK time.
     */
    public interface OnTimeSetListener {
        void onTimeSet(Lst lst, int sol, int hh, int mm, boolean everySol);
    }
}
