package com.obnevik.colormatch

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obnevik.colormatch.cloudserver.LocalCloudServer
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration

/**
 * Drives MainActivity as a user would: finds views by their text or hint, types, clicks, and waits
 * for the background work to land on the main thread. The local cloud server runs once per JVM,
 * and the API setting points at it.
 */
object Ui {
    val server: LocalCloudServer by lazy {
        LocalCloudServer().start().also { System.setProperty("colormatch.api.base", it.baseUrl) }
    }

    init {
        // Android's HttpURLConnection speaks PATCH; the JDK's does not, so install OkHttp's, as the host has.
        runCatching { URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient())) }
    }

    /** Starts MainActivity, with the privacy consent already given unless [consent] is false. */
    fun launch(consent: Boolean = true): MainActivity {
        server
        val context = RuntimeEnvironment.getApplication()
        if (consent) {
            context.getSharedPreferences("obnevik-privacy-consent", Context.MODE_PRIVATE)
                .edit().putString("accepted-version", "2026-08-08-v5").commit()
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [millis] pass on the main looper (debounced searches). */
    fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until [condition] holds, for background work such as network calls. */
    fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The roots a user sees: the activity's window and any dialog that is showing. */
    fun roots(activity: MainActivity): List<View> =
        listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView }

    fun allViews(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else listOf(root)

    fun views(activity: MainActivity): List<View> = roots(activity).flatMap(::allViews).filter { it.isShown }

    /** The visible texts, in order. */
    fun texts(activity: MainActivity): List<String> =
        views(activity).filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }.filter { it.isNotBlank() }

    fun hasText(activity: MainActivity, part: String): Boolean = texts(activity).any { part in it }

    /** Clicks the last shown view whose text is exactly [text] (dialogs come after the screen). */
    fun click(activity: MainActivity, text: String) {
        val view = views(activity).filterIsInstance<TextView>().lastOrNull { it.text.toString() == text }
            ?: error("no view with text '$text' in ${texts(activity)}")
        view.performClick()
        idle()
    }

    /** The last shown field with this hint. */
    fun field(activity: MainActivity, hint: String): EditText =
        views(activity).filterIsInstance<EditText>().lastOrNull { it.hint?.toString() == hint }
            ?: error("no field with hint '$hint'")

    fun type(activity: MainActivity, hint: String, value: String) {
        field(activity, hint).setText(value)
        idle()
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
}

/**
 * A local cloud server of one test's own (a new organisation: its first user is the owner and
 * admin), seen as a debug build sees it (the SMS code the server returns is shown). Afterwards
 * the queued background sync is cancelled and the API setting points back at [Ui.server].
 * Use as `@get:Rule val cloud = FreshCloudServer()`.
 */
class FreshCloudServer : org.junit.rules.ExternalResource() {
    lateinit var server: LocalCloudServer

    override fun before() {
        Ui.server
        server = LocalCloudServer().start()
        System.setProperty("colormatch.api.base", server.baseUrl)
        val info = RuntimeEnvironment.getApplication().applicationInfo
        info.flags = info.flags or android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
    }

    override fun after() {
        CloudSyncScheduler.cancel(RuntimeEnvironment.getApplication())
        server.stop()
        System.setProperty("colormatch.api.base", Ui.server.baseUrl)
    }
}
