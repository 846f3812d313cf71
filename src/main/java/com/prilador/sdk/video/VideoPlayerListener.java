/*
 * Declares the playback callbacks a listener receives; every method gets the caller's Player
 * object unchanged, and progress calls arrive from a background thread.
 */
package com.prilador.sdk.video;

/**
 * Playback events of a TrackingVideoView, added with addCallback. The library's caller implements it.
 */
public interface VideoPlayerListener {

    void onVideoPlay(Player player);

    void onVideoPause(Player player);

    void onVideoResume(Player player);

    void onVideoComplete(Player player);

    void onVideoError(Player player);

    void onVideoProgress(Player player);
}
