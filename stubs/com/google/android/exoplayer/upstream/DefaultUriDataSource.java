/*
 * Stand-in for ExoPlayer r1's DefaultUriDataSource (see ExoPlayer.java): http and https only,
 * read with the given user agent.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultUriDataSource implements HttpDataSource {
	private final String userAgent;
	private volatile HttpURLConnection connection;
	private InputStream stream;

	/**
	 * The context is ignored; the library uses it for uris that are not HTTP.
	 */
	public DefaultUriDataSource(Context context, String userAgent) {
		this.userAgent = userAgent;
	}

	@Override
	public void open(Uri uri) throws HttpDataSourceException {
		try {
			connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			connection.setRequestProperty("User-Agent", userAgent);
			int code = connection.getResponseCode();
			// Only 400 and above fail; the library rejects any code outside 200 to 299.
			if (code >= 400) {
				throw new IOException("Response code " + code);
			}
			stream = connection.getInputStream();
		} catch (IOException e) {
			throw new HttpDataSourceException("Unable to open " + uri, e);
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
		try {
			return stream.read(buffer, offset, readLength);
		} catch (IOException e) {
			throw new HttpDataSourceException("Unable to read the stream", e);
		}
	}

	@Override
	public void close() {
		if (connection != null) {
			connection.disconnect();
		}
	}
}
