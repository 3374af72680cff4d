package com.melvomex.wmq.test.msgs.internal.tasks;

import com.melvomex.utils.internal.base.GssException;
import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.internal.wmq.object.GssQueue;
import com.melvomex.utils.wmq.utils.GssCreateSystemMessage;
import com.melvomex.wmq.test.msgs.GssTestPutGetMessages;
import com.melvomex.wmq.test.msgs.IGssTestMessagesListener;
import com.melvomex.wmq.test.msgs.internal.base.GssTestMessagesWorker;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.constants.MQConstants;

/**
 * Class to perform get message processing from a queue
 *
 * Gets up to messageCount messages from one queue. The loop ends on that count, on close(),
 * when no message arrives within messageTimeout of the last one, or on any other MQ error. The
 * queue is opened in execute() and closed in its finally block.
 */
public class GssGetTestMessages extends GssTestMessagesWorker {

	public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";
	
	/** Thread name */
	private static final String THREAD_NAME = "GSS get test messages";

	/** Default number of millisecs to delay between gets */
	public static final int DEFAULT_GET_DELAY = 1000;

	/** Default number of messages to get */
	public static final int DEFAULT_GET_COUNT = 10;

	/** Default timeout in millisecs */
	public static final int DEFAULT_GET_TIMEOUT	= 30000; 
	
    /** Default marker to indicate only get GSS test messages */
    public static final boolean DEFAULT_GET_GSS_TEST_MESSAGES = true;

    /** MQ queue */
	private MQQueue mqQueue = null;
	
	/** GSS queue wrapper */
	private GssQueue gssQueue	= null;
 
	/** Timeout period in millisecs to wait for a message to arrive */
	private int messageTimeout = DEFAULT_GET_TIMEOUT;
	
