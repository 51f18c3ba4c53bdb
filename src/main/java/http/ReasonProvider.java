package http;

/**
 * Read side of the reason phrase; MutableStatusHolder adds the setters.
 */
public interface ReasonProvider extends HttpMessage {

  /**
   * Return response reason
   *
   * @return Reason
   */
  public String getReason();
}
