package ru.mirilia.radiowidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import ru.mirilia.radiowidget.tools.Helper;

/**
 * The start: Android's part, played by Robolectric. Android creates Analytics from the manifest,
 * the widget is placed and tapped, the Player service plays the stream at the URL given on the
 * command line (-Dradiowidget.url) for a few seconds, then a second tap stops it. Prints what a user would see.
 * Not a test: it asserts nothing, and the test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String[] STATES = {"on", "off", "pending", "error"};
    private String shown = "";
    private int states;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Helper.getPr().edit().putString("url", System.getProperty("radiowidget.url")).commit();
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget.class, R.layout.widget11);
        show(app, "widget placed", 0);

        app.sendBroadcast(new Intent(Widget.WIDGET_CLICK));
        show(app, "tap", 0);
        ServiceController<Player> player = Robolectric.buildService(Player.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            show(app, "playing", 100);
        }

        app.sendBroadcast(new Intent(Widget.WIDGET_CLICK));
        for (int i = 0; i < 20; i++) {
            show(app, "second tap", 100);
        }
        if (shadowOf(app).getNextStoppedService() != null) {
            player.destroy();
        }
        show(app, "stopped", 0);
    }

    /** Runs the main looper for the given time, then prints what changed: widget states, toast, notification. */
    private void show(Context app, String when, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        List<Intent> broadcasts = shadowOf((Application) app).getBroadcastIntents();
        for (; states < broadcasts.size(); states++) {
            if (Widget.WIDGET_STATE.equals(broadcasts.get(states).getAction())) {
                System.out.println(when + ": widget " + STATES[broadcasts.get(states).getIntExtra("state", 0)]);
            }
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().stream().findFirst().orElse(null);
        String now = "toast: " + ShadowToast.getTextOfLatestToast() + "; notification: " + (n == null ? "none"
                : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (!now.equals(shown)) {
            System.out.println(when + ": " + now);
            shown = now;
        }
    }
}
