/*
 * Shows one multiple-choice listening question for a BlindTrainingItem: a compact audio player for
 * the clip, the question with its lettered options, and a button that sends the chosen letter for
 * grading. The page keeps its quiz state in remembered MutableState holders. It passes several of
 * those holders themselves to submitQuizAnswer, which runs in a coroutine and writes back the
 * verdict, the server's correct option, the revealed flag, a level-change prompt and the
 * submitting flag. Once revealed, the option rows are recoloured against the correct key, and the
 * bottom button calls onFinished and then onBack. buildLevelChangePrompt turns a level evaluation
 * into the data for the level-change dialog, and toBlindQuizQuestion maps a subtitle question onto
 * the quiz model.
 */
package com.jalnono.laoxueng

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Palette shared by every composable in this file: amber marks the current selection and primary
 * actions, green marks correct and red marks wrong.
 */
private val QuizBg = Color(0xFF131313)
private val QuizSurface = Color(0xFF201F1F)
private val QuizSurfaceHighest = Color(0xFF353534)
private val QuizOnSurface = Color(0xFFE5E2E1)
private val QuizOnVariant = Color(0xFFCFC6AE)
private val QuizAmber = Color(0xFFF9D949)
private val QuizOutlineVariant = Color(0xFF4C4734)
private val QuizGreen = Color(0xFF4ADE80)
private val QuizRed = Color(0xFFFF8A80)

@Composable
fun BlindTrainingQuizPage(
    item: BlindTrainingItem,
    onBack: () -> Unit,
    onFinished: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // When the item has no question, the page draws only the back button and a placeholder card
    // and then returns, so none of the quiz state below is created or used.
    val q = item.question ?: run {
        Column(
            modifier = Modifier.fillMaxSize().background(QuizBg).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            QuizTopBar(onBack)
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(QuizSurface)
                    .border(1.dp, QuizOutlineVariant.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                    .padding(20.dp),
                contentAlignment = Alignment.Center,
            ) { Text("本题暂无题目", color = QuizOnVariant, fontSize = 15.sp) }
        }
        return
    }

    // Most states are kept both as holders (the ...State values) and as delegated variables,
    // because the holders are handed to submitQuizAnswer, which sets them from a coroutine after
    // this composition has finished; the delegated names read and write the same holders.
    var selectedKey by remember { mutableStateOf<String?>(null) }
    val revealedState = remember { mutableStateOf(false) }
    val revealed by revealedState
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val isCorrectState = remember { mutableStateOf<Boolean?>(null) }
    // isCorrect is false both for a wrong answer and while no verdict exists yet (null), so it is
    // only meaningful once revealed is true.
    val isCorrect = isCorrectState.value == true
    val serverCorrectOptionState = remember { mutableStateOf<String?>(null) }
    val serverCorrectOption by serverCorrectOptionState
    val levelChangePromptState = remember { mutableStateOf<LevelChangePrompt?>(null) }
    var levelChangePrompt by levelChangePromptState
    // The key used for colouring prefers the option returned by the server and falls back to the
    // question's own correctOption; upper-casing it lets a reply such as "b" still match option
    // "B", and the comparison below also ignores case.
    val revealCorrectKey = (serverCorrectOption ?: q.correctOption).uppercase()

    Column(
        modifier = Modifier.fillMaxSize().background(QuizBg),
        verticalArrangement = Arrangement.Top,
    ) {
        // The weighted scrolling column takes all the height left after the bottom button box, so
        // the button stays pinned while a long question scrolls.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            QuizTopBar(onBack)
            QuizCompactPlayer(item)

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    q.question,
                    color = QuizOnSurface,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 28.sp,
                )
                if (!q.questionZh.isNullOrBlank()) {
                    Text(q.questionZh, color = QuizOnVariant, fontSize = 16.sp, lineHeight = 24.sp)
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each option is a (letter, text) pair; rows are locked once revealed or while a
                // submission is in flight, so the chosen letter cannot change under a pending
                // request.
                q.options.forEach { (letter, text) ->
                    QuizOptionRow(
                        letter = letter,
                        text = text,
                        selected = selectedKey == letter,
                        revealed = revealed,
                        isCorrect = letter.equals(revealCorrectKey, ignoreCase = true),
                        enabled = !revealed && !submitting,
                        onClick = { selectedKey = letter },
                    )
                }
            }

            // The result banner appears only after the answer has been graded and revealed.
            if (revealed) {
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(QuizSurface)
                        .border(1.dp, QuizOutlineVariant.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        if (isCorrect) "回答正确" else "回答错误",
                        color = if (isCorrect) QuizGreen else QuizRed,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

        }
        Box(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            if (!revealed) {
                // The check button is enabled only once a letter is chosen and no submission is
                // running; setting submitting before the launch disables it at once, so a second
                // tap cannot start a second request.
                QuizCheckButton(
                    label = "Check Answer",
                    enabled = selectedKey != null && !submitting,
                    loading = submitting,
                    onClick = {
                        val choice = selectedKey ?: return@QuizCheckButton
                        val token = AuthSession.token
                        if (token.isNullOrBlank()) {
                            // Without a non-blank token nothing is sent and submitting stays
                            // false, so the user can log in and tap again.
                            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                            return@QuizCheckButton
                        }
                        submitting = true
                        scope.launch {
                            // The coroutine gets the state holders rather than their current
                            // values so it can write results back; the scope comes from
                            // rememberCoroutineScope, so the work is cancelled if the page leaves
                            // composition.
                            submitQuizAnswer(
                                token, q, choice, context, isCorrectState, serverCorrectOptionState,
                                revealedState, levelChangePromptState, submittingState
                            )
                        }
                    },
                )
            } else {
                // After the answer is revealed, the same slot becomes a return button that reports
                // the result through onFinished before calling onBack, in that order.
                QuizCheckButton(
                    label = "返回播放页",
                    enabled = true,
                    loading = false,
                    onClick = {
                        onFinished(isCorrect)
                        onBack()
                    },
                )
            }
        }
    }

    // The dialog is shown while levelChangePrompt is non-null, and dismissing it clears the
    // prompt; it sits outside the page column because Dialog draws in its own window.
    levelChangePrompt?.let { prompt ->
        LevelChangeDialog(
            prompt = prompt,
            onDismiss = { levelChangePrompt = null },
        )
    }
}

