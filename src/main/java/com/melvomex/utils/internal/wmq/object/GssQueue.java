package com.melvomex.utils.internal.wmq.object;

import com.melvomex.utils.internal.trace.GssTrace;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;

/**
 * A queue of a GssQueueManager, opened for output or input.
 */
public class GssQueue
  extends GssObject
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  private final String name;

  public GssQueue(GssTrace t,
                  GssQueueManager qm,
                  String name)
  {
    super(qm);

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
      failed(t,ex,output ? "GSS2005" : "GSS2002",name);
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
      if (GssTrace.isTracing)
      {
        GssTrace.getDefault().info(1,"GssQueue.close",900,"Close failed, reason="+ex.getReason());
      }
    }
  }
}
