package http;

/**
 * A mutable holder of an HTTP response status.
 */
public interface MutableStatusHolder extends HeaderWriter, ReasonProvider {

  /**
   * Sets the status code for the HTTP response.
   *
   * @param statusCode The status code.
   */
  public void setStatusCode(short statusCode);

  /**
   * Allows setting of the reason phrase for the HTTP response.
   *
   * @param reason The reason phrase.
   */
  public void setReason(String reason);
}
