package http;

/**
 * A HTTP resource descriptor, used to describe a resource.
 */
public interface ResourceDescriptor extends HttpMessage {

  /**
   * Returns the HTTP resource descriptor, which may be <code>*</code>.
   *
   * @return the resource descriptor.
   */
  String getDescriptor();
}
