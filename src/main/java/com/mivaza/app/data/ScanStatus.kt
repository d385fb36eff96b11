/*
 * Immutable scan progress snapshot: running flag, status message, imported count, failure texts.
 */
package com.mivaza.app.data

data class ScanStatus(
    val running: Boolean = false,
    val message: String = "等待扫描",
    val imported: Int = 0,
    val failures: List<String> = emptyList(),
)
