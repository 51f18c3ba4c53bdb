package app.request.mapper;

import coil.request.i_2;

/**
 * Maps data of type {@code T} into a new type.
 */
public interface Mapper<T, V> {

    /** Convert [data] to a new type [V]. */
    V map(T data, i_2 options);
}
