/*
 * Stores live match state under the "matches" node, keyed by a six-character code; updateMatch
 * writes whole snapshots and observeMatch streams them to collectors.
 */
package com.example.tennink.model

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import java.security.SecureRandom

object LiveMatchRepository {

    private val db = FirebaseDatabase.getInstance()
    private val matchesRef = db.getReference("matches")
    private val secureRandom = SecureRandom()

    fun generateMatchId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        // Six picks from 36 characters give 36^6, about 2.18 billion, codes.
        return (1..6).map { chars[secureRandom.nextInt(chars.length)] }.joinToString("")
    }

    fun updateMatch(matchId: String, data: LiveMatchData) {
        // setValue replaces the whole node, overwriting every field.
        matchesRef.child(matchId).setValue(data)
    }

    fun observeMatch(matchId: String): Flow<LiveMatchData?> = callbackFlow {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // getValue yields null when the node is absent, so collectors see null for unknown
                // matches.
                trySend(snapshot.getValue(LiveMatchData::class.java))
            }
            override fun onCancelled(error: DatabaseError) {
                close(error.toException())
            }
        }
        matchesRef.child(matchId).addValueEventListener(listener)
        // Detaches the listener once the collector cancels.
        awaitClose { matchesRef.child(matchId).removeEventListener(listener) }
    }
}
