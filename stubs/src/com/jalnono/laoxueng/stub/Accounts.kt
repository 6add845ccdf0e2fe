// Stand-in for the app's server (stubs/): accounts. Users come from stubs/data/users.json (plain
// passwords, it is test data); tokens live in memory until logout or until the server stops.
package com.jalnono.laoxueng.stub

import java.util.UUID

internal fun StubState.authUser(c: Call): User =
    c.bearer?.let { tokens[it] } ?: fail(401, "unauthorized", "未登录或登录已过期")

/** The level the quiz works from: the evaluated (system) level, else the one the user chose. */
internal fun User.currentLevelId(): Int? = systemEngLevelId ?: engLevelId

private fun StubState.profile(u: User): Map<String, Any?> = linkedMapOf(
    "id" to u.id,
    "username" to u.username,
    "created_at" to u.createdAt,
    "eng_level_id" to u.engLevelId,
    "eng_level_name" to level(u.engLevelId)?.levelName,
    "eng_level" to level(u.engLevelId),
    "system_eng_level_id" to u.systemEngLevelId,
    "system_eng_level_name" to level(u.systemEngLevelId)?.levelName,
    "system_eng_level" to level(u.systemEngLevelId),
)

private fun Call.credentials(): Pair<String, String> {
    val email = str("email")?.trim().orEmpty()
    val password = str("password").orEmpty()
    if (email.isEmpty() || password.isEmpty()) fail(422, "validation_failed", "邮箱和密码不能为空")
    return email to password
}

internal fun StubState.register(c: Call): Reply {
    val (email, password) = c.credentials()
    if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(422, "validation_failed", "邮箱格式不正确")
    if (password.length < 6) fail(422, "validation_failed", "密码至少需要 6 位")
    if (users.any { it.username.equals(email, ignoreCase = true) }) fail(422, "validation_failed", "该邮箱已被注册")
    val user = User((users.maxOfOrNull { it.id } ?: 0) + 1, email, password, "user", null, null, now(), mutableListOf())
    users += user
    return Reply(201, linkedMapOf("id" to user.id, "username" to user.username))
}

/** A wrong password is checked before the role, so an admin with a wrong password also gets 401. */
internal fun StubState.login(c: Call): Reply {
    val (email, password) = c.credentials()
    val user = users.firstOrNull { it.username.equals(email, ignoreCase = true) }
    if (user == null || user.password != password) fail(401, "invalid_credentials", "用户名或密码不正确")
    if (user.role == "admin") fail(403, "forbidden", "管理员账号请使用后台登录")
    val token = UUID.randomUUID().toString().replace("-", "")
    tokens[token] = user
    return Reply(200, linkedMapOf("user" to linkedMapOf("id" to user.id, "username" to user.username), "token" to token))
}

internal fun StubState.myuser(c: Call): Reply = Reply(200, profile(authUser(c)))

internal fun StubState.updateProfile(c: Call): Reply {
    val user = authUser(c)
    val levelId = c.int("eng_level_id") ?: fail(422, "validation_failed", "eng_level_id 不能为空")
    if (level(levelId) == null) fail(422, "validation_failed", "英语等级不存在: $levelId")
    user.engLevelId = levelId
    return Reply(200, profile(user))
}

/** Newest change first; only the quiz's evaluations change the level history. */
internal fun StubState.levelHistory(c: Call): Reply {
    val user = authUser(c)
    val page = (c.intQuery("page") ?: 1).coerceAtLeast(1)
    val perPage = (c.intQuery("per_page") ?: 10).coerceIn(1, 100)
    val all = user.history.orEmpty().asReversed()
    return Reply(200, linkedMapOf(
        "eng_level_id" to user.currentLevelId(),
        "current_level_name" to level(user.currentLevelId())?.levelName,
        "history" to all.drop((page - 1) * perPage).take(perPage),
        "total" to all.size,
        "page" to page,
        "per_page" to perPage,
        "last_page" to maxOf(1, (all.size + perPage - 1) / perPage),
    ))
}

internal fun StubState.logout(c: Call): Reply {
    authUser(c)
    tokens.remove(c.bearer)
    return Reply(200, mapOf("message" to "已退出登录"))
}
