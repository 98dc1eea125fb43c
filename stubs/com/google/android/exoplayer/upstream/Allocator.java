/* Stand-in for ExoPlayer r1's Allocator (see ExoPlayer.java). */
package com.google.android.exoplayer.upstream;

public interface Allocator {
	byte[] allocate();
}
