/*
 * Application subclass that sets up shared state when the process starts and sends Google
 * Analytics hits. onCreate initializes Helper, keeps its preferences in the static pr, then builds
 * the single static tracker that every static send method uses, so those methods depend on
 * onCreate having run first. Player calls initTracker on each start, which then opens a new
 * session, and calls stopSession on destroy, which closes it.
 */
package ru.mirilia.radiowidget;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import ru.mirilia.radiowidget.tools.Helper;

/**
 * Основной класс приложения. Нужен для отправки статистики
 */
public class Analytics extends Application {
    static Tracker tracker;
    public static SharedPreferences pr;
    static String TAG = "Analytics";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
        Helper.init(this);
        pr = Helper.getPr();
        initTracker();
    }

    /**
     * The first call builds and configures the tracker; any later call, such as the one Player
     * makes at each start, only sends a screen view flagged as a new session.
     */
    public void initTracker() {
        if (tracker != null) {
            tracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
        } else {

            GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
            ga.getLogger().setLogLevel(0);
            tracker = ga.newTracker(R.xml.analytics);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(false);
            tracker.enableExceptionReporting(true);
        }
    }

    public static synchronized void sendException(Exception e, boolean fatal) {
        tracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(e.toString())
                        .setFatal(fatal)
                        .build()
        );
    }

    public static synchronized void sendError(String description, boolean fatal) {
        tracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(description)
                        .setFatal(fatal)
                        .build()
        );
    }


    /**
     * Note the parameter order: label comes before action, so sendAction("Stats", "Player",
     * "Start") gives category Stats, label Player and action Start; the value is always 1.
     */
    public static synchronized void sendAction(String category, String label, String action) {
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(1)
                        .build()
        );
    }

    static synchronized void sendScreenName(String name) {
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public void stopSession() {
        Map<String, String> m = new HitBuilders.ScreenViewBuilder()
                .build();
        // Setting the session-control field to end makes this hit close the session that
        // initTracker opened.
        m.put("&sc", "end");
        tracker.send(m);
    }

}
