/* Stand-in for ExoPlayer r1's DefaultAllocator (see ExoPlayer.java). */
package com.google.android.exoplayer.upstream;

public class DefaultAllocator implements Allocator {
	private final int individualAllocationSize;

	public DefaultAllocator(int individualAllocationSize) {
		this.individualAllocationSize = individualAllocationSize;
	}

	@Override
	public byte[] allocate() {
		// A new array each call; the library pools allocations.
		return new byte[individualAllocationSize];
	}
}
