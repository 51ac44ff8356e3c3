/*
 * Marks calendar days with a dot. shouldDecorate tests whether a day is in a fixed list, and
 * decorate picks the dot's color from the constructor that built the decorator.
 */
package drome.vitae.drome;

import android.graphics.Color;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.util.ArrayList;

/**
 * Marks days with a dot of 6-pixel radius: red for the given event dates, blue for today when built with no
 * arguments.
 */
public class CalendarEventDecorator implements DayViewDecorator {

    private final ArrayList<CalendarDay> dates;
    private final boolean                calibToday;

    public CalendarEventDecorator(ArrayList<CalendarDay> dates) {
        // Copies the caller's list, so later changes to it do not change which days are marked.
        this.dates      = new ArrayList<>(dates);
        this.calibToday = false;
    }
    public CalendarEventDecorator() {
        this.dates      = new ArrayList<>();
        // Today is captured once, at construction. A decorator kept past midnight keeps marking
        // the earlier day.
        this.dates.add(CalendarDay.today());
        this.calibToday = true;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        if(calibToday) {
            view.addSpan(new DotSpan(6, Color.BLUE));
        }else {
            view.addSpan(new DotSpan(6, Color.RED));
        }
    }
}
