package com.melvomex.wmq.test.msgs.internal.tasks;

import java.util.concurrent.Semaphore;

/**
 * The Interface IGssTestMessageRate.
 */
public interface IGssTestMessageRate
	{
	/** The Constant COPYRIGHT_NOTICE. */
	public static final String COPYRIGHT_NOTICE =
		"(c) Example Corp 2010, 2015";
	
	/**
	 * Gets the current message count.
	 * 
	 * @return the current message count
	 */
	public int getCurrentMessageCount();

	/**
	 * Sets the current message rate.
	 * 
	 * @param messageRate the message rate
	 */
	public void setCurrentMessageRate(int messageRate);

	/**
	 * Gets the semaphore guarding access to the current message count.
	 * @return the semaphore
	 */
	public Semaphore getSemaphore();

	}
