package transform;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

/**
 * A set of {@link Option}s and their values that can be written to a {@link MessageDigest}.
 */
public final class Options implements Key {
  /**
   * Hash-cached map. Options equality and hashCode delegate to it, so two Options match when every
   * option maps to an equal value.
   */
  private final ArrayMap values = new CachedHashCodeArrayMap();

  @SuppressWarnings({"unused", "unchecked"})
  private static  void update(@NonNull Option option, @NonNull Object value,
      @NonNull MessageDigest messageDigest) {
    option.update(value, messageDigest);
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    // Each option writes its key bytes and current value through its own updater. Options with the
    // empty updater add nothing.
    for (int i = 0; i < values.size(); i++) {
      Option option = (Option) values.keyAt(i);
      Object value = values.valueAt(i);
      update(option, value, messageDigest);
    }
  }

  /**
   * Returns the value set for the given {@link Option}, or its default value if none was set.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public  Object get(@NonNull Option option) {
    // containsKey is checked so that an explicitly set null overrides the option's default.
    return values.containsKey(option) ? values.get(option) : option.getValue();
  }

  public void putAll(@NonNull Options other) {
    // Entries from other overwrite matching options already held here.
    values.putAll((androidx.collection.SimpleArrayMap) other.values);
  }

  /**
   * Sets the value for the given {@link Option}.
   **/
  @NonNull
  public  Options set(@NonNull Option option, @Nullable Object value) {
    values.put(option, value);
    return this;
  }
  
  @SuppressWarnings("unchecked")
  public Options remove(Option option) {
	  values.remove(option);
	  return this;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Options) {
      Options other = (Options) o;
      return values.equals(other.values);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return "Options{" + "values=" + values + '}';
  }
}
