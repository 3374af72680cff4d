package com.melvomex.wmq.test.msgs.internal.base;

import com.melvomex.utils.internal.base.GssException;
import com.melvomex.utils.internal.base.GssSystemMessage;
import com.melvomex.utils.internal.trace.GssTrace;
import com.melvomex.wmq.test.msgs.GssTestPutGetMessages;
import com.melvomex.wmq.test.msgs.internal.tasks.GssGetTestMessages;
import com.melvomex.wmq.test.msgs.internal.tasks.GssPutTestMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class retrieves the Test Messagess properties as defined in the properties file named on the system property "com.melvomex.test.messages".
 */
public class GssTestMessagesProperties {

    /**
     * Copyright notice.
     */
    public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

    // -----------------------------
    // -- Static variables ----------------------------------------------------
    // -----------------------------

    /**
     * Property name to identify the property file name.
     */
    private static final String PROPERTY_NAME = "com.melvomex.test.messages";

    /**
     * Property name to define the "get" delay in milliseconds between "get" calls.
     */
    private static final String PROPERTY_GET_MSG_DELAY = "GssTestMessages.Get.Delay";

    /**
     * Property name to define the "get" timeout in milliseconds when we "get" a message.
     */
    private static final String PROPERTY_GET_MSG_TIMEOUT = "GssTestMessages.Get.Timeout";

    /**
     * Property name to define the delay between sending messages.
     */
    private static final String PROPERTY_PUT_MSG_DELAY = "GssTestMessages.Put.Delay";

    /**
     * Property name to define the message size to send.
     */
    private static final String PROPERTY_PUT_MSG_SIZE = "GssTestMessages.Put.Size";

    /**
     * Property name to define the text we are going to send in the messages.
     */
    private static final String PROPERTY_PUT_MSG_TEXT = "GssTestMessages.Put.Text";

    /**
     * Property name to specify if the message is persistent or non-persistent. Any value other than true, including invalid or null, will be taken as false (non-persistent).
     */
    private static final String PROPERTY_PUT_MSG_PERSISTENT = "GssTestMessages.Put.Persistent";

    /**
     * Property name identifying if we collect all the messages or just the ones that identify themselves as coming from the GssTestMessages client.
     */
    private static final String PROPERTY_GET_GSS_TEST_MESSAGES = "GssTestMessages.Get.GssTest.Messages";

    /**
     * Placeholder used as the property file name when none is set.
     */
    private static final String PROPERTY_NONE = "[none]";

    // -----------------------------
    // -- Instance variables --------------------------------------------------
    // -----------------------------

    /**
     * The property filename to look for.
     */
    private String propFilename = null;

    /**
     * The property file.
     */
    private File propertyFile = null;

    /**
     * The properties object.
     */
    private Properties properties = new Properties();

    /**
     * The get message delay between message in milliseconds. Default is 1 second.
     */
    private int getMessageDelay = GssGetTestMessages.DEFAULT_GET_DELAY;

    /**
     * The get message timeout in milliseconds. Default is 30 seconds.
     */
    private int getMessageTimeout = GssGetTestMessages.DEFAULT_GET_TIMEOUT;

    /**
     * Flag identifying if we are only going to pick up new GSS test messages.
     */
    private boolean getGssMessages = true;

    /**
     * The put message delay between message puts in milliseconds. Default is 500 milliseconds.
     */
    private int putMessageDelay = GssPutTestMessages.DEFAULT_PUT_DELAY;

    /**
     * The message size to put to the queue. Defaults to the length of the default message text.
     */
    private int putMessageSize = GssPutTestMessages.DEFAULT_MESSAGE_TEXT.length();

    /**
     * The contents of the text message we are going to send. Default to "GSS test message for IBM MQ #"
     */
    private String putMessageText = GssPutTestMessages.DEFAULT_MESSAGE_TEXT;

    /**
     * Flag identifying if the message is going to be a persistent message. This defaults to false.
     */
    private boolean putMessagePersistent = false;

    // -----------------------------
    // -- Constructors (in order) ---------------------------------------------
    // -----------------------------

