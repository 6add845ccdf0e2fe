/*
 * Names three subtitle choices (none, English or Chinese), visible only within this file.
 */
package com.jalnono.laoxueng

private enum class SubtitleMode { NONE, ENGLISH, CHINESE }
