package com.prilador.sdk.video;

/**
 * The caller's player. TrackingVideoView hands it, as given, to every VideoPlayerListener call.
 */
public interface Player {
}
