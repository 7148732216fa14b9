package com.xyz.app.data

/** Difunde el alta de [g] a los miembros del grupo. */
suspend fun Repository.broadcastNewGroup(g: GroupRecord) {
    // Members get the state envelope built from g, not a bare id.
    groupBroadcast(g, stateEnvelope(g))
}
