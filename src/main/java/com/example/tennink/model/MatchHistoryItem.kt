package com.example.tennink.model

/**
 * 比赛历史纪录项目实体
 * @param timestamp 比赛时间戳
 * @param homeName 主队/球员1姓名
 * @param guestName 客队/球员2姓名
 * @param homeSets 主队赢得的盘数
 * @param guestSets 客队赢得的盘数
 * @param durationSecs 比赛总经过时长（秒）
 * @param boardName 记分板样式名称
 * @param scoringMode 记分模式
 * @param setDetails 每盘详细比分
 * @param stats 比赛统计数据
 */
data class MatchHistoryItem(
    val timestamp: Long,
    val homeName: String,
    val guestName: String,
    val homeSets: Int,
    val guestSets: Int,
    val durationSecs: Int,
    val boardName: String,
    val scoringMode: String,
    val setDetails: List<SetDetail>,
    val stats: MatchStats = MatchStats()
)