/**
 * Any changeType other than "up" (case ignored) is treated as a drop. Level names are looked up by
 * id from getEngLevels; if that call throws, the map is empty and the raw ids are shown instead.
 * This is a suspend function because of that network call.
 */
internal suspend fun buildLevelChangePrompt(evaluation: LevelEvaluation): LevelChangePrompt {
    val isUp = evaluation.changeType.equals("up", ignoreCase = true)
    // Builds an id-to-name map; if the same id appears twice, associate keeps the last entry.
    val nameMap = try {
        DictionaryService.api.getEngLevels().levels.associate { it.id to it.levelName }
    } catch (_: Exception) {
        emptyMap()
    }
    // Each name falls back from the looked-up name to the id as text, then to "-": fromEngLevelId
    // 3 with a failed lookup gives "3", and a null id gives "-". Accuracy is scaled to a truncated
    // percent, so 0.875 becomes 87 and a null accuracy stays null.
    return LevelChangePrompt(
        isUp = isUp,
        fromName = evaluation.fromEngLevelId?.let { nameMap[it] } ?: evaluation.fromEngLevelId?.toString() ?: "-",
        toName = evaluation.toEngLevelId?.let { nameMap[it] } ?: evaluation.toEngLevelId?.toString() ?: "-",
        accuracyPercent = evaluation.accuracy?.times(100.0)?.toInt(),
    )
}

