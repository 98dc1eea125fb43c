package ru.mirilia.radiowidget;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import ru.mirilia.radiowidget.tools.Helper;
import ru.mirilia.radiowidget.tools.NotificationHelper;
import ru.mirilia.radiowidget.tools.PlayHelper;

/** The app as Android starts it (Robolectric), a stream on loopback, and the app's statics reset between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected StreamServer server;
    protected ServiceController<Player> player;

    @Before
    public void startApp() throws Exception {
        ReflectionHelpers.setStaticField(Helper.class, "pr", null);
        ReflectionHelpers.setStaticField(NotificationHelper.class, "mNotificationHelper", null);
        Widget.state = Player.STATE_OFF;
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        app = RuntimeEnvironment.getApplication();
        Helper.init(app);
        server = new StreamServer();
        setUrl(server.url("/stream"));
    }

    @After
    public void stopAll() {
        PlayHelper.stop();
        if (player != null) {
            player.destroy();
        }
        server.stop();
    }

    protected static void setUrl(String url) {
        Helper.getPr().edit().putString("url", url).commit();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background threads post to it. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
            idle();
        }
        fail("timed out");
    }

    protected void tapWidget() {
        app.sendBroadcast(new Intent(Widget.WIDGET_CLICK));
        idle();
    }

    /** Android's part: runs the Player service that the app asked to start. */
    protected Player runPlayer() {
        Intent started = shadowOf(app).getNextStartedService();
        player = Robolectric.buildService(Player.class, started).create().startCommand(0, 1);
        idle();
        return player.get();
    }

    /** Android's part: destroys the Player service once the app has asked to stop it. */
    protected boolean playerStopped() {
        if (shadowOf(app).getNextStoppedService() == null) {
            return false;
        }
        player.destroy();
        player = null;
        idle();
        return true;
    }

    /** Opens the settings screen as Android would, with the intent that started it (null: the launcher). */
    protected PrefActivity.PrefsFragment openSettings(Intent intent) {
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
        idle();
        return (PrefActivity.PrefsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A tap on a preference, as its screen hands it on. */
    protected static void click(PrefActivity.PrefsFragment settings, String key) {
        ReflectionHelpers.callInstanceMethod(Preference.class, settings.findPreference(key), "performClick",
                ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
        idle();
    }

    /** What Google Analytics logs of the hits the tracker was asked to deliver. */
    protected static String hits() {
        return ShadowLog.getLogsForTag("GAv4").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }
}
