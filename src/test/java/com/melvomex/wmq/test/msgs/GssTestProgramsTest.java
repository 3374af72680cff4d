/*
 * Runs the two programs through their main methods against the QM1 root, then checks the outcome
 * by counting files under that root. Queue depth is read for Q1, and subscriptions are read from
 * folders under QM1/#topics, where the topic string is URL-encoded. One test starts a subscriber
 * in a separate JVM that shares the same root and settings file. Others capture output to check
 * usage lines, error messages and trace lines.
 */
package com.melvomex.wmq.test.msgs;

import com.melvomex.utils.internal.trace.GssTrace;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The two programs, run through their mains on the stand-in.
 */
public class GssTestProgramsTest
  extends GssStandInTest
{
  private static void putGet(String... args)
  {
    GssTestPutGetMessages.main(args);
  }

  private static void pubSub(String... args)
  {
    GssTestPubSubMessages.main(args);
  }

  @Test
  public void putsAndGetsAtTheSameTime()
  {
    putGet("QM1","Q1","5","5");
    assertEquals(0,depth("Q1"));
  }

  @Test
  public void messagesPutInOneRunWaitForAGetRun()
  {
    // With a get count of 0 the program only puts, leaving all three messages on the queue for the
    // following get-only run.
    putGet("QM1","Q1","3","0");
    assertEquals(3,depth("Q1"));
    putGet("QM1","Q1","0","3");
    assertEquals(0,depth("Q1"));
  }

  /** Publications far enough apart for the subscription, opened at the same time, to see them. */
  private void slowPublications() throws Exception
  {
    settings("GssTestMessages.Put.Delay=200\nGssTestMessages.Get.Delay=10\n");
  }

  @Test
  public void publishesAndReceivesOnATopic() throws Exception
  {
    slowPublications();
    // There are six publications but only three gets, and the topic folder must still be empty
    // once the program has ended.
    pubSub("QM1","some/topic","6","3");
    assertEquals(0,new File(root,"QM1/#topics/some%2Ftopic").list().length);
  }

  @Test
  public void subscriberAndPublisherInTwoProcessesMeet() throws Exception
  {
    Process subscriber = new ProcessBuilder(System.getProperty("java.home")+"/bin/java",
                                            "-cp",System.getProperty("java.class.path"),
                                            "-Dmqstub.root="+root,
                                            "-Dcom.melvomex.test.messages="+settings,
                                            GssTestPubSubMessages.class.getName(),"QM1","other/topic","0","3")
      .inheritIO().start();
    try
    {
      File topic = new File(root,"QM1/#topics/other%2Ftopic");
      // Polls every 50 ms for up to 400 tries, about 20 seconds, until one entry appears in the
      // topic folder, so the publications are not sent before the subscriber exists.
      for (int i = 0; i < 400 && !(topic.isDirectory() && topic.list().length == 1); i++)
      {
        Thread.sleep(50);
      }
      pubSub("QM1","other/topic","5","0");
      assertTrue(subscriber.waitFor(20,TimeUnit.SECONDS));
      assertEquals(0,subscriber.exitValue());
      assertEquals(0,topic.list().length);
    }
    finally
    {
      // Kills the child JVM even when an assertion fails, so it cannot outlive the test.
      subscriber.destroyForcibly();
    }
  }

  @Test
  public void wrongArgumentsAndUnknownObjectsAreReported()
  {
    // Index 0 of the capture is standard output, where usage lines go; index 1 is standard error,
    // where failures go.
    assertTrue(capture(() -> putGet())[0].contains("java com.melvomex.wmq.test.msgs.GssTestPutGetMessages <qm> <q> <put> <get>"));
    assertTrue(capture(() -> pubSub("QM1"))[0].contains("java com.melvomex.wmq.test.msgs.GssTestPubSubMessages <qm> <top> <pub> <get>"));
    assertTrue(capture(() -> putGet("QM1","Q1","x","1"))[1].contains("NumberFormatException"));
    assertTrue(capture(() -> putGet("NOPE","Q1","1","1"))[1].contains("GSS2001E Could not connect to queue manager NOPE"));
    assertTrue(capture(() -> pubSub("NOPE","a/b","1","1"))[1].contains("GSS2001E"));
    String err = capture(() -> putGet("QM1","NOPE","1","1"))[1];
    assertTrue(err,err.contains("GSS2005E Could not put a message to queue NOPE, reason code 2085"));
    assertTrue(err,err.contains("GSS2002E Could not get a message from queue NOPE, reason code 2085"));
    err = capture(() -> pubSub("QM1","","1","1"))[1];
    assertTrue(err,err.contains("GSS2017E") && err.contains("GSS2010E"));
  }

  @Test
  public void unknownQueueRunsLeaveNoThreadBehind() throws Exception
  {
    for (int i = 0; i < 10; i++)
    {
      capture(() -> putGet("QM1","NOPE","1","1"));
    }
    // Every thread whose name begins with GSS, left by the ten failing runs, must end within three
    // seconds.
    for (Thread thread : Thread.getAllStackTraces().keySet())
    {
      if (thread.getName().startsWith("GSS"))
      {
        thread.join(3000);
        assertTrue(thread.getName(),!thread.isAlive());
      }
    }
  }

  @Test
  public void tracingShowsEachMessage() throws Exception
  {
    slowPublications();
    // Tracing is switched on through the static flag, and tearDownStandIn switches it off again.
    GssTrace.isTracing = true;
    String out = capture(() -> putGet("QM1","Q1","2","2"))[0];
    assertTrue(out.contains("Put message string=GSS test message for IBM MQ #"));
    assertTrue(out.contains("Message text=GSS test message for IBM MQ #"));
    out = capture(() -> pubSub("QM1","traced","4","1"))[0];
    assertTrue(out.contains("GssPublishTestMessages.execute (300) Put message string=GSS test publication"));
    assertTrue(out.contains("Message text=GSS test publication"));
  }
}
