/*
 * Formats the current time as a string with millisecond precision, with a colon separating seconds
 * from milliseconds.
 */
package com.alibaba.idst.nls.uds.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
  /**
   * SimpleDateFormat is not thread-safe, so each thread keeps its own instance.
   */
  private static ThreadLocal<SimpleDateFormat> FORMATTER = ThreadLocal
                                                            .withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS"));

  public static String getCurrentTime() {
    SimpleDateFormat format = FORMATTER.get();
    return format.format(new Date());
  }
}
