/*
 * A mock-mode launch shows the home title, the 5/6 health summary and the game card's
 * missing-install state.
 */
package com.oblanor.launcher

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun mainActivityShowsHomeWithItsCards() {
        launch()
        waitText("OBLANOR 铁锈战争启动器")
        waitText("5/6 正常")
        waitText("未安装 · 需要下载后使用")
    }
}
