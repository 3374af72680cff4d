/*
 * Wraps one local IBM MQ queue manager by name. connect creates the MQQueueManager, GssQueue and
 * GssTopic reach it through getMQQueueManager, and close disconnects it. Failures of connect and
 * disconnect are never thrown, only traced, so callers must check isConnected after connect.
 */
package com.melvomex.utils.internal.wmq.object;

import com.melvomex.utils.internal.trace.GssTrace;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

/**
 * A local IBM MQ queue manager and its connection.
 */
public class GssQueueManager
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  private final String name;

  /**
   * Null until connect succeeds; after a failed connect it stays null, so isConnected reports
   * false.
   */
  private MQQueueManager mqQueueManager = null;

  public GssQueueManager(String name)
  {
    this.name = name;
  }

  /**
   * A failed connection leaves the object disconnected; the reason is traced.
   */
  public void connect(GssTrace t)
  {
    t.in(1,"GssQueueManager.connect");

    try
    {
      mqQueueManager = new MQQueueManager(name);
    }
    catch (MQException ex)
    {
      if (GssTrace.isTracing)
      {
        t.info(1,"GssQueueManager.connect",900,"Connect to "+name+" failed, reason="+ex.getReason());
      }
    }

    t.out(1,"GssQueueManager.connect");
  }

  public String getObjectName()
  {
    return name;
  }

  public boolean isConnected()
  {
    return (mqQueueManager != null) && mqQueueManager.isConnected();
  }

  public MQQueueManager getMQQueueManager()
  {
    return mqQueueManager;
  }

  public void close(GssTrace t)
  {
    t.in(1,"GssQueueManager.close");

    try
    {
      // The isConnected guard makes close do nothing for a manager that never connected or is
      // already disconnected.
      if (isConnected())
      {
        mqQueueManager.disconnect();
      }
    }
    catch (MQException ex)
    {
      if (GssTrace.isTracing)
      {
        t.info(1,"GssQueueManager.close",900,"Disconnect failed, reason="+ex.getReason());
      }
    }

    t.out(1,"GssQueueManager.close");
  }
}
