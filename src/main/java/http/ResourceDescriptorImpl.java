/*
 * Keeps a resource descriptor that starts as "*" and can be replaced by any non-null path; a null
 * path is rejected with IllegalArgumentException.
 */
package http;

/**
 * Default implementation for a mutable HTTP resource descriptor.
 */
public class ResourceDescriptorImpl extends AbstractHttpMessage implements
  MutableResourceDescriptor {
  private String descriptor = "*";

  public String getDescriptor() {
    return descriptor;
  }

  public void setDescriptor(String path) {
    if (path == null) {
      throw new IllegalArgumentException(
        "http resource descriptor must not be null");
    }

    this.descriptor = path;
  }
}
