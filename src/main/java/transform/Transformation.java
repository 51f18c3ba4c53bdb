package transform;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

/**
 * A transformation applied to a {@link Resource}.
 */
public interface Transformation extends Key {

  /**
   * Returns a {@link Resource} containing the transformed data of the given {@link Resource}.
   *
   * @param context      A {@link Context}.
   * @param resource     The {@link Resource} to transform.
   * @param outWidth     The requested width of the transformed {@link Resource}.
   * @param outHeight    The requested height of the transformed {@link Resource}.
   */
  @NonNull
  Resource transform(@NonNull Context context, @NonNull Resource resource,
      int outWidth, int outHeight);
}
