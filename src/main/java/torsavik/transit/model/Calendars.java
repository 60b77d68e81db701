/*
 * Converts between Dates and integer day or minute counts that share one day numbering. It also
 * holds a service calendar read from a FileStream, which answers whether a given day number runs.
 * isValid expects day numbers from getDay.
 */
package torsavik.transit.model;

import java.util.Calendar;
import java.util.Date;

public class Calendars {
   private byte days;
   private short start;
   private short end;
   private short[] excs;

   public static int getDayTime() {
      return getDayTime(null);
   }

   public static int getDayTime(Date d) {
      Calendar calendar = Calendar.getInstance();
      if(d != null) {
         calendar.setTime(d);
      }

      int i = calendar.get(Calendar.YEAR) - 1;
      // Counts 365 days per year plus one per four years (i / 4) plus the day of the year, shifted
      // by a fixed offset. It then multiplies by 1440 and adds the clock minutes.
      return (i * 365 + i / 4 + calendar.get(Calendar.DAY_OF_YEAR) - 1 - 730134) * 1440 + calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
   }

   public static final Date getDayTime(int dayTime) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(0L);
      int i = dayTime / 1440 + 730134;
      // Inverts getDayTime(Date): j counts whole years at 1461 days per four years, and the
      // remainder within the year becomes DAY_OF_YEAR.
      int j = i * 4 / 1461;
      int k = dayTime % 1440;
      calendar.set(Calendar.YEAR, j + 1);
      calendar.set(Calendar.DAY_OF_YEAR, i - (j * 365 + j / 4) + 1);
      calendar.set(Calendar.HOUR_OF_DAY, k / 60);
      calendar.set(Calendar.MINUTE, k % 60);
      return calendar.getTime();
   }

   /**
    * The record holds a weekday bitmask byte and the first and last valid day, then a count and
    * that many exception days. excs stays null when the count is zero.
    */
   Calendars(FileStream stream) {
      this.days = stream.readByte();
      this.start = stream.readShort();
      this.end = stream.readShort();
      int i = stream.readNumber();
      if(i > 0) {
         this.excs = new short[i];

         for(int j = 0; j < i; ++j) {
            this.excs[j] = stream.readShort();
         }
      }

   }

   public static final Date getDate(int day) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(0L);
      int i = day + 730134;
      int j = i * 4 / 1461;
      calendar.set(Calendar.YEAR, j + 1);
      calendar.set(Calendar.DAY_OF_YEAR, i - (j * 365 + j / 4) + 1);
      return calendar.getTime();
   }

   public static int getDay(Date date) {
      Calendar calendar = Calendar.getInstance();
      if(date != null) {
         calendar.setTime(date);
      }

      int i = calendar.get(Calendar.YEAR) - 1;
      return i * 365 + i / 4 + calendar.get(Calendar.DAY_OF_YEAR) - 1 - 730134;
   }

   public boolean isValid(int date) {
      if(date < this.start || date > this.end) {
         return false;
      }

      // Picks the bit in days for this day number: day 1 uses bit 0 and day 7 uses bit 6.
      int i = (date + 6) % 7;
      boolean valid = ((this.days & 1 << i) > 0);

      if(this.excs != null) {
         int j = 0;

         for(int k = this.excs.length; j < k; ++j) {
            // An exception day flips the weekly answer, so it can either add or remove service.
            if(date == this.excs[j]) {
               return !valid;
            }
         }
      }

      return valid;
   }


}
