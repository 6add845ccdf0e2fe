/*
 * Shows the signed-in user's English level change history as a Compose screen. A LaunchedEffect
 * keyed on the session token loads an id-to-name map of levels, then the first page of history,
 * into remembered state holders. Those holders decide which single branch the Column draws: login
 * card, spinner, error card, empty card or the list. Tapping the load-more row launches a
 * coroutine that appends the next page. Each row goes through LevelHistoryCard, which turns the
 * change type into a colour, an icon and a label, and through formatHistoryTime for its timestamp.
 */
package com.jalnono.laoxueng

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.TrendingFlat
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// 配色
// ---------------------------------------------------------------------------

private val HistBg             = Color(0xFF131313)
private val HistSurface        = Color(0xFF201F1F)
private val HistSurfaceVariant = Color(0xFF353534)
private val HistOnSurface      = Color(0xFFE5E2E1)
private val HistSecondary      = Color(0xFFC8C6C5)
private val HistOnVariant      = Color(0xFFCFC6AE)
/**
 * Amber is the accent for the title, both spinners, the action button, and any change type other
 * than up or down.
 */
private val HistAmber          = Color(0xFFF9D949)
private val HistOutlineVariant = Color(0xFF4C4734)
private val HistGreen          = Color(0xFF4ADE80)
private val HistRed            = Color(0xFFFF5252)

// ---------------------------------------------------------------------------
// 页面
// ---------------------------------------------------------------------------

