/*
 * Turns the raw config JSON into a MibeTroConfig after checking that both partner credentials are
 * non-blank and that a `default` placement exists. Missing keys, wrong types and bad syntax
 * surface as JSONException and are wrapped; the explicit checks throw IllegalArgumentException
 * directly.
 */
package com.mibetro.ads

import org.json.JSONException
import org.json.JSONObject

/**
 * Parses the raw config document:
 *
 *   { "partner_app_id": "…", "partner_app_key": "…",
 *     "placements": { "<name>": { "placement_id": "…", "unit_id": "…" }, … } }
 *
 * Every required field, including `placements.default`, fails via
 * [IllegalArgumentException]; malformed JSON is rethrown as one as well.
 */
internal object MibeTroConfigParser {

    fun parse(json: String): MibeTroConfig {
        try {
            val cfg = JSONObject(json)
            val appId = cfg.getString("partner_app_id")
            require(appId.isNotBlank()) { "partner_app_id is blank" }
            val appKey = cfg.getString("partner_app_key")
            require(appKey.isNotBlank()) { "partner_app_key is blank" }

            val placementsJson = cfg.getJSONObject("placements")
            // LinkedHashMap keeps placements in the order keys() yields them.
            val placements = LinkedHashMap<String, MibeTroConfig.Placement>()
            for (name in placementsJson.keys()) {
                val p = placementsJson.getJSONObject(name)
                placements[name] = MibeTroConfig.Placement(
                    placementId = p.getString("placement_id"),
                    unitId = p.getString("unit_id"),
                )
            }
            // Checked after the loop, so a document holding only `rewarded` parses every entry and
            // then fails here.
            require(placements.containsKey("default")) {
                "placements.default is required"
            }
            return MibeTroConfig(appId, appKey, placements)
        } catch (e: JSONException) {
            // Only JSONException is wrapped; failures from require are already
            // IllegalArgumentException and pass through unchanged.
            throw IllegalArgumentException("malformed config: ${e.message}", e)
        }
    }
}
