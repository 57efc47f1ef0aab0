/*
 * Keeps a list of alarm buttons in step with an LstAlarmList. An observer on that list copies the
 * sorted alarms into the adapter after each change and repaints. Each button shows an alarm's
 * label and next Earth time, and tapping it opens the LST picker dialog to edit that alarm.
 */
package org.mivano.android.marsclock;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Date;
import java.util.List;

import org.mivano.android.marsclock.util.L;

class LstAlarmAdapter extends ObjectAdapter<LstAlarm> {

    private final Activity mcActivity;
    private final LstAlarmList alarms;
    private final LstPickerDialog lstPicker;
    private final View repaintView;

    public LstAlarmAdapter(Activity mcActivity, View repaintView, LstAlarmList alarms, LstPickerDialog lstPicker) {
            this.mcActivity = mcActivity;
            this.repaintView = repaintView;
            this.alarms = alarms;
            this.lstPicker = lstPicker;

            // Only onChanged is acted on, so every add, remove, clear or replace on the list ends
            // up in alarmsMightHaveChanged.
            alarms.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                            alarmsMightHaveChanged();
                    }

                    @Override
                    public void onInvalidated() {}
            });
    }

    public void alarmsMightHaveChanged() {
            L.log("alarms might have changed");
            // Replaces the adapter's whole backing list with the alarms in next-Earth-time order,
            // so positions match getItem; invalidating repaintView also redraws the view outside
            // the list.
            final List<LstAlarm> dbList = getList();
            dbList.clear();
            dbList.addAll(alarms.getAlarms());
            notifyDataSetChanged();
            repaintView.invalidate();
    }

    @Override
    public View getView(int position, View convertView,
                    ViewGroup parent) {
            // A recycled view is reused only when it is a Button; anything else gets a fresh one.
            final Button btn =
                            (convertView instanceof Button) ? (Button)convertView :
                                            new Button(parent.getContext());
            final LstAlarm al = getItem(position);
            // getNextEarthTime may first move an every-sol alarm forward by whole MARS_DAY_MILLIS
            // steps, so for those the shown time is not earlier than the moment of this call.
            Date nextTime = al.getNextEarthTime().getTime();
            L.log("et="+ nextTime);
            btn.setText(Html.fromHtml("<b>" + al.readable + "</b><p>" +
                            "<small>"+ nextTime + "</small>"));
            btn.setTextColor(Color.BLACK);
            btn.setBackgroundColor(al.lst.getColor());
            btn.setMaxLines(3);

            btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                            // The picker needs both the alarm being edited and its LST before the
                            // dialog is shown, so these two calls come first.
                            lstPicker.setEditingAlarm(al);
                            lstPicker.setLst(al.lst);
                            mcActivity.showDialog(LstPickerDialog.TAG_DIALOG);
                    }
            });

            return btn;
    }
}
