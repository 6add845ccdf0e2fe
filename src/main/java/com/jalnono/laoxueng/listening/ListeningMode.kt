/*
 * Two ways of presenting a sentence: hidden subtitles, or visible subtitles.
 */
package com.jalnono.laoxueng.listening

enum class ListeningMode { BLIND, SUBTITLE }
