package com.mivaza.app

import java.io.File
import org.junit.Test

/** run.sh's entry: plays the script named by -Dsteps, keeping the device in -Ddevice if given. */
class ScriptRun : HarnessTest() {
    @Test fun script() {
        val steps = File(System.getProperty("steps")).readLines()
        run(*steps.toTypedArray(), device = System.getProperty("device")?.takeIf { it.isNotBlank() }?.let(::File))
    }
}
