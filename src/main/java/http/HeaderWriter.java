package http;

/**
 * A mutable HTTP message, which can have additional headers added to it.
 */
public interface HeaderWriter extends HttpMessage {

  /**
   * Adds a header to this message; a previous value for this header, if this
   * message already contains this header, will be overwritten. Header names
   * are case insensitive.
   *
   * @param name  The name of the header.
   * @param value The value of the header.
   */
  public void addHeader(String name, String value);
}
