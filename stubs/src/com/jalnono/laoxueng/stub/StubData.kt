// Stand-in for the app's server (stubs/): the data it serves, loaded from stubs/data at construction,
// and the in-memory state (users, tokens, answers, level changes, reanalysed videos) that starts fresh
// with every StubServer.
package com.jalnono.laoxueng.stub

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Data files use snake_case keys; the classes below use the same names in camelCase. */
internal val dataGson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

/** Responses keep explicit nulls, as a server that always sends every key would. */
internal val outGson = GsonBuilder().serializeNulls().disableHtmlEscaping()
    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

internal class Level(val id: Int, val levelName: String)

internal class LevelChange(
    val fromEngLevelId: Int?,
    val toEngLevelId: Int?,
    val changeType: String,
    val accuracySnapshot: Double?,
    val createdAt: String,
)

internal class User(
    val id: Int,
    val username: String,
    val password: String,
    val role: String,
    var engLevelId: Int?,
    var systemEngLevelId: Int?,
    val createdAt: String,
    var history: MutableList<LevelChange>?,
)

/** File fields are paths under stubs/data/files. zh_json_subtitle is only listed once published. */
internal class Video(
    val id: Int,
    val engLevelId: Int,
    val enTitle: String,
    val zhTitle: String,
    val youtubeUrl: String,
    val video: String,
    val audio: String?,
    val thumb: String,
    val subtitle: String,
    val jsonSubtitle: String?,
    val zhSubtitle: String?,
    val zhJsonSubtitle: String?,
    var zhJsonPublished: Boolean,
    var reanalyzeCount: Int,
)

internal class Question(
    val id: Int,
    val questionIndex: Int,
    val question: String,
    val optionA: String?,
    val optionB: String?,
    val optionC: String?,
    val optionD: String?,
    val correctOption: String,
) {
    fun option(letter: String): String? = when (letter) {
        "A" -> optionA; "B" -> optionB; "C" -> optionC; "D" -> optionD; else -> null
    }
}

/** Times, text and sentence count are not stored: they are read from the segment's JSON subtitle. */
internal class Segment(
    val id: Int,
    val videoId: Int,
    val segmentIndex: Int,
    val jsonSubtitle: String,
    val zhJsonSubtitle: String?,
    val question: Question,
)

internal class Sentence(val start: Double, val end: Double, val text: String?)
internal class SentenceFile(val sentences: List<Sentence>?)

internal class SegmentTimes(val start: Double, val end: Double, val content: String, val count: Int)

internal class AppVersion(
    val appKey: String,
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minSupportedVersionCode: Int,
    val apk: String,
    val changelog: List<String>?,
)

/** senses are "pos meaning" strings such as "v. 走；步行". */
internal class Entry(val id: Int, val word: String, val phonetic: String, val senses: List<String>)

internal class Answer(
    val id: Int,
    val userId: Int,
    val segment: Segment,
    val selected: String,
    val correct: Boolean,
    val answeredAt: String,
)

internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

internal class StubState(val dir: File) {
    private inline fun <reified T> read(name: String): T =
        File(dir, name).reader(Charsets.UTF_8).use { dataGson.fromJson(it, object : TypeToken<T>() {}.type) }

    val levels: List<Level> = read("levels.json")
    val users: MutableList<User> = read<MutableList<User>>("users.json").onEach { u ->
        u.history = u.history.orEmpty().toMutableList()
    }
    val videos: List<Video> = read("videos.json")
    val segments: List<Segment> = read("segments.json")
    val version: AppVersion = read("app_version.json")
    val dictionary: Map<String, Entry> = read<Map<String, List<String>>>("dictionary.json").entries
        .mapIndexed { i, (word, v) -> word to Entry(i + 1, word, v.first(), v.drop(1)) }.toMap()

    val tokens = HashMap<String, User>()
    val answers = ArrayList<Answer>()
    /** Per user, how many of their answers came before the last level change; only later ones are evaluated. */
    val answersAtLastChange = HashMap<Int, Int>()
    val downloadQueue = LinkedHashSet<String>()
    var proxyHealthy = true
    val startedAt = System.currentTimeMillis()

    val segmentTimes: Map<Int, SegmentTimes> = segments.associate { s ->
        val sentences = read<SentenceFile>("files/" + s.jsonSubtitle).sentences.orEmpty()
        s.id to SegmentTimes(sentences.first().start, sentences.last().end,
            sentences.joinToString(" ") { it.text.orEmpty().trim() }, sentences.size)
    }

    val apkBytes: ByteArray = file(version.apk).readBytes()
    val apkSha256: String = MessageDigest.getInstance("SHA-256").digest(apkBytes).joinToString("") { "%02x".format(it) }

    init {
        // Fail at start rather than hand out a URL that 404s.
        val paths = videos.flatMap { listOf(it.video, it.audio, it.thumb, it.subtitle, it.jsonSubtitle, it.zhSubtitle, it.zhJsonSubtitle) } +
            segments.flatMap { listOf(it.jsonSubtitle, it.zhJsonSubtitle) }
        paths.filterNotNull().forEach { check(file(it).isFile) { "stub data: missing file files/$it" } }
        check(segments.all { s -> videos.any { it.id == s.videoId } }) { "stub data: segment of an unknown video" }
    }

    fun file(path: String) = File(dir, "files/$path")
    fun level(id: Int?): Level? = levels.firstOrNull { it.id == id }
    fun video(id: Int): Video? = videos.firstOrNull { it.id == id }
}
