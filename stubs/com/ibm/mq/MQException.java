/*
 * STAND-IN for IBM MQ classes for Java (com.ibm.mq.allclient): the failure of an MQ call, with
 * its completion and reason codes. See the README for how the real client takes its place.
 */
package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

public class MQException
  extends Exception
  implements MQConstants
{
  private static final long serialVersionUID = 1L;

  public int completionCode;

  public int reasonCode;

  public MQException(int completionCode,
                     int reasonCode,
                     Object source)
  {
    super("MQ call failed: completion code "+completionCode+", reason "+reasonCode);

    this.completionCode = completionCode;

    this.reasonCode = reasonCode;
  }

  public int getReason()
  {
    return reasonCode;
  }
}
