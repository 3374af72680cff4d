/*
 * STAND-IN for IBM MQ classes for Java (com.ibm.mq.allclient), with a queue manager inside it.
 * Queue managers are folders under a root folder (system property mqstub.root, by default
 * mqstub in the temporary folder); a local queue is a folder inside its queue manager, made by
 * the user. Messages are files in the queue folder, kept in first-in first-out order, so that
 * separate processes share them; a lock file in the queue manager folder keeps their calls apart.
 * A queue holds at most mqstub.maxdepth messages (5000 by default). See the README for how the
 * real client takes its place.
 */
package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public class MQQueueManager
{
  /** Calls of this process on any queue manager, one at a time. */
  private static final Object LOCK = new Object();

  private final File folder;

  private boolean connected = false;

  public MQQueueManager(String name) throws MQException
  {
    folder = new File(System.getProperty("mqstub.root",
                                         new File(System.getProperty("java.io.tmpdir"),"mqstub").getPath()),
                      name);

    if (name.trim().isEmpty() || !folder.isDirectory())
    {
      throw new MQException(MQConstants.MQCC_FAILED,MQConstants.MQRC_Q_MGR_NAME_ERROR,this);
    }

    connected = true;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public void disconnect() throws MQException
  {
    connected = false;
  }

  public MQQueue accessQueue(String queueName,
                             int openOptions) throws MQException
  {
    File queue = new File(folder,queueName);

    if (queueName.trim().isEmpty() || queueName.startsWith("#") || !queue.isDirectory())
    {
      throw new MQException(MQConstants.MQCC_FAILED,MQConstants.MQRC_UNKNOWN_OBJECT_NAME,this);
    }

    return new MQQueue(this,queue);
  }

  /**
   * A topic string needs no definition; topic objects are not kept, so a topic object name fails
   * as unknown, and so does an empty topic string.
   */
  public MQTopic accessTopic(String topicString,
                             String topicName,
                             int openAs,
                             int options) throws MQException
  {
    if (((topicName != null) && !topicName.trim().isEmpty()) || (topicString == null) || topicString.isEmpty())
    {
      throw new MQException(MQConstants.MQCC_FAILED,MQConstants.MQRC_UNKNOWN_OBJECT_NAME,this);
    }

    try
    {
      File topic = new File(new File(folder,"#topics"),URLEncoder.encode(topicString,"UTF-8"));

      return new MQTopic(this,topic,openAs == MQConstants.MQTOPIC_OPEN_AS_SUBSCRIPTION);
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new MQException(MQConstants.MQCC_FAILED,MQConstants.MQRC_RESOURCE_PROBLEM,this);
    }
  }

  interface Action<T>
  {
    T run() throws IOException, MQException;
  }

  /**
   * Runs an action on the folders of this queue manager while no other thread or process does.
   */
  <T> T locked(Action<T> action) throws MQException
  {
    synchronized (LOCK)
    {
      try (FileChannel channel = FileChannel.open(new File(folder,"#lock").toPath(),
                                                  StandardOpenOption.CREATE,
                                                  StandardOpenOption.WRITE);
           FileLock lock = channel.lock())
      {
        return action.run();
      }
      catch (IOException ex)
      {
        throw new MQException(MQConstants.MQCC_FAILED,MQConstants.MQRC_RESOURCE_PROBLEM,this);
      }
    }
  }

  /**
   * Adds the message to the end of the queue folder; call it while locked.
   */
  void store(File queue,
             MQMessage msg) throws IOException, MQException
  {
    String[] names = messages(queue);

    if (names.length >= Integer.getInteger("mqstub.maxdepth",5000))
    {
      throw new MQException(MQConstants.MQCC_FAILED,MQConstants.MQRC_Q_FULL,this);
    }

    long next = (names.length == 0) ? 1 : Long.parseLong(names[names.length-1].substring(0,19))+1;

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    try (DataOutputStream out = new DataOutputStream(bytes))
    {
      out.write(Arrays.copyOf(msg.messageId,24));
      out.writeUTF(msg.format);
      out.writeInt(msg.persistence);
      out.write(msg.getData());
    }

    Files.write(new File(queue,String.format("%019d.msg",next)).toPath(),bytes.toByteArray());
  }

  /**
   * Takes the oldest message of the queue folder whose message id equals that of msg (any
   * message when that id is all zeros) and fills msg with it; call it while locked.
   */
  void take(File queue,
            MQMessage msg) throws IOException, MQException
  {
    byte[] wanted = Arrays.copyOf(msg.messageId,24);

    boolean any = Arrays.equals(wanted,new byte[24]);

    for (String name : messages(queue))
    {
      File file = new File(queue,name);

      DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));

      byte[] id = new byte[24];

      in.readFully(id);

      if (any || Arrays.equals(id,wanted))
      {
        msg.messageId = id;
        msg.format = in.readUTF();
        msg.persistence = in.readInt();

        byte[] data = new byte[in.available()];

        in.readFully(data);

        msg.setData(data);

        Files.delete(file.toPath());

        return;
      }
    }

    throw new MQException(MQConstants.MQCC_FAILED,MQConstants.MQRC_NO_MSG_AVAILABLE,this);
  }

  /**
   * The message files of a queue folder, oldest first.
   */
  private String[] messages(File queue) throws MQException
  {
    String[] names = queue.list((dir,name) -> name.endsWith(".msg"));

    if (names == null)
    {
      throw new MQException(MQConstants.MQCC_FAILED,MQConstants.MQRC_UNKNOWN_OBJECT_NAME,this);
    }

    Arrays.sort(names);

    return names;
  }
}
