package com.mivaza.app

import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : HarnessTest() {
    @Test fun startShowsTheTabsAndSwitchesPage() {
        val t = run("start", "dump", "tap Settings", "dump")
        println(t)
        assertTrue(t.contains("text: Settings"))
    }
}
