/*
 * Plays the loopback stream through the widget, the Player service and the notification, and
 * checks each way playback ends or fails. A test taps the widget, and runPlayer creates the
 * service as Android would. The test then drives the main looper with idle, waitFor or
 * idleMainLooper, because the player and metadata threads post their results back to it.
 * playerStopped destroys the service once the app asks for that. Widget.state and the server's
 * counters are read as the outcome.
 */
package ru.mirilia.radiowidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import ru.mirilia.radiowidget.tools.Helper;
import ru.mirilia.radiowidget.tools.IcyMetaData;
import ru.mirilia.radiowidget.tools.IcyStreamMeta;
import ru.mirilia.radiowidget.tools.PlayHelper;

public class PlaybackTest extends AppTestBase {

    /**
     * Taps, runs the service and waits until playback reaches STATE_ON. This is the common start
     * of most tests.
     */
    private Player playing() throws InterruptedException {
        tapWidget();
        Player p = runPlayer();
        waitFor(() -> Widget.state == Player.STATE_ON);
        return p;
    }

    /**
     * Returns the first posted notification, or null when none is shown.
     */
    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().stream().findFirst().orElse(null);
    }

    /**
     * A null active network is how the connectivity shadow reports that the device is offline.
     */
    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void tapPlaysTheStreamWithTheUserAgentAndGoesPendingThenOn() throws Exception {
        playing();
        // distinct collapses repeated broadcasts of the same state, so the list shows the order in
        // which states were reached: pending before on.
        assertEquals(Arrays.asList(Player.STATE_PENDING, Player.STATE_ON), shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Widget.WIDGET_STATE.equals(i.getAction())).map(i -> i.getIntExtra("state", -1))
                .distinct().collect(Collectors.toList()));
        // The server records User-Agent only for requests without Icy metadata, so this value
        // comes from the player's audio request.
        assertEquals(Player.USER_AGENT, server.userAgent);
    }

    @Test
    public void secondTapFadesTheVolumeOutInStepsThenStopsAndGoesOff() throws Exception {
        Player p = playing();
        tapWidget();
        // After 70 ms of the fade the volume must be strictly between 0 and 1 and the service must
        // still be running, which shows the stop is not immediate.
        ShadowLooper.idleMainLooper(70, TimeUnit.MILLISECONDS);
        assertTrue(p.volume > 0 && p.volume < 1);
        assertFalse(playerStopped());
        // Two more seconds of looper time let the fade finish and the stop request be made.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(playerStopped());
        assertEquals(Player.STATE_OFF, Widget.state);
        // Waits until the player library's playback thread has ended, so no thread outlives the
        // test.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ExoPlayer playback")));
    }

    @Test
    public void startAndStopSendHits() throws Exception {
        playing();
        // Destroying the service directly ends the session. Both the start event and the session
        // end must then reach the tracker's log.
        player.destroy();
        player = null;
        waitFor(() -> hits().contains("ea=Start") && hits().contains("sc=end"));
    }

    @Test
    public void nowPlayingNotificationShowsArtistAndSongAndItsTapStops() throws Exception {
        tapWidget();
        waitFor(() -> notification() != null);
        // The server's default title "Artist - Song" is split into the notification's title and
        // text.
        assertEquals("Artist", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent must remove the notification and ask the Player service to
        // stop.
        notification().contentIntent.send();
        idle();
        assertNull(notification());
        assertEquals(Player.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void emptyTitleShowsUnknownArtistAndSong_noneWhenNotificationsAreOff() throws Exception {
        // An empty title parses to an empty artist and song, which the notification replaces with
        // the "unknown" strings.
        server.title = "";
        tapWidget();
        waitFor(() -> notification() != null);
        assertEquals(app.getString(R.string.unknowArtist), notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.unknowSong), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        PlayHelper.stop();

        // notifications is turned off and icySleep is set to 10. Metadata is still requested at
        // least three more times, and no notification appears.
        Helper.getPr().edit().putBoolean("notifications", false).putString("icySleep", "10").commit();
        int before = server.metaRequests.get();
        tapWidget();
        waitFor(() -> server.metaRequests.get() > before + 2);
        assertNull(notification());
    }

    @Test
    public void icyTitleWithoutSeparatorIsTheSongAndAStreamWithoutMetadataIsAnError() throws Exception {
        server.title = "Station jingle";
        // Parses one metadata block directly. /plain sends no icy-metaint header, which popIcyMeta
        // treats as an IOException.
        IcyMetaData meta = new IcyStreamMeta(new URL(server.url("/stream"))).popIcyMeta();
        assertEquals("", meta.getArtist());
        assertEquals("Station jingle", meta.getSong());
        assertThrows(IOException.class, () -> new IcyStreamMeta(new URL(server.url("/plain"))).popIcyMeta());
    }

    @Test
    public void offlineTapToastsOfflineAndShowsError() throws Exception {
        // Outside expert mode, an offline start makes the service show the offline toast, ask to
        // be stopped and leave the widget in error.
        goOffline();
        tapWidget();
        runPlayer();
        assertEquals(app.getString(R.string.offline), ShadowToast.getTextOfLatestToast());
        assertTrue(playerStopped());
        assertEquals(Player.STATE_ERR, Widget.state);
    }

    @Test
    public void expertOfflineWaitsForOnlineThenPlaysOnce_aStopCancelsTheWait() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be restored later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        Helper.getPr().edit().putBoolean("expert", true).commit();
        goOffline();
        tapWidget();
        waitFor(() -> Widget.state == Player.STATE_PENDING);
        app.sendBroadcast(new Intent(PlayHelper.BROADCAST_STOP));
        waitFor(() -> Widget.state == Player.STATE_OFF);

        tapWidget();
        waitFor(() -> Widget.state == Player.STATE_PENDING);
        tapWidget();
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(cm).setActiveNetworkInfo(online);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runPlayer();
        waitFor(() -> Widget.state == Player.STATE_ON);
        Thread.sleep(1100);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void expertWaitThatStaysOfflineTurnsWifiOnThenShowsError() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // fixWifi makes the wait turn Wi-Fi on. onlineWaitSecs of 1 keeps the wait short before it
        // gives up with an error.
        Helper.getPr().edit().putBoolean("expert", true).putBoolean("fixWifi", true)
                .putString("onlineWaitSecs", "1").commit();
        goOffline();
        tapWidget();
        waitFor(() -> Widget.state == Player.STATE_ERR);
        assertTrue(wifi.isWifiEnabled());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void httpErrorAndDeadAddressToastTestFailedAndShowError() throws Exception {
        // Binding port 0 and then closing the socket yields a loopback port with nothing
        // listening, which serves as the dead address.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        for (String url : new String[]{server.url("/missing"), "http://127.0.0.1:" + closed.getLocalPort() + "/"}) {
            setUrl(url);
            // After the first round the state is STATE_ERR, and a tap in that state stops
            // playback, as the audio focus test shows. Resetting the state to off makes each tap a
            // start.
            Widget.state = Player.STATE_OFF;
            tapWidget();
            runPlayer();
            waitFor(this::playerStopped);
            assertEquals(app.getString(R.string.testFailed), ShadowToast.getTextOfLatestToast());
            assertEquals(Player.STATE_ERR, Widget.state);
        }
    }

    @Test
    public void losingAudioFocusStops_deniedFocusShowsErrorAndATapStops() throws Exception {
        playing();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the focus listener the player registered, as the system would on a permanent loss
        // of focus.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(playerStopped());
        assertEquals(Player.STATE_OFF, Widget.state);

        // A refused focus request leaves the widget in error. A tap from that state then fades out
        // and stops the service.
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        tapWidget();
        runPlayer();
        assertEquals(Player.STATE_ERR, Widget.state);
        tapWidget();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(playerStopped());
        assertEquals(Player.STATE_OFF, Widget.state);
    }

    @Test
    public void removingTheWidgetFadesOutAndStops() throws Exception {
        playing();
        // The disabled broadcast is what a widget provider receives when its last instance is
        // removed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, Widget.class));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(playerStopped());
    }
}
