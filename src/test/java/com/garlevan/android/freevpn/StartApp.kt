package com.garlevan.android.freevpn

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import router.RouterStandIn
import java.io.File
import java.time.Duration

/**
 * The start command: Robolectric builds VPNApplication and MainActivity as Android would, with
 * the intent named by -Dstart.intent (a VIEW link) or -Dstart.share (a file to share), runs the
 * main looper, prints the visible screen's text and writes a screenshot to -Dstart.png. The
 * stand-in router is started first, with stubs/router/router.properties.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("start.intent")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        System.getProperty("start.share")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_SEND
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(it)))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
        val root = activity.window.decorView
        println(screenText(root).joinToString("\n"))
        val png = File(System.getProperty("start.png") ?: "target/screen.png")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    companion object {
        /** Lets background work post back to the main looper, a few rounds. */
        fun settle(rounds: Int = 10) {
            repeat(rounds) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            }
        }

        fun screenText(view: View): List<String> {
            if (view.visibility != View.VISIBLE) return emptyList()
            val own = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
            val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { screenText(g.getChildAt(it)) } }
            return listOfNotNull(own) + (children ?: emptyList())
        }

        @JvmStatic
        fun main(args: Array<String>) {
            try {
                RouterStandIn.main(arrayOf("--no-wait"))
            } catch (e: java.io.IOException) {
                println("router: not started here: ${e.message}")
            }
            // The app's MAC broadcasts go to the stand-in's MAC transport (mac-bind in router.properties).
            if (System.getProperty("mac.broadcast") == null) System.setProperty("mac.broadcast", "127.0.0.2")
            // The router login through a tunnel goes to the stand-in router (its port in router.properties).
            if (System.getProperty("vpn.gateway") == null) System.setProperty("vpn.gateway", "127.0.0.1")
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
