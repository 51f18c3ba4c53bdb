package app.request.mapper;

import coil.request.Options;

/**
 * Maps data of type {@code T} into a new type.
 */
public interface Mapper<T, V> {

    /** Convert [data] to a new type [V]. */
    V map(T data, Options options);
}
