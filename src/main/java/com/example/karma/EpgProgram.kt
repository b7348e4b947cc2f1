package com.example.karma

/** One programme of an XMLTV guide; times in epoch milliseconds. */
data class EpgProgram(
    val title: String,
    val startTime: Long,
    val endTime: Long
)
