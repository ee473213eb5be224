package com.calrito.crossworx

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import com.calrito.crossworx.data.CrosswordContainer
import com.calrito.crossworx.data.CrosswordDto
import com.calrito.crossworx.data.CrosswordType
import com.calrito.crossworx.data.UniversalFormatter
import com.calrito.crossworx.data.WordDto
import gameserver.GameServer
import org.gallalia.ararat.core.buildCrossword
import com.calrito.crossworx.net.DataSyncHelper
import com.calrito.crossworx.ui.main.MainActivity
import com.calrito.crossworx.util.SharedPrefUtil
import com.google.android.gms.auth.api.signin.SignInActivity
import io.paperdb.Paper
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The game-server stand-in on loopback, started once; RestCall is pointed at it by its setting. */
object TestServer {
    /**
     * Lazy, so the server is started once per process, on first access, and shared by every test
     * class.
     */
    val server: GameServer by lazy { GameServer().start() }
}

/**
 * Starts the stand-in server before the application (and RestCall) is created. Paper's books and
 * DataSyncHelper are process-wide, as in the app; each test starts them empty.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun freshStorage() {
        // Clears the private static singleton so DataSyncHelper.getInstance builds a fresh helper
        // on this test's application context.
        DataSyncHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (listOf("") + CrosswordType.values().map { it.name }).forEach { (if (it.isEmpty()) Paper.book() else Paper.book(it)).destroy() }
    }

    @After
    fun serverSetting() {
        // A test may point the URL at a dead port, so each test ends by restoring the server's
        // address.
        System.setProperty("crossworx.api.url", TestServer.server.url)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Set before any test's application is created, so RestCall reads this address when it
            // initialises.
            System.setProperty("crossworx.api.url", TestServer.server.url)
        }
    }
}

/** Runs the main looper (and its clock) until [condition] holds, as work on other threads finishes. */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Advances the paused main looper's clock, so posted and delayed callbacks run before the
        // condition is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        // Throws IllegalStateException after the timeout rather than hanging the test run.
        check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMillis ms" }
        // Gives background threads real time to finish, since idling the looper alone does not run
        // them.
        Thread.sleep(20)
    }
}

/**
 * Signs in as a user does: taps the main screen's player row, lets the sign-in stand-in answer and
 * hands its result back. The app recreates the main screen, whose list sync logs in with the account.
 */
fun signIn(): ActivityController<MainActivity> {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    main.get().findViewById<View>(R.id.activity_main_player_container).performClick()
    // This is null if the tap started no activity for a result, and the next line then fails.
    val request = shadowOf(main.get()).nextStartedActivityForResult
    val signIn = shadowOf(Robolectric.buildActivity(SignInActivity::class.java, request.intent).setup().get())
    shadowOf(main.get()).receiveResult(request.intent, signIn.resultCode, signIn.resultIntent)
    // Both values are written by the background login, so the wait ends only once both exist.
    waitFor { SharedPrefUtil.getPlayerName(main.get()) != null && SharedPrefUtil.getSessionId(main.get()) != null }
    return main
}

/** Draws the activity's window into a PNG file and returns the texts shown on it. */
fun screenshot(activity: Activity, file: File): List<String> {
    val root = activity.window.decorView
    // A window that was never laid out has zero size, and createBitmap rejects a zero width. It is
    // laid out at a fixed 1080×1920.
    if (root.width == 0) {
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, 1080, 1920)
    }
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    // The quality argument is ignored for PNG, which is lossless.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return texts(root)
}

/**
 * isShown also checks ancestors, so a hidden group drops its whole subtree. Blank texts are left
 * out, and order is depth-first.
 */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** A crossword of the stand-in server's kind, built as DataSyncHelper builds it. */
fun catDto(id: String = "cat", price: Int = 0) = CrosswordDto(id, null, price, 100, 1_700_000_000L, "ACTIVE", 1, "Quick Cat", 3,
    listOf(
        WordDto(0, 0, 3, 0, "CAT", "Pet that purrs", "3"), WordDto(1, 0, 3, 0, "ARE", "Exist", "3"),
        WordDto(2, 0, 3, 0, "TEN", "Nine plus one", "3"), WordDto(0, 0, 3, 1, "CAT", "Feline", "3"),
        WordDto(0, 1, 3, 1, "ARE", "Plural of is", "3"), WordDto(0, 2, 3, 1, "TEN", "Number of fingers", "3")
    ))

/**
 * catDto's six words fill a 3×3 grid whose rows CAT, ARE, TEN read the same down. The container is
 * always typed QUICK.
 */
fun catContainer(price: Int = 0): CrosswordContainer {
    val dto = catDto(price = price)
    return CrosswordContainer(dto.id, buildCrossword { UniversalFormatter().format(this, dto) }, dto.price, dto.points,
        CrosswordType.QUICK, dto.published, dto.version)
}
