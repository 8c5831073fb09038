/*
 * Builds an application/x-www-form-urlencoded body one field at a time and writes it to a
 * connection's output stream as UTF-8.
 */
package com.ixvilin.net.internet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The fields of a POST, sent as an url-encoded form body.
 */
public class HttpFields {
	private StringBuilder body = new StringBuilder();

	public void addParam(String name, String value) {
		if (body.length() > 0)
			body.append('&');
		// An & goes before every field but the first; a null value is sent as empty, so the name
		// is still sent.
		body.append(ApiResponse.urlEncode(name)).append('=').append(ApiResponse.urlEncode(value == null ? "" : value));
	}

	@Override
	public String toString() {
		return body.toString();
	}

	/**
	 * Writes the body and closes the stream, since the caller neither flushes nor closes it.
	 */
	public void writeToOutputStream(OutputStream os) throws IOException {
		os.write(body.toString().getBytes("UTF-8"));
		os.close();
	}
}
