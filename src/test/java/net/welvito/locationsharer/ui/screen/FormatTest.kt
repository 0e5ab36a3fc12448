/*
 * Builds ISO-8601 timestamps a set number of milliseconds before a fixed clock and passes that
 * clock in, so each case lands just under or exactly on a change of unit.
 */
package net.welvito.locationsharer.ui.screen

import java.time.Instant
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The time and distance texts at their boundaries. */
class FormatTest {
    private val now = Instant.parse("2026-01-01T12:00:00Z").toEpochMilli()
    private fun ago(ms: Long) = Instant.ofEpochMilli(now - ms).toString()
    /**
     * Uses the real clock, as formatRemaining takes no now; 5_430 s is 1h 30m 30s, so a little
     * drift before formatting keeps the same text.
     */
    private fun inSeconds(s: Long) = Instant.now().plusSeconds(s).toString()

    @Test
    fun viewedAgo() {
        // ago(-5_000) is five seconds in the future, which still shows as 0s.
        assertEquals("viewed 0s ago", viewedAgoText(ago(-5_000), now))
        assertEquals("viewed 59s ago", viewedAgoText(ago(59_999), now))
        assertEquals("viewed 1m ago", viewedAgoText(ago(60_000), now))
        assertEquals("viewed 59m ago", viewedAgoText(ago(3_599_999), now))
        assertEquals("viewed 1h ago", viewedAgoText(ago(3_600_000), now))
        assertEquals("viewed 23h ago", viewedAgoText(ago(86_399_999), now))
        // Exactly 24 h, 86_400_000 ms, is the first age that gives null.
        assertNull(viewedAgoText(ago(86_400_000), now))
        // 11:59 with no offset counts as UTC, one minute before 12:00Z.
        assertEquals("viewed 1m ago", viewedAgoText("2026-01-01T11:59:00", now))
        assertNull(viewedAgoText("yesterday", now))
    }

    @Test
    fun timeAgo() {
        assertEquals("just now", formatTimeAgo(ago(4_999), now))
        assertEquals("5s ago", formatTimeAgo(ago(5_000), now))
        assertEquals("59s ago", formatTimeAgo(ago(59_999), now))
        assertEquals("1m ago", formatTimeAgo(ago(60_000), now))
        assertEquals("1h ago", formatTimeAgo(ago(3_600_000), now))
        // Unreadable input gives an empty string here, not null as viewedAgoText does.
        assertEquals("", formatTimeAgo("later", now))
    }

    @Test
    fun remaining() {
        assertEquals("expired", formatRemaining(inSeconds(-1)))
        assertEquals("0m remaining", formatRemaining(inSeconds(59)))
        assertEquals("1h 30m remaining", formatRemaining(inSeconds(5_430)))
        assertEquals("", formatRemaining("soon"))
    }

    @Test
    fun distance() {
        // Metres are rounded, so 999.6 shows as 1000 m; kilometres begin at 1_000, and 1_549 gives
        // 1.5 km.
        assertEquals("999 m", formatDistance(999.4f))
        assertEquals("1000 m", formatDistance(999.6f))
        assertEquals("1.0 km", formatDistance(1_000f))
        assertEquals("1.5 km", formatDistance(1_549f))
    }

    @Test
    fun localDateTime() {
        val zone = TimeZone.getDefault()
        // The default zone is process-wide, so it is set to Berlin, UTC+1 in January, and restored
        // in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            assertEquals("2026-01-02 04:04", formatLocalDateTime("2026-01-02T03:04:05Z"))
            assertEquals("2026-01-02 04:04", formatLocalDateTime("2026-01-02T03:04:05"))
            assertEquals("2026-01-02 03:04", formatLocalDateTime("2026-01-02T03:04:05+02:00"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
