/*
 * Turns the JSON body of a heartbeat reply into an optional urgent message, publishes it through a
 * state flow, and shows its texts as a full-screen overlay. Each reply replaces the message held
 * before it, so a reply without a valid "urgent" object clears the notice. Callers check expiry
 * with isOn against their own clock, order the texts with lines, and pass the result to
 * UrgentOverlay.
 */
package com.galbenex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

object UrgentNotice {
    private const val MAX_TEXT = 200

    private val _message = MutableStateFlow<UrgentMessage?>(null)
    val message: StateFlow<UrgentMessage?> = _message.asStateFlow()

    fun onHeartbeatReply(body: String) {
        // Parsing failures give null, so a malformed reply also removes the current notice.
        _message.value = parse(body)
    }

    fun parse(body: String): UrgentMessage? {
        // Invalid JSON, a non-object root or a missing "urgent" key all end in null here.
        val u = runCatching { Json.parseToJsonElement(body).jsonObject["urgent"] }.getOrNull()
            ?: return null
        if (u is JsonNull) return null
        val o = u as? JsonObject ?: return null

        // The id must be a JSON string, is cut to 40 characters, and must not be blank after that;
        // a numeric id such as 7 is rejected.
        val id = (o["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.take(40)?.takeIf { it.isNotBlank() } ?: return null
        // Language keys are lowercased, and non-string or blank entries are dropped; if two keys
        // differ only in case, the later pair wins in toMap.
        val texts = (o["texts"] as? JsonObject)
            ?.mapNotNull { (lang, v) ->
                val text = (v as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ?.trim()?.take(MAX_TEXT)?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                lang.lowercase() to text
            }
            ?.toMap().orEmpty()
        if (texts.isEmpty()) return null
        // A missing or non-integer "until" leaves the message without an expiry.
        val until = (o["until"] as? JsonPrimitive)?.longOrNull
        return UrgentMessage(id, texts, until)
    }

    /**
     * Expiry is exclusive: with untilMs 1000 the notice is on at 999 and off at 1000.
     */
    fun isOn(m: UrgentMessage?, nowMs: Long): Boolean =
        m != null && (m.untilMs == null || m.untilMs > nowMs)

    // Preferred languages first, in the given order, then all remaining texts.
    fun lines(m: UrgentMessage, languages: List<String>): List<String> {
        // Preferences are looked up exactly as given, while stored keys are lowercase, so only
        // lowercase codes match here.
        val ordered = languages.mapNotNull { m.texts[it] } +
            m.texts.filterKeys { it !in languages }.values
        // The same wording stored under two languages is shown only once.
        return ordered.distinct()
    }
}

@Composable
fun UrgentOverlay(lines: List<String>) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFB3261E))
            .padding(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            // Only the first line, from the first matching preference, gets the larger bold style.
            lines.forEachIndexed { i, line ->
                Text(
                    text = line,
                    color = Color.White,
                    fontSize = if (i == 0) 56.sp else 40.sp,
                    fontWeight = if (i == 0) FontWeight.Bold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = if (i == 0) 64.sp else 48.sp,
                )
            }
        }
    }
}
