package com.melvomex.wmq.test.msgs.internal.base;

import com.melvomex.utils.internal.base.GssCommon;
import com.melvomex.utils.internal.base.GssException;
import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.internal.utils.GssBytes;
import com.melvomex.wmq.test.msgs.IGssTestMessagesListener;
import com.melvomex.wmq.test.msgs.internal.tasks.GssTestMessageRate;
import com.melvomex.wmq.test.msgs.internal.tasks.IGssTestMessageRate;
import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Semaphore;

/**
 * Base class for test message workers executed in their own thread.
 *
 * Subclasses supply execute() and getThreadName(). Loop state (open, currentMessageCount,
 * messageCount, messageDelay, rc, gssException) is shared with them, and close() from another
 * thread ends their loop by clearing open.
 */
public abstract class GssTestMessagesWorker extends Thread 
implements IGssTestMessageRate {

	public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";
	
	/** GSS test message identifier in bytes */
	protected static final byte[] GSS_TEST_MESSAGE_ID = 
		new byte[] {'G', 'S', 'S',
				    'T', 'e', 's', 't',
				    'M', 'e', 's', 's', 'a', 'g', 'e'};

	/** Date formatter for timestamps, one per worker, since a SimpleDateFormat is not thread-safe */
	private final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	
	/** Overall message count of messages to process */
	protected int messageCount	= 0;
    
	/** Return code */
	protected int rc 			= 0;

	/** GSS exception */
    protected GssException gssException	= null;

	/** Delay in millisecs between calls to Thread.sleep() */
	protected int messageDelay	= 0;
    
	/** Message listener */
	protected IGssTestMessagesListener listener = null;
	
    /** Unique identifier for the listener. This is set by the caller and returned
     * to the caller in each notification event so an instance of a single listener
     * can be used for multiple notifying worker threads. */
    protected Object listenerId = null;
    
    /** Marker to indicate whether the thread is open. The caller can set this marker
     * to a value of false to cause the thread to wind down and terminate. Volatile, since close()
     * clears it from another thread. */
	protected volatile boolean open	= true;
	
    /** Timestamp of a put or get IBM MQ operation. This value is used to calculate timeouts */
    protected long timestamp	= 0;
	
    /** Current message rate (number of messages per second). */ 
    private int currentMessageRate = 0;
    
    /** Current message count */
    protected int currentMessageCount = 0;
    
    /** Worker thread to update the message rate */
    protected GssTestMessageRate worker	= null;
    
    /** Reference to this thread, set in run() and used by close() to interrupt a sleeping thread. */
    private GssTestMessagesWorker myself	= null;
    
	/** Set to true after the execute() method has started so the method only gives one notification */
	protected boolean startNotified	= false;
	
	/** Set to true while this thread is sleeping; read by close() from another thread */
	private volatile boolean sleeping = false;
	
	/** Semaphore to lock access on the current message count */
	private Semaphore semaphore = new Semaphore(1);
	
    
	/**
	 * Constructor
	 * @param trace		trace object
	 * @param listener	listener for message notifications
	 * @param listenerId unique identifier for the listener
	 * @param messages	overall number of messages to process
	 */
	public GssTestMessagesWorker(GssTrace trace
			                    ,IGssTestMessagesListener listener
			                    ,Object listenerId
			                    ,int messages) {
		// The same getThreadName() rule as in the constructor below applies. A null listener
		// disables all callbacks, and listenerId is only handed back to the listener.
		trace.in(1, "GssTestMessagesWorker.GssTestMessagesWorker");

        // Save the caller's listener and listener id and message count
        this.listener = listener;
        this.listenerId = listenerId;
		this.messageCount = messages;
		
        // Set the thread name... 
        setName(getThreadName());
        
		trace.out(1, "GssTestMessagesWorker.GssTestMessagesWorker");	
	}
	
	
	/**
	 * Constructor with no listener
	 * @param trace		trace object
	 * @param messages	overall number of messages to process
	 */
	public GssTestMessagesWorker(GssTrace trace
			                    ,int messages) {
		trace.in(1, "GssTestMessagesWorker.GssTestMessagesWorker");

		// Save the message count and set the thread name
		this.messageCount = messages;
		// getThreadName() is called from the base constructor, before subclass fields are
		// assigned, so overrides must not depend on instance state. The overrides shown here
		// return constants.
		setName(getThreadName());
        
		trace.out(1, "GssTestMessagesWorker.GssTestMessagesWorker");	
	}

	
	/**
	 * Method to execute the task
	 */
	public abstract int execute(GssTrace trace);
	
	
	/**
	 * Method to get the thread name
	 * @return thread name
	 */
	public abstract String getThreadName();
	
	
	/**
	 * Method to notify the listener of the start of processing
	 * @param trace
	 */
	protected void notifyListenerOfStart(GssTrace trace) {
		// started() fires at most once per worker and only while open. A worker closed before its
		// first get or put never reports a start.
		if (startNotified == false && open && listener != null) {
			// Signal the listener that we have started
			startNotified = true;
			listener.started(trace, listenerId);
		}
	}
	
	
	/**
	 * Method to tell the thread to sleep
	 */
	protected void sleep(int milliseconds) {
	    // This hides Thread.sleep(long) for int arguments. Catching the interrupt clears the
	    // thread's interrupt status, so the caller sees only a shorter sleep and then rechecks
	    // open. sleeping is cleared on both the normal and the interrupted path.
	    try {
	        sleeping = true;
	        Thread.sleep(milliseconds);
	    } catch (InterruptedException e) {
	        // Do nothing - caller has probably closed
	    }
        sleeping = false;
	}

	
	/**
	 * Main method for executing the thread
	 */
	public void run() {
        // Get the default trace object
        GssTrace trace = GssTrace.getDefault();

		// Order matters. The rate updater exists before execute() runs, and execute() closes it on
		// its way out. finish() is the last callback, carrying the final count, rc and
		// gssException left by execute(); rc 0 and a null exception mean no error was recorded.
		trace.in(1, "GssTestMessagesWorker.run");
		
		if (GssTrace.isTracing) {
			trace.info(1
					  ,"GssTestMessagesWorker.run"
					  ,300
					  ,"Starting worker thread for listener id=" + listenerId);
		}

		// Save a reference to this thread
        myself = this;
            
        // Create the message rate updater
        worker = new GssTestMessageRate(trace, this, listenerId);
        
        // Run the caller's task code
        execute(trace);
        
        if (listener != null) {
            // Signal that we have finished 
            listener.finish(trace, gssException, listenerId, currentMessageCount, rc);
        }
	    
		if (GssTrace.isTracing) {
			trace.info(1
					  ,"GssTestMessagesWorker.run"
					  ,300
					  ,"Stopped worker thread for listener id=" + listenerId);
		}

		trace.out(1, "GssTestMessagesWorker.run");
	}
	
	
	/**
	 * Method to close the thread
	 * @param trace
	 */
	public void close(GssTrace trace) {
		trace.in(1, "GssTestMessagesWorker.close");

		open = false; // This should stop processing
		
		// If we are sleeping then interrupt the thread to prevent waiting for the sleep to complete
		if (sleeping) {
		    // Only a worker blocked in sleep() is interrupted. An MQ get or put that is in
		    // progress runs to completion, and the loop stops at its next check of open. myself is
		    // assigned in run(), so the interrupt only reaches a thread that has started.
		    myself.interrupt();
		}

		trace.out(1, "GssTestMessagesWorker.close");
	}
	
	
	/**
	 * Method to get the IBM MQ reason code
	 * @return reason code
	 */
	public int getReasonCode() {
		// rc is 0 until a failure is recorded. It then holds the MQ reason or a fixed value chosen
		// by the subclass.
		return rc;
	}
	
	
	/**
	 * Method to get the GSS exception
	 * @return exception
	 */
	public GssException getGssException() {
		return gssException;
	}
	
	
	/**
	 * Method to set the message delay.
	 * @param delay	number of milliseconds between calls to Thread.sleep()
	 */
	public void setMessageDelay(int delay) {
		this.messageDelay = delay;
	}

	
	/**
	 * Method to set the overall number of messages to process.
	 * @param count message count
	 */
	public void setMessageCount(int count) {
		this.messageCount = count;
	}
	
	
	/**
	 * Method to get the current message count
	 * @return message count
	 */
	public int getCurrentMessageCount() {
	    return currentMessageCount;
	}
    
	
	/**
	 * Method to set the current message rate
	 * @param rate message rate
	 */
	public void setCurrentMessageRate(int rate) {
		currentMessageRate = rate;
	}

	
	/**
	 * Method to get the current message rate
	 * @return message rate
	 */
	public int getCurrentMessageRate() {
		return currentMessageRate;
	}

	
	/**
	 * Method to return the semaphore object
	 * @return semaphore
	 */
	public Semaphore getSemaphore() {
		return semaphore;
	}
	
	
	/**
	 * Method to increment the current message count
	 * @param trace
	 */
	protected void updateCurrentMessageCount(GssTrace trace) {
		// Acquire the semaphore
	    try {
	        // The semaphore guards only this increment. Another thread holding getSemaphore() sees
	        // the count unchanged until it releases. An interrupt from close() does not break the
	        // wait, so the permit released below is always the one taken here.
	        semaphore.acquireUninterruptibly();
	    } catch (Exception e) {
	    	if (GssTrace.isTracing) {
				trace.info(1
						  ,"GssTestMessagesWorker.updateCurrentMessageCount"
						  ,900
						  ,"Error acquiring semaphore: " + e.getMessage());
	    	}
	    }
	    
	    // Update the message count
	    currentMessageCount++;

        // Release the semaphore
        semaphore.release();
	}
	
	
	/**
	 * Method to notify the listener that a message has been received.
	 * @param trace	trace object
	 * @param data	message data
	 * @param len length of original message before truncation
	 */
	protected void notifyMessageReceived(GssTrace trace, String data, int len) {
		trace.in(1, "GssTestMessagesWorker.notifyMessageReceived");
		
		if (listener != null) {
			listener.messageReceived(trace, getTimestamp(), data, len);
		}
		
		trace.out(1, "GssTestMessagesWorker.notifyMessageReceived");
	}
	
	
	/**
	 * Method to notify the listener that a message has been received.
	 * @param trace	trace object
	 * @param data	message data
	 * @param len length of the original message before truncation
	 */
	protected void notifyMessageReceived(GssTrace trace, ByteBuffer data, int len) {
		trace.in(1, "GssTestMessagesWorker.notifyMessageReceived");

		if (listener != null) {
			listener.messageReceived(trace, getTimestamp(), data, len);
		}
		
		trace.out(1, "GssTestMessagesWorker.notifyMessageReceived");
	}
	
	
	/**
	 * Method to notify the listener that a message has been sent.
	 * @param trace	trace object
	 * @param data	message data
	 * @param len original length of the message prior to truncation
	 */
	protected void notifyMessageSent(GssTrace trace, String data, int len) {
		trace.in(1, "GssTestMessagesWorker.notifyMessageSent");
		
		if (listener != null) {
		    // In byte mode the string is encoded with the platform default charset and handed to
		    // the ByteBuffer overload. The byte limit then applies instead of the string limit.
		    if (GssCommon.isNotificationDataAsBytes()) {
		        notifyMessageSent(trace, ByteBuffer.wrap(data.getBytes()), len);
		    } else {
    			// Truncation applies only when a positive limit is set; 0 or less passes the whole
    			// string. len keeps the caller's value, so a limit of 20 with a 43-character text
    			// sends the first 20 characters and len 43.
    			if (GssCommon.getNotificationStringLength() > 0
    			    && data.length() > GssCommon.getNotificationStringLength()) {
    				listener.messageSent(trace, getTimestamp(), data.substring(0, GssCommon.getNotificationStringLength()), len);
    			} else {
    			    listener.messageSent(trace, getTimestamp(), data, len);
    			}
    		}
		}

		trace.out(1, "GssTestMessagesWorker.notifyMessageSent");
	}
	
	
	/**
	 * Method to notify the listener that a message has been sent.
	 * @param trace	trace object
	 * @param data	message data
	 * @param len original length of the message prior to truncation
	 */
	protected void notifyMessageSent(GssTrace trace, ByteBuffer data, int len) {
		trace.in(1, "GssTestMessagesWorker.notifyMessageSent");
		
		// Same rule as the string overload, using the byte limit. For example, a limit of 16 on a
		// 43-byte buffer leaves 16 bytes visible to the listener while len stays 43.
		if (listener != null) {
			// Check the length
			if (GssCommon.getNotificationBytesLength() > 0
			    && data.limit() > GssCommon.getNotificationBytesLength()) { // Truncate
			    // Note:  we are changing the limit of the caller's byte buffer
                data.limit(GssCommon.getNotificationBytesLength());
            }
			
			listener.messageSent(trace, getTimestamp(), data, len);
		}

		trace.out(1, "GssTestMessagesWorker.notifyMessageSent");
	}
	
	
	/**
	 * Method to generate the outbound message data by padding and truncating
	 * based on the requested message size.
	 * @param inputString	input data
	 * @param size	requested size 
	 * @return	message text
	 */
    protected String generateMessageData(GssTrace trace, String inputString, int size) {
        // Pads with '*' or cuts so the result has exactly size characters. For example, "GSS test
        // publication for IBM MQ #3" is 34 characters: size 43 appends 9 asterisks, and size 20
        // keeps the first 20. A negative size makes setLength throw.
        trace.in(1, "GssTestMessagesWorker.generateMessageData");
        
        StringBuffer sb = new StringBuffer(inputString);

        // Check for the same size so we can return the message as is
        if (size == inputString.length()) {
            trace.out(1, "GssTestMessagesWorker.generateMessageData");
            return inputString;
        }
        
        // Check for max length
        if (size > inputString.length()) {
            int stringSize = size - inputString.length();
            
            for (int i=0;i < stringSize;i++) {
                sb.append("*");
            }
        } else {
            // Set the maximum size
            sb.setLength(size);
        }
        
        trace.out(1, "GssTestMessagesWorker.generateMessageData");
        
        return sb.toString();
    }

    
    /**
     * Method to generate the message data in bytes by padding and truncating
     * based on the requested message size.
     * @param inputBytes input data as bytes
     * @param size requested size
     * @return message bytes
     */
    protected ByteBuffer generateMessageData(GssTrace trace, ByteBuffer inputBytes, int size) {
        // The buffer is allocated before any check, so a negative size throws
        // IllegalArgumentException here rather than inside the try below. When size equals the
        // input's limit, the caller's own buffer is returned, not a copy.
        ByteBuffer bb = ByteBuffer.allocate(size);
            
        trace.in(1, "GssTestMessagesWorker.generateMessageData");
        
        // Check for the same size
        if (size == inputBytes.limit()) {
            trace.out(1, "GssTestMessagesWorker.generateMessageData");
            return inputBytes;
        }
        
        try {
            // Padding copies the input from its current position to its limit, then zero-fills up
            // to size. For example, a 5-byte input with size 8 yields 5 data bytes and 3 zeros.
            // The result is left with its position at size; callers here read it through array(),
            // which ignores position.
            if (size > inputBytes.limit()) {
                // Copy from a duplicate so the input position is left unchanged
                bb.put(inputBytes.duplicate());
                int limit = bb.position();
                
                for (int i=limit;i < size;i++) {
                    bb.put((byte)0);
                }
            } else {
                // Copy the truncated input data
                ByteBuffer truncated = inputBytes.duplicate();
                // This keeps the input's bytes from its position up to absolute index size. The
                // result is rewound so it reads from 0 to size.
                truncated.limit(size);
                bb.put(truncated);
                bb.rewind();
                bb.limit(size);
            }
        } catch (Exception e) {
            // Any failure, such as a BufferOverflowException, returns the input buffer unchanged
            // instead of a sized one.
            bb = inputBytes;
            if (GssTrace.isTracing) {
                trace.info(1
                          ,"GssTestMessagesWorker.generateMessageData"
                          ,900
                          ,"Error allocating ByteBuffer: " + e.getMessage());
            }
        }
        
        trace.out(1, "GssTestMessagesWorker.generateMessageData");
        
        return bb;
    }
    
    
	/**
	 * Method to notify the listener that a message has been received.
	 * @param trace	trace object
	 * @param msg MQ message object
	 */
	protected void notifyMessageReceived(GssTrace trace, MQMessage msg) {
		trace.in(1, "GssTestMessagesWorker.notifyMessageReceived");
	
		try {
			// Text is read only when the message has the MQ string format name, padded to eight
			// characters, and notifications are not configured as bytes. Every other format goes
			// to the byte branch. readStringOfByteLength counts bytes, so the string limit caps
			// the bytes read, not the characters.
			if (GssCommon.isNotificationDataAsBytes() == false
			    && MQConstants.MQFMT_STRING.equals(msg.format)) { // String data
				// Check whether we are truncating 
				int length = msg.getMessageLength();
	        
				// As in notifyMessageSent, only a positive limit cuts the text; 0 or less passes the
				// whole message.
				if (GssCommon.getNotificationStringLength() > 0
				    && length > GssCommon.getNotificationStringLength()) {
					length = GssCommon.getNotificationStringLength();
				}
				
				// Check for a 0 length message
				if (length > 0) {
					String text = msg.readStringOfByteLength(length);
    	
					if (GssTrace.isTracing) {
						trace.info(1
								  ,"GssTestMessagesWorker.notifyMessageReceived"
								  ,300
								  ,"Message text=" + text);
					}
    	
					// The listener gets the full message length as len even when the text was cut.
					// For example, a 500-byte message with a limit of 100 gives 100 bytes of text
					// and len 500.
					notifyMessageReceived(trace, text, msg.getMessageLength());
				} else {
					if (GssTrace.isTracing) {
						trace.info(1
								  ,"GssTestMessagesWorker.notifyMessageReceived"
								  ,300
								  ,"Empty message text");
					}
    	
					notifyMessageReceived(trace, "", 0);
				}
			} else {
				// Check whether we are truncating 
				int length = msg.getMessageLength();
	        
				// Same clamping with a positive byte limit.
				if (GssCommon.getNotificationBytesLength() > 0
				    && length > GssCommon.getNotificationBytesLength()) {
					length = GssCommon.getNotificationBytesLength();
				}
				
				// Check for a 0 length message
    			if (length > 0) {
					byte[] bb = new byte[length];
					
					msg.readFully(bb, 0, length);
		
					if (GssTrace.isTracing) {
						trace.info(1
								  ,"GssTestMessagesWorker.notifyMessageReceived"
								  ,300
								  ,"Message text=" + GssBytes.getByteArrayAsHexString(bb, true));
					}
		
					notifyMessageReceived(trace, ByteBuffer.wrap(bb), msg.getMessageLength());
				} else {
					if (GssTrace.isTracing) {
						trace.info(1
								  ,"GssTestMessagesWorker.notifyMessageReceived"
								  ,300
								  ,"Empty message text");
					}
		
			        notifyMessageReceived(trace, ByteBuffer.allocate(0), 0);
				}
			}
		} catch (Exception e) {
			// Fallback when the text or byte read fails. It makes a second attempt as raw bytes
			// under the byte limit, and if that also fails it sends a fixed placeholder text with
			// len 0. Either way the listener still gets a notification for the message.
			if (GssTrace.isTracing) {
				trace.info(1
						  ,"GssTestMessagesWorker.notifyMessageReceived"
						  ,900
						  ,"Error reading message text: " + e.getMessage());
			}
			
			try {
				// Check whether we are truncating 
				int length = msg.getMessageLength();

				if (GssCommon.getNotificationBytesLength() > 0
				    && length > GssCommon.getNotificationBytesLength()) {
					length = GssCommon.getNotificationBytesLength();
				}
				
				// Check for a 0 length message
				if (length > 0) {
					byte[] bb = new byte[length];
		
					msg.readFully(bb, 0, length);
		
					notifyMessageReceived(trace, ByteBuffer.wrap(bb), msg.getMessageLength());
				} else {
				    notifyMessageReceived(trace, ByteBuffer.allocate(0), 0);
				}
			} catch (Exception e1) {
				if (GssTrace.isTracing) {
					trace.info(1
							  ,"GssTestMessagesWorker.notifyMessageReceived"
							  ,900
							  ,"Error reading message bytes: " + e1.getMessage());
				}

				notifyMessageReceived(trace, "[Error getting message]", 0);
			}
		}

		trace.out(1, "GssTestMessagesWorker.notifyMessageReceived");
	}
	
	
	/**
	 * Method to get the timestamp
	 * @return	timestamp
	 */
	private String getTimestamp() {
		// Each call formats the current wall-clock time, e.g. "14:05:09.123". The formatter is this
		// worker's own, and only its thread calls this.
		return dateFormat.format(new Date());
	}
}
