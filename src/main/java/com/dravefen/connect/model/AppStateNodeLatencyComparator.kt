package com.dravefen.connect.model

import com.dravefen.connect.service.DirectNode

// Orders nodes by their measured latency using the given comparator for the latency values
internal class AppStateNodeLatencyComparator(
    private val comparator: Comparator<in Int?>,
    private val state: AppState
) : Comparator<DirectNode> {
    /**
     * Unmeasured nodes pass null, so the supplied comparator decides where nulls sort.
     */
    override fun compare(a: DirectNode, b: DirectNode): Int {
        return comparator.compare(state.nodeLatency[a.endpoint], state.nodeLatency[b.endpoint])
    }
}
