// Stand-in for the app's server (stubs/): the route table, and the library side of DictionaryApi:
// videos, English levels, the update check and the two word look-ups.
package com.jalnono.laoxueng.stub

import kotlin.math.abs

internal fun apiRoutes(): List<Route> {
    fun r(method: String, path: String, handler: StubState.(Call, List<String>) -> Reply) = Route(method, Regex(path), handler)
    return listOf(
        r("POST", "api/words/lookup-meaning-b") { c, _ -> lookupWord(c) },
        r("POST", "api/words/lookup-context") { c, _ -> lookupContext(c) },
        r("GET", "api/videos") { c, _ -> listVideos(c) },
        r("GET", "api/videos/(\\d+)") { c, g -> videoDetail(c, g[1].toInt()) },
        r("GET", "api/app/check-update") { c, _ -> checkUpdate(c) },
        r("GET", "api/eng-levels") { _, _ -> engLevels() },
        r("POST", "api/register") { c, _ -> register(c) },
        r("POST", "api/login") { c, _ -> login(c) },
        r("GET", "api/myuser") { c, _ -> myuser(c) },
        r("PUT", "api/myuser/profile") { c, _ -> updateProfile(c) },
        r("GET", "api/user-eng-level/history") { c, _ -> levelHistory(c) },
        r("POST", "api/logout") { c, _ -> logout(c) },
        r("GET", "api/subtitle-segments/recommend") { c, _ -> recommendSegment(c) },
        r("GET", "api/subtitle-segments/(\\d+)") { c, g -> segmentById(c, g[1].toInt()) },
        r("POST", "api/quiz-questions/answer") { c, _ -> answerQuestion(c) },
        r("GET", "api/answer-records/recent") { c, _ -> recentAnswers(c) },
        r("POST", "download") { c, _ -> download(c) },
        r("POST", "download/chinese-subtitle") { c, _ -> chineseSubtitle(c) },
        r("GET", "health/proxy") { _, _ -> proxyHealth() },
        r("POST", "task/reanalyze") { c, _ -> reanalyze(c) },
    )
}

internal fun StubState.videoJson(c: Call, v: Video): Map<String, Any?> = linkedMapOf(
    "id" to v.id,
    "video_url" to c.url(v.video),
    "audio_url" to c.url(v.audio),
    "youtube_url" to v.youtubeUrl,
    "subtitle_url" to c.url(v.subtitle),
    "json_subtitle_url" to c.url(v.jsonSubtitle),
    "zh_subtitle_url" to c.url(v.zhSubtitle),
    "zh_json_subtitle_url" to c.url(v.zhJsonSubtitle?.takeIf { v.zhJsonPublished }),
    // The app reads this key as a number: how many times Chinese subtitles were requested.
    "try_zh_subtitle_url" to v.reanalyzeCount,
    "en_title" to v.enTitle,
    "zh_title" to v.zhTitle,
    "thumb_url" to c.url(v.thumb),
    "level" to level(v.engLevelId)?.levelName,
    "eng_level_id" to v.engLevelId,
    "eng_level_name" to level(v.engLevelId)?.levelName,
)

/** Filters are off when absent or 0; has_audio=1 / has_json_subtitle=1 keep only videos with that file. */
private fun StubState.listVideos(c: Call): Reply {
    val page = (c.intQuery("page") ?: 1).coerceAtLeast(1)
    val perPage = (c.intQuery("per_page") ?: 10).coerceIn(1, 100)
    val levelId = c.intQuery("eng_level_id")
    val audio = c.intQuery("has_audio") == 1
    val json = c.intQuery("has_json_subtitle") == 1
    val hits = videos.filter {
        (levelId == null || it.engLevelId == levelId) && (!audio || it.audio != null) && (!json || it.jsonSubtitle != null)
    }
    val lastPage = maxOf(1, (hits.size + perPage - 1) / perPage)
    val data = hits.drop((page - 1) * perPage).take(perPage).map { videoJson(c, it) }
    return Reply(200, linkedMapOf("data" to data, "total" to hits.size, "page" to page, "per_page" to perPage, "last_page" to lastPage))
}

private fun StubState.videoDetail(c: Call, id: Int): Reply =
    Reply(200, videoJson(c, video(id) ?: fail(404, "not_found", "视频不存在: $id")))

private fun StubState.engLevels(): Reply = Reply(200, linkedMapOf(
    "code" to 0, "message" to "ok",
    "data" to linkedMapOf(
        "items" to levels,
        "pagination" to linkedMapOf("total" to levels.size, "per_page" to levels.size, "current_page" to 1, "last_page" to 1),
    ),
))

/** UpdateData's keys are camelCase, unlike the rest of the API. */
private fun StubState.checkUpdate(c: Call): Reply {
    val appKey = c.query["app_key"].orEmpty()
    val current = c.intQuery("current_version_code") ?: fail(400, "bad_request", "缺少 current_version_code")
    if (appKey != version.appKey) {
        return Reply(404, linkedMapOf("code" to 404, "message" to "未知应用: $appKey", "data" to mapOf("hasUpdate" to false)))
    }
    val hasUpdate = version.latestVersionCode > current
    return Reply(200, linkedMapOf(
        "code" to 0,
        "message" to if (hasUpdate) "发现新版本" else "已是最新版本",
        "data" to linkedMapOf(
            "hasUpdate" to hasUpdate,
            "forceUpdate" to (hasUpdate && current < version.minSupportedVersionCode),
            "latestVersionCode" to version.latestVersionCode,
            "latestVersionName" to version.latestVersionName,
            "apk" to linkedMapOf("url" to c.url(version.apk), "size" to apkBytes.size, "sha256" to apkSha256),
            "changelog" to version.changelog.orEmpty(),
        ),
    ))
}

