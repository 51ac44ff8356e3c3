// Stand-in for MaterialDateRangePicker (com.borax12.materialdaterangepicker), which no registry
// serves: a framework DialogFragment in which the user picks a start and an end date. It shows two
// android.widget.DatePicker (start first, then end, without ids), limited to the min/max dates
// when given; "OK" hands both dates to the listener (months 0-based), "Cancelar" just closes.
package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener listener;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;
    private int yearEnd;
    private int monthOfYearEnd;
    private int dayOfMonthEnd;
    private boolean autoHighlight;
    private Calendar minDate;
    private Calendar maxDate;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        dialog.yearEnd = yearEnd;
        dialog.monthOfYearEnd = monthOfYearEnd;
        dialog.dayOfMonthEnd = dayOfMonthEnd;
        return dialog;
    }

    /**
     * The flag is stored but never read here. In the library it makes the picker highlight the
     * days between the start and end dates.
     */
    public void setAutoHighlight(boolean autoHighlight) {
        this.autoHighlight = autoHighlight;
    }

    public void setMinDate(Calendar minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Calendar maxDate) {
        this.maxDate = maxDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePicker start = createPicker(year, monthOfYear, dayOfMonth);
        final DatePicker end = createPicker(yearEnd, monthOfYearEnd, dayOfMonthEnd);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(createLabel("Data inicial"));
        layout.addView(start);
        layout.addView(createLabel("Data final"));
        layout.addView(end);

        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(layout);

        return new AlertDialog.Builder(getActivity())
                .setView(scrollView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onDateSet(DatePickerDialog.this,
                                start.getYear(), start.getMonth(), start.getDayOfMonth(),
                                end.getYear(), end.getMonth(), end.getDayOfMonth());
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dismiss();
                    }
                })
                .create();
    }

    private DatePicker createPicker(int y, int m, int d) {
        DatePicker datePicker = new DatePicker(getActivity());
        if (minDate != null) {
            datePicker.setMinDate(minDate.getTimeInMillis());
        }
        if (maxDate != null) {
            datePicker.setMaxDate(maxDate.getTimeInMillis());
        }
        datePicker.init(y, m, d, null);
        return datePicker;
    }

    private TextView createLabel(String text) {
        TextView label = new TextView(getActivity());
        label.setText(text);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, 0);
        return label;
    }
}
