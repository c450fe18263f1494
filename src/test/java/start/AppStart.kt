package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Draft of the README's start (start.sh); not part of `mvn test`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test fun draft() {
        val dir = File(System.getProperty("screens") ?: "target/screens").apply { mkdirs() }
        val a: Activity = Robolectric.buildActivity(com.torleren.ferrari.ui.main.UseTutorialActivity::class.java).setup().get()
        MaterialAlertDialogBuilder(a).setTitle("Title here").setMessage("Message text").setPositiveButton("Agree") { _, _ -> }.show()
        shadowOf(Looper.getMainLooper()).idle()
        val root = a.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        val d = ShadowDialog.getLatestDialog().window!!.decorView
        println("root ${root.width}x${root.height} dialog ${d.width}x${d.height}")
        canvas.drawColor(0x99000000.toInt())
        canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
        d.draw(canvas)
        File(dir, "draft.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
