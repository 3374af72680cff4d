/*
 * Runs a put and get test on one queue from inside the constructor. It connects by name or takes a
 * connected queue manager, starts a putter and a getter as separate tasks with itself as listener,
 * sleeps in one-second steps until both have called finish, then closes the queue manager only if
 * it opened it. The volatile waiting flag and the synchronized taskList carry the hand-off from
 * the task threads back to the constructing thread. main turns four command-line arguments into
 * one run.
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
 * Test PUTTING and GETTING WMQ test message to/from a queue.
 * 
 * Puts to and gets from one queue, then blocks in the constructor until every started task has
 * reported finish.
 */

public class GssTestPutGetMessages
  implements IGssTestMessagesListener
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  /**
   * The ids that execute adds to taskList and gives to each wrapper's start, so finish can remove
   * the matching one.
   */
  private static final String TASK_PUT_MESSAGES = "put";

  private static final String TASK_GET_MESSAGES = "get";

  /**
   * Public and static, so setting it in main affects failure reporting for every instance in the
   * process.
   */
  public static boolean writeToConsole = false;

  /**
   * Synchronized, since the tasks' threads call finish while execute still adds to it.
   */
  private List<String> taskList = Collections.synchronizedList(new ArrayList<String>());

  private GssQueueManager gssQueueManager = null;

  private String queueName = null;

  private int getMessages = 0;

  private int putMessages = 0;

  /**
   * Set only by connect on success. This keeps close from disconnecting a queue manager that the
   * caller owns.
   */
  private boolean discQueueManager = false;

  private GssTestMessagesProperties messageProperties = null;

  /**
   * Set by execute before it starts a task and cleared only by finish once taskList is empty.
   */
  private volatile boolean waiting = false;

  /**
   * Connects to the named queue manager, and if that succeeds stores the counts, runs the test and
   * disconnects. On a failed connection it only traces.
   */
  public GssTestPutGetMessages(GssTrace t,
                               String queueManagerName,
                               String queueName,
                               int putMsgs,
                               int getMsgs)
  {
    t.in(1,"GssTestPutGetMessages.GssTestMessages");

    if (GssTrace.isTracing)
    {
      t.info(1,
             "GssTestPutGetMessages.GssTestMessages",
             300,
             "Local queue manager="+queueManagerName+
             ", queue="+queueName+
             ", putMessages="+putMsgs+
             ", getMessages="+getMsgs);
    }

    if (connect(t,queueManagerName))
    {
      putMessages = putMsgs;

      getMessages = getMsgs;

      this.queueName = queueName;

      execute(t);

      close(t);
    }

    t.out(1,"GssTestPutGetMessages.GssTestMessages");
  }

  /**
   * Runs against a caller's queue manager without taking ownership: close will not disconnect it.
   * qm is dereferenced for tracing, so it may not be null, and if it is not connected nothing
   * runs.
   */
  public GssTestPutGetMessages(GssTrace t,
                               GssQueueManager qm,
                               String queueName,
                               int putMsgs,
                               int getMsgs)
  {
    t.in(1,"GssTestPutGetMessages.GssTestMessages");

    if (GssTrace.isTracing)
    {
      t.info(1,
             "GssTestPutGetMessages.GssTestMessages",
             300,
             "Queue manager="+qm.getObjectName()+
             ", queue="+queueName+
             ", putMessages="+putMsgs+
             ", getMessages="+getMsgs);
    }

    gssQueueManager = qm;

    if (gssQueueManager.isConnected())
    {
      putMessages = putMsgs;

      getMessages = getMsgs;

      this.queueName = queueName;

      execute(t);

      close(t);
    }

    t.out(1,"GssTestPutGetMessages.GssTestMessages");
  }

  private void execute(GssTrace t)
  {
    t.in(1,"GssTestPutGetMessages.execute");

    GssPutMessages putMsgs = null;

    GssGetMessages getMsgs = null;

    // Read again for every run, so a change to the properties shows up in the next test.
    messageProperties = new GssTestMessagesProperties(t);

    // Set before any task starts, so a task that finishes at once is not waited for again.
    waiting = true;

    // Both ids are in the list before either task starts, so a task that finishes at once can't
    // empty it while the other has still to start.
    if (getMessages > 0)
    {
      taskList.add(TASK_GET_MESSAGES);
    }

    if (putMessages > 0)
    {
      taskList.add(TASK_PUT_MESSAGES);

      putMsgs = new GssPutMessages(t,gssQueueManager,queueName);

      // Applied before start, because the wrapper passes its delay to the task only when start
      // runs.
      putMsgs.setMessageDelay(messageProperties.getPutMessageDelay());

      putMsgs.setMessagePersistence(messageProperties.isPutMessagePersistent());

      // This object is passed as listener with TASK_PUT_MESSAGES as id, which finish later removes
      // from taskList.
      putMsgs.start(t,this,TASK_PUT_MESSAGES,putMessages);
    }

    if (getMessages > 0)
    {
      getMsgs = new GssGetMessages(t,gssQueueManager,queueName);

      // The getter gets only a delay; persistence applies to puts.
      getMsgs.setMessageDelay(messageProperties.getGetMessageDelay());

      getMsgs.start(t,this,TASK_GET_MESSAGES,getMessages);
    }

    // Waits only if at least one task was started. With put and get both zero, waiting stays true
    // and no finish would ever clear it.
    if ((putMsgs != null) || (getMsgs != null))
    {
      // Interrupts are swallowed, so the only way out of this loop is finish setting waiting
      // false.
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

    t.out(1,"GssTestPutGetMessages.execute");
  }

  private boolean connect(GssTrace t,
                          String queueManagerName)
  {
    boolean connected = false;

    t.in(1,"GssTestPutGetMessages.connect");

    // A null queue manager or one that is not connected both make connect return false.
    gssQueueManager = GssDataModel.getQueueManager(t,null,queueManagerName,true);

    if ((gssQueueManager != null) && gssQueueManager.isConnected())
    {
      connected = true;

      discQueueManager = true;

      if (GssTrace.isTracing)
      {
        t.info(1,
               "GssTestPutGetMessages.connect",
               300,
               "Connected to "+queueManagerName);
      }
    }
    else
    {
      if (writeToConsole)
      {
        // Reported on stderr only when writeToConsole is true. The trace entry below is written
        // either way when tracing is on.
        System.err.println(GssCreateSystemMessage.fromGssMessage(t,
                                                                 "GSS2001",
                                                                 71,
                                                                 queueManagerName));
      }

      if (GssTrace.isTracing)
      {
        t.info(1,
               "GssTestPutGetMessages.connect",
               900,
               "Failed to connect to "+queueManagerName);
      }
    }

    t.out(1,"GssTestPutGetMessages.connect");

    return connected;
  }

  private void close(GssTrace t)
  {
    t.in(1,"GssTestPutGetMessages.close");

    if ((gssQueueManager != null) && discQueueManager)
    {
      gssQueueManager.close(t);
    }

    t.out(1,"GssTestPutGetMessages.close");
  }

  /**
   * Starts are ignored; only the finish callback affects the wait.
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
    t.in(1,"GssTestPutGetMessages.finish");

    // Runs on a task thread. Removing an id that is already gone changes nothing, so a duplicate
    // finish for the same task cannot end the wait early.
    taskList.remove(id);

    if (GssTrace.isTracing)
    {
      t.info(1,
             "GssTestPutGetMessages.finish",
             300,
             "Task id "+id+", rc="+rc);
    }

    // Example: with put and get both running, the first finish leaves one id in the list; the
    // second empties it and lets execute return.
    if (taskList.isEmpty())
    {
      waiting = false;

      if (GssTrace.isTracing)
      {
        t.info(1,
               "GssTestPutGetMessages.finish",
               300,
               "Task list is empty");
      }
    }

    t.out(1,"GssTestPutGetMessages.finish");
  }

  public static void main(String[] args)
  {
    GssTrace t = GssTrace.getDefault();

    try
    {
      // Needs exactly four arguments. Example: QM1 Q1 0 3 starts only a getter for three messages.
      if (args.length == 4)
      {
        GssProcessServices.initialise(t);

        GssDataModel.init(t,"com.melvomex.testmsgs");

        String qm   = args[0];
        String q    = args[1];
        // Integer.valueOf throws NumberFormatException on a non-numeric count, and the catch below
        // reports it.
        int put  = Integer.valueOf(args[2]);
        int get  = Integer.valueOf(args[3]);

        // Turned on before the run, so a failed connection is printed to stderr.
        writeToConsole = true;

        // All work happens inside the constructor, which blocks until both tasks have finished.
        new GssTestPutGetMessages(GssTrace.getDefault(),qm,q,put,get);
      }
      else
      {
        System.out.println("PUTs and GETs WMQ messages to/from a queue.");
        System.out.println("");
        System.out.println("java com.melvomex.wmq.test.msgs.GssTestPutGetMessages <qm> <q> <put> <get>");
        System.out.println("");
        System.out.println("  <qm> is the name of a local queue manager");
        System.out.println("  <q> is the name of a queue (type local)");
        System.out.println("  <put> is the number of messages to PUT (can be 0)");
        System.out.println("  <get> is the number of messages to GET (can be 0)");
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * The message-level callbacks are empty here, because completion is all this class tracks.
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
