/*
 * Runs a fixed, non-empty sequence of transformations, feeding each one's output to the next and
 * returning the last. Its disk cache key is every member's key written into one digest in
 * iteration order. Equality and hash code come from the held collection.
 */
package transform;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * A class for chaining multiple transformations on a {@link Resource}.
 */
public class MultiTransformation implements Transformation {
  private final Collection transformations;

  public MultiTransformation(@NonNull Collection transformations) {
    if (transformations.isEmpty()) {
      throw new IllegalArgumentException(
          "MultiTransformation must contain at least one Transformation");
    }
    this.transformations = transformations;
  }

  @SafeVarargs
  public MultiTransformation(@NonNull Transformation... transformationArgs) {
    if (transformationArgs.length == 0) {
      throw new IllegalArgumentException(
          "MultiTransformation must contain at least one Transformation");
    }
    // The varargs array is wrapped, not copied, and the collection constructor keeps the caller's
    // collection as given.
    transformations = Arrays.asList(transformationArgs);
  }

  @NonNull
  @Override
  public Resource transform(
      @NonNull Context context,
      @NonNull Resource resource,
      int outWidth,
      int outHeight) {
    Resource previous = resource;
    Resource current = null;
    for (Transformation transformation : (Collection<Transformation>) transformations) {
      current = transformation.transform(context, previous, outWidth, outHeight);

      // Intermediate results are recycled once the next step has consumed them, but the caller's
      // input and any result a step returned unchanged are never recycled. For input R with steps
      // giving A and then B, A is recycled after the second step.
      if (previous != null && !previous.equals(resource) && !previous.equals(current)) {
        previous.recycle();
      }

      previous = current;
    }

    return previous;
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    for (Transformation transformation : (Collection<Transformation>) transformations) {
      transformation.updateDiskCacheKey(messageDigest);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof MultiTransformation) {
      MultiTransformation other = (MultiTransformation) o;
      return transformations.equals(other.transformations);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return transformations.hashCode();
  }
}
