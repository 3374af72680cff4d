/*
 * STAND-IN for IBM MQ classes for Java (com.ibm.mq.allclient): a message with its descriptor
 * fields and a data buffer that is written and read at a cursor. Text is UTF-8. See the README
 * for how the real client takes its place.
 */
package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MQMessage
{
  public byte[] messageId = new byte[24];

  public String format = MQConstants.MQFMT_NONE;

  public int persistence = MQConstants.MQPER_PERSISTENCE_AS_Q_DEF;

  private byte[] data = new byte[0];

  private int position = 0;

  public void writeString(String text) throws IOException
  {
    write(text.getBytes(StandardCharsets.UTF_8));
  }

  public void write(byte[] bytes) throws IOException
  {
    if (position+bytes.length > data.length)
    {
      data = Arrays.copyOf(data,position+bytes.length);
    }

    System.arraycopy(bytes,0,data,position,bytes.length);

    position += bytes.length;
  }

  public String readStringOfByteLength(int length) throws IOException
  {
    byte[] bytes = new byte[length];

    readFully(bytes,0,length);

    return new String(bytes,StandardCharsets.UTF_8);
  }

  public void readFully(byte[] bytes,
                        int offset,
                        int length) throws IOException
  {
    if (position+length > data.length)
    {
      throw new EOFException("Only "+(data.length-position)+" bytes are left in the message");
    }

    System.arraycopy(data,position,bytes,offset,length);

    position += length;
  }

  public int getMessageLength()
  {
    return data.length;
  }

  byte[] getData()
  {
    return data;
  }

  /**
   * Sets the data of a message that was got, with the cursor at its start.
   */
  void setData(byte[] bytes)
  {
    data = bytes;

    position = 0;
  }
}
