/*
 * Persists settings, a recent-name list and match history in one private SharedPreferences file.
 * Settings are written together by saveSettings and read back one by one, each getter with a fixed
 * default. Names and matches are stored as single delimited strings, newest first. Every change
 * reads the whole list through its getter, edits it in memory and rewrites the full string, so
 * stored data always passes through the same parsing rules.
 */
package com.example.tennink.model

import android.content.Context
import android.content.SharedPreferences

class SettingsManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("tennink_prefs", Context.MODE_PRIVATE)

    /**
     * All fourteen values go into one editor and are saved asynchronously by apply; every key
     * written here has a matching getter below.
     */
    fun saveSettings(h: String, g: String, m: Int, confetti: Boolean, haptics: Boolean, theme: Int, anims: Boolean, noAd: Boolean, showPoints: Boolean, tiebreak: Boolean, tiebreakPoints: Int, finalSetTiebreak: Boolean, matchLength: Int, proMode: Boolean) {
        prefs.edit().apply {
            putString("h", h)
            putString("g", g)
            putInt("m", m)
            putBoolean("confetti", confetti)
            putBoolean("haptics", haptics)
            putInt("theme", theme)
            putBoolean("anims", anims)
            putBoolean("noAd", noAd)
            putBoolean("showPoints", showPoints)
            putBoolean("tiebreak", tiebreak)
            putInt("tiebreakPoints", tiebreakPoints)
            putBoolean("finalSetTiebreak", finalSetTiebreak)
            putInt("matchLength", matchLength)
            putBoolean("proMode", proMode)
            apply()
        }
    }

    /**
     * The elvis repeats the default because getString is typed nullable.
     */
    fun getHomeName(): String = prefs.getString("h", "Home") ?: "Home"
    fun getGuestName(): String = prefs.getString("g", "Guest") ?: "Guest"
    /**
     * Read from key "m", defaulting to 6.
     */
    fun getGamesToWin(): Int = prefs.getInt("m", 6)
    fun getConfettiEnabled(): Boolean = prefs.getBoolean("confetti", true)
    fun getHapticsEnabled(): Boolean = prefs.getBoolean("haptics", true)
    fun getThemeMode(): Int = prefs.getInt("theme", 0)
    fun getAnimsEnabled(): Boolean = prefs.getBoolean("anims", true)
    fun getNoAdScoring(): Boolean = prefs.getBoolean("noAd", false)
    fun getShowPoints(): Boolean = prefs.getBoolean("showPoints", false)
    fun getTiebreakEnabled(): Boolean = prefs.getBoolean("tiebreak", true)
    fun getTiebreakPoints(): Int = prefs.getInt("tiebreakPoints", 7)
    fun getFinalSetTiebreak(): Boolean = prefs.getBoolean("finalSetTiebreak", false)
    fun getMatchLength(): Int = prefs.getInt("matchLength", 3)
    fun getProMode(): Boolean = prefs.getBoolean("proMode", false)
    /**
     * A blank stored value gives an empty list; for example "Ann|Bo" reads as [Ann, Bo].
     */
    fun getNameHistory(): List<String> = prefs.getString("name_history", "")?.split("|")?.filter { it.isNotBlank() } ?: emptyList()

    /**
     * Blank names and the two default names are skipped. Removing before inserting keeps each name
     * once and moves a repeat to the front: [A, B] plus B gives [B, A].
     */
    fun addNameToHistory(name: String) {
        if (name.isBlank() || name == "Home" || name == "Guest") return
        val currentHistory = getNameHistory().toMutableList()
        currentHistory.remove(name)
        currentHistory.add(0, name)
        // One insert can exceed the cap by at most one, so dropping the last entry restores 15.
        if (currentHistory.size > 15) currentHistory.removeAt(currentHistory.lastIndex)
        prefs.edit().putString("name_history", currentHistory.joinToString("|")).apply()
    }
    
    /**
     * Only the first equal entry is removed; an absent name rewrites the list unchanged.
     */
    fun removeNameFromHistory(name: String) {
        val currentHistory = getNameHistory().toMutableList()
        currentHistory.remove(name)
        prefs.edit().putString("name_history", currentHistory.joinToString("|")).apply()
    }

    /**
     * With 50 stored, the new item is prepended and the oldest is dropped, so the count stays at
     * 50.
     */
    fun saveMatchToHistory(item: MatchHistoryItem) {
        val history = getMatchHistory().toMutableList()
        history.add(0, item)
        if (history.size > 50) history.removeAt(history.lastIndex)
        prefs.edit().putString("match_history_v5", serializeHistory(history)).apply()
    }

    fun getMatchHistory(): List<MatchHistoryItem> {
        val raw = prefs.getString("match_history_v5", "") ?: ""
        // A missing key or blank string returns an empty list without parsing.
        if (raw.isBlank()) return emptyList()
        return try {
            // Any parse exception discards the whole history from the reader's view rather than
            // one entry; unparsable numbers read as 0 so they don't throw.
            raw.split(";;").mapNotNull { parseMatchEntry(it) }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Removes every entry with this timestamp. Entries that failed to parse are also gone after
     * the rewrite, because the list comes from getMatchHistory.
     */
    fun deleteMatch(ts: Long) {
        val h = getMatchHistory().filter { it.timestamp != ts }
        prefs.edit().putString("match_history_v5", serializeHistory(h)).apply()
    }

    private fun serializeHistory(list: List<MatchHistoryItem>): String {
        // Entries are joined by ";;". Each set is written as "setNumber,home,guest[games]" and
        // sets are joined by "&". Games are "number,winner,homePoints,guestPoints" joined by "#".
        return list.joinToString(";;") { e ->
            val sets = e.setDetails.joinToString("&") { s ->
                val g = s.games.joinToString("#") { "${it.gameNumber},${it.winner},${it.homePoints},${it.guestPoints}" }
                "${s.setNumber},${s.homeScore},${s.guestScore}[$g]"
            }
            // Stats become five colon-separated groups: home shots, guest shots, home serve, guest
            // serve and shot types. parseMatchEntry reads them by these positions.
            val h = e.stats
            val hS = "${h.hAces},${h.hDoubles},${h.hWinners},${h.hUnforced},${h.hForced}"
            val gS = "${h.gAces},${h.gDoubles},${h.gWinners},${h.gUnforced},${h.gForced}"
            val hSv = "${h.hFirstServeIn},${h.hSecondServeIn},${h.hTotalServes},${h.hFaults}"
            val gSv = "${h.gFirstServeIn},${h.gSecondServeIn},${h.gTotalServes},${h.gFaults}"
            val hT = "${h.forehandWinners},${h.backhandWinners},${h.volleyWinners},${h.forehandErrors},${h.backhandErrors},${h.netErrors},${h.longErrors}"
            // The entry has ten "|" fields, with sets at index 8 and stats at index 9; names and
            // board name are inserted as they are.
            val stats = "$hS:$gS:$hSv:$gSv:$hT"
            "${e.timestamp}|${e.homeName}|${e.guestName}|${e.homeSets}|${e.guestSets}|${e.durationSecs}|${e.boardName}|${e.scoringMode}|$sets|$stats"
        }
    }

    private fun parseMatchEntry(entry: String): MatchHistoryItem? {
        val p = entry.split("|")
        // Fewer than nine fields drops the entry. A nine-field entry with no stats still parses,
        // with zeroed stats.
        if (p.size < 9) return null
        val sets = parseSetDetails(p[8])
        
        var stats = MatchStats()
        // Stats field: home:guest[:homeServe:guestServe[:shotTypes]]; missing groups default to zeros
        if (p.size >= 10 && p[9].isNotBlank()) {
            val sv = p[9].split(":")
            // If fewer than two groups are present, the stats stay all zero.
            if (sv.size >= 2) {
                val hs = sv[0].split(",").map { it.toIntOrNull() ?: 0 }
                val gs = sv[1].split(",").map { it.toIntOrNull() ?: 0 }
                // The serve groups are used only when both are present (four or more groups);
                // otherwise they are zero-filled.
                val hsv = if (sv.size >= 4) sv[2].split(",").map { it.toIntOrNull() ?: 0 } else listOf(0,0,0,0)
                val gsv = if (sv.size >= 4) sv[3].split(",").map { it.toIntOrNull() ?: 0 } else listOf(0,0,0,0)
                val hT = if (sv.size >= 5) sv[4].split(",").map { it.toIntOrNull() ?: 0 } else listOf(0,0,0,0,0,0,0)
                
                // Each of the first two groups needs at least five values. Shorter later groups
                // are padded with 0 by getOrElse.
                if (hs.size >= 5 && gs.size >= 5) {
                    stats = MatchStats(
                        hs[0], hs[1], hs[2], hs[3], hs[4], gs[0], gs[1], gs[2], gs[3], gs[4],
                        hsv.getOrElse(0){0}, hsv.getOrElse(1){0}, hsv.getOrElse(2){0}, hsv.getOrElse(3){0},
                        gsv.getOrElse(0){0}, gsv.getOrElse(1){0}, gsv.getOrElse(2){0}, gsv.getOrElse(3){0},
                        hT.getOrElse(0){0}, hT.getOrElse(1){0}, hT.getOrElse(2){0}, hT.getOrElse(3){0},
                        hT.getOrElse(4){0}, hT.getOrElse(5){0}, hT.getOrElse(6){0}
                    )
                }
            }
        }

        // Non-numeric timestamp, set counts or duration read as 0.
        return MatchHistoryItem(p[0].toLongOrNull() ?: 0L, p[1], p[2], p[3].toIntOrNull() ?: 0, p[4].toIntOrNull() ?: 0, p[5].toIntOrNull() ?: 0, p[6], p[7], sets, stats)
    }

    private fun parseSetDetails(raw: String): List<SetDetail> {
        if (raw.isBlank()) return emptyList()
        // A block needs both brackets. Game text is taken between the first '[' and the last ']'.
        return raw.split("&").mapNotNull { block ->
            val open = block.indexOf('['); val close = block.lastIndexOf(']')
            if (open == -1 || close == -1) return@mapNotNull null
            val meta = block.substring(0,open).split(",")
            val gamesRaw = block.substring(open+1,close)
            val games = gamesRaw.split("#").filter{it.isNotBlank()}.mapNotNull g@{ gTxt ->
                val gp = gTxt.split(",")
                // Games without exactly 4 fields are skipped; a non-numeric game number reads as 0.
                if (gp.size != 4) return@g null
                GameDetail(gp[0].toIntOrNull() ?: 0, gp[1], gp[2], gp[3])
            }
            // This check runs after the games are parsed; a set with fewer than three meta fields
            // is dropped.
            if (meta.size < 3) return@mapNotNull null
            // Non-numeric set number or scores read as 0.
            SetDetail(meta[0].toIntOrNull() ?: 0, meta[1].toIntOrNull() ?: 0, meta[2].toIntOrNull() ?: 0, games)
        }
    }
}