    /**
     * Default constructor for the properties class.
     *
     * @param t The trace facility.
     */
    public GssTestMessagesProperties(GssTrace t) {

        // Issue the entry message.
        t.in(1, "GssTestMessagesProperties.GssTestMessagesProperties");

        // Use the property file name as defined in the system.
        propFilename = System.getProperty(PROPERTY_NAME, PROPERTY_NONE);

        // Issue a trace message.
        if (GssTrace.isTracing) {
            // PROPERTY_NONE is the default, so propFilename is never null. A file literally named
            // "[none]" is treated as no file at all.
            t.info(1,
                   "GssTestMessagesProperties.GssTestMessagesProperties",
                   300,
                   "Property file name is " + propFilename);
        }

        // Load the default properties.
        loadDefaultProperties(t);

        // Defaults are already in the map, so keys in the file replace them and keys missing
        // from the file keep them. Without a file, parseProperties runs on the defaults and the
        // system properties loaded into the map. parseProperties reads get delay, get timeout,
        // GSS flag, put delay, put size, text and persistent in that order. If one value fails,
        // the fields before it are already updated and the rest keep their initial values. For
        // example, Put.Size=abc leaves put delay at the file's value, while size, text and
        // persistent stay at their initial values.
        try {

            // Did we get a valid file name?
            if (!propFilename.equals(PROPERTY_NONE)) {

                // Check the property file name by creating a File object for it.
                propertyFile = validateFile(t, propFilename, false, false);

                // Load the properties from the property file.
                loadProperties(t);
            }

            // Process the properties.
            processProperties(t);

        } catch (GssException e) {
            // Any GssException from validation, loading or parsing is swallowed here, so
            // construction never fails. Its message goes to System.err and to the trace.
            System.err.println(e.getMessage());

            if (GssTrace.isTracing) {
                t.info(1,
                       "GssTestMessagesProperties.GssTestMessagesProperties",
                       300,
                       "Properties error: " +e.getMessage());
            }
        }

        // Do we need to trace the properties?
        if (GssTrace.isTracing) {
            // Traced after parsing so the box shows the values actually in effect, including after
            // a partial parse.
            traceProperties(t);
        }

        // Issue the exit message.
        t.out(1, "GssTestMessagesProperties.GssTestMessagesProperties");
    }

    // -----------------------------
    // -- Public methods ------------------------------------------------------
    // -----------------------------

    /**
     * Process any of the properties required.
     *
     * @param t The trace facility.
     *
     * @throws GssException
     */
    public void processProperties(GssTrace t) throws GssException {

        // Parse the properties that we may have.
        parseProperties(t);
    }

