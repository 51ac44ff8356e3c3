/*
 * Turns chart x-axis values into "dd/MM HH:mm" labels. Each value is an offset in seconds that is
 * added to the reference timestamp. The sum is formatted through one reused Date and
 * SimpleDateFormat.
 */
package drome.vitae.drome.MPAndroidChart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HourAxisValueFormatter implements IAxisValueFormatter {
    private DateFormat mDataFormat;
    private Date mDate;
    private long referenceTimestamp;

    public HourAxisValueFormatter(long referenceTimestamp) {
        this.referenceTimestamp=referenceTimestamp;
        Locale BRAZIL = new Locale("pt", "BR");
        // select a date format
        this.mDataFormat = new SimpleDateFormat("dd/MM HH:mm", BRAZIL);
        this.mDate = new Date();
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // With a reference of 1,000,000 s and a value of 3600.7, the label time is 1,003,600 s. A
        // float keeps only about seven significant digits, so offsets far from zero are rounded.
        long timestamp=this.referenceTimestamp + (long) (value);

        return this.getHour(timestamp);
    }

    // convert from raw data type
    private String getHour(long timestamp){
        try{
            mDate.setTime(timestamp*1000);
            return mDataFormat.format(mDate);
        }
        catch(Exception ex){
            return "xx";
        }
    }
}
