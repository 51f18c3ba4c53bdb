package transform;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * A keyed option whose key bytes, together with a value, can be written to a
 * {@link MessageDigest}. Options are equal when their keys are equal.
 */
public final class Option {
  /**
   * Shared no-op updater: memory and disk options add nothing to a digest.
   */
  private static final Updater EMPTY_UPDATER =
      new Updater() {
        @Override
        public void update(
            @NonNull byte[] keyBytes, @NonNull Object value, @NonNull MessageDigest messageDigest) {
          // Do nothing.
        }
      };

  private final Object value;
  private final Updater updater;
  private final String key;
  /**
   * Volatile lazy cache. Concurrent first calls may each encode the key, but all produce equal
   * bytes.
   */
  private volatile byte[] keyBytes;

  @NonNull
  public static  Option memory(@NonNull String key, @Nullable Object object) {
    return new Option(key, object, Option.emptyUpdater());
  }

  @NonNull
  public static  Option disk(@NonNull String key) {
    // Disk options carry no default value, so Options.get returns null unless a value was set.
    return new Option(key, null, Option.emptyUpdater());
  }

  @NonNull
  public static  Option of(
      @NonNull String key, @Nullable Object value, @NonNull Updater updater) {
    return new Option(key, value, updater);
  }

  @NonNull
  private static Updater emptyUpdater() {
    return EMPTY_UPDATER;
  }

  private Option(@NonNull String key, @Nullable Object value, @NonNull Updater updater) {
    // The key must be non-empty. Equality and hashing use the key alone, ignoring value and
    // updater.
    this.key = Preconditions.checkNotEmpty(key);
    this.value = value;
    this.updater = Preconditions.checkNotNull(updater);
  }

  /** Returns the key encoded as bytes, computed once and then reused. */
  @NonNull
  private byte[] getKeyBytes() {
    if (keyBytes == null) {
      keyBytes = key.getBytes(Key.CHARSET);
    }

    return keyBytes;
  }

  /** Returns the default value of this option. */
  @Nullable
  public Object getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Option) {
      Option other = (Option) o;
      return key.equals(other.key);
    }
    return false;
  }

  /**
   * Updates the given {@link MessageDigest} with the key bytes of this option and the given
   * value.
   *
   * @param instance The value to digest.
   * @param messageDigest The {@link MessageDigest} to update.
   */
  @SuppressWarnings("unchecked")
  public void update(@NonNull Object instance, @NonNull MessageDigest messageDigest) {
    //noinspection unchecked
    updater.update(getKeyBytes(), instance, messageDigest);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public String toString() {
    return "Option{" + "key='" + key + '\'' + '}';
  }

  /**
   * Updates a {@link MessageDigest} with the key bytes of an option and a value.
   */
  public interface Updater {
    /**
     * Updates the {@link MessageDigest} with the given key bytes and value.
     *
     * @param keyBytes The keyBytes to digest.
     * @param value The given value.
     * @param messageDigest The {@link MessageDigest} to update.
     */
    void update(
        @NonNull byte[] keyBytes, @NonNull Object value, @NonNull MessageDigest messageDigest);
  }
}
