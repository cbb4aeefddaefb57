package com.zalravex.visiontv

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test

/**
 * The start (see README): runs the backend stand-in, launches the app's launcher activity and
 * follows the screens the app starts itself until the home screen, then prints what it shows.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        startProviders()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen = open(launch)
        println("Started ${screen.javaClass.simpleName}: ${texts(screen.window.decorView)}")
        while (screen !is MainActivity) {
            screen = open(started(screen))
            println("${screen.javaClass.simpleName} shows: ${texts(screen.window.decorView)}")
        }
        runFor(2000)
        println("Home screen: ${texts(screen.window.decorView)}")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
