package com.melvomex.utils.internal.wmq.object;

import com.melvomex.utils.internal.base.GssException;
import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.wmq.utils.GssCreateSystemMessage;
import com.ibm.mq.MQException;

/**
 * An IBM MQ object of a GssQueueManager, keeping the failure of its last call.
 */
public abstract class GssObject
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  protected final GssQueueManager gssQueueManager;

  private MQException mqException = null;

  private GssException gssException = null;

  protected GssObject(GssQueueManager qm)
  {
    this.gssQueueManager = qm;
  }

  /**
   * Keeps a failed call: the MQException, and a GssException with message id and the name of
   * the object as insert.
   */
  protected void failed(GssTrace t,
                        MQException ex,
                        String id,
                        String name)
  {
    mqException = ex;

    gssException = new GssException(GssCreateSystemMessage.fromGssMessage(t,id,ex.getReason(),name),
                                    ex,
                                    id,
                                    ex.getReason(),
                                    2);
  }

  public MQException getMqException()
  {
    return mqException;
  }

  public GssException getGssException()
  {
    return gssException;
  }
}
