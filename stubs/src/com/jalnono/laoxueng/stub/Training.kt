// Stand-in for the app's server (stubs/): blind-listening training. Segments and their questions come
// from stubs/data/segments.json; answers and level changes are kept in memory.
package com.jalnono.laoxueng.stub

import kotlin.math.round

/** Answers evaluated together; the level is judged once this many came in since the last change. */
private const val WINDOW = 3

private fun StubState.lastAnswer(user: User, s: Segment): Answer? =
    answers.lastOrNull { it.userId == user.id && it.segment === s }

private fun StubState.segmentJson(c: Call, user: User, s: Segment): Map<String, Any?> {
    val v = video(s.videoId)!!
    val t = segmentTimes.getValue(s.id)
    val last = lastAnswer(user, s)
    val q = s.question
    return linkedMapOf(
        "id" to s.id,
        "source" to v.youtubeUrl,
        "segment_index" to s.segmentIndex,
        "start_time" to t.start,
        "end_time" to t.end,
        "duration" to round((t.end - t.start) * 1000) / 1000,
        "sentence_count" to t.count,
        "content" to t.content,
        "eng_level_id" to v.engLevelId,
        "level_name" to level(v.engLevelId)?.levelName,
        "en_title" to v.enTitle,
        "zh_title" to v.zhTitle,
        "thumb_url" to c.url(v.thumb),
        "audio_url" to c.url(v.audio ?: v.video),
        "json_subtitle_url" to c.url(s.jsonSubtitle),
        "zh_json_subtitle_url" to c.url(s.zhJsonSubtitle),
        "has_quiz" to true,
        "is_answered" to (last != null),
        "is_correct" to (last?.correct == true),
        "question" to linkedMapOf(
            "id" to q.id, "question_index" to q.questionIndex, "question" to q.question,
            "option_a" to q.optionA, "option_b" to q.optionB, "option_c" to q.optionC, "option_d" to q.optionD,
            "correct_option" to q.correctOption,
        ),
    )
}

/** One the user has not answered, at their level if it has one, else at the nearest level, lowest id first. */
internal fun StubState.recommendSegment(c: Call): Reply {
    val user = authUser(c)
    val open = segments.filter { lastAnswer(user, it) == null }
    val pick = open.minWithOrNull(compareBy({ levelDistance(user.currentLevelId(), video(it.videoId)!!.engLevelId) }, { it.id }))
        ?: fail(404, "not_found", "所有片段都已练习完")
    return Reply(200, mapOf("data" to segmentJson(c, user, pick)))
}

internal fun StubState.segmentById(c: Call, id: Int): Reply {
    val user = authUser(c)
    val s = segments.firstOrNull { it.id == id } ?: fail(404, "not_found", "片段不存在: $id")
    return Reply(200, mapOf("data" to segmentJson(c, user, s)))
}

/**
 * Records the answer, then evaluates the level from the user's last WINDOW answers since their last
 * level change: all right moves one level up, under half right one level down, otherwise it stays.
 */
internal fun StubState.answerQuestion(c: Call): Reply {
    val user = authUser(c)
    val qid = c.int("quiz_question_id") ?: fail(422, "validation_failed", "quiz_question_id 不能为空")
    val s = segments.firstOrNull { it.question.id == qid } ?: fail(404, "not_found", "题目不存在: $qid")
    val selected = c.str("selected_option")?.trim()?.uppercase().orEmpty()
    if (s.question.option(selected).isNullOrBlank()) fail(422, "validation_failed", "选项无效: $selected")
    val correct = selected == s.question.correctOption.uppercase()
    answers += Answer(answers.size + 1, user.id, s, selected, correct, now())

    val mine = answers.filter { it.userId == user.id }
    val recent = mine.drop(answersAtLastChange[user.id] ?: 0).takeLast(WINDOW)
    val accuracy = round(recent.count { it.correct } * 10000.0 / recent.size) / 10000
    val from = user.currentLevelId() ?: video(s.videoId)!!.engLevelId
    var evaluation = linkedMapOf<String, Any?>(
        "evaluated" to false, "level_changed" to false, "change_type" to null,
        "from_eng_level_id" to from, "to_eng_level_id" to from, "accuracy" to accuracy,
    )
    if (recent.size == WINDOW) {
        val i = levels.indexOfFirst { it.id == from }
        val j = when {
            accuracy >= 0.999 -> i + 1
            accuracy < 0.5 -> i - 1
            else -> i
        }.coerceIn(0, levels.size - 1)
        val to = levels[j].id
        val type = if (j > i) "up" else if (j < i) "down" else "stay"
        user.systemEngLevelId = to
        if (to != from) {
            user.history!!.add(LevelChange(from, to, type, accuracy, now()))
            answersAtLastChange[user.id] = mine.size
        }
        evaluation = linkedMapOf(
            "evaluated" to true, "level_changed" to (to != from), "change_type" to type,
            "from_eng_level_id" to from, "to_eng_level_id" to to, "accuracy" to accuracy,
        )
    }
    return Reply(201, linkedMapOf(
        "record_id" to answers.size,
        "is_correct" to correct,
        "selected_option" to selected,
        "correct_option" to s.question.correctOption,
        "level_evaluation" to evaluation,
    ))
}

/** The ten newest answers; the counts and accuracy cover all of the user's answers. */
internal fun StubState.recentAnswers(c: Call): Reply {
    val user = authUser(c)
    val mine = answers.filter { it.userId == user.id }
    val items = mine.asReversed().take(10).map { a ->
        val s = a.segment
        val v = video(s.videoId)!!
        val t = segmentTimes.getValue(s.id)
        val q = s.question
        linkedMapOf(
            "id" to a.id, "quiz_question_id" to q.id, "selected_option" to a.selected,
            "correct_option" to q.correctOption, "is_correct" to a.correct, "answered_at" to a.answeredAt,
            "question" to q.question, "option_a" to q.optionA, "option_b" to q.optionB,
            "option_c" to q.optionC, "option_d" to q.optionD,
            "segment" to linkedMapOf(
                "id" to s.id, "segment_index" to s.segmentIndex, "start_time" to t.start, "end_time" to t.end,
                "duration" to round((t.end - t.start) * 1000) / 1000, "content" to t.content,
                "eng_level_id" to v.engLevelId, "level_name" to level(v.engLevelId)?.levelName,
            ),
            "video" to linkedMapOf("id" to v.id, "en_title" to v.enTitle, "zh_title" to v.zhTitle, "thumb_url" to c.url(v.thumb)),
        )
    }
    val correct = mine.count { it.correct }
    return Reply(200, linkedMapOf(
        "data" to items,
        "total_answered" to mine.size,
        "correct_count" to correct,
        "accuracy_rate" to if (mine.isEmpty()) 0.0 else round(correct * 10000.0 / mine.size) / 10000,
    ))
}
