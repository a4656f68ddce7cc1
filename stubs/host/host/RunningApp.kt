// Part of the Flutter stand-in's host side: MainActivity running under Robolectric with the Dart
// side attached, for the start and as a test rule. Each run is destroyed at the end, as the app's
// activity is, so that the next engine gets the plug-ins' channels (the ad plug-in binds its channel
// to one engine at a time).
package host

import android.content.Intent
import com.km.flutter_label_app.MainActivity
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

class RunningApp(intent: Intent? = null, print: (String) -> Unit = {}) : ExternalResource() {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val dart = DartSide(activity, print)

    public override fun after() {
        controller.pause().stop().destroy()
    }
}
