package com.melvomex.utils.internal.base;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * System message texts, read from the catalogue GssSystemMessages.properties beside this class.
 * Inserts replace {0}, {1}, ... in the text.
 */
public class GssSystemMessage
{
  public static final String COPYRIGHT_NOTICE = "(c) Example Vendor 2010, 2015";

  private static final Properties catalogue = new Properties();

  static
  {
    try (InputStream in = GssSystemMessage.class.getResourceAsStream("GssSystemMessages.properties"))
    {
      catalogue.load(in);
    }
    catch (IOException ex)
    {
      throw new ExceptionInInitializerError(ex);
    }
  }

  public static String getMessage(String id)
  {
    return getMessage(id,new String[0]);
  }

  public static String getMessage(String id,
                                  String insert)
  {
    return getMessage(id,new String[]{insert});
  }

  /**
   * An id missing from the catalogue gives the id followed by its inserts.
   */
  public static String getMessage(String id,
                                  String[] inserts)
  {
    String text = catalogue.getProperty(id);

    if (text == null)
    {
      return id+" "+String.join(" ",inserts);
    }

    return MessageFormat.format(text,(Object[])inserts);
  }
}
