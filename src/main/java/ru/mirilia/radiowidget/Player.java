/*
 * Android service that plays the configured stream URL through an ExoPlayer with a single audio
 * renderer and reports its state through PlayHelper.sendStatus. onStartCommand checks
 * connectivity, loads buffer and volume settings, builds the player and registers playControlRecv;
 * ExoPlayer callbacks then map playback states to STATE_ON or STATE_PENDING. Stopping goes through
 * the static fadeAndDestroy(Context), which broadcasts CMD_FADE to that receiver; the receiver
 * lowers the volume in 70 ms steps on a Handler and finally calls PlayHelper.stop(). onDestroy
 * releases the player, audio focus, wake lock and receiver, then reports STATE_OFF, or STATE_ERR
 * when the error flag was set.
 */
package ru.mirilia.radiowidget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;

import ru.mirilia.radiowidget.tools.Helper;
import ru.mirilia.radiowidget.tools.PlayHelper;

/**
 * Используется ExoPlayer
 */


public class Player extends Service implements AudioManager.OnAudioFocusChangeListener, ExoPlayer.Listener {
    private static String TAG = "Player";
    public static Intent intent;

    public static String BROADCAST_CLICK = "ru.mirilia.radiowidget.click";
    public static String BROADCAST_RADIOCONTROL = "ru.mirilia.radiowidget.playcontrol";

    public static final int CMD_FADE = 4;

    public static final String USER_AGENT = "ru.mirilia.radiowidget";

    /**
     * Status codes passed to PlayHelper.sendStatus; PrefActivity's status receiver compares the
     * state extra against STATE_ERR and STATE_ON.
     */
    public static final int STATE_ON = 0;
    public static final int STATE_OFF = 1;
    public static final int STATE_PENDING = 2;
    public static final int STATE_ERR = 3;

    final int numRenderers = 1;

    ExoPlayer exoPlayer;
    AudioManager am;

    /**
     * Playback gain derived from the stored percentage, 1.0 for the default of 100; the fade
     * lowers this field in place, so it does not return to the stored level afterwards.
     */
    float volume;
    int minBufSize, maxBufSize;
    private PowerManager.WakeLock wakeLock;
    MediaCodecAudioTrackRenderer audioRenderer;
    boolean error = false;

    int BUFFER_SEGMENT_SIZE;
    int BUFFER_SEGMENT_COUNT;
    Handler handlerFade;

    private void loadProps() {
        SharedPreferences pr = Helper.getPr();
        minBufSize = Integer.valueOf(pr.getString("minBufSize", "1000"));
        maxBufSize = Integer.valueOf(pr.getString("maxBufSize", "10000"));
        BUFFER_SEGMENT_SIZE = Integer.valueOf(pr.getString("BUFFER_SEGMENT_SIZE", "65536"));
        BUFFER_SEGMENT_COUNT = Integer.valueOf(pr.getString("BUFFER_SEGMENT_COUNT", "25"));
        // Dividing after the value is already a float keeps the fraction: a stored 50 becomes 0.5,
        // not the 0 that integer division would give.
        volume = pr.getInt("volume", 100);
        volume = volume / 100;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        Helper.init(this.getApplicationContext());
        initAnalytics();
        // Offline path: a toast, the error flag so that onDestroy reports STATE_ERR, and
        // PlayHelper.stop(), without building a player or registering the receiver; cleanUp copes
        // with both being absent.
        if (!Helper.isOnline()) {
            Toast.makeText(this.getApplicationContext(), R.string.offline, Toast.LENGTH_LONG).show();
            error = true;
            PlayHelper.stop();
        } else {
            am = (AudioManager) this.getApplication().getSystemService(Context.AUDIO_SERVICE);
            loadProps();
            initPlayer();
            registerReceiver(playControlRecv, new IntentFilter(BROADCAST_RADIOCONTROL));
            Analytics.sendAction("Stats", "Player", "Start");
        }
        return super.onStartCommand(intent, flags, startId);
    }


