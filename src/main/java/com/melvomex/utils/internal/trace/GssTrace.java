package com.melvomex.utils.internal.trace;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Trace facility, printing to standard output. Tracing is switched on with the system property
 * "com.melvomex.trace=true" (or by setting isTracing); while it is off nothing is printed.
 */
public class GssTrace
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  /**
   * Name of the system property that switches tracing on.
   */
  public static final String PROPERTY_NAME = "com.melvomex.trace";

  public static boolean isTracing = Boolean.getBoolean(PROPERTY_NAME);

  private static final GssTrace defaultTrace = new GssTrace();

  public static GssTrace getDefault()
  {
    return defaultTrace;
  }

  public void in(int level,
                 String method)
  {
    write(level,"> "+method);
  }

  public void out(int level,
                  String method)
  {
    write(level,"< "+method);
  }

  public void out(int level,
                  String method,
                  int rc)
  {
    write(level,"< "+method+" rc="+rc);
  }

  public void info(int level,
                   String method,
                   int id,
                   String text)
  {
    write(level,"  "+method+" ("+id+") "+text);
  }

  public void infoBox(int level,
                      String method,
                      String[] lines)
  {
    write(level,"  "+method+" +-----");

    for (String line : lines)
    {
      write(level,"  "+method+" | "+line);
    }

    write(level,"  "+method+" +-----");
  }

  private void write(int level,
                     String text)
  {
    if (isTracing)
    {
      String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());

      System.out.println(time+" ["+Thread.currentThread().getName()+"] "+level+" "+text);
    }
  }
}
