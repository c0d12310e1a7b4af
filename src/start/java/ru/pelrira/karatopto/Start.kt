/*
 * Sets up the server, the meter and the app in the order the app needs them, then captures what
 * the screen shows.
 */
package ru.pelrira.karatopto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.ApiServer
import standin.Meter
import standin.Phone

/**
 * The start command's body (bash start.sh): the app launched on its host, Robolectric (SDK 35),
 * as a phone starts it, with the meter stand-in on USB (its permission granted) and the API server
 * stand-in running; then the screen is saved as a PNG and the log area printed. JUnit's runner is
 * only the way Robolectric hosts an app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // limit = 2 splits only at the first colon, so "a@b:c:d" gives the password "c:d".
        val user = (System.getenv("API_USER") ?: "user@example.com:secret").split(':', limit = 2)
        val server = ApiServer(mapOf(user[0] to user[1]), File("target/uploads"))
        // The server binds port 0 by default, so its address is known only once it is built, and
        // it is published before launch.
        System.setProperty("karatopto.api.url", server.url)
        Meter(File(System.getenv("METER_DATA") ?: "stubs/host/standin/meter-default.txt")).attach(Phone.app)
        val activity = Phone.launch().get()
        // Answered only after launch; ScreenTest shows the controls stay disabled until then.
        Phone.answerUsbPermission(true)

        val screen = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes draw
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
        println("log:\n" + activity.findViewById<TextView>(R.id.logArea).text)
        server.stop()
    }
}
