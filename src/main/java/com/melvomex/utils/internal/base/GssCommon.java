package com.melvomex.utils.internal.base;

/**
 * Settings common to the GSS tools: how message data is handed to listeners.
 */
public class GssCommon
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  /**
   * Longest text, and most bytes, handed to a listener for one message.
   */
  private static final int NOTIFICATION_LENGTH = 1024;

  public static boolean isNotificationDataAsBytes()
  {
    return false;
  }

  public static int getNotificationStringLength()
  {
    return NOTIFICATION_LENGTH;
  }

  public static int getNotificationBytesLength()
  {
    return NOTIFICATION_LENGTH;
  }
}
