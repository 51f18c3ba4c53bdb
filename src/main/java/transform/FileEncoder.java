package transform;

import java.io.File;

/**
 * An interface for writing data to a {@link File}.
 */
public interface FileEncoder {
  /**
   * The boolean reports whether writing the data to the file succeeded.
   */
  boolean encode(Object data, File file, Options options);
}
