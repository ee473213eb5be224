package com.calrito.crossworx

import android.os.Looper
import gameserver.GameServer
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The game-server stand-in on loopback, started once; RestCall is pointed at it by its setting. */
object TestServer {
    val server: GameServer by lazy { GameServer().start() }
}

/** Starts the stand-in server before the application (and RestCall) is created. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            System.setProperty("crossworx.api.url", TestServer.server.url)
        }
    }
}

/** Runs the main looper until [condition] holds, as work on the io scheduler finishes. */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
    }
}
