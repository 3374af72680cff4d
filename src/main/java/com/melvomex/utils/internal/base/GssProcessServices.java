package com.melvomex.utils.internal.base;

import com.melvomex.utils.internal.trace.GssTrace;

/**
 * Services for the process as a whole, started first by each program.
 */
public class GssProcessServices
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  /**
   * Traces the process that the program runs in.
   */
  public static void initialise(GssTrace t)
  {
    if (GssTrace.isTracing)
    {
      t.infoBox(1,
                "GssProcessServices.initialise",
                new String[]{"Java      : "+System.getProperty("java.version"),
                             "Directory : "+System.getProperty("user.dir"),
                             "Arguments : "+java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()});
    }
  }
}
