/*
 * Runs a background loop that, once a second, tells every listener in a shared list that playback
 * progressed, until quit() stops it.
 */
package com.prilador.sdk.video;

import java.util.List;

/**
 * Reports progress to the listeners once every interval until quit() is called.
 */
public class VideoProgressThread extends Thread {

    private static final long INTERVAL_MS = 1000;

    private final Player mPlayer;
    /**
     * The loop locks on this list while iterating, so code that adds or removes listeners must
     * lock the same object.
     */
    private final List<VideoPlayerListener> callbacks;
    /**
     * Volatile so that a quit() call from another thread is seen by the loop.
     */
    private volatile boolean running = true;

    public VideoProgressThread(Player player, List<VideoPlayerListener> callbacks) {
        mPlayer = player;
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt, normally from quit(), ends the thread at once with no final
                // progress report.
                return;
            }
            synchronized (callbacks) {
                for (VideoPlayerListener callback : callbacks) {
                    callback.onVideoProgress(mPlayer);
                }
            }
        }
    }

    public void quit() {
        running = false;
        // Interrupting wakes the sleep, so the thread stops without waiting out the interval; the
        // flag ends the loop if the interrupt lands outside the sleep.
        interrupt();
    }
}
