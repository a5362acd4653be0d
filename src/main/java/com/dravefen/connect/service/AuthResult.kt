package com.dravefen.connect.service

import com.dravefen.connect.model.CorporateAccess

/** Result of a session check. */
sealed class AuthResult {
    /**
     * Successful check. Only subscription is non-null; every other field may be absent and must be
     * handled as null.
     */
    data class Ok(val username: String?, val avatarDataURI: String?,
                  val subscriptionURL: String?, val awgConfigsJSON: String?, val xrayConfigsJSON: String?,
                  val sollaliaKey: String?, val sessionToken: String?,
                  val subscription: SubscriptionInfo,
                  val corporate: CorporateAccess?) : AuthResult()
    /** Server rejected the stored session. */
    data object SessionRevoked : AuthResult()
    /** No valid subscription. */
    data object NoSubscription : AuthResult()
    /** Server couldn't be reached. */
    data object TimedOut : AuthResult()
}
