/*
 * Feeds heartbeat reply JSON to UrgentNotice and checks the notice it keeps, the order of its
 * lines, its end time, that a null notice clears it, and that replies with no id, only blank texts
 * or no urgent key parse to null.
 */
package com.galbenex.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UrgentNoticeTest {
    @Test
    fun aReplyKeepsAnIdentifiedNoticeWithTextsAndEachReplyReplacesIt() {
        UrgentNotice.onHeartbeatReply(
            """{"urgent":{"id":"${"e".repeat(50)}","texts":{"EN":"  Pool closed  ","bg":"${"б".repeat(250)}","de":" ","fr":3},"until":99}}""",
        )
        val m = UrgentNotice.message.value!!
        // The 50-character id is cut to 40. "EN" is lowercased and trimmed. The Bulgarian text is
        // cut from 250 to 200 characters. The blank "de" and the numeric "fr" are dropped.
        assertEquals(UrgentMessage("e".repeat(40), mapOf("en" to "Pool closed", "bg" to "б".repeat(200)), 99), m)
        assertEquals(listOf("б".repeat(200), "Pool closed"), UrgentNotice.lines(m, listOf("bg")))
        // The notice is on at 98 and off from 99, its until value.
        assertEquals(listOf(true, false), listOf(98L, 99L).map { UrgentNotice.isOn(m, it) })

        UrgentNotice.onHeartbeatReply("""{"urgent":null}""")
        assertNull(UrgentNotice.message.value)
        listOf(
            """{"urgent":{"texts":{"en":"x"}}}""",
            """{"urgent":{"id":"a","texts":{"en":" "}}}""",
            """{"radio":null}""",
            "[1]",
        ).forEach { assertNull(it, UrgentNotice.parse(it)) }
    }
}