    /**
     * Load the incoming properties.
     *
     * @param t The trace facility.
     */
    private void loadProperties(GssTrace t) throws GssException {

        // Create an input stream to load the property details.
        FileInputStream input=null;
		// propertyFile must already be set by validateFile, which the constructor calls first.
		// Both failures here map to GSS1000 and keep the original exception as the cause.
		try {
			input = new FileInputStream(propertyFile.getAbsolutePath());
		} catch (FileNotFoundException ioe) {

			// Format the error message.
			String err = GssSystemMessage.getMessage("GSS1000", propertyFile.toString());

			// Issue an error message to system.err.
			if (GssTestPutGetMessages.writeToConsole) {
				// Console output follows GssTestPutGetMessages.writeToConsole, not the
				// writeToConsole field of GssAbstractMessages.
				System.err.println(err);
				System.err.println(ioe);
			}

			// Throw an exception.
			throw new GssException(err, ioe, "GSS1000", 10004, 0);

		} catch (SecurityException se) {

			// Format the error message.
			String err = GssSystemMessage.getMessage("GSS1000", propertyFile.toString());

			// Issue an error message to system.err.
			if (GssTestPutGetMessages.writeToConsole) {
				System.err.println(err);
				System.err.println(se);
			}

			// Throw an exception.
			throw new GssException(err, se, "GSS1000", 10004, 0);
		}


            // The file is loaded into a separate object first, so each entry can be trimmed and
            // checked against system properties before it is laid over the defaults.
            try {

                // Create a pristine properties object.
                Properties temp= new Properties();

                // Load all the properties.
                temp.load(input);

                // Loop through each property and modify where necessary.
                Enumeration<Object> e = temp.keys();
                // Properties.load only stores String keys and values, so the casts below hold.
                while (e.hasMoreElements()) {

                    // Retrieve the key and value.
                    String key = (String) e.nextElement();
                    String value = (String) temp.get(key);

                    // Do we have a valid property value?
                    if (value != null) {

                        // Now that we've got a valid property, see if it has been overridden from system.
                        String s = System.getProperty(key.trim());
                        // A system property with the same trimmed key wins over the file. For
                        // example, the file line "GssTestMessages.Put.Delay = 250 " with
                        // -DGssTestMessages.Put.Delay=100 stores "100". Without the -D it stores
                        // "250" after trimming.
                        if (s == null) {

                            // Place the value from the properties file into the property map.
                            properties.setProperty(key.trim(), value.trim());
                        } else {

                            // Place the property from the system into the property map.
                            properties.setProperty(key.trim(), s.trim());
                        }
                    }
                }
            } catch (IOException ioe) {

                // Format the error message.
                String err = GssSystemMessage.getMessage("GSS1009", propertyFile.toString());

                // Issue an error message to system.err.
                if (GssTestPutGetMessages.writeToConsole) {
					// Unlike GSS1000 above, GSS1009 is thrown without the original exception, so
					// its detail appears only on the console when writeToConsole is set.
					System.err.println(err);
					System.err.println(ioe);
				}

                // Throw an exception.
                throw new GssException(err, "GSS1009", 10004, 0);

            } catch (IllegalArgumentException iae) {

                // Format the error message.
                String err = GssSystemMessage.getMessage("GSS1009", propertyFile.toString());

                // Issue an error message to system.err.
                if (GssTestPutGetMessages.writeToConsole) {
					System.err.println(err);
					System.err.println(iae);
				}

                // Throw an exception.
                throw new GssException(err, "GSS1009", 10004, 0);
            } finally {

                // Close the property file, whether it loaded or not.
                try {
                    input.close();
                } catch (IOException ioe) {
                    // Nothing more to do with the file
                }
            }
    }

    /**
     * Extract the properties one by one.
     *
     * @param t The trace facility.
     */
    private void parseProperties(GssTrace t) throws GssException {

        // Issue the entry message.
        t.in(1, "GssTestMessagesProperties.parseProperties");

        // =================================
        // -- Retrieve the get message delay ------------------------------------
        // =================================

        // Get the value from the properties.
        String value = (String) properties.get(PROPERTY_GET_MSG_DELAY);

        // Validate the get message delay.
        validateIntProperty(t, PROPERTY_GET_MSG_DELAY, value);

        // We have a valid property, use it.
        getMessageDelay = Integer.valueOf(value);

        // ===================================
        // -- Retrieve the get message timeout ------------------------------------
        // ===================================

        // Get the value from the properties.
        value = (String) properties.get(PROPERTY_GET_MSG_TIMEOUT);

        // Validate the get message timeout.
        validateIntProperty(t, PROPERTY_GET_MSG_TIMEOUT, value);

        // We have a valid property, use it.
        getMessageTimeout = Integer.valueOf(value);

        // ===========================================
        // -- Retrieve the GSS messages boolean flag ------------------------------
        // ===========================================

        // Get the value from the properties.
        value = (String) properties.get(PROPERTY_GET_GSS_TEST_MESSAGES);

        // Validate the get GSS messages boolean flag. Any invalid value will equate to false.
        getGssMessages = Boolean.parseBoolean(value);

        // ===================================
        // -- Retrieve the put message delay ------------------------------------
        // ===================================

        // Get the value from the properties.
        value = (String) properties.get(PROPERTY_PUT_MSG_DELAY);

        // Validate the put message delay.
        validateIntProperty(t, PROPERTY_PUT_MSG_DELAY, value);

        // We have a valid property, use it.
        putMessageDelay = Integer.valueOf(value);

        // ===================================
        // -- Retrieve the put message size ------------------------------------
        // ===================================

        // Get the value from the properties.
        value = (String) properties.get(PROPERTY_PUT_MSG_SIZE);

        // Validate the put message size.
        validateIntProperty(t, PROPERTY_PUT_MSG_SIZE, value);

        // We have a valid property, use it.
        putMessageSize = Integer.valueOf(value);

        // ===================================
        // -- Retrieve the put message text ------------------------------------
        // ===================================

        // Get the value from the properties.
        value = (String) properties.get(PROPERTY_PUT_MSG_TEXT);
        // We have a valid property, use it.
        putMessageText = value;

        // ===================================
        // -- Retrieve the Put Message Persistent boolean flag ------------------
        // ===================================

        // Get the value from the properties.
        value = (String) properties.get(PROPERTY_PUT_MSG_PERSISTENT);

        // Validate the put message persistent boolean flag. Any invalid value will equate to false.
        putMessagePersistent = Boolean.parseBoolean(value);

        // Issue the exit message.
        t.out(1, "GssTestMessagesProperties.parseProperties");
    }

