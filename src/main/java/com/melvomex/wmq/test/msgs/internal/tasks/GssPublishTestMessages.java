package com.melvomex.wmq.test.msgs.internal.tasks;

import com.melvomex.utils.internal.base.GssException;
import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.internal.utils.GssBytes;
import com.melvomex.utils.internal.wmq.object.GssTopic;
import com.melvomex.utils.wmq.utils.GssCreateSystemMessage;
import com.melvomex.wmq.test.msgs.GssTestPubSubMessages;
import com.melvomex.wmq.test.msgs.IGssTestMessagesListener;
import com.melvomex.wmq.test.msgs.internal.base.GssTestMessagesWorker;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQTopic;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Class to perform put message processing to a topic
 *
 * Publishes messageCount messages to one topic, each built from the text or bytes set last and
 * sized to messageSize, sleeping messageDelay after each. With the defaults, messageSize is
 * 43: the 33-character default text plus 10.
 */
public class GssPublishTestMessages extends GssTestMessagesWorker {

	public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";
	
	/** Thread name */
	private static final String THREAD_NAME = "GSS publish test messages";

	/** Default message text */
	public static final String DEFAULT_MESSAGE_TEXT	= "GSS test publication for IBM MQ #";

	/** Default number of messages to publish */
	public static final int DEFAULT_PUBLISH_COUNT = 10;

	/** Default number of millisecs to delay between publications */
	public static final int DEFAULT_PUBLISH_DELAY = 500;
    
	/** MQ topic */
	private MQTopic mqTopic = null;

	/** GSS topic wrapper */
	private GssTopic gssTopic 		= null;

 	/** Size of the message */
	private int messageSize	= DEFAULT_MESSAGE_TEXT.length() + 10;

    /** Message text */
    private String messageString = DEFAULT_MESSAGE_TEXT;
    
    /** Marker to indicate whether we write string or byte data */
    private boolean writeStringData = true;
    
    /** Message bytes */
    private ByteBuffer messageBytes = null;
    
