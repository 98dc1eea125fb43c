/*
 * Background thread that polls ICY metadata from the stream URL held by Helper and shows each
 * artist and song in a notification. run builds the reader, then loops: fetch, publish, then sleep
 * for the icySleep preference, which defaults to 7500 ms. doStop only sets the atomic flag, so the
 * loop ends after the current sleep, up to one full delay later.
 */
package ru.mirilia.radiowidget;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.mirilia.radiowidget.tools.Helper;
import ru.mirilia.radiowidget.tools.IcyMetaData;
import ru.mirilia.radiowidget.tools.IcyStreamMeta;
import ru.mirilia.radiowidget.tools.NotificationHelper;

/**
 * Поток для опроса метаданных в потоке поддерживающем Icy
 */
public class IcyThread extends Thread {
    private String TAG = "IceThread";
    private IcyStreamMeta icy;
    AtomicBoolean stop = new AtomicBoolean(false);


    public void init() throws MalformedURLException {
        URL url = new URL(Helper.getUrl());
        this.icy = new IcyStreamMeta(url);
    }

    @Override
    public void run() {
        // A malformed URL sets the stop flag before the loop, so the loop body never runs with icy
        // unset.
        try {
            init();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            stop.set(true);
        }
        int delay = Integer.valueOf(Helper.getPr().getString("icySleep", "7500"));
        while (!stop.get()) {
            try {
                Helper.logd(TAG, "Iteration");
                pub(icy.popIcyMeta());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An interrupt only cuts this sleep short; the loop goes on until stop is set.
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void doStop() {
        Helper.logd(TAG, "doStop()");
        stop.set(true);
    }

    private void pub(IcyMetaData tags) {
        NotificationHelper notify = NotificationHelper.getInstance(Helper.getContext());
        Helper.logd(TAG, "Artist: " + tags.getArtist() + "\tSong: " + tags.getSong());
        notify.show(tags.getArtist(), tags.getSong());
    }
}
