/* Stand-in for ExoPlayer r1's HttpDataSource (see ExoPlayer.java). */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface HttpDataSource extends DataSource {
	class HttpDataSourceException extends IOException {
		public HttpDataSourceException(String message, IOException cause) {
			super(message, cause);
		}
	}
}
