/*
 * Describes a purchasable play package, with a price in cents, a pulse count and a highlight flag,
 * and converts lists of them to and from JSON strings. toJson and fromJson handle one object, and
 * listToJson and listFromJson wrap them in a JSON array. Any key missing on read takes a fixed
 * fallback. A list that fails to parse, or parses to nothing, is replaced by the four built-in
 * defaults.
 */
package com.quaderia.smartursinho

import org.json.JSONArray
import org.json.JSONObject

data class PlayOption(
    var id: String = System.currentTimeMillis().toString(),
    var title: String,
    var subtitle: String = "",
    var priceCents: Int,
    var pulses: Int,
    var isHighlight: Boolean = false
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("title", title)
            put("subtitle", subtitle)
            put("priceCents", priceCents)
            put("pulses", pulses)
            put("isHighlight", isHighlight)
        }
    }

    companion object {
        fun fromJson(json: JSONObject): PlayOption {
            // An absent id gets a fresh timestamp id, an absent price becomes 500 cents and absent
            // pulses become 1, so a bare "{}" still yields a usable option.
            return PlayOption(
                id = json.optString("id", System.currentTimeMillis().toString()),
                title = json.optString("title", "1 JOGADA"),
                subtitle = json.optString("subtitle", ""),
                priceCents = json.optInt("priceCents", 500),
                pulses = json.optInt("pulses", 1),
                isHighlight = json.optBoolean("isHighlight", false)
            )
        }

        fun getDefaultList(): List<PlayOption> {
            // Pulses scale with the package, so "3 JOGADAS" is priced at 1000 cents for 3 pulses.
            return listOf(
                PlayOption("1", "1 JOGADA", "", 500, 1, false),
                PlayOption("2", "3 JOGADAS", "🔥 MAIS POPULAR", 1000, 3, true),
                PlayOption("3", "5 JOGADAS", "⭐ SUPER PROMOÇÃO", 1500, 5, false),
                PlayOption("4", "10 JOGADAS", "🏆 COMBO FAMÍLIA", 2500, 10, true)
            )
        }

        fun listToJson(list: List<PlayOption>): String {
            val array = JSONArray()
            for (item in list) {
                array.put(item.toJson())
            }
            return array.toString()
        }

        fun listFromJson(jsonStr: String): List<PlayOption> {
            val list = mutableListOf<PlayOption>()
            // Any exception, including an element that is not an object, discards the entries
            // parsed so far and returns the defaults.
            try {
                val array = JSONArray(jsonStr)
                for (i in 0 until array.length()) {
                    list.add(fromJson(array.getJSONObject(i)))
                }
            } catch (e: Exception) {
                // Return defaults if parse error
                return getDefaultList()
            }
            // An empty array "[]" also yields the defaults, so a saved empty list never reloads as
            // empty.
            if (list.isEmpty()) return getDefaultList()
            return list
        }
    }
}
