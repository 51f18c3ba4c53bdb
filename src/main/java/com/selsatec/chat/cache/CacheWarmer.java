/*
 * Exposes a static warmUp() entry point whose body does nothing.
 */
package com.selsatec.chat.cache;

public abstract class CacheWarmer {

    public static void warmUp() {
    }
}
