/*
 * STAND-IN for IBM MQ classes for Java (com.ibm.mq.allclient): an open local queue of the
 * stand-in queue manager in MQQueueManager. get never waits. See the README for how the real
 * client takes its place.
 */
package com.ibm.mq;

import java.io.File;

public class MQQueue
{
  private final MQQueueManager queueManager;

  private final File folder;

  MQQueue(MQQueueManager queueManager,
          File folder)
  {
    this.queueManager = queueManager;

    this.folder = folder;
  }

  public void put(MQMessage msg) throws MQException
  {
    queueManager.locked(() ->
    {
      queueManager.store(folder,msg);
      return null;
    });
  }

  public void get(MQMessage msg) throws MQException
  {
    queueManager.locked(() ->
    {
      queueManager.take(folder,msg);
      return null;
    });
  }

  public void close() throws MQException
  {
    /* Nothing is held open */
  }
}
