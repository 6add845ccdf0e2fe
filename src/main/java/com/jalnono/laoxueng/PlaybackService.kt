/*
 * Hosts a single ExoPlayer inside a MediaSession, which is created in onCreate and released in
 * onDestroy; every controller that connects gets that same session.
 */
package com.jalnono.laoxueng

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * 后台播放服务：rememberMediaController 通过它的会话控制同一个 ExoPlayer。
 * The player reads through VideoCacheManager's cache, and the notification's session activity
 * reopens MainActivity with EXTRA_FROM_NOTIFICATION, which brings back the last played video.
 */
@UnstableApi
class PlaybackService : MediaSessionService() {
    companion object {
        const val EXTRA_FROM_NOTIFICATION = "from_notification"
    }

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(VideoCacheManager.getCacheDataSourceFactory(this)))
            .setLoadControl(VideoCacheManager.createLoadControl())
            .build()
        // SINGLE_TOP lets a MainActivity that is already on top receive the intent instead of
        // starting another copy.
        val openApp = Intent(this, MainActivity::class.java)
            .putExtra(EXTRA_FROM_NOTIFICATION, true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // IMMUTABLE is required for pending intents on newer Android versions; UPDATE_CURRENT
        // refreshes the extras of an existing one.
        val sessionActivity = PendingIntent.getActivity(
            this, 0, openApp, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        mediaSession = MediaSession.Builder(this, player).setSessionActivity(sessionActivity).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        mediaSession?.run {
            // The session does not own the player, so the player is released separately, before
            // the session.
            player.release()
            release()
        }
        // Cleared so that onGetSession returns null after teardown.
        mediaSession = null
        super.onDestroy()
    }
}
