package com.melvomex.wmq.test.msgs.internal.base;

import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.utils.internal.wmq.object.GssQueue;
import com.melvomex.utils.internal.wmq.object.GssQueueManager;
import com.melvomex.utils.internal.wmq.object.GssTopic;
import com.melvomex.wmq.test.msgs.IGssTestMessagesListener;

/**
 * This class is the base class for putting or getting messages.
 */
public abstract class GssAbstractMessages {

    /**
     * Copyright notice.
     */
    public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

    // -----------------------------
    // -- Instance variables --------------------------------------------------
    // -----------------------------

    /**
     * Flag indicating if we should also write to the console.
     */
    protected static boolean writeToConsole = false;

    /**
     * Reference to the queue manager object.
     */
    protected GssQueueManager gssQueueManager = null;

    /**
     * Reference to the queue object.
     */
    protected GssQueue gssQueue = null;

    /**
     * Reference to the topic object.
     */
    protected GssTopic gssTopic = null;

    /**
     * Counter for the number of messages put. This value is defaulted to zero. 0 = keep running.
     */
    private int numberOfMessages = 0;

    /**
     * Delay in milliseconds for the internal thread to put another message to the queue. The default is 1 second (1000 ms).
     */
    private int messageDelay = 1000;

    /**
     * Notification listener for the put message thread to indicate when a message has been put to the queue.
     */
    protected IGssTestMessagesListener listener = null;

    /**
     * Listener id for the put message thread to indicate when a message has been put to the queue.
     */
    protected Object listenerId = null;

    // -----------------------------
    // -- Constructors (in order) ---------------------------------------------
    // -----------------------------

    /**
     * Constructor for queue based messages.
     *
     * @param t The trace facility.
     * @param qm The queue manager object.
     * @param q The queue name.
     */
    public GssAbstractMessages(GssTrace t, GssQueueManager qm, String q) {

        // Issue the entry message.
        t.in(1, "GssAbstractMessages.GssAbstractMessages");

        // Issue a trace message.
        if (GssTrace.isTracing) {
            // The message is built only while tracing, so the string concatenation is skipped
            // otherwise. qm is dereferenced here only when tracing is on.
            t.info(1,
                   "GssAbstractMessages.GssAbstractMessages",
                   300,
                   "Queue manager=" +qm.getObjectName() +", queue=" +q);
        }

        // Instantiate a new queue object.
        this.gssQueueManager = qm;
        // qm must not be null, because isConnected is called whether or not tracing is on. If the
        // queue manager is not connected, gssQueue stays null and subclasses must allow for that.
        if (gssQueueManager.isConnected()) {
            this.gssQueue = new GssQueue(t, gssQueueManager, q);
        }

        // Issue the exit message.
        t.out(1, "GssAbstractMessages.GssAbstractMessages");
    }

    /**
     * Alternative constructor. This is to handle publish/subscribe (topic based) messages.
     *
     * @param t The trace facility.
     * @param qm The queue manager object.
     * @param top The topic object.
     * @param topStr The topic string.
     */
    public GssAbstractMessages(GssTrace t, GssQueueManager qm, String top, String topStr) {

        // Issue the entry message.
        t.in(1, "GssAbstractMessages.GssAbstractMessages");

        // Issue a trace message.
        if (GssTrace.isTracing) {
            t.info(1,
                   "GssAbstractMessages.GssAbstractMessages",
                   300,
                   "Queue manager=" +qm.getObjectName() +", topicObject=" +top +", topicString=" +topStr);
        }

        // Instantiate a new topic object.
        this.gssQueueManager = qm;
        // The same rule as the queue constructor applies: gssTopic is set only when connected. An
        // instance made here always has a null gssQueue, and one made by the queue constructor
        // always has a null gssTopic.
        if (gssQueueManager.isConnected()) {
            this.gssTopic = new GssTopic(t, gssQueueManager, top, topStr);
        }

        // Issue the exit message.
        t.out(1, "GssAbstractMessages.GssAbstractMessages");
    }

    // -----------------------------
    // -- Public methods ------------------------------------------------------
    // -----------------------------

    /**
     * Start the thread to put messages to the queue.
     *
     * @param t The trace facility.
     * @param l The listener class.
     * @param id The listener id.
     * @param number The number of messages to put. Zero is keep running.
     */
    public void start(GssTrace t, IGssTestMessagesListener l, Object id, int number) {

        // Issue the entry message.
        t.in(1, "GssAbstractMessages.start");

        // Store the listener data.
        this.listener = l;
        // Listener, id and count are stored before the abstract start(t) is called, so the
        // implementation sees this run's values. A count of 0 means keep running. No range check
        // is made, so a negative count is stored as given.
        this.listenerId = id;

        // Store the number of messages.
        this.numberOfMessages = number;

        // Start the put message thread.
        start(t);

        // Issue the exit message.
        t.out(1, "GssAbstractMessages.start");
    }

    /**
     * Set the delay between put message puts in milliseconds.
     *
     * @param delay The delay between message puts in milliseconds.
     */
    public void setMessageDelay(int delay) {

        // Store the message delay milliseconds.
        this.messageDelay = delay;
    }


    /**
     * Get the message delay value in milliseconds.
     *
     * @return The message delay in milliseconds.
     */
    public int getMessageDelay() {

        // Return the message delay milliseconds.
        return this.messageDelay;
    }

    /**
     * Set the number of messages to put to the queue.
     *
     * @param count The number of messages to put to the queue.
     */
    public void setNumberOfMessages(int count) {

        // Store the number of messages to put.
        this.numberOfMessages = count;
    }


    /**
     * Get the number of messages to put to tthe queue.
     *
     * @return The number of messages to put.
     */
    public int getNumberOfMessages() {

        // Return the number of messages to put.
        return this.numberOfMessages;
    }

    /**
     * Start the listening thread.
     *
     * @param t The trace facility.
     */
    protected abstract void start(GssTrace t);

    /**
     * Stop the listening thread.
     *
     * @param t The trace facility.
     */
    public abstract void stop(GssTrace t);

    /**
     * Get the current message rate per sec.
     *
     * @return The current message rate.
     */
    public abstract int getCurrentMessageRate();

}
