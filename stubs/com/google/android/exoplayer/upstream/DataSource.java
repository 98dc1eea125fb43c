/* Stand-in for ExoPlayer r1's DataSource (see ExoPlayer.java). */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
	void open(Uri uri) throws IOException;

	int read(byte[] buffer, int offset, int readLength) throws IOException;

	void close();
}
