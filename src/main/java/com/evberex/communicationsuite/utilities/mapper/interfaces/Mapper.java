/*
 * Converts a K request into a T; implementations may throw any exception.
 */
package com.evberex.communicationsuite.utilities.mapper.interfaces;

public interface Mapper<T, K> {
    T map(K request) throws Exception;
}
