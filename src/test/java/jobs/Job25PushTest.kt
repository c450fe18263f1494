package jobs

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.content.Intent
import android.os.Process
import com.torleren.ferrari.ui.main.MainActivity
import com.torleren.ferrari.ui.push.MyFirebaseMessagingService
import com.torleren.ferrari.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import start.device
import start.idleUntil
import start.signIn

/** Job 25 through the real FCM SDK: offline the token request fails and the app logs it; a notification message is
 *  shown by the SDK while the app is in the background (its tap starts the launcher with the data) and reaches
 *  onMessageReceived while it is in the foreground. */
@RunWith(RobolectricTestRunner::class)
class Job25PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun tracked() = ShadowLog.getLogsForTag("AnalyticsTracker").map { it.msg }
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Google Play services hands a (high-priority) message to the SDK's receiver, which queues it and asks for the
     *  messaging service; Android's part, starting that service, is done here. Returns when the service is done. */
    private fun receive(id: String, vararg extras: Pair<String, String>) {
        val message = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName).addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            .putExtra("from", "000000000000").putExtra("google.message_id", id)
        extras.forEach { (key, value) -> message.putExtra(key, value) }
        app.sendBroadcast(message)
        var start: Intent? = null
        idleUntil { start = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == "com.google.firebase.MESSAGING_EVENT" }; start != null }
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java, start).create().startCommand(0, 1).get()
        idleUntil { shadowOf(service).isStoppedBySelf }
    }

    private fun importance(importance: Int) = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
        listOf(RunningAppProcessInfo(app.packageName, Process.myPid(), arrayOf(app.packageName)).apply { this.importance = importance }))

    @Test fun theTokenRequestFailsOfflineAndNotificationsAreShownOrTracked() {
        device()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        signIn(main)
        // No Google Play services here: FCM gives no token, so the app uploads none and logs why.
        idleUntil { ShadowLog.getLogsForTag("MainActivity").any { it.msg.startsWith("getInstanceId failed: ") && it.msg.endsWith("MISSING_INSTANCEID_SERVICE") } }

        // In the foreground a data-only message is dropped by the app; a notification message is tracked with its data.
        receive("0:1", "link" to "wifiesim://home/esim")
        assertTrue(tracked().isEmpty())
        val notification = arrayOf("gcm.n.e" to "1", "gcm.n.title" to "Your eSIM is ready", "gcm.n.body" to "Install it now", "link" to "wifiesim://home/esim")
        receive("0:2", *notification)
        assertEquals(listOf("push to com.jetfi.wifiesim: title=Your eSIM is ready, body=Install it now, data={link=wifiesim://home/esim}"), tracked())
        assertTrue(notifications.isEmpty())

        // In the background (what the SDK asks ActivityManager) the SDK shows it; its tap starts the launcher with the data.
        importance(RunningAppProcessInfo.IMPORTANCE_CACHED)
        receive("0:3", *notification)
        assertEquals(1, tracked().size)
        val shown = notifications.single()
        assertEquals("Your eSIM is ready", shown.extras.getString("android.title"))
        assertEquals("Install it now", shown.extras.getString("android.text"))
        shown.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, opened.component?.className)
        assertEquals("wifiesim://home/esim", opened.getStringExtra("link"))
    }
}
