package com.melvomex.wmq.test.msgs.internal.tasks;

import com.melvomex.utils.internal.trace.GssTrace;

/**
 * The Class GssTestMessageRate. The GssTestMessageRate periodically
 * calculates the message rate of its listener and reports the message
 * rate for the current time period.
 */
public class GssTestMessageRate extends Thread
	{
	/** The Constant COPYRIGHT_NOTICE. */
	public static final String COPYRIGHT_NOTICE =
		"(c) Example Corp 2010, 2015";

	/** The Constant THREAD_NAME. */
	private static final String THREAD_NAME = "GSS message rate";

	// Refresh rate = 1 second
	private static final int DEFAULT_SLEEP_INTERVAL = 1 * 1000;
	
	// Instance variables
	private int sleepInterval = DEFAULT_SLEEP_INTERVAL;
	private IGssTestMessageRate listener = null;
	/**
	 * Set only in run, so close interrupts only a thread that has started. Volatile, since close
	 * reads it from another thread.
	 */
	private volatile GssTestMessageRate myself = null;
	/**
	 * Starts true; close clears it from another thread to end the loop, even before the thread has
	 * started.
	 */
	private volatile boolean open = true;
	private int currentMessageCount = 0;
	private int previousMessageCount = 0;
	private int messageRate = 0;
	private Object listenerId = null;
	private long previousTimestamp = 0;
	
	/**
	 * Instantiates and starts a new message rate thread.
	 * 
	 * @param trace
	 *            the {@link GssTrace} debugger
	 * @param aListener
	 *            the aListener
	 * @param anId
	 *            the anId
	 */
	public GssTestMessageRate(GssTrace trace, IGssTestMessageRate aListener, Object anId)
		{
		trace.in(1,
			"GssTestMessageRate.GssGetMessageRate");
		
		// Listener of actual output message
		listener = aListener;
		// listener and listenerId must be assigned before start() below. Thread.start makes these
		// writes visible to the new thread.
		listenerId = anId;
		
		// Set the name of the thread - for debugging
		setName(THREAD_NAME);
		
		// Ensure start() method of Thread is invoked to start thread running
		this.start();
		
		trace.out(1,
			"GssTestMessageRate.GssGetMessageRate");
		}
	

	/**
	 * Execute worker task.
	 * 
	 * @param trace
	 *            the {@link GssTrace} debugger
	 */
	private void execute(GssTrace trace)
		{
		trace.in(1, "GssTestMessageRate.execute");
		
		// Store start time
		previousTimestamp = System.currentTimeMillis(); 
				
		try
			{
			// After close interrupts the sleep, calculateRate still runs once more before open is
			// checked. So a final rate is reported.
			while (open)
				{
				// Refresh interval
				if (sleepInterval > 0)
					sleep(sleepInterval);
				
				calculateRate(trace);
				} 
			}
		catch (Exception exception)
			{
			// Debug message output
			if (GssTrace.isTracing)
				{
				// Any exception from calculateRate ends the thread.
				trace.info(1,
					"GssTestMessageRate.execute", 900,
					"Error: " + exception.getMessage());
				}	
			} 
		
		trace.out(1, "GssTestMessageRate.execute");
		}
	
	/**
	 * Sleep method wrapper.
	 * 
	 * @param millis
	 *            the time to sleep in milliseconds
	 */
	private void sleep(int millis)
		{
		try
			{
			// An interrupt only shortens the sleep. The interrupt status is cleared, and the loop
			// relies on open to stop.
			Thread.sleep(millis);
			}
		catch (InterruptedException e)
			{
			// Interrupted by close()
			}
		}

	/**
	 * Closes worker for termination of parent thread.
	 * 
	 * @param trace
	 *            the {@link GssTrace} debugger
	 */
	public void close(GssTrace trace)
		{
		trace.in(1,
			"GssTestMessageRate.close");
		
		// Cleared before the interrupt, so the woken loop sees it as false.
		open = false;

		// If thread is running
		if (myself != null)
			{
			// Note: Sleep /sleepInterval/ is immediately broken on interrupt() 
			myself.interrupt();
			} 
		
		trace.out(1,
			"GssTestMessageRate.close");
		} 
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run()
		{
		// Get trace instance
		GssTrace trace = GssTrace.getDefault();
		trace.in(1, "GssTestMessageRate.run");
 			
		// Debug message output
		if (GssTrace.isTracing)
			{
			trace.info(1,
				"GssTestMessageRate.run", 300, 
				"Start calculating message rate for listener id=" + listenerId);
			} 

		// Ensure that 'close()' method can terminate this thread and subsequent loop
		myself = this;
		// myself is assigned before the loop starts, so close can interrupt it.
		execute(trace);
		
		// Debug message output
		if (GssTrace.isTracing)
			{
			trace.info(1,
				"GssTestMessageRate.run", 300, 
				"Stop calculating message rate for listener id=" + listenerId);
			} 

		trace.out(1, "GssTestMessageRate.run");
		}

	/**
	 * Calculates the current message rate [messages/sec] and passes it
	 * to the listener.
	 * @param trace
	 *            the {@link GssTrace} debugger
	 */
	private void calculateRate(GssTrace trace)
		{
		long currentTimestamp = 0;
		
		trace.in(1,
			"GssTestMessageRate.calculateRate");
		
		// The count is read while the listener's semaphore is held, so it is not read mid-update.
		// An interrupt from close does not break the wait, so the permit released below is always
		// the one taken here; the loop then ends on open.
		try
			{
			// Lock the listener's message count
			listener.getSemaphore().acquireUninterruptibly();
			}
		catch (Exception exception)
			{
			// Debug message output
			if (GssTrace.isTracing)
				{
				trace.info(1,
					"GssTestMessageRate.calculateRate", 900,
					"Error acquiring semaphore: " + exception.getMessage());
				}
			}
		
		// Get timestamp of measurement
		currentTimestamp = System.currentTimeMillis();
		
		// Get current message count
		currentMessageCount = listener.getCurrentMessageCount();
		
		// Release resource lock
		listener.getSemaphore().release();
		
		// Elapsed time in seconds since the previous measurement
		float diff = currentTimestamp - previousTimestamp;
		// Milliseconds to seconds: 1500 ms with 30 new messages gives 20 messages per second.
		diff = diff / 1000;
		// diff is 0 when both readings fall in the same millisecond. The raw count difference is
		// used then, because dividing would give infinity or NaN.
		if (diff > 0)
			{ 
			// The cast truncates toward zero, so 12.9 messages per second is reported as 12.
			messageRate = (int) ((currentMessageCount - previousMessageCount) / diff);
			}
		else
			{
			// Too short a difference in timestamp
			messageRate = currentMessageCount - previousMessageCount;
			}
		
		// Set current message rate /sec
		listener.setCurrentMessageRate(messageRate);
					
		// Remember current attributes for next run
		previousTimestamp = currentTimestamp;
		// The next rate covers only messages counted after this reading.
		previousMessageCount = currentMessageCount;
		
		trace.out(1,
			"GssTestMessageRate.calculateRate", messageRate);
		}

	}
