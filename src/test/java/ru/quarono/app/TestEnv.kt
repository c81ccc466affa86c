package ru.quarono.app

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.quarono.app.vpn.SingBoxTunnelService
import ru.quarono.app.vpn.TunnelController
import stubs.AndroidKeyStoreStub
import stubs.ApiServer
import stubs.Services

/** What every test shares: the stand-in server and Keystore, the Xray stand-in, and a pump for the main looper. */
object TestEnv {
    lateinit var server: ApiServer
    /** A UI test's rule, whose frame clock [waitFor] moves on as well. */
    var compose: ComposeTestRule? = null

    fun setUp(): ApiServer {
        AndroidKeyStoreStub.install()
        server = ApiServer.start(0)
        System.setProperty("quarono.api.base", server.url())
        // Process-wide records outlive a test's Application.
        TunnelController.onDisconnect = null
        TunnelController.markDown()
        DeepLink.onPaid = null
        DeepLink.consumePending()
        SingBoxTunnelService.state.value = false
        Services.reset()
        // The Xray stand-in goes where an installer puts the native libraries.
        val app = RuntimeEnvironment.getApplication()
        val lib = File(app.filesDir.parentFile, "lib").apply { mkdirs() }
        File("stubs/xray/libxray.so").copyTo(File(lib, "libxray.so"), overwrite = true).setExecutable(true)
        app.applicationInfo.nativeLibraryDir = lib.path
        return server
    }

    fun tearDown() {
        // The tunnel torn down below drops on another thread; its news must not reach this test's model late.
        TunnelController.onDisconnect = null
        compose = null
        Services.reset()
        server.stop()
    }

    /** Runs the main looper (its clock too) and the services the app started until [done]; fails on a timeout. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) {
                throw AssertionError("timed out waiting for $what\n" +
                    compose?.onAllNodes(isRoot(), useUnmergedTree = true)?.printToString(Int.MAX_VALUE))
            }
            Services.runPending()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose?.mainClock?.advanceTimeBy(100)
            Thread.sleep(10)
        }
    }

    fun ComposeTestRule.shows(text: String) =
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() ||
            onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    fun ComposeTestRule.waitForText(text: String) = waitFor("\"$text\"") { shows(text) }
}
