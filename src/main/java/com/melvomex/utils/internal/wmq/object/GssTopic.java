/*
 * Opens one topic on a GssQueueManager's connection, either to publish or as a managed,
 * non-durable subscription; one flag chooses both the open type and the option set. The topic is
 * found by its topic string together with the topic object name. On an MQException the failure is
 * recorded through GssObject.failed and null is returned, so callers test the result and then read
 * getGssException.
 */
package com.melvomex.utils.internal.wmq.object;

import com.melvomex.utils.internal.trace.GssTrace;
import com.ibm.mq.MQException;
import com.ibm.mq.MQTopic;
import com.ibm.mq.constants.MQConstants;

/**
 * A topic of a GssQueueManager, opened for publishing or as a non-durable subscription.
 */
public class GssTopic
  extends GssObject
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  private final String topicObject;

  private final String topicString;

  public GssTopic(GssTrace t,
                  GssQueueManager qm,
                  String topicObject,
                  String topicString)
  {
    super(qm);

    this.topicObject = topicObject;

    this.topicString = topicString;
  }

  public String getTopicString()
  {
    return topicString;
  }

  /**
   * Opens the topic for publishing, or else subscribes to it. Returns null when the open fails,
   * keeping the MQException and a GssException: GSS2017 for publishing, GSS2010 for subscribing.
   */
  public MQTopic getTopic(GssTrace t,
                          boolean publish,
                          boolean failIfQuiescing)
  {
    t.in(1,"GssTopic.getTopic");

    MQTopic topic = null;

    // Publishing uses MQOO open options and subscribing uses MQSO subscription options. The two
    // families are not interchangeable, so the fail-if-quiescing bit added below is taken from the
    // same family as the chosen open.
    int options = publish ? MQConstants.MQOO_OUTPUT
                          : MQConstants.MQSO_CREATE | MQConstants.MQSO_NON_DURABLE | MQConstants.MQSO_MANAGED;

    if (failIfQuiescing)
    {
      options |= publish ? MQConstants.MQOO_FAIL_IF_QUIESCING : MQConstants.MQSO_FAIL_IF_QUIESCING;
    }

    try
    {
      topic = gssQueueManager.getMQQueueManager().accessTopic(topicString,
                                                              topicObject,
                                                              publish ? MQConstants.MQTOPIC_OPEN_AS_PUBLICATION
                                                                      : MQConstants.MQTOPIC_OPEN_AS_SUBSCRIPTION,
                                                              options);
    }
    catch (MQException ex)
    {
      // The topic string, not the topic object name, becomes the first message insert, and the
      // reason code becomes the second.
      failed(t,ex,publish ? "GSS2017" : "GSS2010",topicString);
    }

    t.out(1,"GssTopic.getTopic");

    return topic;
  }

  public void close(MQTopic topic)
  {
    try
    {
      topic.close();
    }
    catch (MQException ex)
    {
      if (GssTrace.isTracing)
      {
        GssTrace.getDefault().info(1,"GssTopic.close",900,"Close failed, reason="+ex.getReason());
      }
    }
  }
}
