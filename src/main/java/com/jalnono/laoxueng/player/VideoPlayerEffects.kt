/*
 * Connects a Media3 MediaController, bound to PlaybackService, to the player screen's state
 * holders through Compose effects. rememberMediaController builds the controller asynchronously
 * and releases it when the context changes or the composable leaves composition.
 * PlaybackStateEffects copies player events and a 100 ms position poll into VideoPlayerState and
 * SubtitleOverlayState, hides the controls automatically, and saves the position from time to
 * time. PlayerEnvironmentEffects links keep-screen-on, the system bars and lifecycle pause and
 * resume to the player. Callbacks are read through rememberUpdatedState, so long-lived listeners
 * and loops call the newest lambdas without restarting.
 */
package com.jalnono.laoxueng.player

import android.app.Activity
import android.content.ComponentName
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors
import com.jalnono.laoxueng.PlaybackService
import com.jalnono.laoxueng.subtitle.SubtitleCue
import com.jalnono.laoxueng.subtitle.SubtitleOverlayState
import kotlinx.coroutines.delay

/**
 * Returns null until the asynchronous build finishes; writing the state then triggers
 * recomposition, so callers must handle null on early frames.
 */
@Composable
fun rememberMediaController(): MediaController? {
    val context = LocalContext.current
    var controller by remember { mutableStateOf<MediaController?>(null) }

    DisposableEffect(context) {
        val sessionToken = SessionToken(
            context,
            ComponentName(context, PlaybackService::class.java),
        )
        val controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
        // With directExecutor the listener runs on whichever thread completes the future, and it
        // runs only after completion, so get() does not block here.
        controllerFuture.addListener(
            { controller = controllerFuture.get() },
            MoreExecutors.directExecutor(),
        )
        // releaseFuture releases the controller if it was built or cancels the pending build;
        // clearing the state afterwards stops a released controller from being returned.
        onDispose {
            MediaController.releaseFuture(controllerFuture)
            controller = null
        }
    }

    return controller
}

@Composable
fun PlaybackStateEffects(
    player: MediaController?,
    videoUri: Uri?,
    ps: VideoPlayerState,
    overlay: SubtitleOverlayState,
    subtitleCuesProvider: () -> List<SubtitleCue>,
    zhSubtitleCuesProvider: () -> List<SubtitleCue>,
    isAudioOnly: Boolean,
    savePosition: (Uri) -> Unit,
    onIsPlayingChanged: (Boolean) -> Unit,
    onControllerVisibilityChanged: (Boolean) -> Unit,
) {
    var currentCues by remember { mutableStateOf("") }
    // The listener is registered once per player and video, so it saves under the video that is
    // loaded, and these wrappers let it call the latest lambdas without re-registering.
    val latestSavePosition by rememberUpdatedState(savePosition)
    val latestOnIsPlayingChanged by rememberUpdatedState(onIsPlayingChanged)

    // Restarts when the player or video changes, removing the old listener before adding a new
    // one; with a null player it registers nothing.
    DisposableEffect(player, videoUri) {
        if (player == null) return@DisposableEffect onDispose { }

        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                ps.isPlayingState = isPlaying
                latestOnIsPlayingChanged(isPlaying)
                // Pausing forces the controls visible, which also makes the auto-hide effect below
                // skip its timer; the position is saved on every play or pause change.
                if (!isPlaying) ps.showControls = true
                videoUri?.let { latestSavePosition(it) }
            }

            override fun onPlaybackStateChanged(state: Int) {
                ps.isBuffering = state == Player.STATE_BUFFERING
                if (state == Player.STATE_READY) {
                    // Before the duration is known the player reports a negative unset value,
                    // which coerceAtLeast turns into 0.
                    ps.totalDuration = player.duration.coerceAtLeast(0L)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                ps.isBuffering = false
                Log.e("VideoPlayer", "Playback failed for $videoUri", error)
                // Uses the cause's message, then the error's own message, then the error code
                // name, skipping blank strings at each step.
                val detail = error.cause?.message?.takeIf { it.isNotBlank() }
                    ?: error.message?.takeIf { it.isNotBlank() }
                    ?: error.errorCodeName
                ps.playbackError = if (isAudioOnly) {
                    "音频播放失败\n${error.errorCodeName}\n$detail"
                } else {
                    "视频播放失败\n${error.errorCodeName}\n$detail"
                }
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // Seeks update the position at once instead of waiting for the next 100 ms poll.
                ps.currentPosition = newPosition.positionMs
            }

            @Deprecated("Use onCues(CueGroup) instead")
            override fun onCues(cues: List<Cue>) {
                currentCues = cues.joinToString("\n") { it.text?.toString() ?: "" }
            }
        }

        player.addListener(listener)
        // The listener reports only later changes, so the current state is copied once right after
        // it is registered.
        ps.isPlayingState = player.isPlaying
        latestOnIsPlayingChanged(ps.isPlayingState)
        ps.isBuffering = player.playbackState == Player.STATE_BUFFERING
        ps.totalDuration = player.duration.coerceAtLeast(0L)

        onDispose {
            player.removeListener(listener)
        }
    }

    val latestOnControllerVisibilityChanged by rememberUpdatedState(onControllerVisibilityChanged)

    LaunchedEffect(ps.showControls, ps.isPlayingState) {
        // The controller is reported visible whenever the controls are shown or playback is not
        // running.
        latestOnControllerVisibilityChanged(ps.showControls || !ps.isPlayingState)
    }

    DelayedBufferingFlag(ps.isBuffering, 400L) { ps.showBufferingIndicator = it }

    // Every new lastInteractionTime restarts this effect and cancels the pending delay, so the
    // controls hide 5 s after the last interaction while playing.
    LaunchedEffect(ps.showControls, ps.isPlayingState, ps.lastInteractionTime) {
        if (ps.showControls && ps.isPlayingState) {
            delay(5000)
            ps.showControls = false
        }
    }

    LaunchedEffect(ps.playbackSpeed, player) {
        player?.setPlaybackSpeed(ps.playbackSpeed)
    }

    // Poll loop that is cancelled and restarted, with the save counter reset, when the player or
    // video changes.
    LaunchedEffect(player, videoUri) {
        var saveCounter = 0
        while (true) {
            player?.let { p ->
                if (!ps.isDraggingSlider) {
                    ps.currentPosition = p.currentPosition
                    ps.bufferedPosition = p.bufferedPosition
                }
                val pos = ps.currentPosition
                // indexOfLast picks the last cue whose half-open range contains pos, or -1 if
                // none; cues [0,2000) and [1500,3000) at 1800 give 1.
                overlay.currentSubtitleIndex = subtitleCuesProvider().indexOfLast {
                    pos >= it.startMs && pos < it.endMs
                }
                overlay.currentZhSubtitleIndex = zhSubtitleCuesProvider().indexOfLast {
                    pos >= it.startMs && pos < it.endMs
                }
                // Persist the position every 10 ticks while playing.
                if (p.isPlaying && videoUri != null) {
                    // Ten ticks of at least 100 ms each mean a save about once per second, and
                    // only during playback.
                    saveCounter++
                    if (saveCounter >= 10) {
                        latestSavePosition(videoUri)
                        saveCounter = 0
                    }
                }
            }
            delay(100)
        }
    }
}

