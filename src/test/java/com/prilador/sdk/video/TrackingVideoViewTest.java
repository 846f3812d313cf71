/*
 * Tests TrackingVideoView under Robolectric by firing the shadow's prepared, completion and error
 * listeners by hand and recording what reaches a VideoPlayerListener. startPlaying registers a
 * Recorder, fires onPrepared, starts the view and blocks until the background thread reports
 * progress once. Each test therefore begins with playback running and a live progress thread. The
 * tests then check event order, that the progress thread has ended, duplicate listeners and how
 * mute changes the system music volume.
 */
package com.prilador.sdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackingVideoViewTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This exact instance shows up in the recorded strings, which proves the view forwards the
     * caller's object.
     */
    private final Player player = new Player() {
    };
    /**
     * Never prepared or played; only passed as the argument to the shadow's listener callbacks.
     */
    private final MediaPlayer mp = new MediaPlayer();

    /** Records each event as "name:player" and the thread that reported progress. */
    private static class Recorder implements VideoPlayerListener {
        /**
         * Copy-on-write because the progress thread adds entries while the test thread reads the
         * list.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();
        final CountDownLatch progress = new CountDownLatch(1);
        volatile Thread progressThread;

        private void add(String name, Player player) {
            events.add(name + ":" + player);
        }

        public void onVideoPlay(Player player) { add("play", player); }
        public void onVideoPause(Player player) { add("pause", player); }
        public void onVideoResume(Player player) { add("resume", player); }
        public void onVideoComplete(Player player) { add("complete", player); }
        public void onVideoError(Player player) { add("error", player); }

        public void onVideoProgress(Player player) {
            // Only the first progress tick is recorded, so the expected lists don't depend on
            // timing; for example, play, progress, complete stays three entries.
            if (progress.getCount() > 0) {
                add("progress", player);
            }
            // Kept so tests can check the progress thread has stopped after pause, completion or
            // error.
            progressThread = Thread.currentThread();
            progress.countDown();
        }

        void awaitProgress() throws InterruptedException {
            // The ten-second bound keeps a stalled progress thread from hanging the test.
            assertTrue("no progress reported", progress.await(10, TimeUnit.SECONDS));
        }
    }

    private Recorder startPlaying(TrackingVideoView view) throws InterruptedException {
        Recorder recorder = new Recorder();
        view.addCallback(recorder);
        // The shadow never prepares media by itself, so onPrepared is fired directly; this is what
        // produces the play event.
        shadowOf(view).getOnPreparedListener().onPrepared(mp);
        view.start();
        recorder.awaitProgress();
        return recorder;
    }

    @Test
    public void preparedProgressAndCompletionReachListenerInOrder() throws Exception {
        TrackingVideoView view = new TrackingVideoView(context, player);
        Recorder recorder = startPlaying(view);
        shadowOf(view).getOnCompletionListener().onCompletion(mp);

        assertEquals(Arrays.asList("play:" + player, "progress:" + player, "complete:" + player), recorder.events);
        // Checked immediately, so the progress thread must have ended by the time onCompletion
        // returns.
        assertFalse(recorder.progressThread.isAlive());
    }

    @Test
    public void errorReachesListenerAndStopsProgress() throws Exception {
        TrackingVideoView view = new TrackingVideoView(context, player);
        Recorder recorder = startPlaying(view);

        // The view reports the error as handled; index 2 comes after play and the single recorded
        // progress event.
        assertTrue(shadowOf(view).getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals("error:" + player, recorder.events.get(2));
        assertFalse(recorder.progressThread.isAlive());
    }

    @Test
    public void pauseEndsProgressAndResumeIsReported() throws Exception {
        TrackingVideoView view = new TrackingVideoView(context, player);
        Recorder recorder = startPlaying(view);

        view.pause();
        assertFalse(recorder.progressThread.isAlive());
        view.resume();
        assertEquals(Arrays.asList("pause:" + player, "resume:" + player), recorder.events.subList(2, 4));
    }

    @Test
    public void listenerAddedTwiceHearsOnceAndRemovedOneHearsNothing() {
        // The one-argument constructor leaves the player null, so events read play:null.
        TrackingVideoView view = new TrackingVideoView(context);
        Recorder twice = new Recorder();
        Recorder removed = new Recorder();
        view.addCallback(twice);
        view.addCallback(twice);
        view.addCallback(removed);
        view.removeCallback(removed);

        shadowOf(view).getOnPreparedListener().onPrepared(mp);
        // A single entry shows that the second addCallback of the same listener was ignored.
        assertEquals(Arrays.asList("play:null"), twice.events);
        assertTrue(removed.events.isEmpty());
    }

    @Test
    public void muteChangesMusicVolumeOnlyWhenAudioManagerIsOpen() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A nonzero starting volume, so that both muting to 0 and restoring to 7 can be seen.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        TrackingVideoView view = new TrackingVideoView(context, player);

        view.setMute();
        // Without setOpenAudioManager, setMute leaves the system volume alone.
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        view.setOpenAudioManager();
        view.setMute();
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        view.setSysMute();
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        view.setMute();
        view.pause();
        // Pausing while muted also restores the earlier volume.
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * The view keeps its own completion listener and refuses to have it replaced.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void completionListenerCannotBeReplaced() {
        new TrackingVideoView(context).setOnCompletionListener(null);
    }
}
