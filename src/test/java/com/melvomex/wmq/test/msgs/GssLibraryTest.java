/*
 * Drives the put, get, publish and subscribe tasks directly, as a calling program would, with a
 * Recorder as the listener. It checks what reached QM1 by reading it back with plain IBM MQ calls.
 * The put and get helpers start a task on Q1 with a 10 ms delay, while queue, subscribe and take
 * open fresh connections to read the results. Other tests cover the harness classes, both mains
 * with the settings file, property parsing that stops at a bad entry, notification cutting, which
 * messages gets take, and the rate thread's timing and lock handling.
 */
package com.melvomex.wmq.test.msgs;

import com.melvomex.utils.internal.wmq.object.GssQueueManager;
import com.melvomex.wmq.test.msgs.internal.base.GssAbstractMessages;
import com.melvomex.wmq.test.msgs.internal.base.GssTestMessagesProperties;
import com.melvomex.wmq.test.msgs.internal.tasks.GssTestMessageRate;
import com.melvomex.wmq.test.msgs.internal.tasks.IGssTestMessageRate;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQTopic;
import com.ibm.mq.constants.MQConstants;

import java.util.Arrays;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The library as another program uses it, with its own listener, and the rules it rests on.
 */
public class GssLibraryTest
  extends GssStandInTest
{
  /**
   * Every put message starts with this text and is followed by its message number, so a size of
   * TEXT.length()+1 holds exactly the text plus one digit.
   */
  private static final String TEXT = "GSS test message for IBM MQ #";

  private GssPutMessages put(GssQueueManager qm, Recorder r, int count, int size)
  {
    GssPutMessages put = new GssPutMessages(t,qm,"Q1");
    put.setMessageDelay(10);
    put.setMessageSize(size);
    put.start(t,r,"put",count);
    return put;
  }

  private GssGetMessages get(GssQueueManager qm, Recorder r, int count)
  {
    GssGetMessages get = new GssGetMessages(t,qm,"Q1");
    get.setMessageDelay(10);
    get.start(t,r,"get",count);
    return get;
  }

  private static MQQueue queue() throws MQException
  {
    return new MQQueueManager("QM1").accessQueue("Q1",MQConstants.MQOO_INPUT_SHARED);
  }

  private static MQTopic subscribe(String topic) throws MQException
  {
    return new MQQueueManager("QM1").accessTopic(topic,"",MQConstants.MQTOPIC_OPEN_AS_SUBSCRIPTION,MQConstants.MQSO_CREATE);
  }

  private static MQMessage take(MQQueue queue) throws MQException
  {
    MQMessage msg = new MQMessage();
    queue.get(msg);
    return msg;
  }

  private static String text(MQMessage msg) throws Exception
  {
    return msg.readStringOfByteLength(msg.getMessageLength());
  }

  @Test
  public void putAndGetReportToTheCallersListener() throws Exception
  {
    GssQueueManager qm = connect();
    Recorder puts = new Recorder(), gets = new Recorder();
    put(qm,puts,3,TEXT.length()+1);
    get(qm,gets,3);
    // The get task is started right after the put task and must receive the same three texts in
    // the same order.
    assertTrue(puts.finished() && gets.finished());
    assertEquals(Arrays.asList(TEXT+"0",TEXT+"1",TEXT+"2"),puts.texts);
    assertEquals(puts.texts,gets.texts);
    for (Recorder r : new Recorder[]{puts,gets})
    {
      assertEquals(1,r.started);
      assertEquals(3,r.messages);
      assertEquals(0,r.rc);
      assertNull(r.ex);
    }
    assertEquals("put",puts.id);
    assertEquals("get",gets.id);
  }

  @Test
  public void unlimitedTasksRunUntilStoppedEvenAtOnce() throws Exception
  {
    GssQueueManager qm = connect();
    Recorder running = new Recorder();
    GssPutMessages put = new GssPutMessages(t,qm,"Q1");
    // Before start no rate has been measured, so the task reports its unknown-rate value.
    assertEquals(GssPutMessages.UNKNOWN_MESSAGE_RATE,put.getCurrentMessageRate());
    put.setMessageDelay(10);
    put.start(t,running,"put",GssPutMessages.PUT_UNLIMITED_MESSAGES);
    Thread.sleep(2500);
    // After 2.5 s with a 10 ms delay, the measured rate must be above 5 per second, and more than
    // 20 messages must have gone by the time the task is stopped.
    assertTrue(put.getCurrentMessageRate() > 5);
    put.stop(t);
    assertTrue(running.finished());
    assertTrue(running.messages > 20);

    GssAbstractMessages[] tasks = {new GssPutMessages(t,qm,"Q1"),
                                   new GssGetMessages(t,qm,"Q1"),
                                   new GssPubMessages(t,qm,"","a/topic"),
                                   new GssSubMessages(t,qm,"","a/topic")};
    int[] unlimited = {GssPutMessages.PUT_UNLIMITED_MESSAGES,
                       GssGetMessages.GET_UNLIMITED_MESSAGES,
                       GssPubMessages.PUB_UNLIMITED_MESSAGES,
                       GssSubMessages.GET_UNLIMITED_MESSAGES};
    for (int i = 0; i < tasks.length; i++)
    {
      Recorder stopped = new Recorder();
      tasks[i].start(t,stopped,"stopped",unlimited[i]);
      // stop follows start at once, so every task must end even when it is stopped before its
      // first message.
      tasks[i].stop(t);
      assertTrue(tasks[i].getClass().getSimpleName(),stopped.finished());
    }
  }

  @Test
  public void messagesArePaddedCutAndPersistentOnRequest() throws Exception
  {
    GssQueueManager qm = connect();
    Recorder padded = new Recorder(), cut = new Recorder();
    put(qm,padded,1,TEXT.length()+6);
    assertTrue(padded.finished());
    GssPutMessages persistent = new GssPutMessages(t,qm,"Q1");
    persistent.setMessageDelay(0);
    persistent.setMessagePersistence(true);
    persistent.setMessageSize(10);
    persistent.start(t,cut,"put",1);
    assertTrue(cut.finished());
    MQQueue queue = queue();
    MQMessage msg = take(queue);
    // Size TEXT.length()+6 leaves five characters after the digit 0, and these are filled with
    // '*'. Without setMessagePersistence, the message keeps the queue's default persistence.
    assertEquals(TEXT+"0*****",text(msg));
    assertEquals(MQConstants.MQPER_PERSISTENCE_AS_Q_DEF,msg.persistence);
    msg = take(queue);
    // Size 10 cuts the text to its first ten characters, dropping even the message number.
    assertEquals("GSS test m",text(msg));
    assertEquals(MQConstants.MQPER_PERSISTENT,msg.persistence);

    MQTopic subscription = subscribe("c/topic");
    Recorder published = new Recorder();
    GssPubMessages pub = new GssPubMessages(t,qm,"","c/topic");
    pub.setMessageDelay(0);
    pub.setMessagePersistence(true);
    pub.setMessageSize(40);
    pub.start(t,published,"pub",1);
    assertTrue(published.finished());
    msg = new MQMessage();
    subscription.get(msg);
    subscription.close();
    // Publications use their own text, and size 40 pads it with '*' after #0.
    assertEquals("GSS test publication for IBM MQ #0******",text(msg));
    assertEquals(MQConstants.MQPER_PERSISTENT,msg.persistence);
  }

  @Test
  public void aFullQueueEndsAPutUnlessIgnored() throws Exception
  {
    // Limits Q1 to two messages, so the third put meets a full queue.
    System.setProperty("mqstub.maxdepth","2");
    GssQueueManager qm = connect();
    Recorder full = new Recorder();
    put(qm,full,3,TEXT.length()+1);
    assertTrue(full.finished());
    assertEquals(2,full.messages);
    // The task reports two messages sent, the MQ reason as rc, and a GssException carrying the put
    // message id GSS2005.
    assertEquals(MQConstants.MQRC_Q_FULL,full.rc);
    assertEquals("GSS2005",full.ex.getId());
    assertEquals(MQConstants.MQRC_Q_FULL,full.ex.getReturnCode());

    Recorder ignoring = new Recorder(), gets = new Recorder();
    GssPutMessages put = new GssPutMessages(t,qm,"Q1");
    put.setMessageDelay(10);
    put.setMessageSize(TEXT.length()+1);
    put.setIgnoreQueueFull(true);
    put.start(t,ignoring,"put",3);
    Thread.sleep(300);
    // The queue still holds the two earlier messages, so the first put of this task waits instead
    // of failing and reports nothing yet.
    assertEquals(0,ignoring.texts.size());
    get(qm,gets,5);
    assertTrue(ignoring.finished() && gets.finished());
    assertEquals(3,ignoring.messages);
    assertEquals(0,ignoring.rc);
    // The gets drain the two earlier messages first, which frees room for the waiting puts; their
    // messages 0 to 2 follow.
    assertEquals(Arrays.asList(TEXT+"0",TEXT+"1",TEXT+"0",TEXT+"1",TEXT+"2"),gets.texts);
  }

  @Test
  public void harnessesLeaveTheCallersConnectionOpen()
  {
    GssQueueManager qm = connect();
    new GssTestPutGetMessages(t,qm,"Q1",2,2);
    new GssTestPubSubMessages(t,qm,"d/topic",1,0);
    // The harness constructors run their tasks on the caller's queue manager without closing it,
    // and two puts with two gets leave Q1 empty.
    assertTrue(qm.isConnected());
    assertEquals(0,depth("Q1"));
    qm.close(t);
    assertFalse(qm.isConnected());
  }

  @Test
  public void bothProgramsUseTheSettingsFile() throws Exception
  {
    settings("GssTestMessages.Put.Delay=10\nGssTestMessages.Put.Persistent=true\n");
    MQTopic subscription = subscribe("e/topic");
    GssTestPutGetMessages.main(new String[]{"QM1","Q1","1","0"});
    GssTestPubSubMessages.main(new String[]{"QM1","e/topic","1","0"});
    assertEquals(MQConstants.MQPER_PERSISTENT,take(queue()).persistence);
    MQMessage msg = new MQMessage();
    subscription.get(msg);
    assertEquals(MQConstants.MQPER_PERSISTENT,msg.persistence);

    // A system property overrides the entry in the settings file.
    System.setProperty("GssTestMessages.Put.Persistent","false");
    GssTestPutGetMessages.main(new String[]{"QM1","Q1","1","0"});
    assertEquals(MQConstants.MQPER_PERSISTENCE_AS_Q_DEF,take(queue()).persistence);

    settings("GssTestMessages.Put.Delay=abc\n");
    String err = capture(() -> GssTestPutGetMessages.main(new String[]{"QM1","Q1","1","0"}))[1];
    assertTrue(err,err.contains("Property GssTestMessages.Put.Delay has invalid value abc"));
    // The bad value is reported on standard error, yet the run still puts its one message.
    assertEquals(1,depth("Q1"));
  }

  @Test
  public void aBadEntryKeepsTheEntriesParsedBeforeIt() throws Exception
  {
    // Parsing stops at the invalid size. The two delays before it are kept, while the size and the
    // persistence after it keep their defaults.
    settings("GssTestMessages.Get.Delay=5\nGssTestMessages.Put.Delay=7\nGssTestMessages.Put.Size=abc\nGssTestMessages.Put.Persistent=true\n");
    GssTestMessagesProperties properties = new GssTestMessagesProperties(t);
    assertEquals(5,properties.getGetMessageDelay());
    assertEquals(7,properties.getPutMessageDelay());
    assertEquals(TEXT.length(),properties.getPutMessageSize());
    assertFalse(properties.isPutMessagePersistent());
  }

  @Test
  public void notificationsAreCutToTheirLimitWithTheFullLength() throws Exception
  {
    GssQueueManager qm = connect();
    Recorder puts = new Recorder(), gets = new Recorder();
    put(qm,puts,1,2000);
    get(qm,gets,1);
    assertTrue(puts.finished() && gets.finished());
    for (Recorder r : new Recorder[]{puts,gets})
    {
      // A 2000-byte message is cut to 1024 characters, the notification limit in GssCommon, while
      // the length passed with it stays 2000.
      assertEquals(1024,r.texts.get(0).length());
      assertTrue(r.texts.get(0).startsWith(TEXT+"0***"));
      assertEquals(2000,(int)r.lengths.get(0));
    }
  }

  @Test
  public void getsTakeOnlyTestMessages() throws Exception
  {
    MQMessage other = new MQMessage();
    // A foreign message with its own message id goes on Q1 first; the get task must skip it and
    // leave it there.
    other.messageId = "OTHER".getBytes("UTF-8");
    other.writeString("not a test message");
    new MQQueueManager("QM1").accessQueue("Q1",MQConstants.MQOO_OUTPUT).put(other);
    GssQueueManager qm = connect();
    Recorder puts = new Recorder(), gets = new Recorder();
    put(qm,puts,1,TEXT.length());
    get(qm,gets,1);
    assertTrue(puts.finished() && gets.finished());
    assertEquals(Arrays.asList(TEXT),gets.texts);
    assertEquals("not a test message",text(take(queue())));
  }

  @Test
  public void theRateIsMessagesPerSecondAndCloseAlwaysEndsIt() throws Exception
  {
    final int[] rate = {-1};
    IGssTestMessageRate counted = new IGssTestMessageRate()
    {
      private final Semaphore semaphore = new Semaphore(1);
      private final long start = System.currentTimeMillis();

      public int getCurrentMessageCount()
      {
        // The fake count rises by one every 10 ms, which is 100 per second, so the measured rate
        // must lie near 100.
        return (int)(System.currentTimeMillis()-start)/10;
      }

      public void setCurrentMessageRate(int messageRate)
      {
        rate[0] = messageRate;
      }

      public Semaphore getSemaphore()
      {
        return semaphore;
      }
    };
    GssTestMessageRate measuring = new GssTestMessageRate(t,counted,"rate");
    Thread.sleep(2500);
    measuring.close(t);
    measuring.join(3000);
    assertFalse(measuring.isAlive());
    assertTrue(String.valueOf(rate[0]),rate[0] >= 90 && rate[0] <= 110);

    GssTestMessageRate closedAtOnce = new GssTestMessageRate(t,counted,"closed");
    closedAtOnce.close(t);
    closedAtOnce.join(3000);
    assertFalse(closedAtOnce.isAlive());

    // Closed while the caller holds the count's lock: the lock stays the caller's.
    counted.getSemaphore().acquire();
    GssTestMessageRate closedWhileLocked = new GssTestMessageRate(t,counted,"locked");
    Thread.sleep(1500);
    closedWhileLocked.close(t);
    closedWhileLocked.join(500);
    // Zero permits show that the closed thread did not release a permit it never acquired. After
    // the caller releases it, the thread must end and leave exactly one.
    assertEquals(0,counted.getSemaphore().availablePermits());
    counted.getSemaphore().release();
    closedWhileLocked.join(3000);
    assertFalse(closedWhileLocked.isAlive());
    assertEquals(1,counted.getSemaphore().availablePermits());
  }
}
