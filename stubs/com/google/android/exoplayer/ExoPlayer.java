/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer), which no registry serves: only the
 * members the app calls. Once prepared and set to play, a thread of its own reads the stream over
 * HTTP until stop(); the listeners hear of it on the looper of the thread that created the player.
 * Messages reach their renderer on the player's playback thread, which lives until release().
 * The audio device is a plain stand-in: what is read goes nowhere.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer {
	public static final int STATE_IDLE = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_BUFFERING = 3;
	public static final int STATE_READY = 4;
	public static final int STATE_ENDED = 5;

	public interface Listener {
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onPlayWhenReadyCommitted();

		void onPlayerError(ExoPlaybackException error);
	}

	public static final class Factory {
		public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
			return new ExoPlayer();
		}
	}

	private final Handler handler = new Handler(Looper.myLooper());
	private final HandlerThread playback = new HandlerThread("ExoPlayer playback");
	private final Handler playbackHandler;
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private MediaCodecAudioTrackRenderer renderer;
	private boolean playWhenReady;
	private volatile boolean stopped;
	private Thread loader;

	ExoPlayer() {
		playback.start();
		playbackHandler = new Handler(playback.getLooper());
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void sendMessage(final MediaCodecAudioTrackRenderer target, final int messageType, final Object message) {
		playbackHandler.post(new Runnable() {
			@Override
			public void run() {
				target.handleMessage(messageType, message);
			}
		});
	}

	public void prepare(MediaCodecAudioTrackRenderer renderer) {
		this.renderer = renderer;
		report(STATE_PREPARING);
		load();
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener l : listeners) l.onPlayWhenReadyCommitted();
			}
		});
		load();
	}

	public void stop() {
		stopped = true;
		if (renderer != null) {
			renderer.source.release(); // unblocks the loader's read
		}
		report(STATE_IDLE);
	}

	public void release() {
		if (!stopped) {
			stop();
		}
		playback.quit();
	}

	private void load() {
		if (renderer == null || !playWhenReady || loader != null) {
			return;
		}
		final ExtractorSampleSource source = renderer.source;
		loader = new Thread("ExoPlayer loader") {
			@Override
			public void run() {
				try {
					source.prepare();
					report(STATE_BUFFERING);
					boolean ready = false;
					while (!stopped && source.continueBuffering() >= 0) {
						if (!ready) {
							ready = true;
							report(STATE_READY);
						}
					}
					if (!stopped) {
						report(STATE_ENDED);
					}
				} catch (final IOException e) {
					if (!stopped) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								for (Listener l : listeners) l.onPlayerError(new ExoPlaybackException(e));
							}
						});
					}
				} finally {
					source.release();
				}
			}
		};
		loader.start();
	}

	private void report(final int state) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
			}
		});
	}
}
