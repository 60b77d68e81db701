/*
 * Builds a month view as 42 day cells, six full weeks starting on the locale's first weekday on or
 * before the 1st of the month that lies offset months from now, under a title and a weekday
 * header. Subclasses decide which dates are valid and receive taps, and today's cell is drawn
 * bold.
 */
package torsavik.transit.ui;

import android.content.Context;
import android.graphics.Canvas;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import torsavik.ui.Style;

public abstract class CalendarWidget extends GroupWidget {
    public CalendarWidget(Context context, int offset) {
        super(context);
        setBackgroundColor(Style.bg);
        Calendar calendar = Calendar.getInstance();
        // Today's day number is taken before the month offset is applied.
        int today = getDate(calendar);
        if (offset != 0) calendar.add(Calendar.MONTH, offset);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int first = calendar.getFirstDayOfWeek();
        DateFormatSymbols symbols = new DateFormatSymbols();
        title = year + " · " + symbols.getMonths()[month];
        days = new String[7];
        String[] shortdays = symbols.getShortWeekdays();
        // Rotates Calendar's 1-based weekday names to start at first: with first=2, i=0 reads
        // index 2 and i=6 reads (2+6-1)%7+1=1.
        for (int i = 0; i < 7; i++) days[i] = shortdays[(first + i - 1) % 7 + 1];

        calendar.set(year, month, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Steps back to the week start: if the 1st has DAY_OF_WEEK 4 and first is 2, it moves back
        // (4+7-2)%7=2 days.
        calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK)
                + 7 - first) % 7));
        int date = getDate(calendar);

        for (int i = 0; i < 42; i++) {
            Day day = new Day(calendar.getTime(), String.valueOf(
                    calendar.get(Calendar.DAY_OF_MONTH)), isValidDay(calendar.getTime()),
                    date == today);
            add(day);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            // Advanced together with the calendar so each cell can be compared with today without
            // recomputing.
            date ++;
        }
    }

    /**
     * Day count built from the calendar's year and day of year; callers only compare two results
     * for equality.
     */
    private static int getDate(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR) - 1;
        return year * 365 + year / 4 + calendar.get(Calendar.DAY_OF_YEAR) - 1 - 730134;
    }

    private int scale(int value) { return Style.get().scale(value); }

    private class Day extends GroupWidget.Block {
        private boolean bold;
        private Date date;
        private boolean valid;
        private String text;

        private Day(Date date, String text, boolean valid, boolean bold) {
            this.date = date;
            this.text = text;
            this.valid = valid;
            this.bold = bold;
        }

        @Override
        protected void draw(Canvas canvas, int x, int y, int dx, int dy) {
            // Invalid days are drawn in the foreground color at alpha 128.
            Painter.get().drawText(text, null, x, y, dx, dy, 16,
                    bold, valid ? Style.fg : Style.getTransparent(Style.fg, 128));
        }

        @Override
        protected boolean isClickable() { return valid || isClickInvalidDay(); }

        @Override
        protected void onClick() { onDateSelected(date); }
    }

    protected boolean isClickInvalidDay() { return false; }
    protected abstract boolean isValidDay(Date date);
    protected abstract void onDateSelected(Date date);

    @Override
    protected void onDraw(Canvas canvas) {
        Painter painter = Painter.get(this, canvas);
        painter.drawText(title, null, 0, 0, cellWidth * 7, cellHeight,
                16, true, Style.fg);
        for (int i = 0; i < 7; i++) {
            painter.drawText(days[i], null, i * cellWidth, cellHeight, cellWidth, cellHeight,
                    13, false, Style.fg);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void setMeasuredDimension(int w) {
        for (int i = 0; i < 42; i++) {
            GroupWidget.Block day = blocks.get(i);
            // Rows 0 and 1 hold the title and weekday header, so cell i goes to column i%7 and row
            // i/7+2; the width argument is not used.
            day.setBounds((i % 7) * cellWidth, (i / 7 + 2) * cellHeight, cellWidth, cellHeight);
        }
        setMeasuredDimension(cellWidth * 7, cellHeight * 8);
    }

    private final int cellWidth = scale(40);
    private final int cellHeight = Painter.get().getHeight(16);
    private String title;
    private String[] days;
}