@Composable
private fun LevelChangeDialog(
    prompt: LevelChangePrompt,
    onDismiss: () -> Unit,
) {
    // An increase uses the green accent and the up-trend icon; every other case uses red and the
    // down-trend icon.
    val accent = if (prompt.isUp) QuizGreen else QuizRed
    val title = if (prompt.isUp) "恭喜你，你的英语等级提升了" else "很可惜，你的英语等级降低了"

    // Both a tap outside the dialog (onDismissRequest) and the button at the bottom call the same
    // onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(QuizSurface)
                .border(1.dp, QuizOutlineVariant.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (prompt.isUp) Icons.Default.TrendingUp else Icons.Default.TrendingDown,
                    contentDescription = title,
                    modifier = Modifier.size(28.dp),
                    tint = accent,
                )
            }

            Text(
                text = title,
                color = accent,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 26.sp,
            )

            // Shows the move between the two level names built in buildLevelChangePrompt, which
            // may be ids or "-" when names were not found.
            Text(
                text = "CEFR ${prompt.fromName} → CEFR ${prompt.toName}",
                color = QuizOnSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )

            // The accuracy line is left out entirely when the evaluation carried no accuracy.
            if (prompt.accuracyPercent != null) {
                Text("本轮正确率 ${prompt.accuracyPercent}%", color = QuizOnVariant, fontSize = 13.sp)
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .height(44.dp)
                    .clip(RoundedCornerShape(50))
                    .background(QuizAmber)
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Text("知道了", color = QuizBg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun QuizTopBar(onBack: () -> Unit) {
    FilledIconButton(
        onClick = onBack,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = Color.White.copy(alpha = 0.12f),
            contentColor = Color.White.copy(alpha = 0.85f),
        ),
    ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
}

/**
 * remember is keyed on item.id, so a different item gets a new ExoPlayer and a fresh playing flag
 * and position. Player state is mirrored into Compose through QuizPlayerListener and a polling
 * loop.
 */
@Composable
private fun QuizCompactPlayer(item: BlindTrainingItem) {
    val context = LocalContext.current
    val isPlayingState = remember(item.id) { mutableStateOf(false) }
    var isPlaying by isPlayingState
    val positionMsState = remember(item.id) { mutableFloatStateOf(0f) }
    var positionMs by positionMsState
    // The duration is clamped to at least 1 ms, so it is never zero when used as the upper bound
    // for the position.
    val durationMs = item.durationMs.coerceAtLeast(1L).toFloat()
    val player = remember(item.id) { ExoPlayer.Builder(context).build() }

    DisposableEffect(item.id) {
        // With no audio URL nothing is loaded, and the play button below is dimmed and disabled.
        // The clip starts at startTimeMs clamped to 0 and ends at endTimeMs when that lies after
        // the start, otherwise at start plus duration. For example, start 5000, end 0 and duration
        // 3000 give a clip from 5000 to 8000.
        val audioUrl = item.audioUrl
        if (!audioUrl.isNullOrBlank()) {
            val mediaItem = MediaItem.Builder()
                .setUri(audioUrl)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(item.startTimeMs.coerceAtLeast(0L))
                        .setEndPositionMs(
                            if (item.endTimeMs > item.startTimeMs) item.endTimeMs else item.startTimeMs + item.durationMs.coerceAtLeast(1L),
                        )
                        .build(),
                )
                .build()
            player.setMediaItem(mediaItem)
            player.prepare()
            // The player prepares the clip but does not start until the user taps play.
            player.playWhenReady = false
        }

        val listener = QuizPlayerListener(isPlayingState, durationMs, positionMsState)
        player.addListener(listener)
        // The player is released with the page, not only unhooked.
        PlayerDisposable(player, listener)
    }

    // The loop restarts whenever isPlaying changes, reads the player position clamped to between 0
    // and durationMs, and polls every 100 ms while playing or every 300 ms otherwise. Once
    // playback has ended it pins the position to the full duration and stops polling.
    LaunchedEffect(item.id, isPlaying) {
        while (isActive) {
            positionMs = player.currentPosition.coerceAtLeast(0L).toFloat().coerceAtMost(durationMs)
            if (player.playbackState == Player.STATE_ENDED) {
                positionMs = durationMs
                break
            }
            delay(if (isPlaying) 100L else 300L)
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuizSurface)
            .border(1.dp, QuizOutlineVariant.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = item.thumbUrl,
            contentDescription = null,
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(QuizSurfaceHighest),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.enTitle,
                color = QuizOnSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The elapsed time comes from the polled position, and the total comes from
            // item.durationMs rather than the clamped float.
            Text(
                "${formatQuizMs(positionMs.toLong())} / ${formatQuizMs(item.durationMs)}",
                color = QuizOnVariant,
                fontSize = 12.sp,
            )
        }
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (!item.audioUrl.isNullOrBlank()) QuizAmber else QuizAmber.copy(alpha = 0.35f))
                .clickable(enabled = !item.audioUrl.isNullOrBlank()) {
                    // After playback has ended, a tap first seeks to the start and resets the
                    // label, so the tap replays the clip instead of doing nothing.
                    if (player.playbackState == Player.STATE_ENDED) {
                        player.seekTo(0)
                        positionMs = 0f
                    }
                    // The toggle checks the player's own isPlaying rather than the mirrored
                    // Compose state, so it acts on the actual player even if the state has not
                    // caught up yet.
                    if (player.isPlaying) {
                        player.pause()
                    } else {
                        player.play()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying) "暂停" else "播放",
                modifier = Modifier.size(24.dp),
                tint = QuizBg,
            )
        }
    }
}

