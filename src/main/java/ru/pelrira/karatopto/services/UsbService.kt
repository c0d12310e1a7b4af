/*
 * Reads a controller over a USB serial link and saves its answers as a JSON report. A bound client
 * gets this service through UsbBinder, sets a Handler, and then calls runSeq. runSeq blocks: it
 * opens and configures the port on the calling thread, then runs SeqThread, which pops step codes
 * from a queue, calls the get* methods in order and fills the shared report. Each get* method
 * encodes a request with Driver, writes it, and collects the reply through ReadThread into the
 * shared output buffer. It then strips the echoed request with clearOut and decodes or hex-encodes
 * the rest. Discovery, the permission answer, attach and detach arrive through usbReceiver, and
 * outcomes go to the Handler as ERROR_MESSAGE or FILE_WRITE_DONE messages.
 */
package ru.pelrira.karatopto.services

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.util.Log
import com.felhr.usbserial.CDCSerialDevice
import com.felhr.usbserial.SerialInputStream
import com.felhr.usbserial.SerialOutputStream
import com.felhr.usbserial.UsbSerialDevice
import com.felhr.usbserial.UsbSerialInterface
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayDeque
import java.util.Calendar
import java.util.GregorianCalendar
import kotlin.math.roundToInt
import ru.pelrira.karatopto.R
import ru.pelrira.karatopto.constant.Application
import ru.pelrira.karatopto.constant.ArchType
import ru.pelrira.karatopto.constant.OperationSequence
import ru.pelrira.karatopto.constant.Unit
import ru.pelrira.karatopto.dummy.Units
import ru.pelrira.karatopto.entity.ArchItem
import ru.pelrira.karatopto.entity.BaseReport
import ru.pelrira.karatopto.entity.DevCurrentTime
import ru.pelrira.karatopto.entity.Response
import ru.pelrira.karatopto.util.DateTime
import ru.pelrira.karatopto.util.Driver
import ru.pelrira.karatopto.util.ExternalStorage
import ru.pelrira.karatopto.util.HexDump

/**
 * onCreate registers usbReceiver and starts the device search, and onDestroy unregisters it, so
 * the receiver is active for the whole life of the service.
 */
class UsbService : Service() {

    /**
     * onBind returns this binder to every client, and it only hands back this service instance, so
     * clients call runSeq and setHandler directly.
     */
    private val binder =  UsbBinder()

    private var context: Context? = null
    /**
     * Target for SeqThread's messages. setHandler must be called before runSeq, because every
     * failure and success path in SeqThread dereferences this with !!.
     */
    private var mHandler: Handler? = null

    /**
     * Encodes requests and decodes replies. Each call returns a Response whose errno is non-zero
     * on failure and whose data holds the request bytes or the decoded value.
     */
    private val driver: Driver =
        Driver()
    private val gSon: Gson = Gson()

    private var usbManager: UsbManager? = null
    /**
     * The first supported device found by findSerialPortDevice. It is null when no supported
     * device was found.
     */
    private var device: UsbDevice? = null
    /**
     * Created anew by each runSeq. It is null when the library has no driver for the device, and
     * then every get* method returns null.
     */
    private var serialPort: UsbSerialDevice? = null
    /**
     * Opened by usbReceiver when permission is granted and reopened at the end of each SeqThread
     * run. ConnectionThread wraps it in serialPort.
     */
    private var connection: UsbDeviceConnection? = null
    /**
     * Created by runSeq before SeqThread starts, filled step by step and serialized by the DONE
     * step, so it must not be read before the first runSeq.
     */
    private lateinit var report: BaseReport
    /**
     * Applied to the port by ConnectionThread. runSeq overwrites it with its argument.
     */
    private var baudRate: Int = 9600
    /**
     * True from a permission grant until the next detach. It gates the device search on attach and
     * is what getConnectionStatus reports.
     */
    private var serialPortConnected: Boolean = false
    /**
     * Taken anew by each runSeq. "Current month" checks here and in getArchs compare against the
     * time of the query.
     */
    private var today: Calendar = GregorianCalendar.getInstance()