    /**
     * Validate the property strings
     *
     * @param t The trace facility.
     * @param name The name of the property being validated.
     * @param value The string value found in the property.
     *
     * @throws GssException
     */
    private void validateIntProperty(GssTrace t, String name, String value) throws GssException {

        // This parse is only a check; the caller parses the value again after it returns. Only a
        // plain decimal int within int range passes: "-5" is accepted, while " 5", "5.0",
        // "3000000000" or a null value fail. The message to System.err is printed whatever
        // writeToConsole is set to.
        try {

            // Try making an integer.
            Integer.valueOf(value);

        } catch (NumberFormatException e) {

            // Errors were found. Format an error message.
            System.err.println("Property " +name +" has invalid value " +value);

            // Throw an exception indicating that there is a problem with the property string.
            throw new GssException(GssSystemMessage.getMessage("GSS1011", new String[]{name, value}),
                                   "GSS1011",
                                   10004,
                                   0);
        }
    }

    /**
     * Check if the file filed in the property is accessible and valid.
     *
     * @param t The trace facility.
     * @param name The file name to check.
     * @param checkDir Will the name be a directory?
     * @param checkRW Will we be writing to the file?
     *
     * @return The file object that was created or retrieved.
     *
     * @throws GssException
     */
    private File validateFile(GssTrace t, String name, boolean checkDir, boolean checkRW) throws GssException {

        // Define a file object.
        File file = null;

        // new File throws NullPointerException only for a null name. The constructor never passes
        // null, because of the placeholder default.
        try {

            // Try to create a new file.
            file = new File(name);

        } catch (NullPointerException e) {

            // Issue an error message.
            System.err.println("NullPointerException - name not defined");

            // Throw the exception to say that we need a file name.
            throw new GssException(GssSystemMessage.getMessage("GSS1002"), "GSS1002", 10003, 0);
        }

        // With checkDir false, a missing path is created as an empty file only when checkRW says
        // it will be written; a missing file to read, such as a mistyped property file name, ends
        // in GSS1004. An existing directory fails isFile and ends in GSS1004 too.
        try {

            // Is this file the start of a directory or is it an actual file name?
            if (checkDir) {

                // Does the directory exist?
                if (!file.isDirectory()) {
                    throw new GssException(GssSystemMessage.getMessage("GSS1003", name),
                            "GSS1003",
                            10003,
                            0);
                }
            } else {

                // Does the file exist already and is it a file?
                if (!file.isFile() && (!checkRW || !file.createNewFile())) {
                    throw new GssException(GssSystemMessage.getMessage("GSS1004", name),
                            "GSS1004",
                            10003,
                            0);
                }
            }
            // Are we going to be writing to the file/directory? If so check that we have write access.
            if (checkRW) {

                // Check that we can write to the file.
                if (!file.canWrite()) {
                    // With checkRW true only write access is tested, and with false only read
                    // access; the two are never tested together.
                    throw new GssException(GssSystemMessage.getMessage("GSS1005", name),
                            "GSS1005",
                            10003,
                            0);
                }
            } else {

                // Can we read the file?
                if (!file.canRead()) {
                    // By this point the path exists as a file or directory, so this fails only
                    // when read permission is missing.
                    throw new GssException(GssSystemMessage.getMessage("GSS1006", name),
                            "GSS1006",
                            10004,
                            0);
                }
            }

            // We have a valid file. Return it.
            return file;

            // An internal security exception has occurred on the create file.
        } catch (SecurityException se) {

            // Format the error message.
            String err = GssSystemMessage.getMessage("GSS1008", name);

            // Issue an error message to system.err.
            if (GssTestPutGetMessages.writeToConsole) {
                // The SecurityException can come from any of the file checks above, including
                // createNewFile.
                System.err.println(err);
                System.err.println(se);
            }

            // Throw an exception.
            throw new GssException(err, "GSS1008", 10004, 0);

            // An I/O exception has occurred on the create file.
        } catch (IOException ioe) {

            // Format the error message.
            String err = GssSystemMessage.getMessage("GSS1004", name);

            // Issue an error message to system.err.
            if (GssTestPutGetMessages.writeToConsole) {
                // Here the IOException can only come from createNewFile.
                System.err.println(err);
                System.err.println(ioe);
            }

            // Throw an exception.
            throw new GssException(err, "GSS1004", 10004, 0);
        }
    }

