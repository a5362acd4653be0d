package com.dravefen.connect.service

/**
 * Holds the same strings as AuthResult.Ok, but no subscription, and corporate data as raw JSON
 * with a read flag and save time.
 */
object Session {
    /** The last successful auth as persisted. */
    data class Saved(val username: String?, val avatarDataURI: String?,
                     val subscriptionURL: String?, val awgConfigsJSON: String?, val xrayConfigsJSON: String?,
                     val sollaliaKey: String?, val sessionToken: String?,
                     /** Raw cached corporate snapshot (JSON). */
                     val corporateJSON: String?,
                     /** Stored corporate data couldn't be read. */
                     val corporateUnreadable: Boolean,
                     /** Wall-clock millis of when the cached corporate snapshot was saved. */
                     val corporateSavedAtMillis: Long?)
}