@Composable
fun PlayerEnvironmentEffects(
    activity: Activity?,
    isLandscape: Boolean,
    composeView: View,
    ps: VideoPlayerState,
    dialogOpenProvider: () -> Boolean,
    playerProvider: () -> MediaController?,
    videoUri: Uri?,
    savePosition: (Uri?) -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val latestPlayerProvider by rememberUpdatedState(playerProvider)
    val latestDialogOpenProvider by rememberUpdatedState(dialogOpenProvider)
    val latestSavePosition by rememberUpdatedState(savePosition)
    val latestVideoUri by rememberUpdatedState(videoUri)

    // Keeps the screen on only while playing, and clears the flag on dispose so the view does not
    // hold the screen on after it leaves.
    DisposableEffect(composeView, ps.isPlayingState) {
        composeView.keepScreenOn = ps.isPlayingState
        onDispose {
            composeView.keepScreenOn = false
        }
    }

    LaunchedEffect(isLandscape, activity) {
        activity?.window?.let { window ->
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            if (isLandscape) {
                // In landscape both bar types are hidden, and a swipe shows them for a short time
                // only.
                insetsController.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
                insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                insetsController.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            }
        }
    }

    // ON_PAUSE saves and pauses, ON_STOP saves again, and ON_RESUME starts playback unless a
    // dialog is open.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    latestSavePosition(latestVideoUri)
                    latestPlayerProvider()?.pause()
                }
                Lifecycle.Event.ON_STOP -> latestSavePosition(latestVideoUri)
                Lifecycle.Event.ON_RESUME -> if (!latestDialogOpenProvider()) {
                    latestPlayerProvider()?.play()
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Captures this composition's videoUri rather than latestVideoUri, so when the video changes
    // the outgoing video's position is saved under its own key.
    DisposableEffect(videoUri) {
        onDispose {
            latestPlayerProvider()?.let { controller ->
                videoUri?.let { uri ->
                    latestSavePosition(uri)
                    controller.pause()
                    controller.stop()
                    controller.clearMediaItems()
                }
            }
        }
    }
}