@Composable
fun BlindTrainingLevelHistoryPage(
    onBack: () -> Unit,
    onNeedLogin: () -> Unit = {},
) {
    // Used only to log the session out when the first-page request returns 401.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts true, so the spinner shows on the first frame until the effect finishes or finds no
    // token.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val needLogin = remember { mutableStateOf(false) }
    val currentLevelName = remember { mutableStateOf<String?>(null) }
    val history = remember { mutableStateOf<List<EngLevelChangeHistoryItem>>(emptyList()) }
    // Both page fields start at 1, so the load-more row stays hidden until a response reports a
    // lastPage above the current page.
    val page = remember { mutableIntStateOf(1) }
    val lastPage = remember { mutableIntStateOf(1) }
    // 缓存英语等级列表，用于将 engLevelId 映射为可读名称
    val levelNameMap = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }

    // Reading the token here and using it as the effect key restarts the load when a recomposition
    // sees a different token value.
    val currentToken = AuthSession.token
    LaunchedEffect(currentToken) {
        val token = AuthSession.token
        // With a null or blank token, no request is made; loading is cleared so the login card
        // shows instead of a spinner.
        if (token.isNullOrBlank()) {
            needLogin.value = true
            loading.value = false
            return@LaunchedEffect
        }
        // These resets matter when the effect reruns, for example after logging in, so a stale
        // error or login state does not hide the new result.
        needLogin.value = false
        loading.value = true
        errorMessage.value = null
        try {
            // 1) 拉取等级列表用于 ID → 名称映射
            try {
                // A failure here is swallowed on purpose; cards then show raw numeric level ids
                // instead of names.
                levelNameMap.value = DictionaryService.api.getEngLevels().levels.associate { it.id to it.levelName }
            } catch (_: Exception) { }
            // 2) 首页历史
            val resp = DictionaryService.api.getUserEngLevelHistory("Bearer $token", page = 1, perPage = 20)
            // Null body fields fall back to an empty list and page 1 of 1, which leads to the
            // empty card.
            if (resp.isSuccessful) {
                val body = resp.body()
                currentLevelName.value = body?.currentLevelName
                history.value = body?.history ?: emptyList()
                page.value = body?.page ?: 1
                lastPage.value = body?.lastPage ?: 1
            } else if (resp.code() == 401) {
                AuthSession.logout(context)
                needLogin.value = true
            } else {
                // Any other HTTP failure shows its code, for example "加载失败（500）" for a 500.
                errorMessage.value = "加载失败（${resp.code()}）"
            }
        } catch (e: Exception) {
            // Covers network and parsing exceptions; an exception without a message falls back to
            // a generic text.
            errorMessage.value = e.message ?: "网络异常"
        } finally {
            // Runs on every path, including the 401 and error branches, so the spinner never stays
            // up after a finished request.
            loading.value = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HistBg)
            .padding(horizontal = 16.dp),
    ) {
        Spacer(modifier = Modifier.height(16.dp))

        // 顶部栏
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = HistOnVariant)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "等级升级记录",
                    color = HistAmber,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 26.sp,
                )
                Text(
                    currentLevelName.value?.let { "当前等级：CEFR $it" } ?: "英语等级变更历史",
                    color = HistOnVariant,
                    fontSize = 13.sp,
                )
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Branch order sets priority: login beats loading, loading beats error, error beats empty.
        // Each branch returns early, so only one state is drawn.
        if (needLogin.value) {
            HistoryEmptyCard(
                title = "需要登录",
                message = "登录后可查看英语等级变更记录。",
                actionLabel = "去登录",
                onAction = onNeedLogin,
            )
            return@Column
        }

        // weight(1f) gives the box the rest of the column's height, so the spinner sits centred on
        // the screen.
        if (loading.value) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = HistAmber, strokeWidth = 3.dp)
            }
            return@Column
        }

        if (errorMessage.value != null) {
            HistoryEmptyCard(
                title = "加载失败",
                message = errorMessage.value.orEmpty(),
                actionLabel = "返回",
                onAction = onBack,
            )
            return@Column
        }

        if (history.value.isEmpty()) {
            HistoryEmptyCard(
                title = "暂无记录",
                message = "还没有英语等级变更记录。",
                actionLabel = "返回",
                onAction = onBack,
            )
            return@Column
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The index is added to the key so that two entries with the same time and level pair
            // still get distinct keys. Pages are only ever appended, so existing keys keep their
            // positions.
            itemsIndexed(
                history.value,
                key = { idx, item -> "${item.createdAt}_${item.fromEngLevelId}_${item.toEngLevelId}_$idx" },
            ) { _, item ->
                LevelHistoryCard(item = item, levelNameMap = levelNameMap.value)
            }
            // Shown only while the server says more pages exist; once page reaches lastPage the
            // row disappears.
            if (page.value < lastPage.value) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(HistSurfaceVariant)
                            .clickable(enabled = !loadingMore.value) {
                                scope.launch {
                                    loadingMore.value = true
                                    try {
                                        // Reads the token at tap time rather than the value
                                        // captured by the first load, and asks for the page after
                                        // the last one received.
                                        val next = DictionaryService.api.getUserEngLevelHistory(
                                            "Bearer ${AuthSession.token}",
                                            page = page.value + 1,
                                            perPage = 20,
                                        )
                                        // A failed response or an exception leaves every list
                                        // field unchanged, so the row comes back and can be tapped
                                        // again.
                                        if (next.isSuccessful) {
                                            val body = next.body()
                                            // For example, after page 1 of 3 with 20 items, a tap
                                            // yields page 2 and 40 items. A second tap reaches
                                            // page 3, and the row then hides.
                                            history.value = history.value + (body?.history ?: emptyList())
                                            // If the body omits page, the counter still moves
                                            // forward by one locally, so the same page is not
                                            // requested again.
                                            page.value = body?.page ?: (page.value + 1)
                                            lastPage.value = body?.lastPage ?: lastPage.value
                                        }
                                    } catch (_: Exception) { }
                                    finally { loadingMore.value = false }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (loadingMore.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = HistAmber,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text("加载更多", color = HistOnSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            // Trailing space keeps the last card or the load-more row clear of the bottom edge.
            item { Spacer(modifier = Modifier.height(24.dp)) }
        }
    }
}

@Composable
private fun LevelHistoryCard(
    item: EngLevelChangeHistoryItem,
    levelNameMap: Map<Int, String>,
) {
    // Kotlin's nullable-receiver equals returns false for a null changeType, so null falls through
    // to amber, the flat icon and the label "变更".
    val isUp = item.changeType.equals("up", ignoreCase = true)
    val isDown = item.changeType.equals("down", ignoreCase = true)
    val color = when {
        isUp -> HistGreen
        isDown -> HistRed
        else -> HistAmber
    }
    val icon = when {
        isUp -> Icons.Default.TrendingUp
        isDown -> Icons.Default.TrendingDown
        else -> Icons.AutoMirrored.Filled.TrendingFlat
    }
    // "stay" gets its own label but shares the amber flat icon with unknown types. Unknown
    // non-null types are shown exactly as sent.
    val typeLabel = when {
        isUp -> "升级"
        isDown -> "降级"
        item.changeType.equals("stay", ignoreCase = true) -> "保持"
        else -> item.changeType ?: "变更"
    }
    // A known id shows its level name and an id missing from the map shows the number itself, for
    // example 3 shows as "3". A null id shows "-".
    val fromLabel = item.fromEngLevelId?.let { levelNameMap[it] ?: it.toString() } ?: "-"
    val toLabel = item.toEngLevelId?.let { levelNameMap[it] ?: it.toString() } ?: "-"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(HistSurface)
            .border(1.dp, HistOutlineVariant.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(color.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = typeLabel, modifier = Modifier.size(24.dp), tint = color)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "$fromLabel → $toLabel",
                color = HistOnSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Treats the snapshot as a fraction; toInt truncates, so 0.856 shows as 85%. With no
            // snapshot, the line holds only the type label.
            val accuracyText = item.accuracySnapshot?.let { " · 正确率 ${(it * 100).toInt()}%" } ?: ""
            Text(
                "$typeLabel$accuracyText",
                color = HistOnVariant,
                fontSize = 13.sp,
            )
            Text(formatHistoryTime(item.createdAt), color = HistSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * Shared card for the login, error and empty states; its single full-width button runs the given
 * action.
 */
@Composable
private fun HistoryEmptyCard(
    title: String,
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(HistSurface)
            .border(1.dp, HistSurfaceVariant.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = HistOnSurface, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(
            message,
            color = HistOnVariant,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(HistAmber)
                .clickable(onClick = onAction),
            contentAlignment = Alignment.Center,
        ) {
            Text(actionLabel, color = HistBg, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Null or blank input gives a dash. Otherwise the date-time separator T becomes a space and a
 * trailing Z is dropped. The first 16 characters are kept, which for an ISO-style value ends at
 * the minutes and cuts off seconds and any fraction.
 */
private fun formatHistoryTime(raw: String?): String {
    if (raw.isNullOrBlank()) return "—"
    return raw.replace('T', ' ').removeSuffix("Z").take(16)
}
