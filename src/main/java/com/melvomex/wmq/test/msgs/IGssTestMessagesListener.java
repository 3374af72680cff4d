/*
 * Callbacks that a test message task uses to report back to whoever started it. The two test
 * drivers in this package implement it: they use finish, keyed by the id each task was started
 * with, to know when to stop waiting, and they leave started and the four message callbacks empty.
 */
package com.melvomex.wmq.test.msgs;

import com.melvomex.utils.internal.base.GssException;
import com.melvomex.utils.internal.trace.GssTrace;

import java.nio.ByteBuffer;

/**
 * Listener for WMQ test message tasks.
 * 
 * Callbacks through which test message tasks report start, completion and each message sent or
 * received.
 */

public interface IGssTestMessagesListener
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  public void started(GssTrace t,
                      Object id);

  /**
   * The drivers here remove id from their task list and trace rc. They ignore ex and messages.
   */
  public void finish(GssTrace t,
                     GssException ex,
                     Object id,
                     int messages,
                     int rc);

  /**
   * Text and ByteBuffer overloads exist for both sent and received data. Both drivers in this
   * package leave all four empty.
   */
  public void messageSent(GssTrace t,
                          String listenerId,
                          String sent,
                          int len);

  public void messageSent(GssTrace t,
                          String listenerId,
                          ByteBuffer byteData,
                          int len);

  public void messageReceived(GssTrace t,
                              String listenerId,
                              String received,
                              int len);

  public void messageReceived(GssTrace t,
                              String listenerId,
                              ByteBuffer byteData,
                              int len);
}
