package app

import android.app.Activity
import app.auth.ActivityTracker
import app.dialogs.InputValidator
import app.errors.ErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun errorCodesMapToTheirMessagesAndUnknownFallsBack() {
        assertEquals("Insufficient balance, please recharge your account.", ErrorCode.messageOf("RT_NOBEL_ERROR_6008"))
        assertEquals(ErrorCode.messageOf("RT_NOBEL_ERROR_206"), ErrorCode.messageOf("RT_NOBEL_ERROR_208"))
        assertEquals("unknown error", ErrorCode.messageOf("rt_nobel_error_301"))
        assertEquals("unknown error", ErrorCode.messageOf(null))
    }

    @Test fun emailAndPasswordRules() {
        assertTrue(InputValidator.isValidEmail("ann@example.com"))
        assertFalse(InputValidator.isValidEmail("a@abc"))
        assertFalse(InputValidator.isValidEmail("a@b@c.com"))
        assertFalse(InputValidator.isValidEmail("@example.com"))
        assertTrue(InputValidator.isStrongPassword("abcd1234"))
        assertFalse(InputValidator.isStrongPassword("abcdefgh"))
        assertFalse(InputValidator.isStrongPassword("abc123"))
    }

    @Test fun appFeedsTheActivityTracker() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(ActivityTracker.isTopActivity(controller.get()))
        assertTrue(ActivityTracker.isInForeground())
        controller.stop().destroy()
        assertFalse(ActivityTracker.isInForeground())
        assertFalse(ActivityTracker.activityList.contains(controller.get()))
    }
}
