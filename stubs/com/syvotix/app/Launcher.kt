// Stand-in for the system and adb: starts the app under Robolectric on the PNG named by -Dscreen
// and runs a second after each line of standard input.
package com.syvotix.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/** Starts and connects MatcherService as the system does once the service is enabled. */
fun connectService(): ServiceController<MatcherService> {
    val controller = Robolectric.buildService(MatcherService::class.java).create()
    ReflectionHelpers.callInstanceMethod<Unit>(controller.get(), "onServiceConnected")
    return controller
}

/** Sends one am broadcast: extras as "--es key value", "--ei key value" or "--ef key value". */
fun broadcast(extras: String) {
    val intent = Intent("com.syvotix.app.CONTROL").setPackage("com.syvotix.app")
    extras.trim().split(Regex("\\s+")).chunked(3).forEach { (type, key, value) ->
        when (type) {
            "--ei" -> intent.putExtra(key, value.toInt())
            "--ef" -> intent.putExtra(key, value.toFloat())
            else -> intent.putExtra(key, value)
        }
    }
    RuntimeEnvironment.getApplication().sendBroadcast(intent)
}

fun runFor(time: Duration) {
    shadowOf(Looper.getMainLooper()).idleFor(time)
}

@RunWith(RobolectricTestRunner::class)
class Launcher {
    
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            JUnitCore.runClasses(Launcher::class.java).failures.forEach { System.err.println(it.trace) }
            exitProcess(0)
        }
    }
    
    @Test
    fun run() {
        ShadowScreen.picture = BitmapFactory.decodeFile(System.getProperty("screen"))
        connectService()
        val templates = RuntimeEnvironment.getApplication().getExternalFilesDir("templates")
        generateSequence(::readLine).forEach { line ->
            val (word, file) = line.trim().split(" ", limit = 2) + ""
            when (word) {
                "screen" -> ShadowScreen.picture = BitmapFactory.decodeFile(file)
                "push" -> File(file).copyTo(File(templates, File(file).name), overwrite = true)
                "" -> {}
                else -> broadcast(line)
            }
            runFor(Duration.ofSeconds(1))
        }
    }
    
}
