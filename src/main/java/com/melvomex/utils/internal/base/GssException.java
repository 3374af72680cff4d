/*
 * An Exception that also carries a GSS message id, a return code and a severity, all fixed when it
 * is built. The four-argument constructor passes a null cause to the five-argument one, which
 * hands the message and cause to Exception.
 */
package com.melvomex.utils.internal.base;

/**
 * Exception with a GSS message id, a return code and a severity.
 */
public class GssException
  extends Exception
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  private static final long serialVersionUID = 1L;

  private final String id;

  /**
   * GssObject.failed stores the IBM MQ reason code here, with severity 2.
   */
  private final int rc;

  private final int severity;

  public GssException(String message,
                      String id,
                      int rc,
                      int severity)
  {
    this(message,null,id,rc,severity);
  }

  public GssException(String message,
                      Throwable cause,
                      String id,
                      int rc,
                      int severity)
  {
    super(message,cause);

    this.id = id;

    this.rc = rc;

    this.severity = severity;
  }

  public String getId()
  {
    return id;
  }

  public int getReturnCode()
  {
    return rc;
  }

  public int getSeverity()
  {
    return severity;
  }
}