    /** Marker to indicate a persistent message */
    private boolean messagePersistent = false;

    
	/**
	 * Constructor
	 * @param trace	trace object
	 * @param listener	message listener
	 * @param listenerId	unique identifier passed to the message listener
	 * @param gssTopic	topic
	 * @param messageCount overall number of messages to process
	 */
	public GssPublishTestMessages(GssTrace trace
			                     ,IGssTestMessagesListener listener
			                     ,Object listenerId
			                     ,GssTopic gssTopic
			                     ,int messageCount) {
		super(trace, listener, listenerId, messageCount);
		trace.in(1, "GssPublishTestMessages.GssPublishTestMessages");
		
		// Save the topic
		this.gssTopic = gssTopic;

		// Set the default message delay
		this.messageDelay = DEFAULT_PUBLISH_DELAY;
		
		if (GssTrace.isTracing) {
			trace.info(1
					  ,"GssPublishTestMessages.GssPublishTestMessages"
					  ,300
					  ,"Listener id=" + listenerId
					  + ", topic=" + gssTopic.getTopicString()
					  + ", messageCount=" + this.messageCount);
		}
		
        trace.out(1, "GssPublishTestMessages.GssPublishTestMessages");	
	}
	
	
	/**
	 * Constructor
	 * @param trace	trace object
	 * @param gssTopic	topic
	 * @param messageCount overall number of messages to process
	 */
	public GssPublishTestMessages(GssTrace trace
			                     ,GssTopic gssTopic
			                     ,int messageCount) {
		// Unlike the listener constructor, this one leaves messageDelay at the base value of 0.
		// Publications run back to back unless setMessageDelay() is called.
		super(trace, messageCount);
		trace.in(1, "GssPublishTestMessages.GssPublishTestMessages");
		
		// Save the topic
		this.gssTopic = gssTopic;

		if (GssTrace.isTracing) {
			trace.info(1
					  ,"GssPublishTestMessages.GssPublishTestMessages"
					  ,300
					  ,"Topic=" + gssTopic.getTopicString()
					  + ", messageCount=" + this.messageCount);
		}
		
        trace.out(1, "GssPublishTestMessages.GssPublishTestMessages");	
	}

	
	/**
	 * Method to publish messages
	 * @param trace	trace object
	 * @return reason code
	 */
	public int execute(GssTrace trace) {
		String stringToSendWithMsgNumber = null;
		ByteBuffer bytesToSend = null;
		
		trace.in(1, "GssPublishTestMessages.execute");
		
		// Open the topic
		mqTopic = gssTopic.getTopic(trace, true, false);
		
		// Check for successful open of the topic
		if (mqTopic != null) {
			MQMessage msg = new MQMessage();
			
			try {
				// open is only cleared by close(), so one made before execute() starts stops
				// publishing too.
				while (open && currentMessageCount < messageCount) {
					// Set or reset the message details
					msg.messageId 	= GSS_TEST_MESSAGE_ID;
					// The format is the MQ string format in byte mode as well. A
					// GssGetTestMessages reader with string notifications therefore reads these
					// bytes as text.
					msg.format		= MQConstants.MQFMT_STRING;

					// Check for a persistent message
					if (messagePersistent) {
						// Otherwise the new message keeps its default persistence.
						msg.persistence = MQConstants.MQPER_PERSISTENT;
					}
					
			        // The current count is appended before sizing. For example, "...#0" is 34
			        // characters and is padded to 43 with 9 asterisks. Once the text plus count
			        // exceeds messageSize, the number is cut off.
			        if (writeStringData) {
			            // Generate the string message data
    					stringToSendWithMsgNumber = generateMessageData(trace, messageString + currentMessageCount, messageSize);
    				        				
    		            if (GssTrace.isTracing) {
    	                    trace.info(1
    	                              ,"GssPublishTestMessages.execute"
    	                              ,300
    	                              ,"Put message string=" + stringToSendWithMsgNumber);
    	                }
            		    
    				    msg.writeString(stringToSendWithMsgNumber);
			        } else {
        		        // Generate the byte message data
        				bytesToSend = generateMessageData(trace, messageBytes, messageSize);
        				    
        				if (GssTrace.isTracing) {
        	                trace.info(1
        	                          ,"GssPublishTestMessages.execute"
        	                          ,300
        	                          ,"Put message bytes=" + GssBytes.getByteBufferAsHexString(bytesToSend, messageSize));
        				}
    				    
        				// array() sends the whole backing array. When messageSize equals the limit
        				// of messageBytes, that buffer is sent as is. It must then be array-backed
        				// and writable, or array() throws.
        				msg.write(bytesToSend.array());
    			    }
			        
					// Publish the message
					mqTopic.put(msg);
    				
					// Update the "started" status
    				notifyListenerOfStart(trace);
    				
    				// Update the current message count
    				updateCurrentMessageCount(trace);
    				
			        // Listeners are notified only after a successful put and count update. len is
			        // the full generated length before any notification truncation.
			        if (writeStringData) {
        				// Notify the listener that we have published a message
        				notifyMessageSent(trace, stringToSendWithMsgNumber, stringToSendWithMsgNumber.length());
			        } else {
			            // Notify the listener that we have published a message
	                    notifyMessageSent(trace, bytesToSend, bytesToSend.limit());
			        }
			        
					// Reset the message object
					msg = new MQMessage();
					
    				// Check for a millisecond delay
    				if (messageDelay > 0) {
    					// Runs after every publication, the last one included.
    					sleep(messageDelay);
	    			}

				}
			} catch (IOException ioe) {
	    		if (GssTrace.isTracing) {
		    		trace.info(1
		    				  ,"GssPublishTestMessages.execute"
		    				  ,900
		    				  ,"Error writing message text: " + ioe.getMessage());
		    	}
	    		
				// Save the exception reason
	    		rc = MQConstants.MQRC_FORMAT_ERROR;
	    		
				String exceptionMessage = GssCreateSystemMessage.fromGssMessage(trace
	                                                                           ,"GSS2017"
				                                                                ,rc
					                                                            ,gssTopic.getTopicString()); 
				
				// Notify the listener about the error
				notifyMessageSent(trace, exceptionMessage, 0);
				
				// Save the exception
				gssException = new GssException(exceptionMessage
						                       ,"GSS2017"
								               ,rc 
	                                           ,2);
			} catch (MQException mqe) {
	    		if (GssTrace.isTracing) {
		    		trace.info(1
		    				  ,"GssPublishTestMessages.execute"
		    				  ,900
		    				  ,"Error publishing message: " + mqe.getMessage());
		    	}
		    
				// Save the exception reason
	    		rc = mqe.getReason();
	    		
				String exceptionMessage = GssCreateSystemMessage.fromGssMessage(trace
	                                                                           ,"GSS2017"
				                                                                ,rc
					                                                            ,gssTopic.getTopicString()); 
				
				// Notify the listener about the error
				notifyMessageSent(trace, exceptionMessage, 0);
				
				// Save the exception
				gssException = new GssException(exceptionMessage
						                      ,"GSS2017"
								               ,rc
	                                           ,2);
	    	} finally {
				// Close the topic
				gssTopic.close(mqTopic);
			}
		} else { // Could not open the topic for some reason
    		// The topic wrapper must hold an MQ exception whenever getTopic() returns null, since
    		// it is dereferenced here.
    		if (GssTrace.isTracing) {
	    		trace.info(1
	    				  ,"GssPublishTestMessages.execute"
	    				  ,900
	    				  ,"Error putting message: " + gssTopic.getMqException().getMessage());
	    	}

	    	// Save the exception details
			rc = gssTopic.getMqException().reasonCode;
			gssException = gssTopic.getGssException();
			
			// Write the message to the console
			if (GssTestPubSubMessages.writeToConsole) {
				System.err.println(gssException.getMessage());
			}
		}
		
		// Signal the worker to stop
    	if (worker != null) {
	    	worker.close(trace);
    	}
    	
		trace.out(1, "GssPublishTestMessages.execute");
	    
		return rc;
	}
	
	
	/**
	 * Method to set the size of the messages to publish.
	 * @param size	message size
	 */
	public void setMessageSize(int size) {
		// Applies to both text and byte modes. A negative size makes message generation throw.
		this.messageSize = size;
	}

	
	/**
	 * Method to set the text of the messages to publish.
	 * @param data	message data
	 */
	public void setMessageText(String data) {
		this.messageString = data;
		// The two setMessageText overloads pick the mode; whichever was called last wins.
		this.writeStringData = true;
	}
	
	
	/**
     * Method to set the text of the messages to publish.
     * @param data  message data
     */
    public void setMessageText(ByteBuffer data) {
        this.messageBytes = data;
        this.writeStringData = false;
    }
    
    
	/**
	 * Method to set whether messages are to be persistent for publication.
	 * @param persistent	marker
	 */
	public void setMessagePersistent(boolean persistent) {
		this.messagePersistent = persistent;
	}

	
	/**
	 * Method to get the thread name.
	 * @return name
	 */
	public String getThreadName() {
		return THREAD_NAME;
	}
	
}
