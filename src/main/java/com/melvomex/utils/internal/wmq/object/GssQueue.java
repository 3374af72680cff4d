package com.melvomex.utils.internal.wmq.object;

import com.melvomex.utils.internal.base.GssException;
import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.wmq.utils.GssCreateSystemMessage;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;

/**
 * A queue of a GssQueueManager, opened for output or input.
 */
public class GssQueue
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  private final GssQueueManager gssQueueManager;

  private final String name;

  private MQException mqException = null;

  private GssException gssException = null;

  public GssQueue(GssTrace t,
                  GssQueueManager qm,
                  String name)
  {
    this.gssQueueManager = qm;

    this.name = name;
  }

  public String getObjectName()
  {
    return name;
  }

  /**
   * Opens the queue for output (put) or shared input (get). Returns null when the open fails,
   * keeping the MQException and a GssException: GSS2005 for output, GSS2002 for input.
   */
  public MQQueue getQueue(GssTrace t,
                          boolean output,
                          boolean failIfQuiescing)
  {
    t.in(1,"GssQueue.getQueue");

    MQQueue queue = null;

    int options = output ? MQConstants.MQOO_OUTPUT : MQConstants.MQOO_INPUT_SHARED;

    if (failIfQuiescing)
    {
      options |= MQConstants.MQOO_FAIL_IF_QUIESCING;
    }

    try
    {
      queue = gssQueueManager.getMQQueueManager().accessQueue(name,options);
    }
    catch (MQException ex)
    {
      String id = output ? "GSS2005" : "GSS2002";

      mqException = ex;

      gssException = new GssException(GssCreateSystemMessage.fromGssMessage(t,id,ex.getReason(),name),
                                      ex,
                                      id,
                                      ex.getReason(),
                                      2);
    }

    t.out(1,"GssQueue.getQueue");

    return queue;
  }

  public void close(MQQueue queue)
  {
    try
    {
      queue.close();
    }
    catch (MQException ex)
    {
      mqException = ex;
    }
  }

  public MQException getMqException()
  {
    return mqException;
  }

  public GssException getGssException()
  {
    return gssException;
  }
}