    /**
     * Gives a bound client direct access to this service instance.
     */
    inner class UsbBinder : Binder() {
        val service: UsbService
            get() = this@UsbService
    }

    private val usbReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ACTION_USB_PERMISSION) {
                    // The permission intent built in requestUserPermission comes back with
                    // UsbManager's EXTRA_PERMISSION_GRANTED flag in its extras.
                    val grant = intent.extras!!.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)
                    if (grant) {
                        context.sendBroadcast(Intent(ACTION_USB_PERMISSION_GRANTED))
                        // Opens the device chosen by findSerialPortDevice. The serial port itself
                        // is only built later, in runSeq.
                        connection = usbManager!!.openDevice(device)
                        serialPortConnected = true
                    } else { // User not accepted our usb connection
                        context.sendBroadcast(Intent(ACTION_USB_PERMISSION_NOT_GRANTED))
                    }
                } else if (intent.action == ACTION_USB_ATTACHED) {
                    // While a device is in use, a new attach does not replace it.
                    if (!serialPortConnected) findSerialPortDevice()
                } else if (intent.action == ACTION_USB_DETACHED) {
                    context.sendBroadcast(Intent(ACTION_USB_DISCONNECTED))
                    serialPortConnected = false
                    // Only the port is closed here; device and connection keep their values.
                    if (serialPort != null) serialPort!!.syncClose()
                }
            }
        }

    /**
     * Order matters here: usbManager is set before findSerialPortDevice dereferences it, and the
     * receiver is registered before the search, so the permission answer can reach usbReceiver.
     */
    override fun onCreate() {
        context = this
        serialPortConnected = false
        // A static flag, set here and cleared in onDestroy.
        SERVICE_CONNECTED = true
        setFilter()
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        findSerialPortDevice()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in setFilter. The port is not closed here.
        unregisterReceiver(usbReceiver)
        SERVICE_CONNECTED = false
    }

    /**
     * Replaced by each ReadThread run and read by the caller after join; it holds one reply with
     * the echo included. Only one request is in flight at a time, since each get* method joins its
     * ReadThread before reading this.
     */
    lateinit var output : ByteArrayOutputStream

    /**
     * Builds and configures the serial port from device and connection. runSeq calls run()
     * directly, so this work happens on runSeq's own thread and finishes before SeqThread starts.
     */
    private inner class ConnectionThread: Thread() {
        override fun run() {
            // Requires device to have been set by findSerialPortDevice.
            serialPort = UsbSerialDevice.createUsbSerialDevice(device!!, connection)
            if (serialPort != null) {
                if (serialPort!!.syncOpen()) {
                    // The port is set to the runSeq baud rate, 8 data bits, 1 stop bit, no parity
                    // and no flow control, with DTR raised.
                    serialPort!!.setBaudRate(baudRate)
                    serialPort!!.setDataBits(UsbSerialInterface.DATA_BITS_8)
                    serialPort!!.setStopBits(UsbSerialInterface.STOP_BITS_1)
                    serialPort!!.setParity(UsbSerialInterface.PARITY_NONE)
                    serialPort!!.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF)
                    serialPort!!.setDTR(true)
                    serialPort!!.debug(true)
                    // Readiness and failures are reported only as broadcasts, and runSeq goes on
                    // to the sequence either way.
                    val intent = Intent(ACTION_USB_READY)
                    context!!.sendBroadcast(intent)
                }
                else { // Serial port could not be opened
                    // Failure to open is reported separately for CDC devices and for the other
                    // drivers.
                    if (serialPort is CDCSerialDevice) {
                        val intent = Intent(ACTION_CDC_DRIVER_NOT_WORKING)
                        context!!.sendBroadcast(intent)
                    } else {
                        val intent = Intent(ACTION_USB_DEVICE_NOT_WORKING)
                        context!!.sendBroadcast(intent)
                    }
                }
            } else { // No driver for given device
                val intent = Intent(ACTION_USB_NOT_SUPPORTED)
                context!!.sendBroadcast(intent)
            }
        }
    }

    /**
     * Assigned by SeqThread from serialPort at each pass. The get* methods use it only after
     * checking that serialPort is non-null.
     */
    lateinit var serialOutputStream: SerialOutputStream
    lateinit var serialInputStream: SerialInputStream

    /**
     * Blocks the caller until the whole sequence has finished, because SeqThread is joined, and
     * results reach the caller through mHandler. month is zero-based as in Calendar, so month = 2
     * stands for March, and year is the full year.
     */
    fun runSeq(baud_rate: Int,  address: Int, month: Int, year: Int) {
        baudRate = baud_rate
        today = GregorianCalendar.getInstance()

        val connectionThread = ConnectionThread()
        connectionThread.isDaemon = false
        connectionThread.name = "ConnectionThread"
        // run() is called rather than start(), so the port is ready, or has failed, by the time
        // this returns.
        connectionThread.run()

        // Step codes handled by SeqThread. DONE is the last one and writes the report file, so
        // every read step must come before it.
        val sequence: IntArray = intArrayOf(
            OperationSequence.SEND_ID,
            OperationSequence.SEND_SERIAL_NUM,
            OperationSequence.SEND_DATE_TIME,
            OperationSequence.SEND_CONFIG,
            OperationSequence.SEND_UNITS,
            OperationSequence.SEND_ARCHS,
            OperationSequence.DONE
        )

        // Sequential execution (one by one query for data from controller)
        val steps: ArrayDeque<Int> = ArrayDeque<Int>()
        // ArrayDeque.add appends at the tail and pop takes from the head, so the steps run in the
        // order of sequence.
        for (i in sequence) {
            steps.add(i)
        }

        // Creation time in whole seconds, rounded: 1234567 ms gives 1234.567, which rounds to
        // 1235.
        report = BaseReport((Calendar.getInstance().timeInMillis / 1000).toDouble().roundToInt())
        report.address = address

        val seqThread = SeqThread(steps, address, month, year)
        seqThread.isDaemon = false
        seqThread.name = "sequence_tasks"
        seqThread.start()
        // join makes runSeq synchronous, so a caller on the main thread is blocked for every
        // serial exchange.
        seqThread.join()
    }

    /**
     * Executes the queued steps, one per pass, storing each result in report. A failure in the id,
     * serial number, date-time or config step ends the run; a missing unit does not.
     */
    inner class SeqThread(queue: ArrayDeque<Int>,
                          _address: Int,
                          _month: Int,
                          _year: Int): Thread() {

        private val q =  queue
        private val address: Int = _address
        private var month: Int = _month
        var year: Int = _year

        override fun run() {
            // Each pass takes exactly one step. The loop ends on a break from a failing step or
            // once the queue is empty.
            do {
                // Without a driver there is no port, and each read step below fails as a read error.
                if (serialPort != null) {
                    // Without a port the lateinit streams stay unset, and each get* method checks
                    // serialPort before touching them.
                    serialOutputStream = serialPort!!.outputStream
                    serialInputStream = serialPort!!.inputStream
                }

               // pop throws on an empty queue, and the emptiness check at the end of each pass
               // keeps it from being called then.
               when (q.pop()) {
                    OperationSequence.SEND_ID -> {
                        // false allows the get* method one retry on a reply it cannot decode.
                        val data = getDeviceId(address, false)
                        if (data == null) {
                            mHandler!!.obtainMessage(ERROR_MESSAGE, getString(R.string.read_error)).sendToTarget()
                            // Leaving the loop here skips the remaining steps, including the save
                            // step, but not the syncClose after the loop.
                            break
                        }
                        report.device_id = data
                    }
                    OperationSequence.SEND_SERIAL_NUM -> {
                        val serNum = getDeviceSerialNum(address, false)
                        if (serNum == null) {
                            mHandler!!.obtainMessage(ERROR_MESSAGE, getString(R.string.read_error)).sendToTarget()
                            break
                        }
                        report.serial_number = serNum
                    }
                    OperationSequence.SEND_DATE_TIME -> {
                        val devTs = getDeviceDateTime(address, false)
                        if (devTs == null) {
                            mHandler!!.obtainMessage(ERROR_MESSAGE, getString(R.string.read_error)).sendToTarget()
                            break
                        }
                        report.device_date_time = devTs.getDeviceTs()
                    }
                    OperationSequence.SEND_CONFIG -> {
                        val cfg = getDeviceConfig(address, false)
                        if (cfg == null) {
                            mHandler!!.obtainMessage(ERROR_MESSAGE, getString(R.string.read_error)).sendToTarget()
                            break
                        }
                        report.config = cfg
                    }
                    OperationSequence.SEND_UNITS -> {

                        // Two unit ids are queried, and HashMap iteration order is not insertion
                        // order, so the order of the two queries is not fixed. A unit that gets no
                        // reply is skipped without ending the run.
                        val mMap: HashMap<Int, String> = hashMapOf(Pair(Unit.P_UNIT, "p_unit"), Pair(Unit.H_UNIT, "h_unit"))
                        for ((k, v) in mMap) {
                            val data = getUnits(address, k, false)

                            if (data != null) {
                                // Results go into the shared Units object, and its UNITS_MAP is
                                // what the report stores.
                                Units.addUnitData(v, data)
                            }
                        }

                        report.units = Units.UNITS_MAP
                    }
                    OperationSequence.SEND_ARCHS -> {

                        val resultList: MutableList<ArchItem> = mutableListOf()
                        // The integral archive is handled first, then the daily one, and both end
                        // up in resultList as ArchItems.
                        val archTypeList = arrayOf(ArchType.ARCH_INTEGRAL, ArchType.ARCH_DAY)
                        for (a_type in archTypeList) {

                            when (a_type) {

                                ArchType.ARCH_INTEGRAL -> { // MONTHLY ARCHIVE TYPE  NUMBER 9
                                    // Queried months are one-based: `month` is the month before the selected one,
                                    // `month + 1` the selected one (not queried for the current month)
                                    val ht = HashMap<Int, Int>()
                                    // Example: month = 2 with today in March of the same year
                                    // gives only ht[2] = year, which is February. Any other period
                                    // gives ht[2] and ht[3]. For month = 0 the previous month
                                    // becomes ht[12] = year - 1, and outside the current month
                                    // ht[1] = year is added as well.
                                    if (month == today.get(Calendar.MONTH) && year == today.get(Calendar.YEAR)) {
                                        if (month == 0)
                                            ht[12] = year - 1
                                        else
                                            ht[month] = year
                                    } else {
                                        if (month == 0)
                                            ht[12] = year - 1
                                        else
                                            ht[month] = year
                                        ht[month+1] = year
                                    }

                                    val targetArchList: MutableList<String> = mutableListOf()
                                    // Replies from every queried month are merged into one list,
                                    // and a month whose query returns null adds nothing.
                                    for ((tMonth, tYear) in ht) {

                                        val listData = getArchs(a_type, address, tMonth, tYear)
                                        if (listData != null) {
                                            for (hex_data in listData) {
                                                targetArchList.add(hex_data)
                                            }
                                        }
                                    }
                                    // Added even when empty, so resultList always holds the
                                    // integral item.
                                    resultList.add(ArchItem(a_type, targetArchList))
                                }
                                ArchType.ARCH_DAY -> { // DAILY ARCHIVE TYPE  NUMBER 7
                                    // The daily archive covers only the selected month, passed
                                    // one-based.
                                    val listData = getArchs(a_type, address, month+1, year)
                                    if (listData != null) {

                                        resultList.add(ArchItem(a_type, listData))
                                    }
                                }
                            }
                        }

                        // After the loop, the flag holds whether every archive item is empty. When
                        // it does, the "no archives" message is sent under FILE_WRITE_DONE and the
                        // report is not saved.
                        var resultNotEmpty = true
                        for (i in resultList)
                            // Example: an empty integral list and a daily list with 3 records make
                            // the flag false, so the report keeps both items.
                            resultNotEmpty = resultNotEmpty && i.arch_value.isEmpty()

                        if (resultNotEmpty) {
                            mHandler!!.obtainMessage(FILE_WRITE_DONE, getText(R.string.no_archives_in_selected_period)).sendToTarget()
                            break
                        }

                        report.arch = resultList
                    }

                    OperationSequence.DONE -> {
                        // SAVE ARCH TO JSON FILE
                        val bd = ExternalStorage.init(context!!).appReportPath(Application.FILES_LOCATION)
                        // The name is the serial number, the selected month from twoDigDate(month
                        // + 1), the year and the current millis, so runs for the same period get
                        // distinct names unless they fall in the same millisecond.
                        val file = File(bd,
                            "${report.serial_number}_${DateTime().twoDigDate(month+1)}-" +
                                "${year}_${Calendar.getInstance().timeInMillis}" +
                                ".json")
                        // Creates the report folder before the stream is opened.
                        bd?.mkdirs()
                        var fos: FileOutputStream? = null
                        try {
                            fos = FileOutputStream(file)
                            // Gson serializes the whole report. toByteArray with no argument
                            // encodes the JSON as UTF-8.
                            val json: String = gSon.toJson(report)
                            fos.write(json.toByteArray())
                        } catch (ex: Exception) {
                            Log.d("WRITE EXCEPTION", ex.localizedMessage!!)
                            mHandler!!.obtainMessage(ERROR_MESSAGE, getString(R.string.file_write_error)).sendToTarget()
                            break
                        } finally {
                            // finally also runs on the break in the catch, so the stream is closed
                            // on both paths.
                            fos?.close()
                        }

                        // Sent only when the file was opened and written in full.
                        mHandler!!
                            .obtainMessage(FILE_WRITE_DONE, getText(R.string.arch_saved_success))
                            .sendToTarget()

                    }
                }
                if (q.isEmpty()) {
                    // interrupt only sets this thread's flag; it is the break that leaves the
                    // loop.
                    currentThread().interrupt()
                    break
                }
            } while (true)
            // Also reached after every break, so the port is closed after both success and
            // failure.
            serialPort?.syncClose()
            // syncClose closes the connection too; the next runSeq wraps a fresh one.
            connection = usbManager!!.openDevice(device)
        }
    }

    /**
     * True between a permission grant and the next detach. It does not say whether runSeq's port
     * opened.
     */
    fun getConnectionStatus() : Boolean {
        return serialPortConnected
    }

    /**
     * Sends the id request and decodes the reply. A code error, a missing port or an empty reply
     * returns null at once. A decode error triggers one retry with try_again = true and then
     * returns null.
     */
    private fun getDeviceId(address: Int, try_again: Boolean) : Int? {

        val query: Response = driver.GetDeviceIDCode306(address)
        if (query.errno != 0) {
            Log.d("Code Error at", "getDeviceId")
            return null
        }

        if (serialPort != null) {
            serialOutputStream.write(query.data as ByteArray)

            val t = ReadThread()
            t.start()
            t.join()
            // Among the decoding get* methods, only this one rejects an empty reply before
            // decoding.
            if (output.size() == 0) {
                return null
            }

            // The first 8 bytes are stripped when they match the request, because they are its
            // echo.
            val out = clearOut(query.data as ByteArray, output, 8)
            val result: Response = driver.GetDeviceIDDecode306(address, out)
            if (result.errno != 0) {
                if (!try_again)
                    return this@UsbService.getDeviceId(address, true)
                Log.d("Decode Error at", "getDeviceId ErrNum: ${result.errno}")
                return null
            }
            return result.data as Int
        }
        return null
    }

    /**
     * The same exchange as getDeviceId, but an empty reply is passed to the decoder, whose errno
     * then decides on the retry.
     */
    private fun getDeviceSerialNum(address: Int, try_again: Boolean) : String? {

        val query: Response = driver.GetDeviceSerNumCode306(address)
        if (query.errno != 0) {
            Log.d("Code Error at", "getDeviceSerialNum")
            return null
        }

        if (serialPort != null) {
            serialOutputStream.write(query.data as ByteArray)
            val t = ReadThread()
            t.isDaemon = false
            t.name = "getDeviceSerialNum - ReadThread"
            t.start()
            t.join()

            val out: ByteArray = clearOut(query.data as ByteArray, output, 8)

            val result: Response = driver.GetDeviceSerNumDecode306(address, out)
            if (result.errno != 0) {
                if (!try_again)
                    return this@UsbService.getDeviceSerialNum(address, true)
                Log.d("Decode Error at", "getDeviceSerialNum ErrNum: ${result.errno}")
                return null
            }
            return result.data as String
        }
        return null
    }

    /**
     * Returns the decoded DevCurrentTime, and SeqThread stores its getDeviceTs() value. A decode
     * error is retried once.
     */
    private fun getDeviceDateTime(address: Int, try_again: Boolean) : DevCurrentTime? {

        val query: Response = driver.GetDeviceDateTimeCode306(address)
        if (query.errno != 0) {
            Log.d("Code Error at", "getDeviceDateTime")
            return null
        }

        if (serialPort != null) {
            serialOutputStream.write(query.data as ByteArray)

            val t = ReadThread()
            t.isDaemon = false
            t.name = "getDeviceDateTime - ReadThread"
            t.start()
            t.join()

            val out: ByteArray = clearOut(query.data as ByteArray, output, 8)

            val result = driver.GetDeviceDateTimeDecode306(address, out)
            if (result.errno != 0) {
                if (!try_again)
                    return this@UsbService.getDeviceDateTime(address, true)
                Log.d("Decode Error at", "getDeviceDateTime")
                return null
            }
            return result.data as DevCurrentTime
        }
        return null
    }

    /**
     * Returns the reply as a hex string without decoding it. If the reply is empty once the echo
     * is removed, the request is retried once and then null is returned.
     */
    private fun getDeviceConfig(address: Int, try_again: Boolean) : String? {

        val query: Response = driver.GetDeviceConfigCode306(address)
        if (query.errno != 0) {
            Log.d("Code Error at", "getDeviceConfig")
            return null
        }


        if (serialPort != null) {
            serialOutputStream.write(query.data as ByteArray)

            val t = ReadThread()
            t.isDaemon = false
            t.name = "getDeviceConfig - ReadThread"
            t.start()
            t.join()

            val out: ByteArray = clearOut(query.data as ByteArray, output, 8)

            // clearOut returns an empty array both when there is no reply and when the reply is no
            // longer than the echo, so both cases lead to the retry.
            if (out.isEmpty() && !try_again)
                return this@UsbService.getDeviceConfig(address, true)

            if (out.isEmpty() && try_again)
                return null

            return HexDump.toHexString(out)
        }
        return null
    }

    /**
     * Works like getDeviceConfig, for one unit id passed to the driver.
     */
    private fun getUnits(address: Int, unit_id: Int, try_again: Boolean) : String? {

        val query: Response = driver.GetUnitIDCode306(address, unit_id)
        if (query.errno != 0) {
            Log.d("Code Error at", "getUnits")
            return null
        }

        if (serialPort != null) {
            serialOutputStream.write(query.data as ByteArray)

            val t = ReadThread()
            t.isDaemon = false
            t.name = "getUnits - ReadThread"
            t.start()
            t.join()

            val out: ByteArray = clearOut(query.data as ByteArray, output, 8)

            if (out.isEmpty() && !try_again)
                return this@UsbService.getUnits(address, unit_id, true)

            if (out.isEmpty() && try_again)
                return null

            return HexDump.toHexString(out)
        }
        return null
    }

    /**
     * Walks an archive for month m (one-based) and year y, sending one request per pass with
     * startDay and later_count and collecting accepted records as hex strings. later_count starts
     * at 0 and rises to 2; the reply to the first pass is decoded but not checked or kept. Returns
     * the list, which may be empty, or null only from the countDays == 0 check.
     */
    private fun getArchs(arch_type: Int,
                         address: Int,
                         m: Int,
                         y: Int) : ArrayList<String>? {

        val resultArchList: ArrayList<String> = ArrayList()
        var startDay = 1
        var later_count = 0
        var countDays: Int

        when (arch_type) {
            ArchType.ARCH_DAY -> {
                // GregorianCalendar months are zero-based, hence m - 1. countDays is the length of
                // the month, for example 29 for February in a leap year.
                val targetDate = GregorianCalendar(y, m - 1, 1)
                countDays = targetDate.getActualMaximum(Calendar.DAY_OF_MONTH)

                // For the current month, no day after today is requested.
                if (m - 1 == today.get(Calendar.MONTH) && y == today.get(Calendar.YEAR)) {
                    countDays = today.get(Calendar.DAY_OF_MONTH)
                    if (countDays == 0) return null
                }
            }
            else -> { // DEFAULT FOR MONTH ARCHIVE TYPE
                // For the integral type startDay is never advanced, so the passes go on until a
                // request fails, a decode fails or a record from another month arrives.
                countDays = 31
                startDay = 0
            }
        }


        // For the daily type every pass after the first advances startDay by at least one, so the
        // walk ends after countDays.
        while (startDay <= countDays) {

            val query: Response = driver.GetDeviceArchCode306(
                arch_type, address, m, y, startDay, later_count)
            if (query.errno != 0) {
                Log.d("Code Error at", "getArchs")
                break
            }

            if (serialPort != null) {

                serialOutputStream.write(query.data as ByteArray)

                val t = ReadThread()
                t.name = "getArchs - ReadThread"
                t.start()
                t.join()

                // The decoder gets the whole reply with the echo included; clearOut is applied
                // only to the record that is stored.
                val out: ByteArray = output.toByteArray()

                val result: Response = driver.GetDeviceArchDecode306(arch_type, address, out, later_count)

                if (result.errno != 0) {
                    Log.d("Error at getArchs", result.errno.toString())
                    break
                }

                // On the first pass (later_count 0) nothing is checked or stored and startDay
                // stays the same, so the same day is requested again with later_count 1.
                if (later_count > 0){
                    val archData = result.data!! as DevCurrentTime
                    // verify is later date. device date time is ahead of the selected date
                    // depending on archive type
                    when (arch_type) {
                        ArchType.ARCH_DAY -> {
                            // A record is accepted only when its day, month and year match the
                            // request; a day or month of 255 or a year of 2255 rejects it.
                            if (archData.day >= startDay &&
                                archData.day != 255 &&
                                archData.month == m &&
                                archData.month != 255 &&
                                archData.year == y &&
                                archData.year != 2255) {

                                // A record dated after countDays, which is after today for the
                                // current month, ends the walk.
                                if (archData.day > countDays)
                                    break
                                val res = clearOut(query.data as ByteArray, output, 8)
                                resultArchList.add(HexDump.toHexString(res))
                                // Example: with startDay 3 and a record for day 5, startDay
                                // becomes 5 and then 6 below, so days 3 and 4 are not requested
                                // again.
                                if (archData.day > startDay) // means difference between query date and received date
                                    startDay = archData.day
                            }

                            // Also runs for rejected records, so a missing day is skipped rather
                            // than requested again.
                            startDay++
                        }
                        ArchType.ARCH_INTEGRAL -> {
                            // The first record from another month, or one with a day of 255, ends
                            // the integral walk.
                            if (archData.day != 255 && archData.month == m) {

                                val res = clearOut(query.data as ByteArray, output, 8)
                                resultArchList.add(HexDump.toHexString(res))
                            } else
                                break
                        }
                    }
                }
            }
            // later_count stays at 2 from the third pass on.
            if (later_count < 2)
                later_count++
        }
        return resultArchList
    }


    /**
     * Must be called before runSeq. Messages are posted from SeqThread and handled on the
     * Handler's own looper.
     */
    fun setHandler(mHandler: Handler) {
        this.mHandler = mHandler
    }

    /*
     * Reads the answer from the serial port into output until a read times out.
     */
    inner class ReadThread : Thread() {

        /**
         * Reading stops at the first read that returns 0 or less; with the timeout set, a silent
         * line ends it after about 1000 ms.
         */
        override fun run() {
        // Each reply gets a new buffer, so an earlier reply never mixes into the next decode.
        output = ByteArrayOutputStream()
        serialInputStream.setTimeout(1000)

            while (!currentThread().isInterrupted) {
                // Chunks of up to 256 bytes are appended until a read comes back with nothing.
                val receivedBuffer = ByteArray(256)
                val base = serialInputStream.read(receivedBuffer)
                if (base > 0) {
                    output.write(receivedBuffer, 0, base)
                } else {
                    currentThread().interrupt()
                    break
                }
            }
        }
    }

    /**
     * Drops the echoed request from a reply. It compares the first querySize bytes of src with
     * command, skipping positions missing from either. If all compared bytes match, the first
     * querySize bytes are removed; otherwise src is returned whole. With querySize 8, a 20-byte
     * reply starting with the request gives 12 bytes, while an empty reply or a matching 5-byte
     * one gives an empty array.
     */
    fun clearOut(command: ByteArray, src: ByteArrayOutputStream, querySize: Int) : ByteArray {

        var isEquals = true
        for (i in 0 until querySize) {
            if (src.toByteArray().getOrNull(i) != null &&
                command.getOrNull(i) != null) {

                if (src.toByteArray()[i] != command[i])
                    isEquals = false
            }
        }

        var out = ByteArray(0)

        if (isEquals) { // skipping sent query

            val target = src.size() - querySize
            Log.d(">RESP_SIZE", "${src.size()} UND $target")
            // Nothing was received beyond the echoed query
            if (target < 0)
                return out
            out = ByteArray(target)
            System.arraycopy(src.toByteArray(), querySize, out, 0, target)
        } else
            out = src.toByteArray()

        return out
    }

    private fun findSerialPortDevice() { // Requests permission for every supported usb device connected
        // deviceList is keyed by device name, and its iteration order decides which device counts
        // as first.
        val usbDevices: HashMap<String, UsbDevice> = usbManager!!.deviceList
        if (!usbDevices.isEmpty()) {
            for ((_, value) in usbDevices) {
                // device keeps the first supported device, and permission is asked for it alone.
                // An unsupported one visited before it clears it.
                device = value
                // There is a device connected to our Android device. Try to open it as a Serial Port.
                if (UsbSerialDevice.isSupported(device)) {
                    // The answer arrives later, in usbReceiver; nothing is opened here.
                    requestUserPermission()
                    break
                } else {
                    connection = null
                    device = null
                }
            }
        } else { // There is no USB devices connected.
            // This only broadcasts; device keeps whatever value it had before.
            val intent = Intent(ACTION_NO_USB)
            sendBroadcast(intent)
        }
    }

    /**
     * These three actions reach usbReceiver. The permission action comes from the PendingIntent in
     * requestUserPermission.
     */
    private fun setFilter() {
        val filter =  IntentFilter()
        filter.addAction(ACTION_USB_PERMISSION)
        filter.addAction(ACTION_USB_DETACHED)
        filter.addAction(ACTION_USB_ATTACHED)
        registerReceiver(usbReceiver, filter)
    }

    /* Asks the user for access to the device; the answer arrives in usbReceiver */
    private fun requestUserPermission() {
        val mPendingIntent: PendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            Intent(ACTION_USB_PERMISSION),
            0)
        // The result is delivered as an ACTION_USB_PERMISSION broadcast that usbReceiver handles.
        usbManager!!.requestPermission(device, mPendingIntent)
    }


    /**
     * Holds the broadcast actions this service sends, the action for the permission answer, and
     * the Handler message codes.
     */
    companion object {
        const val ACTION_USB_READY: String =
            "com.felhr.connectivityservices.USB_READY"

        const val ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED"
        const val ACTION_CDC_DRIVER_NOT_WORKING =
            "com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING"
        const val ACTION_USB_DEVICE_NOT_WORKING =
            "com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING"
        const val ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED"
        const val ACTION_USB_ATTACHED = UsbManager.ACTION_USB_DEVICE_ATTACHED
        const val ACTION_USB_DETACHED = UsbManager.ACTION_USB_DEVICE_DETACHED
        private const val ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION"
        const val ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED"
        const val ACTION_USB_PERMISSION_NOT_GRANTED =
            "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED"

        const val ACTION_NO_USB = "com.felhr.usbservice.NO_USB"

        /**
         * These are the what codes on messages sent to mHandler. FILE_WRITE_DONE also carries the
         * "no archives" text, so only the message text tells a saved report from an empty period.
         */
        const val ERROR_MESSAGE = 0
        const val FILE_WRITE_DONE = 3

        /**
         * Static, so one value is shared by every instance; it is set in onCreate and cleared in
         * onDestroy.
         */
        var SERVICE_CONNECTED: Boolean = false
    }

}
