package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.jetfi.wifiesim.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * The README's start (start.sh): the app's launcher under Robolectric, its host here, with the stand-in server up.
 * A person's first launch: splash countdown, agreement dialog ("Agree"), guide pages ("Get started"), main screen.
 * Each screen passed is written as NN-<Activity>-<step>.txt (its visible texts) and .png into -Dscreens (target/screens).
 * Not part of `mvn test` (surefire excludes it); start.sh runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(System.getProperty("screens") ?: "target/screens").apply { deleteRecursively(); mkdirs() }
    private var n = 0

    /** Writes what a person sees now: [activity]'s window and a dialog over it. */
    private fun screen(activity: Activity, step: String) {
        val name = "%02d-%s-%s".format(++n, activity.javaClass.simpleName, step)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        val texts = visibleTexts(root).toMutableList()
        shownDialog()?.window?.decorView?.let { d ->
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
            texts += listOf("[dialog]") + visibleTexts(d)
        }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(dir, "$name.txt").writeText(texts.joinToString("") { "$it\n" })
    }

    @Test fun firstLaunch() {
        device()
        // The launcher as the package manager resolves it from the manifest (MAIN/LAUNCHER).
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        var current: ActivityController<out Activity> =
            Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        screen(current.get(), "countdown")
        // The countdown runs on real time; at its end the agreement dialog shows.
        idleUntil { shownDialog() != null }
        screen(current.get(), "agreement")
        findByText(shownDialog()!!.window!!.decorView, app.getString(R.string.agree)).performClick()
        current = startNext(current)

        // The guide: a person swipes through its pages, then taps the enter button on the last one.
        val pager = current.get().findViewById<ViewPager>(R.id.viewPager)!!
        for (page in 0 until pager.adapter!!.count) {
            pager.currentItem = page
            pass(300)
            screen(current.get(), "page${page + 1}")
        }
        findByText(current.get().window.decorView, app.getString(R.string.welcome_enter)).performClick()
        idleUntil { current.get().findViewById<View>(R.id.layout_check_esim)!!.alpha == 1f }
        screen(current.get(), "enter")
        current = startNext(current)

        // The main screen as a person sees it a few seconds on (its first calls to the stand-in server are back);
        // its eSIM tip (this device has none) is closed with the tip's own button.
        pass(3000)
        screen(current.get(), "tip")
        findByText(shownDialog()!!.window!!.decorView, app.getString(android.R.string.ok)).performClick()
        pass(300)
        screen(current.get(), "store")
    }
}
