package com.mivaza.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mivaza.stubs.NeteaseStandIn
import com.mivaza.stubs.ReleaseServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The app under the harness: its onCreate waits for the script's `start`, after the device is laid out. */
class HarnessApp : LocalMusicApplication() {
    override fun onCreate() {}
    fun launch() = super.onCreate()
}

/**
 * Starts the app in Robolectric and plays a script of user steps (README: run.sh), printing what
 * each step saw. Tests call [run] with their steps and read the transcript.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HarnessApp::class, shadows = [ClockedAudioTrack::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class HarnessTest {
    @get:Rule val compose: ComposeTestRule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<HarnessApp>()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val out = StringBuilder()
    private var toastsSeen = 0
    private var base = File(System.getProperty("cwd") ?: ".")
    private var device: File? = null
    lateinit var shared: File
    private val servers = mutableListOf<AutoCloseable>()
    /** The NetEase stand-in the script's `netease` started, if any. */
    var netease: NeteaseStandIn? = null

    /** Runs [steps], one a line as the README lists them; returns what they printed. */
    fun run(vararg steps: String, device: File? = null): String {
        this.device = device
        shared = device?.let { File(it, "shared") } ?: Files.createTempDirectory("shared").toFile()
        shared.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(shared.toPath())
        // The public folders (Music, Download, ...) too, which Robolectric otherwise keeps in a temp folder of its own.
        ReflectionHelpers.setStaticField(ShadowEnvironment::class.java, "EXTERNAL_FILES_DIR", shared.toPath())
        // MainActivity names /storage/emulated/0 itself: under the harness it is this device's shared folder.
        runCatching {
            val link = File("/storage/emulated/0").toPath()
            Files.createDirectories(link.parent)
            if (Files.isSymbolicLink(link) || !Files.exists(link)) {
                Files.deleteIfExists(link); Files.createSymbolicLink(link, shared.absoluteFile.toPath())
            }
        }
        device?.let { File(it, "data").takeIf(File::isDirectory)?.copyRecursively(app.dataDir, overwrite = true) }
        try {
            for (line in steps) step(line.trim())
        } finally {
            device?.let { d -> app.dataDir.copyRecursively(File(d, "data").also { it.deleteRecursively() }, overwrite = true) }
            scenario?.close()
            servers.forEach { it.close() }
            com.mivaza.audio.playback.PcWiredSpeakerServer.stop()
        }
        return out.toString()
    }

    private fun say(s: String) { out.appendLine(s); println(s) }

    fun file(name: String) = File(name).let { if (it.isAbsolute) it else File(base, name) }

    /** Lets the main looper, its clock and background work run for [ms]. */
    fun idle(ms: Long) {
        // Paced to real time as well: ExoPlayer times its playback position by the real clock.
        val start = System.nanoTime()
        var done = 0L
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); done += 10
            // Compose's own clock keeps step, so its timeouts (a tap waiting out the double-tap time) run out too.
            if (scenario != null) compose.mainClock.advanceTimeBy(10)
            Thread.sleep((done - (System.nanoTime() - start) / 1_000_000).coerceAtLeast(2))
        } while (done < ms)
    }

    private fun activity(): Activity { var a: Activity? = null; scenario!!.onActivity { a = it }; return a!! }

    private fun node(text: String): SemanticsNodeInteraction {
        val match = hasText(text) or hasContentDescription(text)
        // A row of a long list is composed only once it is scrolled into view, as a user would.
        if (compose.onAllNodes(match, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
            runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(match) }
        }
        return compose.onAllNodes(match, useUnmergedTree = true).onFirst()
    }

    protected open fun step(line: String) {
        if (line.isEmpty() || line.startsWith("#")) return
        val verb = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "")
        say("> $line")
        when (verb) {
            "music" -> file(arg).copyTo(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), File(arg).name), true).let(::media)
            "put" -> arg.split(' ').let { (f, dir) -> file(f).copyTo(File(File(shared, dir), File(f).name), true) }.let(::media)
            "start" -> {
                app.launch()
                val intent = Intent(app, MainActivity::class.java)
                arg.split(' ').filter { '=' in it }.forEach {
                    val (k, v) = it.split('=', limit = 2)
                    if (v == "true" || v == "false") intent.putExtra(k, v.toBoolean()) else intent.putExtra(k, v)
                }
                scenario = ActivityScenario.launch(intent)
                idle(500)
            }
            // A node below the fold is scrolled into view first, as a user would.
            "tap" -> { node(arg).also { runCatching { it.performScrollTo() } }.performClick(); idle(300) }
            "doubletap" -> { node(arg).performTouchInput { doubleClick() }; idle(300) }
            // Drags a finger clockwise (negative: counter-clockwise) that many degrees round a wheel, on its ring.
            "turn" -> arg.split(' ').let { a ->
                node(a.dropLast(1).joinToString(" ")).performTouchInput {
                    val r = width * 0.38f
                    fun at(deg: Float) = Math.toRadians(deg - 90.0).let { t -> center + Offset(r * cos(t).toFloat(), r * sin(t).toFloat()) }
                    val sweep = a.last().toFloat()
                    down(at(0f)); for (i in 1..60) moveTo(at(sweep * i / 60)); up()
                }
                idle(300)
            }
            // Drags a finger from one node to another: the tab bar's labels come last on screen.
            "drag" -> arg.split(' ').map { compose.onAllNodes(hasText(it), useUnmergedTree = true).onLast().fetchSemanticsNode().boundsInRoot.center }.let { (a, b) ->
                compose.onAllNodes(isRoot()).onFirst().performTouchInput { down(a); for (i in 1..20) moveTo(a + (b - a) * (i / 20f)); up() }
                idle(500)
            }
            "longtap" -> { node(arg).performTouchInput { longClick() }; idle(300) }
            "type" -> { compose.onNode(isFocused()).performTextInput(arg); idle(300) }
            "pick" -> {
                val shadow = shadowOf(activity())
                // The newest request that isn't the permission request MainActivity makes at start.
                val request = generateSequence { shadow.nextStartedActivityForResult }.last { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
                val files = arg.split(' ').map { file(it) }
                val data = Intent()
                if (request.intent.action == Intent.ACTION_CREATE_DOCUMENT) files[0].parentFile?.mkdirs()
                data.data = Uri.fromFile(files[0])
                if (files.size > 1 || request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                    data.clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
                }
                shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
                idle(500)
            }
            "netease" -> netease = NeteaseStandIn(file(arg)).also {
                servers += it
                app.getSharedPreferences("settings", 0).edit().putString("neteaseBase", it.base).commit()
            }
            "wait" -> idle(arg.toLong())
            "release" -> arg.split(' ', limit = 3).let { a ->
                val server = ReleaseServer(a[0], file(a[1]), a.getOrElse(2) { "" }).also { servers += it }
                app.getSharedPreferences("settings", 0).edit().putString("releaseServer", server.address).commit()
            }
            "dump" -> compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { dump(it) }
            "selected" -> compose.onAllNodes(isSelected(), useUnmergedTree = true).fetchSemanticsNodes().forEach { say("selected: " + texts(it).joinToString(" / ")) }
            "toast" -> ShadowToast.shownToastCount().let { n ->
                shadowOf(app).shownToasts.drop(toastsSeen).forEach { say("toast: " + org.robolectric.util.ReflectionHelpers.getField<String>(shadowOf(it), "text")) }
                toastsSeen = n
            }
            "log" -> ShadowLog.getLogsForTag(arg).forEach { say("log: ${it.msg}") }
            "ls" -> File(shared, arg).listFiles()?.sortedBy { it.name }?.forEach { say("${it.name} ${it.length()}") }
            "intents" -> generateSequence { shadowOf(app).nextStartedActivity }.forEach { say("intent: ${it.action} ${it.data ?: ""} ${it.type ?: ""} ${it.component?.className ?: ""}") }
            "shot" -> shot(file(arg))
            "usb" -> DeviceAudio.attachUsb(app)
            "pcstream" -> { DeviceAudio.pcStream(file(arg)); idle(300) }
            "restart" -> { scenario!!.recreate(); idle(500) }
            "back" -> { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; idle(500) }
            else -> error("unknown step: $line")
        }
    }

    /** A file put on the device: its audio is known to the device's media extractor, under both of its paths. */
    private fun media(f: File) = DeviceAudio.register(f, f.path, "/storage/emulated/0/" + f.relativeTo(shared).path)

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }

    private fun dump(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { say("text: $it") }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { say("field: $it") }
        n.config.getOrNull(SemanticsProperties.ToggleableState)?.let { say("toggle: $it") }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { say("desc: $it") }
        n.children.forEach { dump(it) }
    }

    private fun shot(f: File) {
        // The compose clock recomposes on the test rule's sync, not on the looper alone: settle it and draw first.
        compose.waitForIdle(); idle(100)
        val a = activity()
        val root = a.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(a.window, bmp, {}, Handler(Looper.getMainLooper()))
        idle(50)
        f.parentFile?.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("shot: ${f.path}")
    }
}
