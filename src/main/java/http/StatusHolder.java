/*
 * Holds a settable status code and reason phrase alongside the inherited headers and content; the
 * reason is null until set.
 */
package http;

public class StatusHolder extends AbstractHttpMessage implements MutableStatusHolder {
  private short statusCode;
  private String reason;
  
  public String getReason() {
    return reason;
  }

  public void setStatusCode(short statusCode) {
    this.statusCode = statusCode;

  }

  public void setReason(String reason) {
    this.reason = reason;
  }
}