	/** Marker to indicate only get GSS test messages */
	private boolean onlyGssMessages	= DEFAULT_GET_GSS_TEST_MESSAGES;
	
	
	/**
	 * Constructor
	 * @param trace	trace object
	 * @param listener	message listener
	 * @param listenerId	unique identifier passed to the message listener
	 * @param gssQueue	queue
	 * @param messageCount overall number of messages to process
	 */
	public GssGetTestMessages(GssTrace trace
			                 ,IGssTestMessagesListener listener
			                 ,Object listenerId
			                 ,GssQueue gssQueue
			                 ,int messageCount) {
		super(trace, listener, listenerId, messageCount);
		trace.in(1, "GssGetTestMessages.GssGetTestMessages");

		// Save the queue
		this.gssQueue = gssQueue;
		
		// Set the default message delay
		this.messageDelay = DEFAULT_GET_DELAY;
		
		if (GssTrace.isTracing) {
			trace.info(1
					  ,"GssGetTestMessages.GssGetTestMessages"
					  ,300
					  ,"Listener id=" + listenerId
					  + ", queue=" + gssQueue.getObjectName()
					  + ", messageCount=" + this.messageCount);
		}
        
		trace.out(1, "GssGetTestMessages.GssGetTestMessages");	
	}
	
	
	/**
	 * Constructor with no listener
	 * @param trace	trace object
	 * @param gssQueue	queue
	 * @param messageCount overall number of messages to process
	 */
	public GssGetTestMessages(GssTrace trace
			                 ,GssQueue gssQueue
			                 ,int messageCount) {
		super(trace, messageCount);
		trace.in(1, "GssGetTestMessages.GssGetTestMessages");

		// Save the queue
		this.gssQueue = gssQueue;
		
		// Set the default message delay
		this.messageDelay = DEFAULT_GET_DELAY;
		
		if (GssTrace.isTracing) {
			trace.info(1
					  ,"GssGetTestMessages.GssGetTestMessages"
					  ,300
					  ,"Queue=" + gssQueue.getObjectName()
					  + ", messageCount=" + this.messageCount);
		}
        
		trace.out(1, "GssGetTestMessages.GssGetTestMessages");	
	}
	
	
	/**
	 * Method to process inbound messages
	 * @param trace	trace object
	 * @return reason code
	 */
	public int execute(GssTrace trace) {
		trace.in(1, "GssGetTestMessages.execute");
		
		// Open the queue
		mqQueue = gssQueue.getQueue(trace, false, false);
		
		// Check for successful open of the queue
		if (mqQueue != null) {
			// A new MQMessage is created after each successful get because get overwrites its
			// descriptor fields. messageId is set again on every pass for the same reason.
			MQMessage msg = new MQMessage();
			
			try {
				while (open && currentMessageCount < messageCount) {
				    try {
				        // Get messages by the GSS test message id
						msg.messageId = GSS_TEST_MESSAGE_ID;

						// Get a message
    					mqQueue.get(msg);

    					// Notify the listener that we have started
    					notifyListenerOfStart(trace);
    					
    					// Update the current message count
    					updateCurrentMessageCount(trace);
    					
    					// Update the timestamp
    					if (messageTimeout != -1) { // Not set to wait forever
    						// The timeout counts from the latest successful get. With -1 the
    						// timestamp is never used, and an empty queue is polled until close().
    						timestamp = System.currentTimeMillis();
    					}
    					
    					// Notify the listener that we have processed a message
    					notifyMessageReceived(trace, msg);
    					
    					// Reset the message object
    					msg = new MQMessage();
    					
					} catch (MQException mqe) {
						// get is called without wait options, so an empty queue returns at once
						// with this reason and the waiting is done by sleep(messageDelay). If no
						// message has been received yet, the first empty poll starts the clock.
						// With a timeout of 30000 and a delay of 1000, about 30 empty polls follow
						// the last message before the loop stops. A timeout ends the loop without
						// setting rc or gssException.
						if (mqe.getReason() == MQException.MQRC_NO_MSG_AVAILABLE) {
		    				// Notify the listener that we have started
		    				notifyListenerOfStart(trace);
		    				
	    					if (messageTimeout == -1) {
	    						// Check for a millisecond delay
	    						if (messageDelay > 0) {
					    			sleep(messageDelay);
	    						}
	    					} else { // Not set to wait forever
	    						// Get the current time
	    						long currentTime = System.currentTimeMillis();
	    						
	    						// Check for initial timestamp value
	    						if (timestamp == 0) {
	    							timestamp = currentTime;
	    						}
	    						
	    						// Check whether the timeout period is still running
	    						if (messageTimeout > 0
	    						    && (currentTime - timestamp) < messageTimeout) {
	    							// Check for a millisecond delay
	    		    				if (messageDelay > 0) {
	    		    					sleep(messageDelay);
	    	    					}
	    						} else {
	    							// Cause the while loop to process to terminate
	    							open = false;
	    							
	    							if (GssTrace.isTracing) {
	    					    		trace.info(1
	    					    				  ,"GssGetTestMessages.execute"
	    					    				  ,900
	    					    				  ,"Timeout reached");
	    					    	}
	    						}
	    					}
						} else { // Save the reason for use in the exception msg
				    		if (GssTrace.isTracing) {
					    		trace.info(1
					    				  ,"GssGetTestMessages.execute"
					    				  ,900
					    				  ,"Error getting message: " + mqe.getMessage());
					    	}
				    		
							// Save the exception reason
				    		rc = mqe.getReason();
							// Any other reason stops the loop and is kept in rc, with a GSS2002
							// exception naming the queue.
							gssException = new GssException(GssCreateSystemMessage.fromGssMessage(trace
                                 	                                                             ,"GSS2002"
			                                                                                      ,rc
			                                                                                      ,gssQueue.getObjectName())
									                                                                    ,"GSS2002"
													                                                    ,rc
													                                                    ,2);
							// Cause while loop to terminate
							open = false;
						}
					}

					// Check the listener
    				if (startNotified == false && open && listener != null) {
    					// Signal the listener that we have started
    					startNotified = true;
    					listener.started(trace, listenerId);
    				}
				}
			} catch (Exception e) {
	    		if (GssTrace.isTracing) {
		    		trace.info(1
		    				  ,"GssGetTestMessages.execute"
		    				  ,900
		    				  ,"Error: " + e.getMessage());
		    	}
				// Any non-MQ failure, including one raised by a listener callback, is recorded
				// with the fixed reason MQRC_FORMAT_ERROR and message GSS2002.
				rc = MQConstants.MQRC_FORMAT_ERROR;				
				gssException = new GssException(GssCreateSystemMessage.fromGssMessage(trace
 				                                                                    ,"GSS2002"
		                                                                             ,rc
					                                                                 ,gssQueue.getObjectName())
					                                                                 ,"GSS2002"
								                                                     ,rc
										                                             ,2);
			} finally {
				// Close the queue
				gssQueue.close(mqQueue);
			}
		} else { // Could not open the queue for some reason
    		// This path dereferences getMqException(), so the queue wrapper must hold an MQ
    		// exception whenever getQueue() returns null.
    		if (GssTrace.isTracing) {
	    		trace.info(1
	    				  ,"GssGetTestMessages.execute"
	    				  ,900
	    				  ,"Error getting message: " + gssQueue.getMqException().getMessage());
	    	}
		    
	    	// Save the exception details
			rc = gssQueue.getMqException().reasonCode;
			gssException = gssQueue.getGssException();

			// Write output to the console
			if (GssTestPutGetMessages.writeToConsole) {
				System.err.println(gssException.getMessage());
			}
		}
		
		// Signal the worker to stop
    	if (worker != null) {
	    	// Stops the rate updater on every path, before run() sends finish().
	    	worker.close(trace);
    	}
    	
		trace.out(1, "GssGetTestMessages.execute");
		
		return rc;
	}
	
	
	/**
	 * Method to set the message timeout in milliseconds.
	 * @param timeout	timeout in milliseconds
	 */
	public void setMessageTimeout(int timeout) {
		// -1 waits without limit. 0 or any other non-positive value stops on the first empty poll.
		// A positive value is the number of milliseconds since the last message.
		this.messageTimeout = timeout;
	}

	
	/**
	 * Method to get the thread name.
	 * @return name
	 */
	public String getThreadName() {
		return THREAD_NAME;
	}
	
	
	/**
	 * Method to return whether we only get 
	 * GSS test messages
	 * @return marker 
	 */
	public boolean isOnlyGssMessages() {
		return onlyGssMessages;
	}
	
}
