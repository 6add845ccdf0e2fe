/*
 * Builds the user profile screen in Compose. When a session token is present, it loads the account
 * profile and the list of English levels, then shows an avatar header, a card for choosing and
 * saving a self-selected level, a download button for one specific username, and a logout button.
 * With no session it shows login and register prompts instead. UserPage holds all screen state in
 * remembered values and passes it down to the private composables as plain parameters, and changes
 * come back up through callbacks. Session data is read straight from AuthSession, and every
 * request sends the token as "Bearer " plus the token.
 */
package com.jalnono.laoxueng

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Username that unlocks the download button further down. The check is an exact, case-sensitive
 * string equality against the displayed username, so a profile name that differs in any character
 * hides the button.
 */
const val DOWNLOAD_ALLOWED_USERNAME = "download.user@mail.example"

/**
 * Page background. It and the colors below form a palette shared by the composables in this file
 * and are private to it.
 */
private val PageBg = Color(0xFFEEF2F6)

private val SurfaceBg = Color(0xFFFFFFFF)

private val Ink = Color(0xFF16233A)

private val InkSoft = Color(0xFF5C6B85)

private val InkFaint = Color(0xFF93A0B8)

private val Primary = Color(0xFF1F5673)

private val PrimaryDeep = Color(0xFF123145)

private val PrimaryTint = Color(0xFFE7EFF3)

private val Amber = Color(0xFFDE9A3C)

private val AmberTint = Color(0xFFFBF1E2)

private val Teal = Color(0xFF2E9C93)

private val Border = Color(0xFFE1E7EF)

private val Danger = Color(0xFFB5495B)

/**
 * All three navigation callbacks default to no-ops, so a caller can omit any of them and the
 * matching button then does nothing.
 */