@Composable
private fun QuizOptionRow(
    letter: String,
    text: String,
    selected: Boolean,
    revealed: Boolean,
    isCorrect: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Border priority: after reveal the correct option is green, then a wrong selection is red,
    // then a plain selection is amber. For example, if B is picked and C is correct, B gets a red
    // border and a cross, and C gets a green border and a check.
    val borderColor = when {
        revealed && isCorrect -> QuizGreen
        revealed && selected && !isCorrect -> QuizRed
        selected -> QuizAmber
        else -> QuizOutlineVariant.copy(alpha = 0.3f)
    }
    // The correct option gets an amber tint rather than a green one, the same as an unrevealed
    // selection.
    val bg = when {
        revealed && isCorrect -> QuizAmber.copy(alpha = 0.1f)
        revealed && selected && !isCorrect -> QuizRed.copy(alpha = 0.1f)
        selected -> QuizAmber.copy(alpha = 0.1f)
        else -> QuizSurface
    }
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The letter badge is filled amber for the selected row and for the revealed correct row,
        // with dark text for contrast.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(if (selected || (revealed && isCorrect)) QuizAmber else QuizSurfaceHighest),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                letter,
                color = if (selected || (revealed && isCorrect)) QuizBg else QuizOnSurface,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Text(text, color = QuizOnSurface, fontSize = 16.sp, lineHeight = 24.sp, modifier = Modifier.weight(1f))
        // At most one icon is drawn: a check for the correct option or a cross for a wrong
        // selection; unselected wrong options get none.
        if (revealed && isCorrect) {
            Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(20.dp), tint = QuizGreen)
        } else if (revealed && selected && !isCorrect) {
            Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(20.dp), tint = QuizRed)
        }
    }
}

@Composable
private fun QuizCheckButton(label: String, enabled: Boolean, loading: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(percent = 50))
            .background(if (enabled || loading) QuizAmber else QuizSurfaceHighest)
            .clickable(enabled = enabled && !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = QuizBg,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                label,
                color = if (enabled) QuizBg else QuizOnVariant,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Null or blank options are skipped without renumbering, so letters keep their source slot: if
 * only A and C are filled, the list is [A, C]. A null or blank question becomes a placeholder, and
 * correctOption is trimmed and upper-cased to match the option letters. questionZh is always null
 * here, so the second question line on the page is hidden for questions built this way.
 */
fun SubtitleSegmentQuestion.toBlindQuizQuestion(): BlindQuizQuestion {
    val options = buildList {
        optionA?.takeIf { it.isNotBlank() }?.let { add("A" to it) }
        optionB?.takeIf { it.isNotBlank() }?.let { add("B" to it) }
        optionC?.takeIf { it.isNotBlank() }?.let { add("C" to it) }
        optionD?.takeIf { it.isNotBlank() }?.let { add("D" to it) }
    }
    return BlindQuizQuestion(
        id = id,
        index = questionIndex,
        question = (question ?: "").ifBlank { "（无题干）" },
        questionZh = null,
        options = options,
        correctOption = (correctOption ?: "").trim().uppercase(),
    )
}

/**
 * Truncates to whole seconds and clamps negatives to 0:00; minutes are not capped at 60. For
 * example, 125900 ms gives 125 s, shown as "2:05", and 3700000 ms gives "61:40".
 */
private fun formatQuizMs(ms: Long): String {
    val totalSec = (ms / 1000L).coerceAtLeast(0)
    val m = totalSec / 60
    val s = totalSec % 60
    return "%d:%02d".format(m, s)
}
