package com.mivaza.app.data

/**
 * 封面来源标记。
 */
object CoverSource {
    /** 用户手动指定的封面。 */
    const val USER = "user"

    /** 自动抓取的封面。 */
    const val SCRAPED = "scraped"
}
