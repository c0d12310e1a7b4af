/*
 * Stand-in for the phone around the app (Android's system, not rebuilt), with Robolectric as its
 * runtime: it starts the app's launcher activity as the home screen does, runs the services that
 * the app binds, answers the USB permission dialog as its user would, and announces network
 * changes. The start command and the tests run the app through it.
 */
package standin

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

object Phone {
    val app: Application
        get() = RuntimeEnvironment.getApplication()

    fun launch(): ActivityController<out Activity> {
        // Bound services are created and connected as the system does it.
        System.setProperty("robolectric.bindRealServices", "true")
        // Retrofit calls back on the main thread only on Android's VM.
        System.setProperty("java.vm.name", "Dalvik")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(activity, intent).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main thread until the condition holds, for at most the given time. */
    fun idleUntil(millis: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (true) {
            idle()
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** The user's answer to the system's USB permission dialog for the attached adapter. */
    fun answerUsbPermission(granted: Boolean) {
        val device = app.getSystemService(UsbManager::class.java).deviceList.values.first()
        app.sendBroadcast(Intent(PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        idle()
    }

    /** Wi-Fi on or no network at all, announced as Android does to the registered receivers. */
    fun setNetwork(on: Boolean) {
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork
        if (on) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            manager.setNetworkCapabilities(network, capabilities)
        } else {
            manager.setNetworkCapabilities(network, null)
        }
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    private const val PERMISSION = "com.android.example.USB_PERMISSION"
}