@Composable
fun UserPage(
    onLoginClick: () -> Unit = {},
    onRegisterClick: () -> Unit = {},
    onDownloadClick: () -> Unit = {}
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Stays null until the profile request succeeds and is reset to null on logout. Every reader
    // falls back to AuthSession values or placeholder text while it is null.
    var profile by remember { mutableStateOf<MyuserResponse?>(null) }
    var logoutLoading by remember { mutableStateOf(false) }
    // Empty until the level list loads. While empty, the dropdown shows no items and the label
    // falls back to the profile's level name.
    var engLevels by remember { mutableStateOf<List<EngLevel>>(emptyList()) }
    // Seeded from the profile's saved level, changed by the dropdown, and sent by the save action.
    // It is an id rather than a name so it can be matched against engLevels.
    var selectedEngLevelId by remember { mutableStateOf<Int?>(null) }
    var levelMenuExpanded by remember { mutableStateOf(false) }
    // Guards against submitting twice. The save handler ignores taps while it is true, and the
    // save button is disabled.
    var updatingLevel by remember { mutableStateOf(false) }

    // Keyed on Unit, so the session restore runs once when this composable first enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        AuthSession.restore(context)
    }

    // Re-runs whenever a recomposition sees a different token, which cancels any load still in
    // flight. A null token exits at once and leaves the existing profile and level list untouched.
    LaunchedEffect(AuthSession.token) {
        val token = AuthSession.token ?: return@LaunchedEffect
        try {
            // The profile request and the level request each sit in their own try block, so a
            // failed profile fetch still lets the level list load.
            val response = DictionaryService.api.getMyuser("Bearer $token")
            if (response.isSuccessful) {
                profile = response.body()
                // Copies the saved level into the selection so the dropdown label starts on the
                // server's value instead of empty.
                selectedEngLevelId = profile?.engLevelId
            } else if (response.code() == 401) {
                // Only a 401 clears the session. Other error codes and any thrown exception are
                // swallowed and leave profile as it was, with no message shown.
                AuthSession.logout(context)
            }
        } catch (_: Exception) {
        }

        try {
            // This request sends no token and runs even right after a 401 logout, so the level
            // list can fill in while logged out.
            engLevels = DictionaryService.api.getEngLevels().levels
        } catch (_: Exception) {
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Prefers the server's username and falls back to the stored session name, then to an
        // empty string. The blank case gets a placeholder in the header.
        val username = profile?.username ?: AuthSession.username.orEmpty()
        // take(10) keeps at most the first ten characters of createdAt, and a shorter value is
        // kept whole. A null profile or createdAt shows the sign-in hint instead.
        val regDate = profile?.createdAt?.take(10)?.let { "注册时间 $it" } ?: "登录后可同步学习记录"
        // Each level label tries the flat name field first, then the nested level object's name,
        // then "--". So a response carrying only one of the two forms still shows a name.
        val currentEngLevelText = profile?.engLevelName ?: profile?.engLevel?.levelName ?: "--"
        val systemEngLevelText = profile?.systemEngLevelName ?: profile?.systemEngLevel?.levelName ?: "--"

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The header sits in its own centered Column because AvatarHeader emits its spacer and
            // texts straight into its parent.
            AvatarHeader(username = username.ifBlank { "未登录" }, regText = regDate)
        }

        Spacer(modifier = Modifier.height(14.dp))

        // The branch depends only on AuthSession.isLoggedIn, not on whether profile loaded. A
        // logged-in user whose profile failed to load still gets the level card, with "--" labels.
        if (AuthSession.isLoggedIn) {
            UserLevelCard(
                currentEngLevelText = currentEngLevelText,
                systemEngLevelText = systemEngLevelText,
                engLevels = engLevels,
                selectedEngLevelId = selectedEngLevelId,
                levelExpanded = levelMenuExpanded,
                onExpandChange = { levelMenuExpanded = it },
                onLevelSelect = {
                    selectedEngLevelId = it
                    levelMenuExpanded = false
                },
                updatingLevel = updatingLevel,
                onSaveClick = {
                    if (!updatingLevel) {
                        // Token and selection are read into locals at tap time, so the coroutine
                        // sends the values that were current when the button was pressed.
                        val token = AuthSession.token
                        val selectedId = selectedEngLevelId
                        // A missing or blank token and an unset selection both show the same
                        // level-selection prompt, and no request is sent.
                        if (token.isNullOrBlank() || selectedId == null) {
                            Toast.makeText(context, "请选择英语等级", Toast.LENGTH_SHORT).show()
                        } else {
                            // Set before launch, so a second tap arriving before the coroutine
                            // runs is rejected by the check above.
                            updatingLevel = true
                            coroutineScope.launch {
                                try {
                                    val response = DictionaryService.api.updateMyuserProfile(
                                        "Bearer $token",
                                        UpdateMyuserProfileRequest(selectedId)
                                    )
                                    if (response.isSuccessful) {
                                        // A 2xx response can still report failure through the
                                        // body's error field. Only a null or blank error counts as
                                        // success.
                                        val error = response.body()?.error
                                        if (error.isNullOrBlank()) {
                                            // If profile is null this stays null. The id and name
                                            // come from the response even when they are null
                                            // there, and only the nested level object falls back
                                            // to its old value.
                                            profile = profile?.copy(
                                                engLevelId = response.body()?.engLevel?.id,
                                                engLevelName = response.body()?.engLevel?.levelName,
                                                engLevel = response.body()?.engLevel ?: profile?.engLevel
                                            )
                                            // If the response omits the level, the id that was
                                            // sent is kept, so the dropdown does not jump back to
                                            // an empty state.
                                            selectedEngLevelId = response.body()?.engLevel?.id ?: selectedId
                                            Toast.makeText(context, "五大等级已更新", Toast.LENGTH_SHORT).show()
                                        } else {
                                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                                        }
                                    } else {
                                        // Uses the raw error body text, or a placeholder when that
                                        // text is missing or blank.
                                        Toast.makeText(
                                            context,
                                            "更新失败: ${response.errorBody()?.string().orEmpty().ifBlank { "未知错误" }}",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                } catch (e: Exception) {
                                    // e.message can be null, in which case the toast text ends
                                    // with the word "null".
                                    Toast.makeText(context, "更新失败: ${e.message}", Toast.LENGTH_SHORT).show()
                                } finally {
                                    // The finally block clears the flag on success, on an error
                                    // reply and on a thrown exception alike, so the save button
                                    // always re-enables.
                                    updatingLevel = false
                                }
                            }
                        }
                    }
                }
            )

            Spacer(modifier = Modifier.height(14.dp))

            // Compares the displayed username, which may come from AuthSession while the profile
            // is still null.
            if (username == DOWNLOAD_ALLOWED_USERNAME) {
                Button(
                    onClick = onDownloadClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Primary),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp)
                ) {
                    Text(
                        text = "跳转皮肤下载",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                }
                // The spacer lives inside the if block, so the gap above the logout button appears
                // only when the download button does.
                Spacer(modifier = Modifier.height(12.dp))
            }

            OutlinedButton(
                onClick = {
                    if (!logoutLoading) {
                        // Set before launching so repeated taps are ignored. The button is also
                        // disabled through enabled while the flag is true.
                        logoutLoading = true
                        coroutineScope.launch {
                            try {
                                val auth = AuthSession.token
                                if (!auth.isNullOrBlank()) {
                                    // The server call is skipped when no token remains, and its
                                    // response is not inspected.
                                    DictionaryService.api.logout("Bearer $auth")
                                }
                            } catch (_: Exception) {
                            } finally {
                                // The local session is cleared in the finally block whatever the
                                // server call did, so the user is always logged out locally, even
                                // when offline.
                                AuthSession.logout(context)
                                profile = null
                                logoutLoading = false
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = !logoutLoading,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = Danger
                ),
                border = BorderStroke(1.5.dp, Border)
            ) {
                Text(
                    text = if (logoutLoading) "退出中..." else "退出登录",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        } else {
            // Shown whenever AuthSession reports no login. It only hands taps to the caller's
            // login and register callbacks.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = SurfaceBg,
                shadowElevation = 4.dp
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Text(
                        text = "你还未登录",
                        color = Ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "登录后可同步学习记录并使用用户页功能",
                        color = InkSoft,
                        fontSize = 13.sp
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Button(
                        onClick = onLoginClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Primary)
                    ) {
                        Text(text = "立即登录", fontWeight = FontWeight.Bold, color = Color.White)
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    OutlinedButton(
                        onClick = onRegisterClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Ink
                        ),
                        border = BorderStroke(1.5.dp, Border)
                    ) {
                        Text(text = "注册账号", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * Stacks three layers in a Box: a 104dp sweep-gradient circle, a 96dp dark disc, and an emoji on
 * top. The disc covers the circle's center, leaving a (104 − 96) / 2 = 4dp colored ring on each
 * side. The spacer and the two texts after the Box are emitted into the caller's layout, so their
 * alignment comes from the parent Column.
 */
@Composable
private fun AvatarHeader(username: String, regText: String) {
    Box(contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(104.dp)
                .background(
                    brush = Brush.sweepGradient(
                        listOf(Teal, Primary, Amber, Teal)
                    ),
                    shape = CircleShape
                )
                .padding(3.dp)
        )
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(
                    brush = Brush.linearGradient(
                        listOf(Color(0xFF3A5F7A), Color(0xFF16283A))
                    )
                )
        )
        Text(
            text = "👤",
            fontSize = 42.sp,
            modifier = Modifier.alpha(0.9f)
        )
    }
    Spacer(modifier = Modifier.height(14.dp))
    Text(text = username, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(modifier = Modifier.height(5.dp))
    Text(text = regText, color = InkFaint, fontSize = 12.sp)
}

/**
 * Keeps no state of its own. Expansion, selection and the in-progress flag all come from UserPage,
 * and every change is reported back through the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UserLevelCard(
    currentEngLevelText: String,
    systemEngLevelText: String,
    engLevels: List<EngLevel>,
    selectedEngLevelId: Int?,
    levelExpanded: Boolean,
    onExpandChange: (Boolean) -> Unit,
    onLevelSelect: (Int) -> Unit,
    updatingLevel: Boolean,
    onSaveClick: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = SurfaceBg,
        shadowElevation = 4.dp
    ) {
        Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 20.dp)) {
            // A decorative bar glyph placed beside the card heading.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                WaveBars()
                Text(text = "英语能力等级", color = InkSoft, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(modifier = Modifier.height(14.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(AmberTint)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the system-assessed level, which the user cannot change here. Only the
                // self-selected level below is editable.
                Surface(shape = RoundedCornerShape(10.dp), color = Color.White) {
                    Text(
                        text = systemEngLevelText,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Amber,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Column {
                    Text(text = "系统评估等级", color = Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = "根据你的学习数据自动评估，用于推荐学习材料",
                        color = InkSoft,
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            DividerLabel("觉得评估不准？手动选择")
            Spacer(modifier = Modifier.height(10.dp))

            Text(text = "自选等级", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(3.dp))
            Text(text = "选择后将优先按此等级为你推荐内容", color = InkFaint, fontSize = 11.sp)
            Spacer(modifier = Modifier.height(10.dp))

            // onExpandedChange ignores the value it receives and flips the current flag, so each
            // anchor tap toggles the menu open or closed.
            ExposedDropdownMenuBox(
                expanded = levelExpanded,
                onExpandedChange = { onExpandChange(!levelExpanded) },
                modifier = Modifier.fillMaxWidth()
            ) {
                // Looks up the selected id in the loaded list. With an empty list, a null
                // selection or no match, it shows the profile's level name instead.
                val displayName = engLevels.firstOrNull { it.id == selectedEngLevelId }?.levelName
                    ?: currentEngLevelText

                // menuAnchor positions the menu under this row. The clickable modifier can only
                // open the menu, while the box's own handler toggles it.
                Row(
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.5.dp, Primary, RoundedCornerShape(12.dp))
                        .background(PrimaryTint)
                        .clickable { onExpandChange(true) }
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = displayName,
                        modifier = Modifier.weight(1f),
                        color = PrimaryDeep,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = levelExpanded)
                }

                // Dismissing, by tapping outside or pressing back, closes the menu without
                // changing the selection.
                ExposedDropdownMenu(
                    expanded = levelExpanded,
                    onDismissRequest = { onExpandChange(false) }
                ) {
                    // One item per loaded level. Choosing one reports its id, and UserPage both
                    // stores it and closes the menu.
                    engLevels.forEach { level ->
                        DropdownMenuItem(
                            text = { Text(level.levelName) },
                            onClick = { onLevelSelect(level.id) }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            // Saving is a separate step, so picking a level only changes local state until this is
            // pressed.
            Button(
                onClick = onSaveClick,
                enabled = !updatingLevel,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Primary)
            ) {
                Text(
                    text = if (updatingLevel) "更新中..." else "保存自选等级",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * The two boxes have equal weight, so they split whatever width the label leaves and the label
 * stays centered between two 1dp lines.
 */
@Composable
private fun DividerLabel(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.weight(1f).height(1.dp).background(Border))
        Text(text = text, color = InkFaint, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 10.dp))
        Box(modifier = Modifier.weight(1f).height(1.dp).background(Border))
    }
}

/**
 * Bottom alignment makes the five bars of different heights rise from a shared baseline.
 */
@Composable
private fun WaveBars() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        WaveBar(5.dp)
        WaveBar(12.dp)
        WaveBar(8.dp)
        WaveBar(10.dp)
        WaveBar(6.dp)
    }
}

/**
 * A single 3dp-wide rounded teal bar whose height is set by the caller.
 */
@Composable
private fun WaveBar(height: Dp) {
    Box(
        modifier = Modifier
            .width(3.dp)
            .height(height)
            .clip(RoundedCornerShape(2.dp))
            .background(Teal)
    )
}
