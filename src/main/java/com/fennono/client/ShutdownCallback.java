/*
 * Declares an empty type with no methods.
 */
package com.fennono.client;

public interface ShutdownCallback {
}
