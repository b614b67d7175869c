/*
 * Template for parsers that read from a stream. The final parse opens the stream, hands it to the
 * subclass, closes it, and then calls onParseFinish with the result. A null stream returns null
 * without calling the hook.
 */
package com.fennono.client.parser;

import java.io.IOException;
import java.io.InputStream;

public abstract class InputStreamParser<T> implements Parser<T> {
	public abstract InputStream openInputStream();

	protected abstract T parse(InputStream is);

	@Override
	public final T parse() {
		InputStream is = openInputStream();
		if (is == null) return null;
		T data = parse(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		onParseFinish(data);
		return data;
	}

	public void onParseFinish(T data) {
	}
}
