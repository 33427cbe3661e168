/*
 * Drives MainActivity through pairing with the service built by AppHost and records each step as
 * printed texts and PNG files. Starts reach the service only through host.deliverStarts. Idling
 * the main looper advances the app's delayed work between steps.
 */
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.host.AppHost
import com.brinovio.canblu.R
import com.brinovio.canblu.view.activities.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.immobilizer.RecordingGattServer
import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric, its host here: App, MainActivity, then BluetoothService once
 * "+" starts pairing, with the stand-in immobilizer as the central. Prints each service state and
 * the visible page's texts, and saves the screen as target/screen-*.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGattServer::class], qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    /**
     * Depth-first over the view tree; hidden subtrees and blank texts are skipped, so only what a
     * user would read is listed.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun show(activity: MainActivity, name: String) {
        val root = activity.window.decorView
        println("page $name: " + texts(root).joinToString(" | "))
        // Needs a laid-out decor view, because createBitmap throws when the width or height is
        // zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun start() {
        val host = AppHost()
        // Registered before the activity is built, so every state from the first one on is
        // printed.
        host.service.serviceManager.stateFlow.observeForever { println("service state: $it") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show(activity, "plus")

        // deliverStarts passes to the service whatever starts the app asked for after the click.
        activity.findViewById<View>(R.id.pagePlusPhonePlus).performClick()
        host.deliverStarts()
        host.immobilizer.connectAndBond()
        // Five seconds of looper time let the delayed data request go out, so answerPending finds
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        host.immobilizer.answerPending()
        // Blocks until the program date has reached the view model, which means the fetched data
        // is on the pages.
        host.immobilizer.waitFor { activity.viewModel.deviceListState.value?.programDate != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        show(activity, "home")
    }
}
