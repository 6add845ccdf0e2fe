/*
 * Shows the video library tab: filter chips and switches sit above one lazy list that holds the
 * recent history, the fetched pages and a status footer. Every load is a suspend lambda stored in
 * request. Assigning a new one restarts a LaunchedEffect keyed on it, which cancels the load in
 * flight, and the loaders write their results into the remembered state holders that the list
 * reads. Scrolling the footer into view assigns a next-page request, and retry bumps a counter so
 * the same request runs again. All of this state uses plain remember, so it resets when the tab
 * leaves composition.
 */
package com.jalnono.laoxueng

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Palette shared by the rows, chips and footer below.
 */
private val LibraryBg = Color(0xFFEEF2F6)
private val LibraryCard = Color(0xFFFFFFFF)
private val LibraryInk = Color(0xFF16233A)
private val LibraryInkSoft = Color(0xFF5C6B85)
private val LibraryPrimary = Color(0xFF1F5673)
private val LibraryThumbBg = Color(0xFFE1E7EF)
private val LibraryDanger = Color(0xFFB5495B)

// About one screen of rows, so the next page is asked for soon after the end comes into view.
private const val PAGE_SIZE = 5

/** 视频库（标签 1）：最近观看、等级与仅音频/仅精听筛选、分页列表。 */
@Composable
fun VideoLibraryPage(viewModel: MainViewModel) {
    // Filled once below; stays empty when the fetch fails, which leaves only the 全部 chip.
    var levels by remember { mutableStateOf<List<EngLevel>>(emptyList()) }
    // The state objects themselves are handed to the loaders, which write back into them while the
    // list reads them.
    val selectedLevelId = remember { mutableStateOf<Int?>(null) }
    val audioOnly = remember { mutableStateOf(false) }
    val intensiveOnly = remember { mutableStateOf(false) }
    val videoList = remember { mutableStateOf<List<VideoItem>>(emptyList()) }
    // Both start at 1, and hasMoreData starts false, so no next page is asked for before the first
    // reply arrives.
    val currentPage = remember { mutableIntStateOf(1) }
    val lastPage = remember { mutableIntStateOf(1) }
    val hasMoreData = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val isFetchingMore = remember { mutableStateOf(false) }

    // Each new request cancels the running one, so a late reply for an old filter never lands;
    // retry runs the last request again.
    var request by remember {
        // Runs as soon as the effect below first starts, so the list loads on entry.
        mutableStateOf<suspend () -> Unit>({
            LoadVideosWithoutFilterTask(PAGE_SIZE, selectedLevelId, audioOnly, intensiveOnly, videoList,
                currentPage, lastPage, hasMoreData, error, isLoading, isFetchingMore)()
        })
    }
    // Only the retry button increments it; a new value restarts the effect without changing
    // request.
    var attempt by remember { mutableIntStateOf(0) }
    // A change in either key cancels the running coroutine and starts request afresh.
    LaunchedEffect(request, attempt) { request() }

    LaunchedEffect(Unit) {
        viewModel.refreshRecentVideos()
        // A failed level fetch yields an empty list instead of throwing out of the effect.
        levels = runCatching { DictionaryService.api.getEngLevels().levels }.getOrDefault(emptyList())
    }

    val listState = rememberLazyListState()
    // Read from the measured list, so a page that has just arrived counts only once it is laid
    // out; the item count is part of the key, so a page that still leaves the end in view pulls
    // the next one.
    LaunchedEffect(listState) {
        snapshotFlow {
            val info = listState.layoutInfo
            // The footer item is always last, so this turns true once the footer is visible. For
            // example, a header, two recent rows, five videos and the footer make nine items, and
            // atEnd holds when index 8 is shown.
            info.totalItemsCount to (info.visibleItemsInfo.lastOrNull()?.index == info.totalItemsCount - 1)
        }.collect { (_, atEnd) ->
            if (atEnd && hasMoreData.value && !isLoading.value && !isFetchingMore.value) {
                // A fresh lambda is a new key for the effect above. currentPage is read when the
                // lambda runs, so after a failed page 3 fetch (currentPage is still 2), retry asks
                // for page 3 again.
                request = {
                    loadVideos(PAGE_SIZE, selectedLevelId, audioOnly, intensiveOnly, videoList, currentPage,
                        lastPage, hasMoreData, error, isLoading, isFetchingMore,
                        currentPage.intValue + 1, selectedLevelId.value)
                }
            }
        }
    }

    // A blank subtitle address is treated as none.
    fun openVideo(item: VideoItem, intensive: Boolean) = viewModel.openOnlineVideo(
        Uri.parse(item.videoUrl), item.subtitleUrl?.takeIf { it.isNotBlank() }?.let(Uri::parse), item, intensive
    )

    Column(modifier = Modifier.fillMaxSize().background(LibraryBg)) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The level is cleared before request is assigned, so the load sees no level selected.
            FilterChip(
                selected = selectedLevelId.value == null,
                onClick = {
                    selectedLevelId.value = null
                    request = {
                        LoadAllVideosTask(PAGE_SIZE, selectedLevelId, audioOnly, intensiveOnly, videoList,
                            currentPage, lastPage, hasMoreData, error, isLoading, isFetchingMore)()
                    }
                },
                label = { Text("全部") }
            )
            // A chip shows as selected when its id matches the stored level.
            levels.forEach { level ->
                FilterChip(
                    selected = selectedLevelId.value == level.id,
                    onClick = {
                        selectedLevelId.value = level.id
                        request = {
                            LoadVideosForLevelTask(level, PAGE_SIZE, selectedLevelId, audioOnly, intensiveOnly,
                                videoList, currentPage, lastPage, hasMoreData, error, isLoading, isFetchingMore)()
                        }
                    },
                    label = { Text(level.levelName) }
                )
            }
        }
        Row(modifier = Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The flag is written before request is replaced, so the load that runs later reads
            // the new value.
            FilterSwitch("仅音频", audioOnly.value) {
                audioOnly.value = it
                request = {
                    LoadVideosForAudioTask(selectedLevelId, audioOnly, PAGE_SIZE, intensiveOnly, videoList,
                        currentPage, lastPage, hasMoreData, error, isLoading, isFetchingMore)()
                }
            }
            // Same order as the audio switch: the state first, then the request.
            FilterSwitch("仅精听", intensiveOnly.value) {
                intensiveOnly.value = it
                request = {
                    LoadVideosForFlagsTask(selectedLevelId, audioOnly, intensiveOnly, PAGE_SIZE, videoList,
                        currentPage, lastPage, hasMoreData, error, isLoading, isFetchingMore)()
                }
            }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The recent header and rows are added only when history exists, which shifts the item
            // indexes that the paging check counts.
            if (viewModel.recentVideos.isNotEmpty()) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("最近观看", modifier = Modifier.weight(1f), color = LibraryInk, fontWeight = FontWeight.Bold)
                        TextButton(onClick = viewModel::clearHistory) { Text("清空") }
                    }
                }
                // The mode comes from the stored listening mode; anything other than INTENSIVE is
                // shown and reopened as 泛听.
                items(viewModel.recentVideos) { recent ->
                    val intensive = ListeningEntryMode.from(recent.listeningMode) == ListeningEntryMode.INTENSIVE
                    // openOnlineAudio records the audio address as the entry's uri, so an entry last
                    // opened as audio reopens as audio.
                    val asAudio = recent.audioUrl != null && recent.uri == recent.audioUrl
                    // Falls back to the stored name when no English title was saved.
                    LibraryRow(
                        thumbUrl = recent.thumbUrl,
                        title = recent.enTitle ?: recent.name,
                        subtitle = recent.zhTitle,
                        note = "${if (asAudio) "音频" else "视频"} · ${if (intensive) "精听" else "泛听"}",
                        onClick = {
                            if (asAudio) viewModel.openRecentAudio(recent, intensive)
                            else viewModel.openRecentVideo(recent, intensive)
                        }
                    )
                }
            }
            // Tapping the row itself opens the video without intensive mode; the level text
            // prefers level over engLevelName.
            items(videoList.value) { item ->
                LibraryRow(item.thumbUrl, item.enTitle, item.zhTitle, item.level ?: item.engLevelName, { openVideo(item, false) }) {
                    RowAction("精听") { openVideo(item, true) }
                    // The audio actions appear only when the item has a non-blank audio address.
                    item.audioUrl?.takeIf { it.isNotBlank() }?.let { url ->
                        RowAction("音频") { viewModel.openOnlineAudio(Uri.parse(url), item, false) }
                        RowAction("音频精听") { viewModel.openOnlineAudio(Uri.parse(url), item, true) }
                    }
                }
            }
            // Always present, so it marks the end of the list for paging. It shows a spinner
            // during either kind of load, the error with a retry button when idle after a failure,
            // and nothing otherwise.
            item {
                Box(modifier = Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                    val message = error.value
                    if (isLoading.value || isFetchingMore.value) {
                        CircularProgressIndicator(color = LibraryPrimary)
                    } else if (message != null) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(message, color = LibraryDanger, fontSize = 13.sp)
                            // Reruns whatever request was last assigned, including a failed
                            // next-page load.
                            TextButton(onClick = { attempt++ }) { Text("重试") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The Row carries the toggle and the Switch is passive, so the label and the switch form one tap
 * target.
 */
@Composable
private fun FilterSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.toggleable(value = checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(label, color = LibraryInk, fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * actions defaults to nothing, and the recent rows rely on that default.
 */
@Composable
private fun LibraryRow(
    thumbUrl: String?,
    title: String,
    subtitle: String?,
    note: String?,
    onClick: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {}
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(LibraryCard)
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // With no thumbnail address, the placeholder background stays visible.
        AsyncImage(
            model = thumbUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(96.dp, 54.dp).clip(RoundedCornerShape(8.dp)).background(LibraryThumbBg)
        )
        Column(modifier = Modifier.weight(1f)) {
            // Long titles end in an ellipsis on one line instead of growing the row.
            Text(title, color = LibraryInk, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            subtitle?.let { Text(it, color = LibraryInkSoft, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty note still takes the weight, which keeps the actions at the right edge.
                Text(note.orEmpty(), modifier = Modifier.weight(1f), color = LibraryPrimary, fontSize = 12.sp)
                actions()
            }
        }
    }
}

@Composable
private fun RowAction(label: String, onClick: () -> Unit) {
    // Clipped before clickable so the ripple is rounded; a tap here runs this action rather than
    // the row's own click.
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = LibraryPrimary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}
