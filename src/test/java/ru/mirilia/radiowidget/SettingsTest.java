/*
 * Opens the settings screen as Android would and checks what each preference does. The checks
 * cover the URL summary, picking or editing a station, and the URL test with its button disabled
 * while it runs. They also cover the volume slider that sets the player's start volume, the
 * feedback chooser, and playlist files opened with a view intent and read by PlayListParser.
 */
package ru.mirilia.radiowidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import ru.mirilia.radiowidget.PrefActivity.PrefsFragment;
import ru.mirilia.radiowidget.tools.Helper;
import ru.mirilia.radiowidget.tools.PlayListParser;

public class SettingsTest extends AppTestBase {

    /**
     * Writes the text to a file in the app's cache and returns its file Uri, so PlayListParser can
     * open it through the content resolver.
     */
    private Uri playlist(String name, String text) throws IOException {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return Uri.fromFile(file);
    }

    /**
     * Clicks a button of the newest dialog, then runs the looper so the button's handler has
     * finished before the test checks.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void screenShowsItsSectionsTheUrlAsSummaryAndTheVersion() {
        PrefsFragment settings = openSettings(null);
        // Outside expert mode the notifications and purchase entries are enabled and the
        // online-wait entry is not.
        assertTrue(settings.findPreference("notifications").isEnabled());
        assertTrue(settings.findPreference("buyExpert").isEnabled());
        assertFalse(settings.findPreference("onlineWait").isEnabled());
        assertEquals(server.url("/stream"), settings.findPreference("url").getSummary());
        assertEquals("Version 1.0", settings.findPreference("version").getTitle());
    }

    @Test
    public void pickedStationBecomesTheUrl() {
        PrefsFragment settings = openSettings(null);
        click(settings, "stations");
        // Choosing item 1 must store index 1 of the stationUrls array as the URL and show it as
        // the summary.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        String station = app.getResources().getStringArray(R.array.stationUrls)[1];
        assertEquals(station, Helper.getUrl());
        assertEquals(station, settings.findPreference("url").getSummary());
    }

    @Test
    public void editedUrlBecomesTheSummary() {
        PrefsFragment settings = openSettings(null);
        click(settings, "url");
        ((EditTextPreference) settings.findPreference("url")).getEditText().setText(server.url("/edited"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(server.url("/edited"), settings.findPreference("url").getSummary());
        assertEquals(server.url("/edited"), Helper.getUrl());
    }

    @Test
    public void testUrlToastsSuccessThenFadesOutAndEnablesTheButtonAgain() throws Exception {
        PrefsFragment settings = openSettings(null);
        click(settings, "urlTest");
        // The button is disabled as soon as the test is requested.
        assertFalse(settings.findPreference("urlTest").isEnabled());
        // The test runs through the Player service. After the success toast, six seconds of looper
        // time let it fade out and stop, and only then is the button enabled again.
        runPlayer();
        waitFor(() -> app.getString(R.string.testSuccess).equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(playerStopped());
        assertTrue(settings.findPreference("urlTest").isEnabled());
    }

    @Test
    public void failedTestUrlToastsAndEnablesTheButtonAgain() throws Exception {
        // A 404 answer fails the test: the failure toast appears and the button is enabled again.
        setUrl(server.url("/missing"));
        PrefsFragment settings = openSettings(null);
        click(settings, "urlTest");
        runPlayer();
        waitFor(this::playerStopped);
        assertEquals(app.getString(R.string.testFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.findPreference("urlTest").isEnabled());
    }

    @Test
    public void volumeSliderIsStoredAndIsThePlayersStartVolume() {
        PrefsFragment settings = openSettings(null);
        // Builds the slider through the preference's own view. Its second child is the SeekBar,
        // which reads 100 when nothing is stored.
        ViewGroup view = (ViewGroup) settings.findPreference("volume").getView(null, new FrameLayout(app));
        SeekBar bar = (SeekBar) view.getChildAt(1);
        assertEquals(100, bar.getProgress());
        // Moving the slider to 40 stores 40, and a new Player service then starts at 40 / 100 =
        // 0.4 volume.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
        assertEquals(40, Helper.getPr().getInt("volume", 100));
        player = Robolectric.buildService(Player.class).create().startCommand(0, 1);
        assertEquals(0.4f, player.get().volume, 0.001f);
    }

    @Test
    public void sendFeedbackOpensAChooserWithTheMail() {
        // The feedback entry starts a chooser whose wrapped intent carries the feedback address.
        click(openSettings(null), "sendEmail");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void openedPlaylistOffersItsUrlAndYesStoresIt() throws Exception {
        // A .pls file whose File1 points at /pls. Opening settings with it brings up a dialog
        // offering that URL.
        Uri pls = playlist("radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + server.url("/pls") + "\nTitle1=Radio\n");
        PrefsFragment settings = openSettings(new Intent(Intent.ACTION_VIEW, pls));
        // Yes stores the URL, updates the summary, shows the done toast and sends an Import URL
        // hit.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(server.url("/pls"), Helper.getUrl());
        assertEquals(server.url("/pls"), settings.findPreference("url").getSummary());
        assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        waitFor(() -> hits().contains("ea=Import URL"));
    }

    @Test
    public void playlistNoLeavesTheUrlAndAnUnreadableFileToasts() throws Exception {
        openSettings(new Intent(Intent.ACTION_VIEW, playlist("radio.m3u", "#EXTM3U\nhttp://127.0.0.1:1/m3u\n")));
        // No leaves the stored URL at the server's /stream. A file that does not exist is reported
        // by a toast that names it.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(server.url("/stream"), Helper.getUrl());

        openSettings(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(app.getCacheDir(), "gone.pls"))));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("gone.pls"));
    }

    @Test
    public void m3uGivesItsFirstUrlLineAndAPlaylistWithoutOneIsAnError() throws Exception {
        // The #EXTM3U and #EXTINF lines and the blank line are skipped, and the first address wins
        // over the second.
        assertEquals("http://radio/m3u",
                PlayListParser.parse(playlist("radio.m3u", "#EXTM3U\n\n#EXTINF:-1,Radio\nhttp://radio/m3u\nhttp://radio/2\n")));
        // A [playlist] section with no File1 line yields no address, so parse throws.
        Uri empty = playlist("empty.pls", "[playlist]\nNumberOfEntries=0\nVersion=2\n");
        assertThrows(IOException.class, () -> PlayListParser.parse(empty));
    }
}
