/*
 * Holds at most one MediaPlayer. play releases any previous player before creating the next.
 * playingPath records which file is sounding, so stopPlaying acts only for that file.
 */
package com.renbenix.plugin.substitute.helper;

import android.media.MediaPlayer;

/**
 * 播放本地录音文件,同一时刻只播放一个
 */
public class AudioPlayer {
    private MediaPlayer player;
    private String playingPath;

    public void play(String path) {
        // Releasing first keeps two players from overlapping and frees the old player's native
        // resources.
        reset();
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            player.start();
            playingPath = path;
        } catch (Exception e) {
            // A file that cannot be opened or prepared leaves neither a player nor a playing path.
            reset();
        }
    }

    /**
     * 正在播放的是 path 时停止
     */
    public void stopPlaying(String path) {
        if (path != null && path.equals(playingPath)) {
            stop();
        }
    }

    public void stop() {
        if (player != null && player.isPlaying()) {
            // stop keeps the player object; the next play or reset releases it.
            player.stop();
        }
        playingPath = null;
    }

    public void reset() {
        if (player != null) {
            player.release();
            player = null;
        }
        playingPath = null;
    }
}
