package com.melvomex.wmq.test.msgs.internal.tasks;

import com.melvomex.utils.internal.base.GssException;
import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.internal.utils.GssBytes;
import com.melvomex.utils.internal.wmq.object.GssQueue;
import com.melvomex.utils.wmq.utils.GssCreateSystemMessage;
import com.melvomex.wmq.test.msgs.GssTestPutGetMessages;
import com.melvomex.wmq.test.msgs.IGssTestMessagesListener;
import com.melvomex.wmq.test.msgs.internal.base.GssTestMessagesWorker;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The Class GssPutTestMessages. The GssPutTestMessages class puts test
 * data messages to an IBM MQ queue.
 */
public class GssPutTestMessages extends GssTestMessagesWorker
	{
	/** The Constant COPYRIGHT_NOTICE. */
	public static final String COPYRIGHT_NOTICE =
		"(c) Example Corp 2010, 2015";

	/** The Constant THREAD_NAME. */
	private static final String THREAD_NAME = "GSS put test messages";

	// Default values for put test data message/s
	/** The Constant DEFAULT_MESSAGE_TEXT. */
	public static final String DEFAULT_MESSAGE_TEXT =
		"GSS test message for IBM MQ #";
	
	/** The Constant DEFAULT_PUT_COUNT. */
	public static final int DEFAULT_PUT_COUNT = 10;

	/** The Constant DEFAULT_PUT_DELAY. */
	public static final int DEFAULT_PUT_DELAY = 500;

	/** The Constant DEFAULT_PUT_MESSAGE_PERSISTENCE. */
	public static final boolean DEFAULT_PUT_MESSAGE_PERSISTENCE = false;
	
	/** The Constant DEFAULT_IGNORE_QUEUE_FULL. */
	public static final boolean DEFAULT_IGNORE_QUEUE_FULL = false;

	/** The queue. */
	private MQQueue mqQueue = null;
	
	/** The gss queue. */
	private GssQueue gssQueue = null;
	
	/** The message size - default to length of message text. */
	private int messageSize = DEFAULT_MESSAGE_TEXT.length();

	/** The message string - default. */
	private String messageString = DEFAULT_MESSAGE_TEXT;
	
	/** The message persistent - default. */
	private boolean messagePersistent = DEFAULT_PUT_MESSAGE_PERSISTENCE;

	/** The ignore queue full - default. */
	private boolean ignoreQueueFull = DEFAULT_IGNORE_QUEUE_FULL;
	
	/** The write string data - default true. */
	private boolean writeStringData = true;
	
	/** The message bytes - default null. */
	private ByteBuffer messageBytes = null;

	/**
	 * Instantiates a new GSS put test messages worker.
	 * 
	 * @param trace
	 *            the trace instance for debug logging
	 * @param listener
	 *            the listener
	 * @param id
	 *            the id
	 * @param aQueue
	 *            the queue
	 * @param count
	 *            the count
	 */
	public GssPutTestMessages(GssTrace trace, IGssTestMessagesListener listener, Object id,
			GssQueue aQueue, int count)
		{
		// The base class is built first; the trace below reads messageCount, which it holds.
		// aQueue must not be null, because execute opens it and reads its name.
		super(trace, listener, id, count);

		trace.in(1,
			"GssPutTestMessages.GssPutTestMessages");
		// The queue is only stored here; execute opens it once for every run.
		gssQueue = aQueue;
		
		// By default put message/s every 1/2 second
		messageDelay = DEFAULT_PUT_DELAY;
		
		// Debug message output
		if (GssTrace.isTracing)
			{
			trace.info(1,
				"GssPutTestMessages.GssPutTestMessages", 300,
				"Listener id=" + id + ", queue=" + aQueue.getObjectName()
					+ ", messageCount=" + messageCount);
			}
		trace.out(1,
			"GssPutTestMessages.GssPutTestMessages");
		}

	/**
	 * Instantiates a new GSS put test messages worker. This is a support class
	 * that will put messages to an IBM MQ queue with no listener.
	 * 
	 * @param trace
	 *            the trace instance for debug logging
	 * @param aQueue
	 *            the queue
	 * @param count
	 *            the count
	 */
	public GssPutTestMessages(GssTrace trace, GssQueue aQueue, int count)
		{
		super(trace, count);

		trace.in(1,
			"GssPutTestMessages.GssPutTestMessages");
		gssQueue = aQueue;
		
		// By default put message/s every 1/2 second
		messageDelay = DEFAULT_PUT_DELAY;
		
		// Debug message output
		if (GssTrace.isTracing)
			{
			trace.info(1,
				"GssPutTestMessages.GssPutTestMessages", 300,
				"Queue=" + aQueue.getObjectName()			
					+ ", messageCount=" + messageCount);
			}
			
		trace.out(1,
			"GssPutTestMessages.GssPutTestMessages");
		}

	/* (non-Javadoc)
	 * @see com.melvomex.wmq.test.msgs.internal.base.GssTestMessagesWorker#execute(com.melvomex.utils.internal.trace.GssTrace)
	 */
	@Override
	public int execute(GssTrace trace)
		{
		trace.in(1, "GssPutTestMessages.execute");
		// Declared outside the loop so that the notify calls after the put report the same data
		// that was written.
		String stringToSendWithMsgNumber = null;
		ByteBuffer bytesToSend = null;
		MQMessage msg = null;

		// Open the queue once for output
		mqQueue = gssQueue
			.getQueue(trace, true, false);
		
		// A null queue means the open failed. The else branch then takes the reason code and
		// GssException from gssQueue.
		if (mqQueue != null)
			{
			// A single message object is filled and put. A fresh one is created after a
			// successful put and before a queue-full retry, so each message starts with an empty
			// body.
			msg = new MQMessage();

			// The loop ends when open is cleared or when messageCount messages have been put; a
			// close() made before execute() starts ends it too.
			// currentMessageCount advances only after a successful put. A queue-full retry
			// therefore sends the same message number again.
			while (open && currentMessageCount < messageCount)
				{
				try
					{
					// Every message carries the fixed test message id. The format is the
					// blank-padded eight-character MQ string format, and it is set even when raw
					// bytes are written.
					msg.messageId = GSS_TEST_MESSAGE_ID; 
					msg.format = MQConstants.MQFMT_STRING;
					
					// Add the message counter to message string data
					if (writeStringData)
						{
						// The counter is appended to the text. With the default text and a count
						// of 3 this gives "GSS test message for IBM MQ #3", which is then sized to
						// messageSize.
						stringToSendWithMsgNumber =
							generateMessageData(trace,  
								messageString + currentMessageCount, 
								messageSize);
						
						// Debug message output
						if (GssTrace.isTracing)
							{
							trace.info(1,
								"GssPutTestMessages.execute", 300,
								"Put message string="
									+ stringToSendWithMsgNumber);
							}
						
						msg.writeString(stringToSendWithMsgNumber);
						}
					else
						{
						// The byte payload comes from setMessageText(ByteBuffer); the same buffer
						// is used for every message.
						bytesToSend =
							generateMessageData(trace,  
								messageBytes, 
								messageSize);
						
						// Debug message output
						if (GssTrace.isTracing)
							{
							trace.info(1,
								"GssPutTestMessages.execute", 300,
								"Put message bytes="
									+ GssBytes.getByteBufferAsHexString(
										bytesToSend, messageSize));
							}
						
						// ByteBuffer.array() needs a writable buffer with an accessible backing
						// array. Otherwise it throws instead of writing.
						msg.write(bytesToSend.array());
						}

					// If message is persistent
					if (messagePersistent)
						msg.persistence = MQConstants.MQPER_PERSISTENT;

					// MQ reason codes from the put are handled in the MQException branch below.
					mqQueue.put(msg);
					
					// Notify listener that putting has started
					notifyListenerOfStart(trace);
					
					// Update the current message count
					updateCurrentMessageCount(trace);
					
					// Notify that message has been sent
					if (writeStringData)
						{
						// Notify listener
						notifyMessageSent(trace, 
							stringToSendWithMsgNumber, 
							stringToSendWithMsgNumber.length());
						}
					else
						{
						// Notify listener
						notifyMessageSent(trace, 
							bytesToSend, 
							bytesToSend.limit());
						}
					
					// Create a new MQ message object
					msg = new MQMessage();

					// Put message interval 
					if (messageDelay > 0)
						sleep(messageDelay);
					}
				catch (IOException ie)
					{
					// Terminate immediately if exception occurs
					open = false;
				
					// Debug message output
					if (GssTrace.isTracing)
						{
						// An IOException comes from writeString or write, before anything reaches
						// the queue.
						trace.info(1,
							"GssPutTestMessages.execute",
							900, "Error writing message text: "
								+ ie.getMessage());
						}

					// A write failure has no MQ reason code, so it is reported as
					// MQRC_FORMAT_ERROR.
					rc = MQConstants.MQRC_FORMAT_ERROR;

					// Create exception message to be wrapped inside the GssException
					String exceptionMessage =
						GssCreateSystemMessage.fromGssMessage(trace,
							"GSS2005", rc, gssQueue.getObjectName());

					// Notify listener of the error
					notifyMessageSent(trace, 
						exceptionMessage, 
						0);
					
					// Store GssException for processing by parent
					gssException =
						new GssException(exceptionMessage, "GSS2005",
							rc, 2);
					}
				catch (MQException me)
					{
					// Notify listener that putting has started
					notifyListenerOfStart(trace);

					// If ignore queue full and return code equals MQRC_Q_FULL
					if (ignoreQueueFull && me.reasonCode == 
						MQConstants.MQRC_Q_FULL)
						{
						// The retry writes the same text again into an empty message
						msg = new MQMessage();

						// Put message interval 
						if (messageDelay > 0)
							sleep(messageDelay);
						
						// Do not update currentMessageCount 
						}
					else
						{
						// Terminate immediately if exception occurs
						open = false;
					
						// Debug message output
						if (GssTrace.isTracing)
							{
							trace.info(1,
								"GssPutTestMessages.execute",
								900, "Error putting message: "
									+ me.getMessage());
							}
	
						// Any MQ reason other than an ignored queue-full stops the run and is
						// returned as rc.
						rc = me.getReason();
						
						// Create exception message to be wrapped inside the GssException
						String exceptionMessage =
							GssCreateSystemMessage.fromGssMessage(trace,
								"GSS2005", rc, gssQueue.getObjectName());

						// Notify listener of the error
						notifyMessageSent(trace, 
							exceptionMessage, 
							0);

						// Store GssException for processing by parent
						gssException =
							new GssException(exceptionMessage, 
								"GSS2005",
								rc, 
								2);
						}
					}
				}
			
			// Close the queue
			gssQueue.close(mqQueue);
			}
		else
			{
			// Debug message output
			if (GssTrace.isTracing)
				{
				// The open failure details are held by gssQueue, not by a local exception.
				trace.info(1,
					"GssPutTestMessages.execute", 900,
					"Error putting message: "
						+ gssQueue.getMqException().getMessage());
				}

			// Get return code. Note, GssException already processed.
			rc = gssQueue.getMqException().reasonCode;
			
			// Assign and output GssException for debugging
			gssException = gssQueue.getGssException();
			
			// Debug message output
			if (GssTestPutGetMessages.writeToConsole)
				System.err.println(gssException.getMessage());
			}
		
		// Close the worker if one exists
		if (worker != null)
			worker.close(trace);
			
		// rc keeps the reason of the last failure that stopped the loop.
		trace.out(1, "GssPutTestMessages.execute", rc);
		return rc;
		}

	/**
	 * Sets if to ignore queue full.
	 * 
	 * @param ignore
	 *            the new ignore queue full ["true" or "false"]
	 */
	public void setIgnoreQueueFull(boolean ignore)
		{
		// With this set, MQRC_Q_FULL waits messageDelay and retries rather than ending the run.
		ignoreQueueFull = ignore;
		}

	/**
	 * Sets whether the test message is persistent, ie, whether it
	 * survives system failure & restart.
	 * 
	 * @param persistent
	 *            ["true" for persistent, choose "false" for non-persistent]
	 */
	public void setMessagePersistent(boolean persistent)
		{
		// Checked before each put. Once true, it applies to every later message in the run.
		messagePersistent = persistent;
		}

	/**
	 * Sets the test message size.
	 * 
	 * @param size
	 *            the new message size
	 */
	public void setMessageSize(int size)
		{
		// The size is independent of the text. Changing the text does not change this value, which
		// defaults to 29, the length of the default text.
		messageSize = size;
		}

	/**
	 * Sets the test message text.
	 * 
	 * @param data
	 *            the new message text
	 */
	public void setMessageText(String data)
		{
		messageString = data;
		// The most recent setMessageText call decides whether string or byte data is sent.
		writeStringData = true;
		}
	
	/**
	 * Sets the test message text as byte buffer.
	 * 
	 * @param data
	 *            the new message text as byte buffer
	 */
	public void setMessageText(ByteBuffer data)
		{
		messageBytes = data;
		// From here on, execute writes messageBytes rather than messageString.
		writeStringData = false;
		}
	
	/* (non-Javadoc)
	 * @see com.melvomex.wmq.test.msgs.internal.base.GssTestMessagesWorker#getThreadName()
	 */
	@Override
	public String getThreadName()
		{
		return THREAD_NAME;
		}	

	}
