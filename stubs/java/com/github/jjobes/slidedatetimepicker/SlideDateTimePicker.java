// Local stand-in of SlideDateTimePicker (com.github.jjobes.slidedatetimepicker) for this app, not the real library.
package com.github.jjobes.slidedatetimepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker dialog, then a time picker dialog, starting at the initial date. The date picker
 * stops at the min and max dates and a picked time outside them is moved onto the limit.
 * Cancelling either dialog calls onDateTimeCancel.
 */
public class SlideDateTimePicker extends DialogFragment {

    private FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private Date minDate;
    private Date maxDate;
    private Date initialDate;

    public static class Builder {
        private final SlideDateTimePicker picker = new SlideDateTimePicker();

        public Builder(FragmentManager fragmentManager) {
            picker.fragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setMinDate(Date minDate) {
            picker.minDate = minDate;
            return this;
        }

        public Builder setMaxDate(Date maxDate) {
            picker.maxDate = maxDate;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            picker.initialDate = initialDate;
            return this;
        }

        public SlideDateTimePicker build() {
            return picker;
        }
    }

    public void show() {
        show(fragmentManager, "SlideDateTimePicker");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        final Calendar calendar = Calendar.getInstance();
        if (initialDate != null) {
            calendar.setTime(initialDate);
        }
        // Two platform dialogs in turn, date then time, unlike the real library's single dialog
        // with date and time tabs.
        DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, day) -> {
            calendar.set(year, month, day);
            TimePickerDialog timeDialog = new TimePickerDialog(context, (timeView, hour, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                Date date = calendar.getTime();
                if (minDate != null && date.before(minDate)) {
                    date = minDate;
                } else if (maxDate != null && date.after(maxDate)) {
                    date = maxDate;
                }
                listener.onDateTimeSet(date);
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            timeDialog.setOnCancelListener(d -> listener.onDateTimeCancel());
            timeDialog.show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (minDate != null) {
            dialog.getDatePicker().setMinDate(minDate.getTime());
        }
        if (maxDate != null) {
            dialog.getDatePicker().setMaxDate(maxDate.getTime());
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onDateTimeCancel();
    }
}
