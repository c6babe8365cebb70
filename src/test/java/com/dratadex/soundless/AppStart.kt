/*
 * Runs the whole start-up in one Robolectric test. Native graphics mode is used so that drawing
 * the decor view into a bitmap yields real pixels. TestHost resets process state and grants access
 * before the activity is built. The first-launch warning is passed before any text or view is
 * read.
 */
package com.dratadex.soundless

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: MainActivity on a phone that already grants notification-listener access, Do Not
 * Disturb access and the battery step. It goes past the first-launch warning to the contact list,
 * prints the texts on the screen and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // The app opens a database on each of its threads and never closes them: keep the leak
        // warnings out of the printed screen.
        dalvik.system.CloseGuard.setEnabled(false)
        // Reset comes before the grants and before the activity is built, so state left by another
        // test cannot change the start.
        TestHost.resetProcessState()
        TestHost.grantAll(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        TestHost.passFirstLaunchWarning(activity)

        val screen = activity.window.decorView
        TestHost.shownTexts(screen).forEach { println(it) }
        // The bitmap takes the decor view's laid-out size, which setup() has already measured.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The buildDirectory system property picks the folder; without it the file goes under
        // target.
        val png = File(System.getProperty("buildDirectory", "target"), "start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $png")

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.contacts_view).visibility)
        // The spinner position is one above the stored category: a fresh start stores 1, which
        // shows as position 2 (ContactListTest.whoCanCallYou checks the stored value).
        assertEquals(2, activity.findViewById<Spinner>(R.id.main_activity_category_spinner).selectedItemPosition)
    }
}
