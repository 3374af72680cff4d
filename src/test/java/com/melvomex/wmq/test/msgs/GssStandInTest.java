/*
 * Base class for the tests. Before each test it makes a fresh temporary root holding the folder
 * QM1/Q1, points mqstub.root at that root, and writes a settings file with 10 ms put and get
 * delays, named by com.melvomex.test.messages. After each test it clears those properties and
 * switches tracing off, so no test sees another's settings. Subclasses connect through
 * GssDataModel, count queue depth as .msg files under the root, and capture standard output and
 * error.
 */
package com.melvomex.wmq.test.msgs;

import com.melvomex.utils.internal.base.GssException;
import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.internal.wmq.base.GssDataModel;
import com.melvomex.utils.internal.wmq.object.GssQueueManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each test on the IBM MQ stand-in in a new root folder holding queue manager QM1 with queue
 * Q1, with short delays from a settings file.
 */
public abstract class GssStandInTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  protected final GssTrace t = GssTrace.getDefault();

  protected File root;

  protected File settings;

  @Before
  public void setUpStandIn() throws IOException
  {
    root = tmp.newFolder("mq");
    new File(root,"QM1/Q1").mkdirs();
    System.setProperty("mqstub.root",root.getPath());
    settings = settings("GssTestMessages.Put.Delay=10\nGssTestMessages.Get.Delay=10\n");
  }

  @After
  public void tearDownStandIn()
  {
    // Only some tests set mqstub.maxdepth and GssTestMessages.Put.Persistent; clearing them here
    // keeps them from reaching later tests in the same JVM.
    for (String name : new String[]{"mqstub.root","mqstub.maxdepth","com.melvomex.test.messages","GssTestMessages.Put.Persistent"})
    {
      System.clearProperty(name);
    }
    // Tests set this static flag directly, and every GssTrace user shares it.
    GssTrace.isTracing = false;
  }

  protected File settings(String text) throws IOException
  {
    File file = tmp.newFile();
    Files.write(file.toPath(),text.getBytes("UTF-8"));
    System.setProperty("com.melvomex.test.messages",file.getPath());
    return file;
  }

  protected GssQueueManager connect()
  {
    return GssDataModel.getQueueManager(t,null,"QM1",true);
  }

  protected int depth(String queue)
  {
    return new File(root,"QM1/"+queue).list((dir,name) -> name.endsWith(".msg")).length;
  }

  /** Standard output and error of a run. */
  protected static String[] capture(Runnable run)
  {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
    System.setOut(new PrintStream(o,true));
    System.setErr(new PrintStream(e,true));
    try
    {
      run.run();
    }
    finally
    {
      // Restoring the streams in finally means an exception from the run cannot leave them
      // redirected.
      System.setOut(out);
      System.setErr(err);
    }
    return new String[]{o.toString(),e.toString()};
  }

  /** A caller's listener that records what a task reports. */
  protected static class Recorder
    implements IGssTestMessagesListener
  {
    final List<String> texts = new CopyOnWriteArrayList<String>();
    final List<Integer> lengths = new CopyOnWriteArrayList<Integer>();
    final CountDownLatch done = new CountDownLatch(1);
    /**
     * messages and rc start at -1, so a finish that was never called can be told apart from one
     * that reported zero.
     */
    volatile int started, messages = -1, rc = -1;
    volatile Object id;
    volatile GssException ex;

    public void started(GssTrace t, Object id)
    {
      started++;
    }

    public void finish(GssTrace t, GssException ex, Object id, int messages, int rc)
    {
      this.ex = ex;
      this.id = id;
      this.messages = messages;
      this.rc = rc;
      done.countDown();
    }

    public void messageSent(GssTrace t, String listenerId, String sent, int len)
    {
      texts.add(sent);
      lengths.add(len);
    }

    public void messageSent(GssTrace t, String listenerId, ByteBuffer byteData, int len)
    {
    }

    public void messageReceived(GssTrace t, String listenerId, String received, int len)
    {
      // Received texts go into the same lists as sent ones. Each test gives each task its own
      // Recorder, so the two kinds never mix.
      messageSent(t,listenerId,received,len);
    }

    public void messageReceived(GssTrace t, String listenerId, ByteBuffer byteData, int len)
    {
    }

    boolean finished() throws InterruptedException
    {
      // Waits up to ten seconds for finish; false means the task never reported its end.
      return done.await(10,TimeUnit.SECONDS);
    }
  }
}
