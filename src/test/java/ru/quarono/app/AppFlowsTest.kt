package ru.quarono.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.quarono.app.TestEnv.waitForText
import stubs.ShadowVpnServiceBuilder

/** The jobs that run through a screen, driven through the real MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppFlowsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server get() = TestEnv.server

    @Before fun setUp() { TestEnv.setUp(); TestEnv.compose = compose }
    @After fun tearDown() { TestEnv.tearDown() }

    @Test fun launchShowsLoginWithoutSession() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("пришлём код на почту")
    }
}
