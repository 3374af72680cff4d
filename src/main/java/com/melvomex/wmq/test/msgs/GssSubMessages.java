/*
 * Wraps a topic subscribe task. The constructor sets the default get delay from
 * GssSubscribeTestMessages, and start builds that task from the inherited listener, listenerId,
 * gssTopic and message count, copies the delay and GET_WITHOUT_TIMEOUT into it and launches it.
 * stop closes the task and getCurrentMessageRate reads its rate. Before start there is no task, so
 * stop only traces and the rate is UNKNOWN_MESSAGE_RATE.
 */
package com.melvomex.wmq.test.msgs;

import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.internal.wmq.object.GssQueueManager;
import com.melvomex.wmq.test.msgs.internal.base.GssAbstractMessages;
import com.melvomex.wmq.test.msgs.internal.tasks.GssSubscribeTestMessages;

/**
 * Subscribe to WMQ test message publications.
 * 
 * Subscribers default to a message delay of 1000, set in the constructor; callers may replace it
 * before start.
 */

public class GssSubMessages
  extends GssAbstractMessages
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  public static final int GET_WITHOUT_TIMEOUT = -1;

  public static final int UNKNOWN_MESSAGE_RATE = -1;

  public static final int GET_UNLIMITED_MESSAGES = Integer.MAX_VALUE;

  /**
   * Null until start, and the guards in stop and getCurrentMessageRate depend on that.
   */
  private GssSubscribeTestMessages subMessageTask = null;

  public GssSubMessages(GssTrace t,
                        GssQueueManager qm,
                        String topObject,
                        String topString)
  {
    super(t,qm,topObject,topString);

    setMessageDelay(GssSubscribeTestMessages.DEFAULT_GET_DELAY);
  }

  protected void start(GssTrace t)
  {      
    t.in(1,"GssSubMessages.start");

    subMessageTask = new GssSubscribeTestMessages(t,listener,listenerId,gssTopic,getNumberOfMessages());

    // The delay is read here, so a value set after start does not reach this task.
    subMessageTask.setMessageDelay(getMessageDelay());

    subMessageTask.setMessageTimeout(GET_WITHOUT_TIMEOUT);

    subMessageTask.start();

    t.out(1,"GssSubMessages.start");
  }

  public void stop(GssTrace t)
  {
    t.in(1,"GssSubMessages.stop");

    if (subMessageTask != null)
    {
      subMessageTask.close(t);
    }

    t.out(1,"GssSubMessages.stop");
  }

  public int getCurrentMessageRate()
  {      
    int msgRate = UNKNOWN_MESSAGE_RATE;

    if (subMessageTask != null)
    {
      msgRate = subMessageTask.getCurrentMessageRate();
    }

    return msgRate;
  }
}
