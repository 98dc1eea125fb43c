/*
 * Checks the app as Android starts it. The Application must be Analytics, with its preferences and
 * tracker set and Helper bound to it. A placed widget draws the image for Widget.state, redraws
 * when an update broadcast arrives and starts the Player service when tapped.
 */
package ru.mirilia.radiowidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.mirilia.radiowidget.tools.Helper;

public class AppTest extends AppTestBase {

    @Test
    public void androidStartsAnalyticsWhichInitsHelperPreferencesAndTracker() {
        assertSame(Analytics.class, app.getClass());
        assertNotNull(Analytics.pr);
        assertNotNull(Analytics.tracker);
        assertSame(app, Helper.getContext());
    }

    @Test
    public void placedWidgetShowsItsStateRedrawsOnUpdateAndTapPlays() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(Widget.class, R.layout.widget11);
        assertEquals(R.drawable.widget_off, image(widgets, id));

        // The static state is set first, so the update broadcast addressed to this widget id
        // redraws it with the pending image.
        Widget.state = Player.STATE_PENDING;
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(Widget.WIDGET_ID_KEY, new int[]{id}));
        idle();
        assertEquals(R.drawable.widget_pending, image(widgets, id));

        widgets.getViewFor(id).findViewById(R.id.imgWidget).performClick();
        idle();
        assertEquals(Player.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Reads the drawable resource the widget's image view was last given, so tests compare
     * resource ids rather than bitmaps.
     */
    private static int image(ShadowAppWidgetManager widgets, int id) {
        ImageView view = widgets.getViewFor(id).findViewById(R.id.imgWidget);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
