package jobs

import android.content.Intent
import com.torleren.ferrari.ui.main.MainActivity
import com.torleren.ferrari.ui.push.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import start.device
import start.idleUntil
import start.signIn
import java.io.File

/** Job 25: the push service gets a token and messages; signing in uploads the token; a tapped notification opens MainActivity. */
@RunWith(RobolectricTestRunner::class)
class Job25PushTest {
    private fun deliver(intent: Intent) = Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    private fun tracked() = ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg }

    @Test fun theTokenReachesTheServerOnSignInAndMessagesAreTracked() {
        device()
        val token = "fcm-${System.nanoTime()}"
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        signIn(main)
        idleUntil { File("stubs/server/server.log").readLines().any { it.endsWith("PUSH  token FCM $token for ") } }

        // A data-only message is dropped; a notification is tracked with its data.
        deliver(Intent("com.google.firebase.MESSAGING_EVENT").putExtra("link", "wifiesim://home/esim"))
        assertTrue(tracked().isEmpty())
        deliver(Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.n.title", "Your eSIM is ready")
            .putExtra("gcm.n.body", "Install it now").putExtra("link", "wifiesim://home/esim"))
        assertEquals(listOf("push to com.jetfi.wifiesim: title=Your eSIM is ready, body=Install it now, data={link=wifiesim://home/esim}"), tracked())

        // Its tap opens MainActivity with the message's data as extras.
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("link", "wifiesim://home/esim")).setup()
        assertTrue(tracked().last(), tracked().last() == "opened MainActivity with link=wifiesim://home/esim")
    }
}
