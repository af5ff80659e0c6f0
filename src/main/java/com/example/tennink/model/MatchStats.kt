package com.example.tennink.model

/**
 * 比赛统计档案
 */
data class MatchStats(
    val hAces: Int = 0,
    val hDoubles: Int = 0,
    val hWinners: Int = 0,
    val hUnforced: Int = 0,
    val hForced: Int = 0,
    val gAces: Int = 0,
    val gDoubles: Int = 0,
    val gWinners: Int = 0,
    val gUnforced: Int = 0,
    val gForced: Int = 0,
    // 发球统计
    val hFirstServeIn: Int = 0,
    val hSecondServeIn: Int = 0,
    val hTotalServes: Int = 0,
    val hFaults: Int = 0,
    val gFirstServeIn: Int = 0,
    val gSecondServeIn: Int = 0,
    val gTotalServes: Int = 0,
    val gFaults: Int = 0,
    // 赢/失详细归属
    val forehandWinners: Int = 0,
    val backhandWinners: Int = 0,
    val volleyWinners: Int = 0,
    val forehandErrors: Int = 0,
    val backhandErrors: Int = 0,
    val netErrors: Int = 0,
    val longErrors: Int = 0
)