    /**
     * Load the default properties.
     *
     * @param t The trace facility.
     */
    private void loadDefaultProperties(GssTrace t) {

        // Set the property delay for retrieving messages.
        properties.setProperty(PROPERTY_GET_MSG_DELAY,
                               System.getProperty(PROPERTY_GET_MSG_DELAY, String.valueOf(GssGetTestMessages.DEFAULT_GET_DELAY)));

        // Set the get message timeout in milliseconds.
        properties.setProperty(PROPERTY_GET_MSG_TIMEOUT,
                               System.getProperty(PROPERTY_GET_MSG_TIMEOUT, String.valueOf(GssGetTestMessages.DEFAULT_GET_TIMEOUT)));

        // Set the flag identifying if we only pick up new GSS test messages.
        properties.setProperty(PROPERTY_GET_GSS_TEST_MESSAGES,
                               System.getProperty(PROPERTY_GET_GSS_TEST_MESSAGES, String.valueOf(true)));

        // Set the property delay for sending messages.
        properties.setProperty(PROPERTY_PUT_MSG_DELAY,
                               System.getProperty(PROPERTY_PUT_MSG_DELAY, String.valueOf(GssPutTestMessages.DEFAULT_PUT_DELAY)));

        // Set the text we are going to send.
        properties.setProperty(PROPERTY_PUT_MSG_TEXT,
                               System.getProperty(PROPERTY_PUT_MSG_TEXT, GssPutTestMessages.DEFAULT_MESSAGE_TEXT));

        // Set the size of the messages to send.
        properties.setProperty(PROPERTY_PUT_MSG_SIZE,
                               System.getProperty(PROPERTY_PUT_MSG_SIZE, String.valueOf(GssPutTestMessages.DEFAULT_MESSAGE_TEXT.length())));

        // Set flag indicating if the message we are going to put to the queue is persistent or not.
        properties.setProperty(PROPERTY_PUT_MSG_PERSISTENT,
                               System.getProperty(PROPERTY_PUT_MSG_PERSISTENT, String.valueOf(false)));
    }

    // -----------------------------
    // -- Get and Set methods -------------------------------------------------
    // -----------------------------

    /**
     * Get the current set of properties
     *
     * @return Properties
     */
    public Properties getProperties() {

        // Return the properties map.
        return this.properties;
    }

    /**
     * Get the property file name
     *
     * @return String
     */
    public String getPropertyFilename() {

        // Return the property file name.
        return this.propFilename;
    }

