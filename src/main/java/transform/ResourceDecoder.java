package transform;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

/**
 * An interface for decoding source data into {@link Resource}s.
 */
public interface ResourceDecoder {

  /**
   * Returns {@code true} if this decoder is able to decode the given source.
   *
   * @param source     The data to decode from.
   * @param options    A set of options to apply to this operation.
   * @return {@code true} if the given source can be decoded.
   * @throws java.io.IOException
   */
  boolean handles(@NonNull Object source, @NonNull Options options) throws IOException;

  /**
   * Decodes the given source into a {@link Resource}.
   *
   * @param source     The data to decode from.
   * @param width      The requested width.
   * @param height     The requested height.
   * @param options    A set of options to apply to this operation.
   * @return A {@link Resource} decoded from the given source.
   * @throws java.io.IOException
   */
  @Nullable
  Resource decode(@NonNull Object source,
      int width,
      int height,
      @NonNull Options options)
      throws IOException;
}
