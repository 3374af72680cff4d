/*
 * Wraps a queue get task so a caller can configure it and then run it. The constructor sets the
 * default get delay, and start builds a GssGetTestMessages from the inherited listener,
 * listenerId, gssQueue and message count, copies the delay into it and launches it with
 * GET_WITHOUT_TIMEOUT as its timeout. stop closes the task and getCurrentMessageRate reads its
 * rate, and both check for a task that start has not yet created.
 */
package com.melvomex.wmq.test.msgs;

import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.internal.wmq.object.GssQueueManager;
import com.melvomex.wmq.test.msgs.internal.base.GssAbstractMessages;
import com.melvomex.wmq.test.msgs.internal.tasks.GssGetTestMessages;

/**
 * Get WMQ test messages.
 * 
 * Gets default to a message delay of 1000, set in the constructor; a caller can replace it with
 * setMessageDelay before start.
 */

public class GssGetMessages
  extends GssAbstractMessages
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  public static final int GET_WITHOUT_TIMEOUT = -1;

  /**
   * Returned by getCurrentMessageRate while no task exists, that is, before start has run.
   */
  public static final int UNKNOWN_MESSAGE_RATE = -1;

  public static final int GET_UNLIMITED_MESSAGES = Integer.MAX_VALUE;

  /**
   * Stays null until start runs, which is why stop and getCurrentMessageRate test it first.
   */
  private GssGetTestMessages getMessageTask = null;

  public GssGetMessages(GssTrace t,
                        GssQueueManager qm,
                        String queueName)
  {
    super(t,qm,queueName);

    setMessageDelay(GssGetTestMessages.DEFAULT_GET_DELAY);
  }

  protected void start(GssTrace t)
  {      
    t.in(1,"GssGetMessages.start");

    getMessageTask = new GssGetTestMessages(t,listener,listenerId,gssQueue,getNumberOfMessages());

    // getMessageDelay is read once here, so the task gets the value as it stands at start.
    getMessageTask.setMessageDelay(getMessageDelay());

    getMessageTask.setMessageTimeout(GET_WITHOUT_TIMEOUT);

    getMessageTask.start();

    t.out(1,"GssGetMessages.start");
  }

  public void stop(GssTrace t)
  {
    t.in(1,"GssGetMessages.stop");

    if (getMessageTask != null)
    {
      getMessageTask.close(t);
    }

    t.out(1,"GssGetMessages.stop");
  }

  public int getCurrentMessageRate()
  {      
    int msgRate = UNKNOWN_MESSAGE_RATE;

    if (getMessageTask != null)
    {
      msgRate = getMessageTask.getCurrentMessageRate();
    }

    return msgRate;
  }
}
