/*
 * Stand-in for the phone around the app (Android's system, not rebuilt), with Robolectric as its
 * runtime: it starts the app's launcher activity as the home screen does, runs the services that
 * the app binds, plugs USB devices in, answers the USB permission dialog as its user would, and
 * announces network changes. The start command and the tests run the app through it.
 */
package standin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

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

    /** Plugs a USB device from this vendor into the phone under this name, as the system lists it. */
    fun plugIn(context: Context, name: String, vendorId: Int, maker: String, product: String): UsbDevice {
        // Product id, device class and an empty configuration list are fixed here, where Android
        // reports what the device itself declares.
        val device = ReflectionHelpers.callConstructor(UsbDevice::class.java,
            ClassParameter.from(String::class.java, name),
            ClassParameter.from(Int::class.java, vendorId), ClassParameter.from(Int::class.java, 0x6001),
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(Int::class.java, 0),
            ClassParameter.from(Int::class.java, 0),
            ClassParameter.from(String::class.java, maker), ClassParameter.from(String::class.java, product),
            ClassParameter.from(String::class.java, "1.0"),
            ClassParameter.from(Array<UsbConfiguration>::class.java, arrayOf<UsbConfiguration>()),
            ClassParameter.from(Class.forName("android.hardware.usb.IUsbSerialReader"),
                Class.forName("android.hardware.usb.IUsbSerialReader\$Default").getConstructor().newInstance()),
            ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false),
            ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false),
            ClassParameter.from(Boolean::class.java, false))
        // True grants permission at once, where Android gives a newly attached device none until
        // the user allows it.
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        return device
    }

    /** The user's answer to the system's USB permission dialog for the attached adapter. */
    fun answerUsbPermission(granted: Boolean) {
        val device = app.getSystemService(UsbManager::class.java).deviceList.values.first()
        // A refusal leaves that permission in place, and this broadcast goes out with no request
        // from the app.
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
            // The active network stays, only without capabilities, where Android with no network
            // reports no active network at all.
            manager.setNetworkCapabilities(network, null)
        }
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    private const val PERMISSION = "com.android.example.USB_PERMISSION"
}
