package com.example.megapospointofsale

import android.os.Looper
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The app's start: MainActivity launched in its host (Robolectric), with this class doing the
 * Dart side's part. It reads the calls file named by -Dcalls, one call a line (the method name,
 * then its arguments as JSON), sends each on the printer channel and prints the reply or error.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val calls = File(requireNotNull(System.getProperty("calls")) { "name the calls file with -Dcalls=FILE" })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger as DartMessenger
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val method = line.substringBefore(' ')
            val json = line.substringAfter(' ', "").trim()
            val arguments = if (json.isEmpty()) null else fromJson(JSONTokener(json).nextValue())
            var reply: MethodChannel.Reply? = null
            try {
                messenger.invokeMethod("megapos.printer", method, arguments) { reply = it }
            } catch (e: Exception) {
                println("$method -> failed: $e")
                continue
            }
            // The host's clock runs on as the replies are awaited, so delays in the app elapse.
            val deadline = System.currentTimeMillis() + 30_000
            while (reply == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
            println("$method -> ${reply ?: "no reply"}")
        }
        activity.finish()
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
