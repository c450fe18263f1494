/*
 * Checks app rules that need Android classes, under Robolectric: the message each error code
 * gives, which email and password inputs pass, how the activity tracker follows an activity's
 * lifecycle, and how the page-indicator row and a single dot react to new lists, indices and
 * colours.
 */
package app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View.MeasureSpec
import app.auth.ActivityTracker
import app.dialogs.InputValidator
import app.errors.ErrorCode
import com.torleren.ferrari.ui.main.PageIndicator
import com.torleren.ferrari.ui.main.PageIndicatorContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun errorCodesMapToTheirMessagesAndUnknownFallsBack() {
        assertEquals("Insufficient balance, please recharge your account.", ErrorCode.messageOf("RT_NOBEL_ERROR_6008"))
        // These two codes are expected to share one message.
        assertEquals(ErrorCode.messageOf("RT_NOBEL_ERROR_206"), ErrorCode.messageOf("RT_NOBEL_ERROR_208"))
        // A lower-case code counts as unknown, so the lookup is case-sensitive.
        assertEquals("unknown error", ErrorCode.messageOf("rt_nobel_error_301"))
        assertEquals("unknown error", ErrorCode.messageOf(null))
    }

    @Test fun emailAndPasswordRules() {
        assertTrue(InputValidator.isValidEmail("ann@example.com"))
        // A domain without a dot is rejected.
        assertFalse(InputValidator.isValidEmail("a@abc"))
        assertFalse(InputValidator.isValidEmail("a@b@c.com"))
        // An empty part before the @ is rejected.
        assertFalse(InputValidator.isValidEmail("@example.com"))
        assertTrue(InputValidator.isStrongPassword("abcd1234"))
        // Letters alone fail, and the six-character mix below fails too.
        assertFalse(InputValidator.isStrongPassword("abcdefgh"))
        assertFalse(InputValidator.isStrongPassword("abc123"))
    }

    @Test fun appFeedsTheActivityTracker() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        // Nothing in the test registers the activity, so these checks rely on the application
        // feeding the tracker as the activity starts.
        assertTrue(ActivityTracker.isTopActivity(controller.get()))
        assertTrue(ActivityTracker.isInForeground())
        controller.stop().destroy()
        assertFalse(ActivityTracker.isInForeground())
        assertFalse(ActivityTracker.activityList.contains(controller.get()))
    }

    /**
     * Native graphics mode makes draw write real pixels into the bitmap.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun pageDotsFollowTheirListAndColours() {
        val ctx = RuntimeEnvironment.getApplication()
        val dots = PageIndicatorContainer(ctx, null)
        dots.setImageList(emptyList())
        assertEquals(0, dots.childCount)
        // A new, shorter list starts again at its first dot.
        dots.setImageList(listOf("a", "b", "c"))
        dots.setCurrentIndex(2)
        dots.setImageList(listOf("a", "b"))
        assertEquals(PageIndicator.Status.SELECTED, (dots.getChildAt(0) as PageIndicator).getStatus())
        dots.setCurrentIndex(1)
        // Selecting the second dot deselects the first.
        assertEquals(listOf(PageIndicator.Status.UNSELECTED, PageIndicator.Status.SELECTED), (0..1).map { (dots.getChildAt(it) as PageIndicator).getStatus() })

        // A dot drawn after its colour changes shows the new colour.
        val dot = PageIndicator(ctx, Color.GRAY, Color.BLACK, PageIndicator.Status.UNSELECTED)
        // A fixed 20 by 20 measure and layout gives the dot an area to draw in, whose centre pixel
        // is read below.
        dot.measure(MeasureSpec.makeMeasureSpec(20, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20, MeasureSpec.EXACTLY))
        dot.layout(0, 0, 20, 20)
        // The colour changes after construction and layout, so the draw must use the current
        // colour.
        dot.setUnselectedColor(Color.RED)
        val bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
        dot.draw(Canvas(bitmap))
        assertEquals(Color.RED, bitmap.getPixel(10, 10))
    }
}
