package com.melvomex.utils.internal.wmq.base;

import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.internal.wmq.object.GssQueueManager;

/**
 * Gives the programs their queue manager objects.
 */
public class GssDataModel
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  public static void init(GssTrace t,
                          String name)
  {
    if (GssTrace.isTracing)
    {
      t.info(1,"GssDataModel.init",300,"Application="+name);
    }
  }

  /**
   * @param host the host of the queue manager; null for a local queue manager, the only kind
   *             that is connected here
   * @param connect whether to connect before the object is returned
   */
  public static GssQueueManager getQueueManager(GssTrace t,
                                                String host,
                                                String name,
                                                boolean connect)
  {
    GssQueueManager qm = new GssQueueManager(name);

    if (connect)
    {
      qm.connect(t);
    }

    return qm;
  }
}
