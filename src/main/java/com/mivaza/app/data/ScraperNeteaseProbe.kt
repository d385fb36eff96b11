/*
 * Runs a fixed sequence of network probes on the IO dispatcher and logs each result under the
 * LMNetease tag; nothing is returned.
 */
package com.mivaza.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 调试用：依次探测网易云的网页搜索、API 搜索、匹配、封面与歌词接口，并把结果写进日志。 */
suspend fun neteaseProbe(sample: String) {
    withContext(Dispatchers.IO) {
        // The sample is encoded once and reused as the s query parameter in both search URLs.
        val k = Scraper.encode(sample)
        val htmlSearch = Scraper.probeGet("https://music.163.com/search/m/?s=$k&type=1", Scraper.neteaseHeaders())
        android.util.Log.i("LMNetease", "search(html) $htmlSearch")
        val apiSearch = Scraper.probeGet("https://music.163.com/api/search/get?s=$k&type=1&limit=2", Scraper.neteaseHeaders())
        android.util.Log.i("LMNetease", "apiSearch ${apiSearch.summary}")
        // API 搜索没有返回内容时，不再继续后面的探测
        if (apiSearch.body == null) return@withContext
        // These later probes ignore the sample and use fixed inputs (a literal title and id
        // 186016), so they hit the same track every run.
        android.util.Log.i("LMNetease", "probe title=卢广仲 - 我爱你 match=${Scraper.neteaseSearch("卢广仲 - 我爱你", "未知艺术家")}")
        android.util.Log.i("LMNetease", "probe albumCover(186016)=${Scraper.neteaseCoverById(186016)}")
        android.util.Log.i("LMNetease", "lyricApi ${Scraper.probeGet("https://music.163.com/api/song/lyric?id=186016&lv=-1&kv=-1&tv=-1", Scraper.neteaseHeaders())}")
    }
}
