package com.business.goter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Starts the stub API in-process, points the app at it, and (loginAs) saves that account's session. */
class StubRule(private val loginAs: String?, private val prepare: (StubServer) -> Unit = {}) : ExternalResource() {
    lateinit var stub: StubServer
    private var writes: ObserverHandle? = null
    override fun before() {
        // Test effects resume on OkHttp's thread after a call, racing the main thread, where a device runs them.
        // Compose announces their writes through a once-per-JVM main-looper task, which Robolectric's looper reset
        // can drop: announce them per test, and hold the writer until the main thread has, so the news never lands
        // in a composition that has not yet read the state (the Recomposer would pass it over for good). The stub
        // answers only once the main thread is between tasks, so an effect launched with the caller sees no answer.
        val main = Handler(Looper.getMainLooper())
        /** Posts task to the main looper; the latch opens once it has run. */
        fun posted(task: () -> Unit) = CountDownLatch(1).also { ran -> main.post { task(); ran.countDown() } }
        writes = Snapshot.registerGlobalWriteObserver {
            val announced = posted { Snapshot.sendApplyNotifications() }
            if (!main.looper.isCurrentThread) announced.await(2, TimeUnit.SECONDS)
        }
        stub = StubServer()
        stub.beforeReply = { posted {}.await(2, TimeUnit.SECONDS) }
        System.setProperty("goter.api.url", stub.url)
        Prefs.init(ApplicationProvider.getApplicationContext<Context>())
        loginAs?.let { Prefs.token = stub.tokenFor(it); Prefs.savedMobile = it }
        prepare(stub)
    }
    // A call still open when the test ends gets no answer, so that it cannot reach the next test's app.
    override fun after() { writes?.dispose(); stub.beforeReply = { error("test over") }; stub.close() }
}

/** Runs the main looper until cond holds (calls of the view model answered by the stub). */
fun await(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
    }
}

/** The app as the manifest starts it (MainActivity), against the stub, signed in as loginAs. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(loginAs: String? = RAVI, prepare: (StubServer) -> Unit = {}) {
    private val app = StubRule(loginAs, prepare)
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)
    val stub get() = app.stub
    val vm get() = compose.activity.let { androidx.lifecycle.ViewModelProvider(it)[com.business.goter.ui.AppViewModel::class.java] }

    private fun nodes(text: String, substring: Boolean, unmerged: Boolean) =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = unmerged).fetchSemanticsNodes()
    /** Brings a lazy list's item with the text into composition, if a list on screen holds one. */
    private fun scrolledTo(text: String, substring: Boolean): Boolean {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        return lists.fetchSemanticsNodes().indices.any {
            try { lists[it].performScrollToNode(hasText(text, substring)); true } catch (_: AssertionError) { false }
        }
    }
    /** Waits for text in the merged tree, or in the unmerged one (text a parent clears, as a FAB's label). */
    fun waitFor(text: String, substring: Boolean = false) = try {
        compose.waitUntil(20_000) {
            nodes(text, substring, false).isNotEmpty() || nodes(text, substring, true).isNotEmpty() || scrolledTo(text, substring)
        }
    } catch (e: Throwable) {
        println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().indices.joinToString("\n") { compose.onAllNodes(androidx.compose.ui.test.isRoot())[it].printToString() })
        throw e
    }
    /** Waits (long enough for a slow machine) until cond holds. */
    fun until(cond: () -> Boolean) = compose.waitUntil(20_000, cond)
    /** Clicks the text, pressed and lifted at one instant: a frame between them could recompose a menu's anchor,
     *  whose gesture detector (keyed on a new lambda) then starts over and loses the click, as a late answer did. */
    fun tap(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        val unmerged = nodes(text, substring, false).isEmpty()
        compose.onNodeWithText(text, substring, useUnmergedTree = unmerged).apply { try { performScrollTo() } catch (_: AssertionError) {} }.performTouchInput { down(center); up() }
    }
    /** Types into the text field that shows label (its label or placeholder). */
    fun type(label: String, value: String) {
        waitFor(label)
        compose.onNode(hasSetTextAction() and hasText(label)).apply { try { performScrollTo() } catch (_: AssertionError) {} }.performTextInput(value)
    }
    fun tapIcon(description: String) {
        until { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
    }
    fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    /** Types into the i-th editable field on screen (for fields that carry no label of their own). */
    fun typeAt(i: Int, value: String) {
        until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > i }
        compose.onAllNodes(hasSetTextAction())[i].performTextInput(value)
    }
    fun gone(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()

    /** Answers the activity that the app started for a result, as that app would; gives the intent it was started with. */
    fun answerStarted(result: Intent): Intent {
        until { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, result) }
        return started.intent
    }
    /** Answers the UPI intent that the app started, as the UPI app would; gives the intent's pay URI. */
    fun answerUpi(answer: String): Uri = answerStarted(Intent().putExtra("response", answer)).data!!

    /** After RAVI's session ended, logs in Sunil by PIN; while the stub holds back the calls after the
     *  login (`me`, the dashboard) home shows none of RAVI's, then Sunil's name and both notices unseen. */
    fun nextAccountSeesOnlyItsOwn() {
        waitFor("Retailer login")
        compose.onNode(hasSetTextAction() and hasText(RAVI)).performTextClearance()
        type("Mobile number", "9000000004")
        tap("PIN")
        type("PIN", "2222")
        val release = CountDownLatch(1)
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("goter", Context.MODE_PRIVATE)
        val hold = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
            if (key == "token" && p.getString(key, null) != null) {
                val held = CountDownLatch(1)
                thread(isDaemon = true) { synchronized(stub) { held.countDown(); release.await() } }
                held.await()
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(hold)
        try {
            tap("Login")
            waitFor("Wallet balance")
            assertTrue(listOf("Hi, Ravi Kumar", "₹1,500.00", "₹299").all { gone(it) })
        } finally { release.countDown(); prefs.unregisterOnSharedPreferenceChangeListener(hold) }
        waitFor("Hi, Sunil Verma")
        waitFor("2")
    }

    companion object {
        const val RAVI = "9876543210"
    }
}
