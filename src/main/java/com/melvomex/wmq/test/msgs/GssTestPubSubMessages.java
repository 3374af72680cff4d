/*
 * Runs a publish and subscribe test on one topic from inside the constructor. It connects by name
 * or takes a connected queue manager, starts a publisher and a subscriber as separate tasks with
 * itself as listener, polls until they have reported finish, then disconnects only if it made the
 * connection. execute and the task callbacks share taskList and the volatile waiting flag: execute
 * fills the list, each finish call removes its id, and the call that empties the list ends
 * execute's wait loop. main parses four arguments and runs one test.
 */
package com.melvomex.wmq.test.msgs;

import com.melvomex.utils.internal.base.GssException;
import com.melvomex.utils.internal.base.GssProcessServices;
import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.internal.wmq.base.GssDataModel;
import com.melvomex.utils.internal.wmq.object.GssQueueManager;
import com.melvomex.utils.wmq.utils.GssCreateSystemMessage;
import com.melvomex.wmq.test.msgs.internal.base.GssTestMessagesProperties;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test PUBLISHING and GETTING WMQ test message to/from a topic.
 * 
 * Publishes to and subscribes on one topic, then blocks in the constructor until every started
 * task has reported finish.
 */

public class GssTestPubSubMessages
  implements IGssTestMessagesListener
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  /**
   * The ids handed to each wrapper's start. finish removes exactly these strings from taskList.
   */
  private static final String TASK_PUB_MESSAGES = "pub";

  private static final String TASK_GET_MESSAGES = "sub";

  /**
   * Static, so once main sets it every instance in the process prints connection failures to
   * stderr.
   */
  public static boolean writeToConsole = false;

  /**
   * Synchronized, since the tasks' threads call finish while execute still adds to it.
   */
  private List<String> taskList = Collections.synchronizedList(new ArrayList<String>());

  private GssQueueManager gssQueueManager = null;

  private String topicName = null;

  private int getMessages = 0;

  private int pubMessages = 0;

  /**
   * True only when connect opened the queue manager. close then disconnects it, while a queue
   * manager passed in by a caller is left open.
   */
  private boolean discQueueManager = false;

  private GssTestMessagesProperties messageProperties = null;

  /**
   * Set by execute before it starts a task and cleared only by finish once taskList is empty.
   */
  private volatile boolean waiting = false;

  /**
   * Does not return until the test ends: it connects by name, runs execute and closes. If the
   * connection fails, the counts are never stored and nothing runs.
   */
  public GssTestPubSubMessages(GssTrace t,
                               String queueManagerName,
                               String topicName,
                               int pubMsgs,
                               int getMsgs)
  {
    t.in(1,"GssTestPubSubMessages.GssTestPubSubMessages");

    if (GssTrace.isTracing)
    {
      t.info(1,
             "GssTestPubSubMessages.GssTestPubSubMessages",
             300,
             "Local queue manager="+queueManagerName+
             ", topic="+topicName+
             ", pubMessages="+pubMsgs+
             ", getMessages="+getMsgs);
    }

    if (connect(t,queueManagerName))
    {
      pubMessages = pubMsgs;

      getMessages = getMsgs;

      this.topicName = topicName;

      execute(t);

      close(t);
    }

    t.out(1,"GssTestPubSubMessages.GssTestPubSubMessages");
  }

  /**
   * Uses a queue manager the caller already holds, and discQueueManager stays false so close
   * leaves it connected. qm must not be null, because its name is read for the trace before any
   * check. A disconnected qm skips the test.
   */
  public GssTestPubSubMessages(GssTrace t,
                               GssQueueManager qm,
                               String topicName,
                               int pubMsgs,
                               int getMsgs)
  {
    t.in(1,"GssTestPubSubMessages.GssTestPubSubMessages");

    if (GssTrace.isTracing)
    {
      t.info(1,
             "GssTestPubSubMessages.GssTestPubSubMessages",
             300,
             "Queue manager="+qm.getObjectName()+
             ", queue="+topicName+
             ", pubMessages="+pubMsgs+
             ", getMessages="+getMsgs);
    }

    gssQueueManager = qm;

    if (gssQueueManager.isConnected())
    {
      pubMessages = pubMsgs;

      getMessages = getMsgs;

      this.topicName = topicName;

      execute(t);

      close(t);
    }

    t.out(1,"GssTestPubSubMessages.GssTestPubSubMessages");
  }

  private void execute(GssTrace t)
  {
    t.in(1,"GssTestPubSubMessages.execute");

    GssPubMessages pubMsgs = null;

    GssSubMessages getMsgs = null;

    // Built fresh for each run. It supplies the delays and persistence that replace the wrappers'
    // defaults.
    messageProperties = new GssTestMessagesProperties(t);

    // Set before any task starts, so a task that finishes at once is not waited for again.
    waiting = true;

    // Both ids are in the list before either task starts, so a task that finishes at once can't
    // empty it while the other has still to start.
    if (getMessages > 0)
    {
      taskList.add(TASK_GET_MESSAGES);
    }

    if (pubMessages > 0)
    {
      taskList.add(TASK_PUB_MESSAGES);

      pubMsgs = new GssPubMessages(t,gssQueueManager,"",topicName);

      // Set before start, because that is when the wrapper copies the delay into its task.
      pubMsgs.setMessageDelay(messageProperties.getPutMessageDelay());

      pubMsgs.setMessagePersistence(messageProperties.isPutMessagePersistent());

      // Passes this object as listener and TASK_PUB_MESSAGES as id, so the publisher's finish call
      // can be matched against taskList.
      pubMsgs.start(t,this,TASK_PUB_MESSAGES,pubMessages);
    }

    if (getMessages > 0)
    {
      // Only the delay is set for the subscriber, since GssSubMessages has no persistence setter.
      getMsgs = new GssSubMessages(t,gssQueueManager,"",topicName);

      getMsgs.setMessageDelay(messageProperties.getGetMessageDelay());

      getMsgs.start(t,this,TASK_GET_MESSAGES,getMessages);
    }

    // If both counts are zero, no task starts and waiting stays true, so the loop has to be
    // skipped or it would never end.
    if ((pubMsgs != null) || (getMsgs != null))
    {
      // Polls once a second. An interrupt only cuts one sleep short, and the loop keeps waiting
      // until finish clears the flag.
      while (waiting)
      {
        try
        {
          Thread.sleep(1000);
        }
        catch (InterruptedException ex)
        {
          /* Ignore */
        }
      }
    }

    t.out(1,"GssTestPubSubMessages.execute");
  }

  private boolean connect(GssTrace t,
                          String queueManagerName)
  {
    boolean connected = false;

    t.in(1,"GssTestPubSubMessages.connect");

    // A null result counts as a failed connection, the same as a queue manager that is not
    // connected.
    gssQueueManager = GssDataModel.getQueueManager(t,null,queueManagerName,true);

    if ((gssQueueManager != null) && gssQueueManager.isConnected())
    {
      connected = true;

      discQueueManager = true;

      if (GssTrace.isTracing)
      {
        t.info(1,
               "GssTestPubSubMessages.connect",
               300,
               "Connected to "+queueManagerName);
      }
    }
    else
    {
      if (writeToConsole)
      {
        // Printed only when writeToConsole is set, as main does. Otherwise the failure appears
        // only in the trace.
        System.err.println(GssCreateSystemMessage.fromGssMessage(t,
                                                                 "GSS2001",
                                                                 71,
                                                                 queueManagerName));
      }

      if (GssTrace.isTracing)
      {
        t.info(1,
               "GssTestPubSubMessages.connect",
               900,
               "Failed to connect to "+queueManagerName);
      }
    }

    t.out(1,"GssTestPubSubMessages.connect");

    return connected;
  }

  private void close(GssTrace t)
  {
    t.in(1,"GssTestPubSubMessages.close");

    if ((gssQueueManager != null) && discQueueManager)
    {
      gssQueueManager.close(t);
    }

    t.out(1,"GssTestPubSubMessages.close");
  }

  /**
   * Nothing is tracked when a task starts; only its finish affects the wait.
   */
  @Override
  public void started(GssTrace t,
                      Object id)
  {
    /* No implementation */
  }

  @Override
  public void finish(GssTrace t,
                     GssException ex,
                     Object id,
                     int messages,
                     int rc)
  {
    t.in(1,"GssTestPubSubMessages.finish");

    // Called on a task's thread. An id that was already removed or never added leaves the list
    // unchanged, so a repeated finish for one id cannot remove the other.
    taskList.remove(id);

    if (GssTrace.isTracing)
    {
      t.info(1,
             "GssTestPubSubMessages.finish",
             300,
             "Task id "+id+", rc="+rc);
    }

    // Example: if sub finishes first, the list still holds pub; pub's finish then empties it and
    // sets waiting false, releasing execute.
    if (taskList.isEmpty())
    {
      waiting = false;

      if (GssTrace.isTracing)
      {
        t.info(1,
               "GssTestPubSubMessages.finish",
               300,
               "Task list is empty");
      }
    }

    t.out(1,"GssTestPubSubMessages.finish");
  }

  public static void main(String[] args)
  {
    GssTrace t = GssTrace.getDefault();

    try
    {
      // Any count other than four prints usage. Example: QM1 TOP 5 0 publishes five messages and
      // starts no subscriber.
      if (args.length == 4)
      {
        GssProcessServices.initialise(t);

        GssDataModel.init(t,"com.melvomex.testmsgs");

        String qm   = args[0];
        String top  = args[1];
        // A count that is not numeric throws NumberFormatException, which the catch below prints
        // as a stack trace.
        int pub  = Integer.valueOf(args[2]);
        int get  = Integer.valueOf(args[3]);

        // Set before the constructor runs, so a connection failure is reported on stderr.
        writeToConsole = true;

        // The constructor does all the work and returns only after the test has finished.
        new GssTestPubSubMessages(GssTrace.getDefault(),qm,top,pub,get);
      }
      else
      {
        System.out.println("PUBLISH and GET WMQ messages to/from a topic.");
        System.out.println("");
        System.out.println("java com.melvomex.wmq.test.msgs.GssTestPubSubMessages <qm> <top> <pub> <get>");
        System.out.println("");
        System.out.println("  <qm> is the name of a local queue manager");
        System.out.println("  <top> is the name of a topic");
        System.out.println("  <pub> is the number of messages to PUBLISH (can be 0)");
        System.out.println("  <get> is the number of messages to GET (can be 0)");
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * The per-message callbacks are left empty, because this class only waits for tasks to finish
   * and does not inspect messages.
   */
  @Override
  public void messageSent(GssTrace t,
                          String listenerId,
                          String sent,
                          int rc)
  {
    /* No implementation */
  }

  @Override
  public void messageSent(GssTrace t,
                          String listenerId,
                          ByteBuffer sent,
                          int rc)
  {
    /* No implementation */
  }

  @Override
  public void messageReceived(GssTrace t,
                              String listenerId,
                              String received,
                              int length)
  {
    /* No implementation */
  }

  @Override
  public void messageReceived(GssTrace t,
                              String listenerId,
                              ByteBuffer received,
                              int length)
  {
    /* No implementation */
  }
}
