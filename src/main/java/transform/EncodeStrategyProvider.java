package transform;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;

/**
 * A {@link FileEncoder} that also provides the {@link EncodeStrategy} to use.
 */
public interface EncodeStrategyProvider extends FileEncoder {

  /**
   * Returns the {@link EncodeStrategy} for the given options.
   */
  @NonNull
  EncodeStrategy getEncodeStrategy(@NonNull Options options);
}
