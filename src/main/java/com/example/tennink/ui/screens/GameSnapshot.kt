package com.example.tennink.ui.screens

import com.example.tennink.model.GameDetail
import com.example.tennink.model.MatchStats
import com.example.tennink.model.SetDetail

// -- STRUKTURY DANYCH DO HISTORII --

// Migawka całego stanu gry
data class GameSnapshot(
    val sH: Int, val sG: Int, val stH: Int, val stG: Int, val pH: Int, val pG: Int,
    val servingTeam: String?, val isSecondServe: Boolean,
    val gamesLog: List<GameDetail>,
    val setsLog: List<SetDetail>,
    val stats: MatchStats,
    val lastPointDesc: String
)
