package http;

/**
 * A mutable HTTP resource descriptor.
 */
public interface MutableResourceDescriptor extends HeaderWriter, ResourceDescriptor {

  /**
   * Set the resource descriptor on this request.
   *
   * @param path A resource path, or <code>*</code>.
   */
  void setDescriptor(String path);
}
