/*
 * Holds one provider's name, url, optional credentials and status, read from or written to JSON by
 * Jackson.
 */
package com.elvarex.cloudstream3

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Only credentials may be absent; name, url and status must be supplied.
 */
data class ProvidersInfoJson(
    @JsonProperty("name") var name: String,
    @JsonProperty("url") var url: String,
    @JsonProperty("credentials") var credentials: String? = null,
    @JsonProperty("status") var status: Int,
)
