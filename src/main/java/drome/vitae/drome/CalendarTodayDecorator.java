/*
 * Highlights the current day in the calendar with white text over the calendar_background_date
 * drawable, matching days by equality with a date fixed at construction.
 */
package drome.vitae.drome;

import android.content.Context;
import android.graphics.Color;
import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class CalendarTodayDecorator implements DayViewDecorator {

    private CalendarDay date;
    private Context     context;

    public CalendarTodayDecorator(Context context) {
        // Fixed when the decorator is built, so it does not move to the next day on its own.
        this.date       = CalendarDay.today();
        this.context    = context;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return date != null && day.equals(date);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new ForegroundColorSpan(Color.WHITE));
        // Needs the stored Context to load the drawable on each decorate call.
        view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.calendar_background_date));
    }
}
