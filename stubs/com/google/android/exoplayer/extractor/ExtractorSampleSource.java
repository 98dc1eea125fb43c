/*
 * Stand-in for ExoPlayer r1's ExtractorSampleSource (see ExoPlayer.java): reads its uri from the
 * data source in allocator-sized pieces; nothing is extracted from them.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public class ExtractorSampleSource {
	private final Uri uri;
	private final DataSource dataSource;
	private final Allocator allocator;
	private byte[] buffer;

	public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
		this.uri = uri;
		this.dataSource = dataSource;
		this.allocator = allocator;
	}

	public void prepare() throws IOException {
		buffer = allocator.allocate();
		dataSource.open(uri);
	}

	/** Reads the next piece; -1 at the end of the stream. */
	public int continueBuffering() throws IOException {
		return dataSource.read(buffer, 0, buffer.length);
	}

	public void release() {
		dataSource.close();
	}
}