/** Lower case, letters only (as the app cleans a tapped word), single spaces kept for phrases. */
private fun normalize(word: String) =
    word.lowercase().filter { it.isLetter() || it == ' ' }.trim().replace(Regex(" +"), " ")

/** The word itself, then a few regular inflections stripped: helps, rained, cooking, cities. */
internal fun StubState.findEntry(raw: String): Entry? {
    val w = normalize(raw)
    if (w.isEmpty()) return null
    val tries = mutableListOf(w)
    if (' ' !in w) {
        if (w.endsWith("ies")) tries += w.dropLast(3) + "y"
        if (w.endsWith("s")) tries += w.dropLast(1)
        if (w.endsWith("es")) tries += w.dropLast(2)
        if (w.endsWith("ed")) tries += listOf(w.dropLast(2), w.dropLast(1))
        if (w.endsWith("ing")) tries += listOf(w.dropLast(3), w.dropLast(3) + "e")
    }
    return tries.firstNotNullOfOrNull { dictionary[it] }
}

private fun StubState.lookupWord(c: Call): Reply {
    val word = c.str("word")?.takeIf { it.isNotBlank() } ?: fail(422, "validation_failed", "word 不能为空")
    val e = findEntry(word) ?: fail(404, "not_found", "词典中没有这个词: $word")
    return Reply(200, linkedMapOf("word_id" to e.id, "word" to e.word, "phonetic" to e.phonetic, "meaning" to e.senses.joinToString("\n")))
}

private val posNames = mapOf(
    "n." to "名词", "v." to "动词", "adj." to "形容词", "adv." to "副词", "prep." to "介词", "pron." to "代词",
    "conj." to "连词", "art." to "冠词", "det." to "限定词", "num." to "数词", "phr." to "短语",
)
private val beforeNoun = setOf("a", "an", "the", "my", "your", "his", "her", "our", "their", "this", "that", "every")
private val beforeVerb = setOf("i", "you", "we", "they", "he", "she", "it", "to", "will", "can", "please", "dont")

/**
 * A plain stand-in for the AI: picks the sentence of the given context that holds the word, chooses a
 * sense from the word before it (after "the" or an adjective a noun, after "we", "to" or a noun a
 * verb), and writes the usage from that sentence and any dictionary phrase the word forms there.
 */
private fun StubState.lookupContext(c: Call): Reply {
    val word = c.str("word")?.takeIf { it.isNotBlank() } ?: fail(422, "validation_failed", "word 不能为空")
    val context = c.str("sentence").orEmpty().trim()
    val e = findEntry(word) ?: fail(404, "not_found", "词典中没有这个词: $word")
    val isPhrase = ' ' in e.word
    val sentences = context.split(Regex("(?<=[.!?。！？])\\s+")).filter { it.isNotBlank() }
    var tokens = emptyList<String>()
    var at = -1
    val sentence = sentences.firstOrNull { s ->
        tokens = s.split(Regex("\\s+")).map(::normalize)
        at = if (isPhrase) (if (" ${normalize(s)} ".contains(" ${e.word} ")) 0 else -1)
        else tokens.indexOfFirst { it.isNotEmpty() && findEntry(it) === e }
        at >= 0
    }
    val prev = if (sentence != null && !isPhrase) tokens.getOrNull(at - 1) else null
    val wanted = when {
        prev == null -> null
        prev in beforeNoun -> "n."
        prev in beforeVerb -> "v."
        else -> when (findEntry(prev)?.senses?.first()?.substringBefore(' ')) {
            "adj.", "det.", "art.", "num." -> "n."
            "n.", "pron." -> "v."
            else -> null
        }
    }
    val sense = e.senses.firstOrNull { it.startsWith("$wanted ") } ?: e.senses.first()
    val pos = sense.substringBefore(' ')
    val meaning = sense.substringAfter(' ')
    val posName = posNames[pos] ?: pos
    val usage = if (sentence == null) {
        (if (context.isEmpty()) "没有提供句子；" else "所给句子中没有出现“$word”；") + "“${e.word}”常作$posName，意为“$meaning”。"
    } else buildString {
        val shown = if (isPhrase) e.word else sentence.split(Regex("\\s+"))[at].trim { !it.isLetter() }
        append("在“$sentence”中，“$shown”作$posName，意为“$meaning”。")
        if (!isPhrase && normalize(shown) != e.word) append("原形是 ${e.word}。")
        val norm = " ${normalize(sentence)} "
        dictionary.values.firstOrNull { p -> ' ' in p.word && !isPhrase && e.word in p.word.split(' ') && norm.contains(" ${p.word} ") }
            ?.let { append("这里它是短语“${it.word}”（${it.senses.first().substringAfter(' ')}）的一部分。") }
    }
    return Reply(200, linkedMapOf("meaning" to meaning, "part_of_speech" to posName, "usage" to usage))
}

/** Index distance in the A1..C2 order; used to recommend the nearest level that still has segments. */
internal fun StubState.levelDistance(a: Int?, b: Int): Int =
    if (a == null) levels.indexOfFirst { it.id == b } else abs(levels.indexOfFirst { it.id == a } - levels.indexOfFirst { it.id == b })
