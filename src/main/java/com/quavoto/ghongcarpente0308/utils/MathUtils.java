/*
 * Static helpers that give the current epoch milliseconds and clamp a float or int into an
 * inclusive range.
 */
package com.quavoto.ghongcarpente0308.utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Various mathematical operations commonly used when dealing with the clock
 * time abstraction.
 */

public final class MathUtils {

  private MathUtils() {}
  
  /**
   * Epoch milliseconds do not depend on the time zone, so GMT does not change the value.
   */
  public static Long getNow() {
	  Calendar aGMTCalendar = Calendar.getInstance(TimeZone.getTimeZone(
              "GMT"));
	  return aGMTCalendar.getTimeInMillis();
  }

  /**
   * low is tested first, so if low exceeds high the result is low.
   */
  public static float constrain(float amount, float low, float high) {
    return amount < low ? low : (amount > high ? high : amount);
  }

  public static int constrain(int amount, int low, int high) {
    return amount < low ? low : (amount > high ? high : amount);
  }

 
}