    // ExoPlayer
    private void initPlayer() {
        // Guards against building a second player when the service receives another start command.
        if (exoPlayer != null) {
            Log.w(TAG, "initPlayer() is already inited");
            return;
        }
        int result = am.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        // Without granted focus no player is created, and only STATE_ERR is reported.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "AUDIOFOCUS_REQUEST_GRANTED is not granted");
            PlayHelper.sendStatus(Player.STATE_ERR);
        } else {
            try {
                exoPlayer = ExoPlayer.Factory.newInstance(numRenderers, minBufSize, maxBufSize);

                String url = Helper.getUrl();

                Uri uri = Uri.parse(url);
                Log.i(TAG, "Going to open " + url);
                Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
                DataSource dataSource = new DefaultUriDataSource(this.getApplicationContext(), USER_AGENT);

                // The sample source's total buffer is the segment count times the segment size:
                // with the defaults, 25 * 65536 = 1,638,400 bytes.
                ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                        uri, dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
                audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);

                exoPlayer.addListener(this);
                // Volume is sent before prepare so playback starts at the stored level.
                exoPlayer.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
                exoPlayer.prepare(audioRenderer);
                exoPlayer.setPlayWhenReady(true);
                // The partial wake lock keeps the CPU running so the stream continues with the
                // screen off; cleanUp releases it.
                wakeLock(true);

            } catch (Exception e) {
                e.printStackTrace();
                PlayHelper.sendStatus(Player.STATE_ERR);
            }
        }
    }

    //плавно затихаем и закрываемся
    private void fadeAndDestroy() {
        // Reports STATE_PENDING first so listeners show a transitional state during the fade; the
        // first volume step runs after 70 ms.
        PlayHelper.sendStatus(Player.STATE_PENDING);
        handlerFade = new Handler(reduceVolume);
        handlerFade.sendMessageDelayed(new Message(), 70);
    }

    // управление вэйклоком
    void wakeLock(boolean set) {
        // The lock is created lazily once and then reused; the isHeld checks keep it acquired at
        // most once, so a single release frees it.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, USER_AGENT);
        }
        if (set) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            Helper.logd(TAG, "wakeLock is set");
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            Helper.logd(TAG, "wakeLock is unset");
        }
    }

    // хендлер для плавного затихания
    Handler.Callback reduceVolume = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each message lowers the volume by 0.1 and schedules the next step 70 ms later; from
            // 1.0 this takes about ten steps, roughly 0.7 s, before PlayHelper.stop() is called. A
            // null player skips the fade and stops at once.
            if (volume > 0 && exoPlayer != null) {
                volume = volume - 0.1f;
                exoPlayer.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
                handlerFade.sendMessageDelayed(new Message(), 70);
            } else {
                // destroy
                PlayHelper.stop();
            }
            return false;
        }
    };

    //Очистка приемника и вэйклока
    private void cleanUp() {
        wakeLock(false);
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
        }
        if (am != null) {
            am.abandonAudioFocus(this);
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, as on the offline path, so that case is ignored.
        try {
            unregisterReceiver(playControlRecv);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        cleanUp();
        // The error flag, set on the offline path or by onPlayerError, decides whether listeners
        // see a failure or a normal stop; the analytics session opened at start is then closed.
        PlayHelper.sendStatus(error ? Player.STATE_ERR : Player.STATE_OFF);
        ((Analytics) this.getApplicationContext()).stopSession();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind(Intent intent)");
        return null;
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Regaining focus restores the stored volume after a duck.
            case AudioManager.AUDIOFOCUS_GAIN:
                Helper.logd(TAG, "AUDIOFOCUS_GAIN in Listener");
                if (exoPlayer != null) exoPlayer.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Helper.logd(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if (exoPlayer == null) return;
                // Ducking plays at a quarter of the stored gain, so 0.8 becomes 0.2.
                exoPlayer.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 0.25f * volume);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Helper.logd(TAG, "AUDIOFOCUS_LOSS in Listener");
                // Permanent loss gives up focus and stops playback; transient loss below is only
                // logged, so playback keeps going.
                am.abandonAudioFocus(this);
                PlayHelper.stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Helper.logd(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                break;
        }
    }

    // Ловим команду из широковещательного сообщения
    BroadcastReceiver playControlRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BROADCAST_RADIOCONTROL)) {
                // A missing cmd extra reads as 0, which matches no case and is ignored.
                int cmd = intent.getIntExtra("cmd", 0);
                switch (cmd) {
                    case CMD_FADE:
                        Helper.logd(TAG, "playControlRecv CMD_FADE");
                        fadeAndDestroy();
                        break;
                }
            }
        }
    };

    //Обработка статусов для ExoPlayer
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Maps ExoPlayer states to service states: buffering and preparing report STATE_PENDING,
        // ready reports STATE_ON, and idle is only logged.
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                Helper.logd(TAG, "STATE_BUFFERING");
                PlayHelper.sendStatus(Player.STATE_PENDING);
                break;
            case ExoPlayer.STATE_READY:
                Helper.logd(TAG, "STATE_READY");
                PlayHelper.sendStatus(Player.STATE_ON);
                break;
            case ExoPlayer.STATE_IDLE:
                Helper.logd(TAG, "STATE_IDLE");
                break;
            case ExoPlayer.STATE_PREPARING:
                Helper.logd(TAG, "STATE_PREPARING");
                PlayHelper.sendStatus(Player.STATE_PENDING);
                break;
        }
    }


    @Override
    public void onPlayWhenReadyCommitted() {
        return;
    }


    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Helper.logd(TAG, "onPlayerError");
        // Setting error makes onDestroy report STATE_ERR; HTTP failures get the generic
        // test-failed message, and anything else shows the exception's own message.
        this.error = true;
        if (error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
            Toast.makeText(this.getApplicationContext(), R.string.testFailed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this.getApplicationContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
        PlayHelper.stop();
    }

    public static void fadeAndDestroy(Context c) {
        Helper.logd(TAG, "fadeAndDestroy()");
        // Sent as a broadcast rather than through a binding, since onBind returns null; it has an
        // effect only while a running service has playControlRecv registered.
        Intent mIntent = new Intent(Player.BROADCAST_RADIOCONTROL);
        mIntent.putExtra("cmd", Player.CMD_FADE);
        c.sendBroadcast(mIntent);
    }

    private void initAnalytics() {
        // The cast relies on the application class being Analytics; each start re-runs
        // initTracker, which opens a new analytics session once the tracker exists.
        Helper.logd(TAG, "initAnalytics()");
        ((Analytics) this.getApplicationContext()).initTracker();
    }
}
