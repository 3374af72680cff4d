package com.melvomex.utils.internal.utils;

import java.nio.ByteBuffer;

/**
 * Byte data as hexadecimal text.
 */
public class GssBytes
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  /**
   * @param spaced put a space between bytes
   */
  public static String getByteArrayAsHexString(byte[] bytes,
                                               boolean spaced)
  {
    StringBuilder sb = new StringBuilder();

    for (byte b : bytes)
    {
      if (spaced && (sb.length() > 0))
      {
        sb.append(' ');
      }

      sb.append(String.format("%02X",b));
    }

    return sb.toString();
  }

  /**
   * The first length bytes of the buffer (at most its limit), whatever its position.
   */
  public static String getByteBufferAsHexString(ByteBuffer buffer,
                                                int length)
  {
    byte[] bytes = new byte[Math.max(0,Math.min(length,buffer.limit()))];

    for (int i = 0; i < bytes.length; i++)
    {
      bytes[i] = buffer.get(i);
    }

    return getByteArrayAsHexString(bytes,true);
  }
}
