package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.ApiLog;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;
import com.valralia.util.MessageCatalog;

import java.util.StringTokenizer;

/**
 *  Abstract superclass for all unix api classes.
 */
public abstract class UnixApi extends MapError {

  protected static MessageCatalog mc = MessageCatalog.getCatalog(
      "com.valralia.api.unix.ApiCatalog",
      MapError.getMessageCatalog());

  /**
   *  ApiContext ( if one exists ) for this object.
   */
  protected ApiContext context;

  /**
   *  Constructor
   */
  protected UnixApi (ApiContext context) {
    this.context = context;
  }

  /**
   * Gets the current version of the Unix api
   *
   * @return a String containing the current version
   */
  public String getVersion () {
    return context.getVersion("motive");
  }

  /**
   *  Tokenize a string
   *
   * @param s
   * The string to tokenize
   * @param sep
   * The delmiter.
   *
   * @return a array of String containing the tokenized result
   */
  protected String[] tokenize (String s, String sep) {
    StringTokenizer st = new StringTokenizer (s, sep);
    String[] ret = new String[st.countTokens()];

    for (int i = 0; i < ret.length; i++)
      ret[i] = st.nextToken();
    return ret;
  }

  /**
   *  Adds an error to an XMLEntity
   */
  protected XMLEntity addError (XMLEntity xml, Object e) {
    xml.SetInteresting("Execution Error");

    if (e instanceof Throwable) {
      if (e != null)
      {
        // Falls back to toString when the exception has no message, so the message attribute is
        // always set.
        String s = ((Throwable)e).getMessage();
        if (s != null) {
          xml.AddAttribute("message", s);
        } else {
          xml.AddAttribute("message", e.toString());
        }
        ((Throwable)e).printStackTrace(ApiLog.log);
      }
      xml.SetReturnCode(4);
    } else if (e instanceof String) {
      if (e != null) {
        xml.AddAttribute("message", e);
      }
      xml.SetReturnCode(12);
    } else {
      xml.SetReturnCode(13);
    }
    return xml;
  }
}
