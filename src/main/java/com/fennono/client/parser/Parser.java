/*
 * Contract for a no-argument source of parsed data. The implementations here return null on
 * failure.
 */
package com.fennono.client.parser;

public interface Parser<T> {
	public T parse();
}
