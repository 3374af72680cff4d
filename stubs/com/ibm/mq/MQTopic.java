/*
 * STAND-IN for IBM MQ classes for Java (com.ibm.mq.allclient): a topic string of the stand-in
 * queue manager in MQQueueManager, opened for publishing or as a non-durable subscription. A
 * subscription is a folder under the topic's folder that lasts until close; a publication is
 * stored in every subscription folder there at that moment, in any process, and is dropped when
 * there is none (or for a subscription that is full). See the README for how the real client
 * takes its place.
 */
package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

public class MQTopic
{
  private final MQQueueManager queueManager;

  private final File folder;

  /** The subscription's folder, or null for a topic opened for publishing. */
  private final File subscription;

  MQTopic(MQQueueManager queueManager,
          File folder,
          boolean subscribe) throws MQException
  {
    this.queueManager = queueManager;

    this.folder = folder;

    subscription = subscribe ? new File(folder,UUID.randomUUID().toString()) : null;

    if (subscribe)
    {
      queueManager.locked(() -> subscription.mkdirs());
    }
  }

  public void put(MQMessage msg) throws MQException
  {
    queueManager.locked(() ->
    {
      File[] subscriptions = folder.listFiles(File::isDirectory);

      for (File each : (subscriptions == null) ? new File[0] : subscriptions)
      {
        try
        {
          queueManager.store(each,msg);
        }
        catch (MQException ex)
        {
          if (ex.getReason() != MQConstants.MQRC_Q_FULL)
          {
            throw ex;
          }
        }
      }
      return null;
    });
  }

  public void get(MQMessage msg) throws MQException
  {
    queueManager.locked(() ->
    {
      queueManager.take(subscription,msg);
      return null;
    });
  }

  public void close() throws MQException
  {
    if (subscription != null)
    {
      queueManager.locked(() ->
      {
        for (File each : subscription.listFiles())
        {
          Files.delete(each.toPath());
        }
        return Files.deleteIfExists(subscription.toPath());
      });
    }
  }
}
