/*
 * Turns chart x-axis values into day/month labels in Brazilian Portuguese format. Each float value
 * is truncated to whole seconds since the epoch and formatted through one reused Date and
 * SimpleDateFormat.
 */
package drome.vitae.drome.MPAndroidChart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataAxisValueFormatter implements IAxisValueFormatter {
    private DateFormat mDataFormat;
    private Date mDate;
    private long referenceTimestamp;

    public DataAxisValueFormatter(long referenceTimestamp) {
        this.referenceTimestamp=referenceTimestamp;
        Locale BRAZIL = new Locale("pt", "BR");
        // select a date format
        this.mDataFormat = new SimpleDateFormat("dd/MM", BRAZIL);
        this.mDate = new Date();
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // The cast drops the fraction, so 1.9 and 1.0 give the same label.
        return this.getDia((long) (value));
    }

    // convert from raw data type
    private String getDia(long timestamp){
        try{
            // Converts seconds to milliseconds: 86400 becomes 86,400,000, one day after the epoch.
            // Each call overwrites the shared mDate.
            mDate.setTime(timestamp*1000);
            return mDataFormat.format(mDate);
        }
        catch(Exception ex){
            // Any formatting failure yields the placeholder "xx" instead of letting the exception
            // reach the chart.
            return "xx";
        }
    }
}
