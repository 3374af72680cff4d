package com.melvomex.utils.wmq.utils;

import com.melvomex.utils.internal.base.GssSystemMessage;
import com.melvomex.utils.internal.trace.GssTrace;

/**
 * Builds the text of a GSS system message about an IBM MQ object and its reason code.
 */
public class GssCreateSystemMessage
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  public static String fromGssMessage(GssTrace t,
                                      String id,
                                      int rc,
                                      String insert)
  {
    String message = GssSystemMessage.getMessage(id,new String[]{insert,String.valueOf(rc)});

    if (GssTrace.isTracing)
    {
      t.info(1,"GssCreateSystemMessage.fromGssMessage",300,message);
    }

    return message;
  }
}
