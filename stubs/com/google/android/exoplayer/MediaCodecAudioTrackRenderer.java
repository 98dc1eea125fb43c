/*
 * Stand-in for ExoPlayer r1's audio renderer (see ExoPlayer.java): it keeps the volume message;
 * there is no audio device behind it.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

public class MediaCodecAudioTrackRenderer {
	public static final int MSG_SET_VOLUME = 1;

	final ExtractorSampleSource source;
	float volume = 1;

	public MediaCodecAudioTrackRenderer(ExtractorSampleSource source) {
		this.source = source;
	}

	void handleMessage(int messageType, Object message) {
		if (messageType == MSG_SET_VOLUME) {
			volume = (Float) message;
		}
	}
}
