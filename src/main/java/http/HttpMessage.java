package http;

import java.util.Iterator;

/**
 * An HTTP message, which can be populated with headers.
 */
public interface HttpMessage {

  /**
   * Determines if this message contains a given header name or not. Header
   * names are case insensitive.
   *
   * @param name The name of the header.
   * @return True if contains a header with the given name, false otherwise.
   */
  boolean containsHeader(String name);

  /**
   * Returns a set view of all of the header names in this message.
   *
   * @return An iterator over the set of contained header names.
   */
  Iterator headerNames();

  /**
   * Returns the content of the HTTP message.
   *
   * @return The content of the HTTP message.
   */
  byte[] getContent();

  /**
   * Returns the value for a given header. Header names are case insensitive.
   *
   * @param name The name of the header.
   * @return The value of the header.
   */
  String getHeader(String name);
}
