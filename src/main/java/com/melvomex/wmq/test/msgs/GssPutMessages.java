/*
 * Wraps a queue put task. Persistence, queue-full handling, size and delay are gathered on this
 * object, then start builds a GssPutTestMessages from the inherited listener, listenerId, gssQueue
 * and message count, copies each setting into it and launches it. The setters only store values,
 * so they take effect only when called before start. stop closes the task and
 * getCurrentMessageRate reads its rate, and both check for a task that does not exist yet.
 */
package com.melvomex.wmq.test.msgs;

import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.internal.wmq.object.GssQueueManager;
import com.melvomex.wmq.test.msgs.internal.base.GssAbstractMessages;
import com.melvomex.wmq.test.msgs.internal.tasks.GssPutTestMessages;

/**
 * Put WMQ test messages.
 * 
 */

public class GssPutMessages
  extends GssAbstractMessages
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  public static final int UNKNOWN_MESSAGE_RATE = -1;

  public static final int PUT_UNLIMITED_MESSAGES = Integer.MAX_VALUE;

  private boolean messagePersistent = false;

  /**
   * False unless setIgnoreQueueFull is called. It is only handed on to the task, and the task
   * decides what it means.
   */
  private boolean ignoreQueueFull = false;

  private GssPutTestMessages putMessageTask = null;

  /**
   * Same default as the publisher: the length of the put task's default message text.
   */
  private int messageSize = GssPutTestMessages.DEFAULT_MESSAGE_TEXT.length();
  
  public GssPutMessages(GssTrace t,
                        GssQueueManager qm,
                        String queueName)
  {
    super(t,qm,queueName);
  }

  protected void start(GssTrace t)
  {      
    t.in(1,"GssPutMessages.start");

    putMessageTask = new GssPutTestMessages(t,listener,listenerId,gssQueue,getNumberOfMessages());

    putMessageTask.setMessageDelay(getMessageDelay());

    putMessageTask.setMessagePersistent(messagePersistent);

    // Settings are copied in before the task's start, so all of them are in place when it begins.
    putMessageTask.setIgnoreQueueFull(ignoreQueueFull);

    putMessageTask.setMessageSize(messageSize);

    putMessageTask.start();

    t.out(1,"GssPutMessages.start");
  }

  public void stop(GssTrace t)
  {
    t.in(1,"GssPutMessages.stop");

    if (putMessageTask != null)
    {
      putMessageTask.close(t);
    }

    t.out(1,"GssPutMessages.stop");
  }

  public void setMessagePersistence(boolean persistent)
  {
    messagePersistent = persistent;
  }
  
  public void setIgnoreQueueFull(boolean ignore)
  {
    ignoreQueueFull = ignore;
  }
  
  public void setMessageSize(int size)
  {
    messageSize = size;
  }

  public int getCurrentMessageRate()
  {      
    int msgRate = UNKNOWN_MESSAGE_RATE;

    if (putMessageTask != null)
    {
      msgRate = putMessageTask.getCurrentMessageRate();
    }

    return msgRate;
  }
}