    /**
     * Get the get message delay in milliseconds.
     *
     * @return Delay in millisecond
     */
    public int getGetMessageDelay() {

        // Return the delay in milliseconds
        return this.getMessageDelay;
    }

    /**
     * Set the get message delay in milliseconds.
     *
     * @param delay The new delay in milliseconds.
     */
    public void setGetMessageDelay(int delay) {

        // Set the new delay in milliseconds.
        this.getMessageDelay = delay;
    }

    /**
     * Get the get message timeout in milliseconds.
     *
     * @return Timeout in millisecond
     */
    public int getGetMessageTimeout() {

        // Return the timeout in milliseconds
        return this.getMessageTimeout;
    }

    /**
     * Set the getmessage timeout delay in milliseconds.
     *
     * @param timeout The new timeout in milliseconds.
     */
    public void setGetMessageTimeout(int timeout) {

        // Set the new timeout in milliseconds.
        this.getMessageTimeout = timeout;
    }

    /**
     * Get the put message delay in milliseconds.
     *
     * @return Delay in millisecond
     */
    public int getPutMessageDelay() {

        // Return the delay in milliseconds
        return this.putMessageDelay;
    }

    /**
     * Set the put message delay in milliseconds.
     *
     * @param delay The new delay in milliseconds.
     */
    public void setPutMessageDelay(int delay) {

        // Set the new delay in milliseconds.
        this.putMessageDelay = delay;
    }

    /**
     * Return the size of the message to put.
     *
     * @return The size of the message.
     */
    public int getPutMessageSize() {

        // Return the size of the message to send.
        return this.putMessageSize;
    }

    /**
     * Set the message size to put on the queue.
     *
     * @param size The message size.
     */
    public void setPutMessageSize(int size) {

        // Set the message size to send.
        this.putMessageSize = size;
    }

    /**
     * Retrieve the message text.
     *
     * @return The text to send.
     */
    public String getPutMessageText() {

        // Return the text being sent.
        return this.putMessageText;
    }

    /**
     * Set the message text string.
     *
     * @param text The text to send.
     */
    public void setPutMessageText(String text) {

        // Set the text to send.
        this.putMessageText = text;
    }

    /**
     * Return the flag identifying if the message to put is persistent.
     *
     * @return Is the message persistent?
     */
    public boolean isPutMessagePersistent() {

        // Return the flag indicating persistency.
        return this.putMessagePersistent;
    }

    /**
     * Set the flag identifying if we are going to put persistent messages.
     *
     * @param persistent Is the message persistent.
     */
    public void setPutMessagePersistent(boolean persistent) {

        // Set the persistency flag.
        this.putMessagePersistent = persistent;
    }

    /**
     * Only get GSS test messages.
     *
     * @return Is only GSS test messages are going to be consumed, or do we take anything.
     */
    public boolean isGetGssMessages() {

        // Return the GSS messages boolean flag.
        return this.getGssMessages;
    }

    // -----------------------------
    // -- Private methods -----------------------------------------------------
    // -----------------------------

    /**
     * Trace the properties that will be used by the system
     *
     * @param t The trace facility.
     */
    private void traceProperties(GssTrace t) {

        // Define a messages array list.
        ArrayList<String> lines = new ArrayList<String>();

        // Identfy the property file being used.
        lines.add("Property file  : " + propFilename);
        // These lines show the typed fields, not the properties map.
        lines.add("     put delay : " + putMessageDelay + " ms");
        lines.add("      put text : " + putMessageText);
        lines.add("      put size : " + putMessageSize + " ms");
        lines.add("     get delay : " + getMessageDelay + " ms");
        lines.add("   get timeout : " + getMessageTimeout + " ms");
        lines.add("    persistent : " + putMessagePersistent);
        lines.add("  get GSS msgs : " + getGssMessages);

        // Place the array messages into a string array.
        String[] array = new String[lines.size()];
        // The array is sized to the list, so toArray fills and returns it instead of allocating a
        // new one.
        array = lines.toArray(array);

        // Trace the properties as defined.
        t.infoBox(1,
                "GssTestMessagesProperties.traceProperties",
                array);
    }
}
