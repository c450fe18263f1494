package start

import android.content.ContentProvider
import android.content.pm.PackageManager
import com.google.firebase.FirebaseApp
import com.torleren.ferrari.App
import org.robolectric.Robolectric

/** The app as Android starts its process: the manifest's content providers (Firebase's init provider) are created
 *  before Application.onCreate, a step Robolectric leaves out; each test is a new process, so no FirebaseApp is left
 *  from the one before. robolectric.properties names this class. */
class TestApp : App() {
    override fun onCreate() {
        FirebaseApp.clearInstancesForTest()
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
        super.onCreate()
    }
}
