/*
 * Pins LyricsRepository.parse on LRC text. It covers several time tags on one line, the offset
 * tag, sorting by time, malformed tags, and text with no timed lines, which gives null.
 */
package com.mivaza.app

import com.mivaza.app.data.LyricsRepository
import com.mivaza.app.data.LyricsRepository.Line
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyricsParseTest {
    @Test fun multiTagLinesAreSortedAndShiftedByTheOffset() {
        // With offset +500 each time drops by 500 ms: 3.120 s gives 2620, 10 s gives 9500 and
        // 1:02.5 gives 62000. The 400 ms intro ends at 0 rather than below it.
        val text = "[ti:Song]\n[offset:+500]\n[00:10.00][01:02.5]chorus\n[00:03.120] first \n[00:00.40]intro"
        assertEquals(
            listOf(Line(0, "intro"), Line(2620, "first"), Line(9500, "chorus"), Line(62000, "chorus")),
            LyricsRepository.parse(text, "test"),
        )
    }

    @Test fun badTagsAreNotTimes() {
        // A non-numeric minute and 75 seconds are rejected, while a tag without hundredths is
        // read. Only leading time tags are stripped, so "[ar:x]" stays in the text.
        val text = "[xx:10.00]no\n[00:75.00]no\n[00:01]one\n[00:02.00][ar:x]two\nplain"
        assertEquals(listOf(Line(1000, "one"), Line(2000, "[ar:x]two")), LyricsRepository.parse(text, "test"))
    }

    @Test fun textWithoutTimedLinesIsNull() {
        assertNull(LyricsRepository.parse("", "test"))
        assertNull(LyricsRepository.parse("[ti:Song]\n[ar:Someone]\njust words", "test"))
    }
}
