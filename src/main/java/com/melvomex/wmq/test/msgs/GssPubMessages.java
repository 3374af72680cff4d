/*
 * Wraps a topic publish task. A caller sets persistence, size and delay on this object, then start
 * builds a GssPublishTestMessages from the inherited listener, listenerId, gssTopic and message
 * count, passes those settings to it and launches it. stop closes the task and
 * getCurrentMessageRate reads its rate, and both check for a task that start has not yet created.
 */
package com.melvomex.wmq.test.msgs;

import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.internal.wmq.object.GssQueueManager;
import com.melvomex.wmq.test.msgs.internal.base.GssAbstractMessages;
import com.melvomex.wmq.test.msgs.internal.tasks.GssPublishTestMessages;
import com.melvomex.wmq.test.msgs.internal.tasks.GssPutTestMessages;

/**
 * Publish WMQ test messages.
 * 
 */

public class GssPubMessages
  extends GssAbstractMessages
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  public static final int UNKNOWN_MESSAGE_RATE = -1;

  public static final int PUB_UNLIMITED_MESSAGES = Integer.MAX_VALUE;

  private GssPublishTestMessages pubMessageTask = null;
 
  /**
   * Non-persistent unless setMessagePersistence is called. The value only reaches the task in
   * start, so it has to be set before then.
   */
  private boolean messagePersistent = false;

  /**
   * Defaults to the length of GssPutTestMessages.DEFAULT_MESSAGE_TEXT when setMessageSize is never
   * called.
   */
  private int messageSize = GssPutTestMessages.DEFAULT_MESSAGE_TEXT.length();

  public GssPubMessages(GssTrace t,
                        GssQueueManager qm,
                        String topObject,
                        String topString)
  {
    super(t,qm,topObject,topString);
  }

  protected void start(GssTrace t)
  {      
    t.in(1,"GssPubMessages.start");

    pubMessageTask = new GssPublishTestMessages(t,listener,listenerId,gssTopic,getNumberOfMessages());

    pubMessageTask.setMessageDelay(getMessageDelay());

    pubMessageTask.setMessagePersistent(messagePersistent);

    pubMessageTask.setMessageSize(messageSize);

    pubMessageTask.start();

    t.out(1,"GssPubMessages.start");
  }

  public void stop(GssTrace t)
  {
    t.in(1,"GssPubMessages.stop");

    if (pubMessageTask != null)
    {
      pubMessageTask.close(t);
    }

    t.out(1,"GssPubMessages.stop");
  }

  /**
   * Returns UNKNOWN_MESSAGE_RATE (-1) until start has created the task, and after that whatever
   * rate the task reports.
   */
  public int getCurrentMessageRate()
  {      
    int msgRate = UNKNOWN_MESSAGE_RATE;

    if (pubMessageTask != null)
    {
      msgRate = pubMessageTask.getCurrentMessageRate();
    }

    return msgRate;
  }     

  public void setMessagePersistence(boolean persistent)
  {
    messagePersistent = persistent;
  }

  public void setMessageSize(int size)
  {
    messageSize = size;
  }  
}
