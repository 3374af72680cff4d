package com.melvomex.wmq.test.msgs.internal.tasks;

import com.melvomex.utils.internal.base.GssException;
import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.internal.wmq.object.GssTopic;
import com.melvomex.utils.wmq.utils.GssCreateSystemMessage;
import com.melvomex.wmq.test.msgs.GssTestPubSubMessages;
import com.melvomex.wmq.test.msgs.IGssTestMessagesListener;
import com.melvomex.wmq.test.msgs.internal.base.GssTestMessagesWorker;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQTopic;
import com.ibm.mq.constants.MQConstants;

/**
 * The Class GssSubscribeTestMessages. 
 * The GssSubscribeTestMessages is a facility to subscribe to
 * messages posted to an IBM MQ topic.
 */
public class GssSubscribeTestMessages extends GssTestMessagesWorker
	{
	/** The Constant COPYRIGHT_NOTICE. */
	public static final String COPYRIGHT_NOTICE =
		"(c) Example Corp 2010, 2015";

	/** The Constant THREAD_NAME. */
	private static final String THREAD_NAME = "GSS subscribe test messages";

	// Default values for subscribe test data message/s
	
	/** The Constant DEFAULT_GET_DELAY. */
	public static final int DEFAULT_GET_DELAY = 1000; 

	/** The Constant DEFAULT_GET_COUNT. */
	public static final int DEFAULT_GET_COUNT = 10; 

	/** The Constant DEFAULT_GET_TIMEOUT. */
	public static final int DEFAULT_GET_TIMEOUT = 30 * 1000; 
	
	/** The topic to be subscribed to. */
	private MQTopic mqTopic = null;
	
	/** The gss topic. */
	private GssTopic gssTopic = null;
	
	/** The message timeout. */
	private int messageTimeout = DEFAULT_GET_TIMEOUT;

	/**
	 * Instantiates a new GSS subscriber worker.
	 * 
	 * @param trace
	 *            the trace instance for debug logging
	 * @param listener
	 *            the listener
	 * @param id
	 *            the id
	 * @param aTopic
	 *            the topic
	 * @param count
	 *            the count
	 */
	public GssSubscribeTestMessages(GssTrace trace, IGssTestMessagesListener listener, Object id,
		GssTopic aTopic, int count)
		{
		// The base class is built first; the trace below reads messageCount from it.
		super(trace, listener, id, count);

		trace.in(1,
			"GssSubscribeTestMessages.GssSubscribeTestMessages");
		// The topic is only stored here; execute opens it once for every run.
		gssTopic = aTopic;
		
		// By default get message/s every second
		messageDelay = DEFAULT_GET_DELAY;
		
		// Debug message output
		if (GssTrace.isTracing)
			{
			trace.info(1,
				"GssSubscribeTestMessages.GssSubscribeTestMessages",
				300, 
				"Listener id=" + id 
				+ ", topic=" + aTopic.getTopicString()
				+ ", messageCount=" + messageCount);
			}
		trace.out(1,
			"GssSubscribeTestMessages.GssSubscribeTestMessages");
		}

	/**
	 * Instantiates a new GSS subscriber task. This is a support class
	 * that will get messages from an IBM MQ topic with no listener.
	 * 
	 * @param trace
	 *            the trace instance for debug logging
	 * @param aTopic
	 *            the topic
	 * @param count
	 *            the count
	 */
	public GssSubscribeTestMessages(GssTrace trace, GssTopic aTopic, int count)
		{
		super(trace, count);

		trace.in(1,
			"GssSubscribeTestMessages.GssSubscribeTestMessages");
		gssTopic = aTopic;
		
		// By default get message/s every second
		messageDelay = DEFAULT_GET_DELAY;
		
		// Debug message output
		if (GssTrace.isTracing)
			{
			trace.info(1,
				"GssSubscribeTestMessages.GssSubscribeTestMessages", 300,
				"Topic=" + aTopic.getTopicString()			
					+ ", messageCount=" + messageCount);
			}
			
		trace.out(1,
			"GssSubscribeTestMessages.GssSubscribeTestMessages");
		}

	/* (non-Javadoc)
	 * @see com.melvomex.wmq.test.msgs.internal.base.GssTestMessagesWorker#execute(com.melvomex.utils.internal.trace.GssTrace)
	 */
	@Override
	public int execute(GssTrace trace)
		{
		trace.in(1, "GssSubscribeTestMessages.execute");
		MQMessage msg = null;

		// Open the topic once
		mqTopic = gssTopic
			.getTopic(trace, false, false);
		
		// A null topic means the open failed. The else branch takes the reason code and
		// GssException from gssTopic.
		if (mqTopic != null)
			{
			// Create a new empty message to receive published message data
			msg = new MQMessage();
			
			// The finally block closes the topic on every path out of the loop. Exceptions that
			// are not MQ exceptions end the run here.
			try
				{
				// While not stopped by calling class and before max messages reached
				while (open && currentMessageCount < messageCount)
					{
					// MQException is caught inside the loop, so an empty topic does not end the
					// run. The timeout counts from the last received message, or from the first
					// empty get if nothing has arrived yet. For example, a timeout of 30000 with a
					// 1000 ms delay stops after about 30 empty polls.
					try
						{
						// If no message exists this throws an MQException with reason MQRC_NO_MSG_AVAILABLE
						mqTopic.get(msg);
						
						// Notify listener that getting has started
						notifyListenerOfStart(trace);
						
						// Update the current message count
						updateCurrentMessageCount(trace);
						
						// Restart the timeout period on each received message
						if (messageTimeout != -1)
							timestamp = System.currentTimeMillis();
						
						// Notify that publish message has been gotten
						notifyMessageReceived(trace, msg);
	
						// Create a new empty message to receive next published message data
						msg = new MQMessage();
						}
					catch (MQException me)
						{
						// If no message data available yet
						if (me.getReason() == MQConstants.MQRC_NO_MSG_AVAILABLE)
							{
							// Notify listener that getting has started
							notifyListenerOfStart(trace);
							
							// Wait for timeout value or forever if timeout = -1
							if (messageTimeout == -1)
								{
								// Gets messages forever until terminated by calling class
								// Message get interval
								if (messageDelay > 0)
									sleep(messageDelay);
								}
							else
								{
								// Calculate time difference between start and now
								long currentTimestamp = System.currentTimeMillis();
								
								// If timestamp equals 0 no messages yet came in from topic
								if (timestamp == 0)
									{
									// No messages yet received, set start time
									timestamp = currentTimestamp;
									}
									
								// If timeout positive and not yet reached
								if (messageTimeout > 0 && currentTimestamp - timestamp < messageTimeout)
									{
									// Before timeout reached, keep looking for messages
									// Message get interval
									if (messageDelay > 0)
										sleep(messageDelay);
									}
								else
									{
									// Timeout reached, terminate subscribe loop 
									open = false;
									
									// Debug message output
									if (GssTrace.isTracing)
										{
										// This branch is also taken right away when messageTimeout
										// is 0 or negative other than -1.
										trace.info(1,
											"GssSubscribeTestMessages.execute",
											900, "Timeout reached");
										}
									}
								}
							}
						else
							{
							// Terminate immediately if exception occurs
							open = false;
						
							// Debug message output
							if (GssTrace.isTracing)
								{
								// Any reason other than MQRC_NO_MSG_AVAILABLE stops the run and is
								// returned as rc.
								trace.info(1,
									"GssSubscribeTestMessages.execute",
									900, "Error getting publication: "
										+ me.getMessage());
								}
		
							rc = me.getReason();
							
							// Store GssException for processing by parent
							gssException =
								new GssException(
									GssCreateSystemMessage.fromGssMessage(trace,
										"GSS2010", rc, gssTopic.getTopicString()), 
									"GSS2010",
									rc, 
									2);
							}
						}
					} 
				}
			catch (Exception ie)
				{
				// Debug message output
				if (GssTrace.isTracing)
					{
					// Reached by exceptions that are not MQ exceptions, such as those thrown by
					// listener callbacks.
					trace.info(1,
						"GssSubscribeTestMessages.execute",
						900,
						"Error: " + ie.getMessage());
					}

				// No MQ reason code is available here, so it is reported as MQRC_FORMAT_ERROR.
				rc =
					MQConstants.MQRC_FORMAT_ERROR; 
				
				// Store GssException for processing by parent
				gssException =
					new GssException(
						GssCreateSystemMessage.fromGssMessage(trace,
							"GSS2010", rc, gssTopic.getTopicString()), 
						"GSS2010", rc, 2);
				}
			finally
				{
				// Close the topic
				gssTopic.close(mqTopic);
				}
			}
		else
			{
			// Debug message output
			if (GssTrace.isTracing)
				{
				trace.info(1,
					"GssSubscribeTestMessages.execute", 900,
					"Error getting publication: "
						+ gssTopic.getMqException().getMessage());
				}

			// Get return code. Note, GssException already processed.
			rc = gssTopic.getMqException().reasonCode;
			
			// Assign and output GssException for debugging
			gssException = gssTopic.getGssException();
			
			// Debug message output
			if (GssTestPubSubMessages.writeToConsole)
				System.err.println(gssException.getMessage());
			}
		
		// Close the worker if one exists
		if (worker != null)
			worker.close(trace);
			
		trace.out(1, "GssSubscribeTestMessages.execute");
		return rc;
		}
	
	/**
	 * Sets the test message timeout [or -1 for no time out).
	 * 
	 * @param timeout
	 *            the new message timeout
	 */
	public void setMessageTimeout(int timeout)
		{
		// -1 polls forever and 0 ends the run on the first empty get. A positive value is the
		// number of milliseconds allowed without a message.
		messageTimeout = timeout;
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
