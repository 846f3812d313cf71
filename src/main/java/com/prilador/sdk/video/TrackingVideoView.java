/*
 * Wraps VideoView so that playback transitions reach registered VideoPlayerListener callbacks,
 * each given mPlayer. A small PLAYING/PAUSED/STOPPED state decides whether start() launches a
 * VideoProgressThread or reports a resume. Preparation, completion and error events from the
 * MediaPlayer all feed the same callback list. Stop, completion and error all pass through onStop,
 * which quits and joins the progress thread. The music-stream volume is read at construction:
 * setMute or setSysMute choose the level that resume re-applies, and pause and stop put back the
 * level that was read, but no volume changes until setOpenAudioManager has been called.
 */
package com.prilador.sdk.video;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.prilador.sdk.utils.SDKLog;

import java.util.ArrayList;
import java.util.List;

public class TrackingVideoView extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private enum PlaybackState {
        STOPPED,
        PAUSED,
        PLAYING,
    }
    /**
     * Music-stream volume read once in init; pause, onStop and onCompletion write it back.
     */
    private int sysAudio = 0;
    /**
     * Level re-applied by resume: starts equal to sysAudio and becomes 0 after setMute.
     */
    private int defAudio = 0;
    private AudioManager audioManager;
    /**
     * Gate for setAudio; while false, every volume change in this class is skipped.
     */
    private boolean openAudioManager = false;
    /**
     * Listeners told of every playback event; adds and removes lock on the list, and the same list
     * object is handed to each progress thread.
     */
    private final List<VideoPlayerListener> callbacks = new ArrayList<VideoPlayerListener>(1);
    private Player mPlayer;
    private PlaybackState state = PlaybackState.STOPPED;
    private VideoProgressThread progressThread;
    /**
     * Makes resume use the volume read at construction instead of a muted level, and applies it at
     * once if the gate is open.
     */
    public void  setSysMute(){
        defAudio=sysAudio;
        setAudio(defAudio);
    }
    public void  setOpenAudioManager(){

        openAudioManager=true;
    }
    public TrackingVideoView(Context context) {
        super(context);
        init(null);
    }

    public TrackingVideoView(Context context, Player player) {
        super(context);
        init(player);
    }

    private void init(Player player) {
        // Installed through super because this class's own setOnCompletionListener throws, so
        // completion and errors reach onCompletion and onError here.
        super.setOnCompletionListener(this);
        super.setOnErrorListener(this);
        mPlayer = player;

        /* 获取AudioManager引用 */
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        sysAudio = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        defAudio = sysAudio;

        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Fires onVideoPlay once the media is prepared, before the first frame is
                // rendered.
                for (VideoPlayerListener callback : callbacks) {
                    callback.onVideoPlay(mPlayer);
                }
                // A failure while installing the info listener is only logged; the play callbacks
                // above have already run either way.
                try{
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {

                            // Only the first rendered frame is marked as handled by returning
                            // true; every other info code returns false.
                            if(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                                // A background set on the view stops covering the video once
                                // the first frame renders.
                                setBackgroundColor(Color.TRANSPARENT);
                                SDKLog.e("info", "mp.setoninfo-true:");
                                return true;
                            }
                            SDKLog.e("info", "mp.setoninfo-false:");
                            return false;
                        }
                    });
                }catch (Throwable ex){
                    SDKLog.e("info", "mp.setoninfo-err:"+ex.getMessage());
                }

            }
        });
    }
    /**
     * FLAG_PLAY_SOUND makes the system play its feedback sound when the volume is set.
     */
    private void setAudio(int volume){
        if(openAudioManager){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
        }
    }
    /* 设置成静音模式 */
    public  void  setMute()
    {
        defAudio=0;
        setAudio(defAudio);
    }
    @Override
    public void start() {
        super.start();
        // The previous state picks the action: from STOPPED a new progress thread starts, from
        // PAUSED the callbacks hear a resume, and a repeated start while PLAYING does nothing
        // beyond super.start.
        final PlaybackState prevState = state;
        state = PlaybackState.PLAYING;
        switch (prevState) {
            case STOPPED:
                progressThread = new VideoProgressThread(mPlayer, callbacks);
                progressThread.start();
                break;
            case PAUSED:
                for (VideoPlayerListener callback : callbacks) {
                    callback.onVideoResume(mPlayer);
                }
                break;
        }
    }

    @Override
    public void pause() {
        super.pause();
        state = PlaybackState.PAUSED;
        setAudio(sysAudio);
        for (VideoPlayerListener callback : callbacks) {
            callback.onVideoPause(mPlayer);
        }
        // Passing through onStop joins the progress thread and leaves state as STOPPED rather than
        // PAUSED, so a later start() creates a fresh thread instead of reporting a resume.
        stopPlayback();
    }
    @Override
    public void resume() {
        super.resume();
        setAudio(defAudio);
        for (VideoPlayerListener callback : callbacks) {
            callback.onVideoResume(mPlayer);
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        onStop(null);
    }

    private void onStop(MediaPlayer mp) {
        // Volume is restored before the early return, so even a repeated stop puts the level read
        // at construction back.
        setAudio(sysAudio);
        if (state == PlaybackState.STOPPED) {
            return;
        }
        state = PlaybackState.STOPPED;
        // join blocks the caller until the progress thread exits; an interrupt during the wait is
        // rethrown unchecked before the reference is cleared.
        final VideoProgressThread progressThread = this.progressThread;
        if (progressThread != null) {
            progressThread.quit();
            try {
                progressThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            this.progressThread = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onStop(mp);
        setAudio(sysAudio);
        for (VideoPlayerListener callback : callbacks) {
            callback.onVideoComplete(mPlayer);
        }
    }

    /**
     * Callbacks hear the error before the progress thread stops; returning true tells VideoView
     * the error was handled, so it shows no error dialog of its own.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        for (VideoPlayerListener callback : callbacks) {
            callback.onVideoError(mPlayer);
        }
        onStop(mp);
        return true;
    }

    public void addCallback(VideoPlayerListener callback) {
        //A callback is only added once, so it is not called multiple times.
        if (callbacks.contains(callback)) {
            return;
        }
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(VideoPlayerListener callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /**
     * Keeps outside code from replacing the completion listener that init installed; completion is
     * reported through addCallback listeners instead.
     */
    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener l) {
        throw new UnsupportedOperationException();
    }
}
