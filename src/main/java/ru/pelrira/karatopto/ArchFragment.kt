/*
 * Reads archives from a device over USB for a month the user picks, and uploads the resulting
 * report files to a server once the user is logged in. On each resume the fragment binds
 * UsbService and TokenService and gives both the same MyHandler. That handler turns message codes
 * back into UI calls: ERROR_MESSAGE and FILE_WRITE_DONE end an archive read through done(), and
 * token checks lead to upload(), the login dialog or the logout button's visibility. An archive
 * read starts from the date picker and runs runSeq on a BackgroundWorker thread, and the controls
 * stay disabled until done() runs. A broadcast receiver registered in onResume and removed in
 * onPause follows USB permission, attach, detach and connectivity changes, and enables or disables
 * controls to match.
 */
package ru.pelrira.karatopto

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import java.io.File
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ru.pelrira.karatopto.constant.Application
import ru.pelrira.karatopto.dummy.DeviceContent
import ru.pelrira.karatopto.dummy.ReportFiles
import ru.pelrira.karatopto.entity.DeviceItem
import ru.pelrira.karatopto.entity.FileItem
import ru.pelrira.karatopto.entity.LoginErrorResponse
import ru.pelrira.karatopto.entity.LoginRequest
import ru.pelrira.karatopto.entity.LoginResponse
import ru.pelrira.karatopto.entity.UploadErrorResponse
import ru.pelrira.karatopto.entity.UploadResponse
import ru.pelrira.karatopto.services.TokenService
import ru.pelrira.karatopto.services.UsbService
import ru.pelrira.karatopto.util.DateTime
import ru.pelrira.karatopto.util.ExternalStorage
import ru.pelrira.karatopto.util.Http
import ru.pelrira.karatopto.util.PersistantStorage
import ru.pelrira.karatopto.util.isCorrectAddress
import ru.pelrira.karatopto.util.isValidEmail
import ru.pelrira.karatopto.util.validate

/**
 * The fragment is its own click listener for the archive, upload and logout buttons and for both
 * login dialog buttons, and it is the spinner's selection listener; onClick tells these apart by
 * view id.
 */
class ArchFragment : Fragment(), View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Created once in onCreate and handed to both services each time they bind, so it already
     * exists when onResume binds them.
     */
    private lateinit var mHandler: MyHandler
    /**
     * Non-null only after onServiceConnected; BackgroundWorker dereferences it with !!, so an
     * archive read relies on the bind having completed.
     */
    private var usbService: UsbService? = null
    private var tokenService: TokenService? = null

    /**
     * Set from the spinner selection; BackgroundWorker reads its baud_rate with !!, so a read
     * assumes a model has been selected.
     */
    private var device: DeviceItem? = null

    private lateinit var modBusAddress: EditText
    private lateinit var selectedModelField: TextInputEditText
    private lateinit var progressBar: ProgressBar
    private lateinit var archBtn: Button
    private lateinit var spinner: Spinner
    private lateinit var uploadBtn: Button
    private lateinit var logArea: TextView
    /**
     * dialog and dialogView, like the dialog fields below, are assigned only in onAuthRequired.
     * hideKeyboard, onClick and loginCallback use them, so those paths work only after a login
     * dialog has been built.
     */
    private lateinit var dialog: Dialog
    private lateinit var dialogView: View
    private lateinit var logOutBtn: Button

    // dialog elements
    private lateinit var regLink: TextView
    private lateinit var dialogSubmitBtn: Button
    private lateinit var dialogCancelBtn: Button
    private lateinit var dialogEmailField: EditText
    private lateinit var dialogPasswordField: EditText

    // shown when there is no network connection
    private lateinit var noConnectionHint: TextView

    /**
     * Assigned in onResume. upload and onLogout use it, and they are reached only through handler
     * messages or clicks that come after a resume.
     */
    private lateinit var storage: PersistantStorage

    /**
     * Hold the latest text of the login dialog fields; the TextWatchers write to them and
     * isSubmitBtnEnable combines them.
     */
    private val _email = MutableStateFlow("")
    private val _password = MutableStateFlow("")
    /**
     * The fixed device list that the spinner adapter shows; onItemSelected reads entries back from
     * it as DeviceItem.
     */
    private val listItems: List<DeviceItem> = DeviceContent.DEVICES
    private val gson = Gson()
    /**
     * On bind, gives the service the shared handler and sets the controls from the service's own
     * connection status, so a device that was attached before this resume can be used at once.
     */
    private val usbConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            usbService = (binder as UsbService.UsbBinder).service
            usbService!!.setHandler(mHandler)
            elementsIsEnabled(usbService!!.getConnectionStatus())
        }

        override fun onServiceDisconnected(name: ComponentName) {
            usbService = null
        }
    }
    /**
     * Checks the token as soon as the binder arrives. On the first resume, the checkToken call in
     * onResume does nothing, because tokenService is still null until this callback runs.
     */
    private val tokenServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            tokenService = (binder as TokenService.TokenServiceBinder).getService()
            tokenService!!.setHandler(mHandler)
            tokenService?.checkToken(IS_LOGGED_IN, NOT_LOGGED_IN)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            tokenService = null
        }
    }
    /**
     * Each USB action sets the control state and reports through a toast; all of them except the
     * permission refusal also write to the log. Connectivity changes are passed to
     * onConnectiveStateChange.
     */
    private val mUsbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbService.ACTION_USB_PERMISSION_GRANTED -> {
                    elementsIsEnabled(true)
                    logMessage(getString(R.string.usb_ready))
                    Toast.makeText(context, getString(R.string.usb_ready), Toast.LENGTH_SHORT).show()
                }
                UsbService.ACTION_USB_PERMISSION_NOT_GRANTED -> {
                    elementsIsEnabled(false)
                    Toast.makeText(context, "USB Permission not granted", Toast.LENGTH_SHORT).show()
                }
                UsbService.ACTION_NO_USB -> {
                    elementsIsEnabled(false)
                    logMessage(getString(R.string.no_usb_connected_message))
                    Toast.makeText(context, getString(R.string.no_usb_connected_message), Toast.LENGTH_SHORT).show()
                }
                UsbService.ACTION_USB_DISCONNECTED -> {
                    elementsIsEnabled(false)
                    logMessage(getString(R.string.usb_disconnected__message))
                    Toast.makeText(context, getString(R.string.usb_disconnected__message), Toast.LENGTH_SHORT).show()
                }
                UsbService.ACTION_USB_NOT_SUPPORTED -> {
                    elementsIsEnabled(false)
                    logMessage(getString(R.string.usb_not_supported_message))
                    Toast.makeText(context, getString(R.string.usb_not_supported_message), Toast.LENGTH_SHORT).show()
                }
                // Reads the action string from a new Http instance, the same way setFilters
                // registers it, so the two places must name the same action.
                Http().CONNECTIVITY_STATE_CHANGE -> {
                    onConnectiveStateChange()
                }
            }
        }
    }

    /**
     * Each keystroke in the dialog assigns a new value here, and the combined flow recomputes
     * whether the submit button is enabled.
     */
    private fun setEmail(email: String) {
        _email.value = email
    }

    private fun setPassword(password: String) {
        _password.value = password
    }

    /**
     * Registers exactly the actions mUsbReceiver handles. It is called from every onResume and
     * undone by unregisterReceiver in onPause, so the registrations stay paired one to one.
     */
    private fun setFilters() {
        val filter = IntentFilter()
        filter.addAction(UsbService.ACTION_USB_PERMISSION_GRANTED)
        filter.addAction(UsbService.ACTION_NO_USB)
        filter.addAction(UsbService.ACTION_USB_DISCONNECTED)
        filter.addAction(UsbService.ACTION_USB_NOT_SUPPORTED)
        filter.addAction(UsbService.ACTION_USB_PERMISSION_NOT_GRANTED)
        filter.addAction(Http().CONNECTIVITY_STATE_CHANGE)
        requireActivity().registerReceiver(mUsbReceiver, filter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // A Handler built with no arguments attaches to the looper of the thread running onCreate,
        // the main thread, so handled messages may touch views even when they were sent from a
        // worker thread.
        mHandler =
            MyHandler(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_archs, container, false)
        progressBar = root.findViewById(R.id.progress)
        archBtn = root.findViewById(R.id.get_archs_btn)
        uploadBtn = root.findViewById(R.id.uploadBtn)
        logOutBtn = root.findViewById(R.id.logoutBtn)
        modBusAddress = root.findViewById(R.id.mod_bus_address_input)
        selectedModelField = root.findViewById(R.id.device_model)
        noConnectionHint = root.findViewById(R.id.no_connection_hint)
        logArea = root.findViewById(R.id.logArea)
        // Lets the user scroll through a log that logMessage keeps appending to.
        logArea.movementMethod = ScrollingMovementMethod.getInstance()
        // Shows DeviceContent.DEVICES with the platform's simple spinner row; the selected item's
        // toString fills selectedModelField.
        val adapter = SpinnerViewAdapter<DeviceItem>(requireActivity(), android.R.layout.simple_spinner_item, listItems)
        spinner = root.findViewById(R.id.spinner)
        spinner.adapter = adapter
        spinner.prompt = getString(R.string.select_device_prompt)
        spinner.onItemSelectedListener = this

        // Attaches a check to the ModBus address field that uses isCorrectAddress and the given
        // error text.
        modBusAddress.validate(getString(R.string.modbus_address_incorrect)) { it.isCorrectAddress() }

        return root
    }

    private fun logMessage(msg: String)
    {
        // The pattern always gives 19 characters, so "<" + stamp + ">" takes indices 0 to 20,
        // index 21 holds the space and the message starts at 22; the fixed span offsets below
        // depend on that length.
        val timeString = DateFormat.format("dd.MM.yyyy HH:mm:ss", Date())
        val text = SpannableStringBuilder("<$timeString> $msg\n")
        // The end index 21 is exclusive, so the colour, italics and smaller size cover only the
        // bracketed timestamp, indices 0 to 20.
        text.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(requireContext(), R.color.karat_main)
            ),
            0,
            22 - 1,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        text.setSpan(StyleSpan(Typeface.ITALIC), 0, 22 - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        text.setSpan(RelativeSizeSpan(0.9f), 0, 22 - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // Message spans run from 22 to length-1, which leaves the trailing newline unstyled. For
        // the message "ok" the text is 25 characters long, so the span covers indices 22 and 23.
        text.setSpan(RelativeSizeSpan(0.9f), 22, text.length - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        text.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(requireContext(), R.color.black)
            ),
            22,
            text.length - 1,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        logArea.append(text)
    }

    /**
     * Called through the handler for IS_LOGGED_IN and NOT_LOGGED_IN, which are the codes every
     * checkToken call in this fragment passes as its login-state pair.
     */
    fun logoutBtnVisible(state: Boolean)
    {
        if (state) logOutBtn.visibility = View.VISIBLE
        else logOutBtn.visibility = View.GONE
    }

    /**
     * Reached through ON_LOGOUT after tokenService.logout. It clears the stored tokens, then runs
     * the token check again so the handler receives a fresh login-state code.
     */
    fun onLogout(){
        storage.clearTokenData()
        tokenService?.checkToken(IS_LOGGED_IN, NOT_LOGGED_IN)
    }

    override fun onResume() {
        super.onResume()
        setFilters() // Start listening notifications from UsbService
        // Binding happens again on every resume because onPause unbinds both services.
        startService(UsbService::class.java, usbConnection, null) // Start UsbService(if it was not started before) and Bind it
        startService(TokenService::class.java, tokenServiceConnection, null)
        // The picker bounds are recomputed on each resume, so a screen left open past midnight
        // gets current limits when it returns.
        today = GregorianCalendar.getInstance()
        year = today.get(Calendar.YEAR)
        month = today.get(Calendar.MONTH)
        lastMonth = DateTime().add(Calendar.MONTH, -1)
        // The upper bound is (year, month, lastDay), with lastDay taken from one day back. On the
        // first of the month that day falls in the previous month, so month moves back one, and
        // the lower bound's month moves back two instead of one.
        if (today.get(Calendar.DAY_OF_MONTH) == 1) {
            month += -1
            lastMonth = DateTime().add(Calendar.MONTH, -2)
        }
        lastYear = DateTime().add(Calendar.YEAR, -1)
        lastDay = DateTime().add(Calendar.DATE, -1)
        storage = PersistantStorage.init(requireContext())
        // unbindService does not clear tokenService, so on later resumes this call reaches the
        // service from the previous bind before the new bind completes.
        tokenService?.checkToken(IS_LOGGED_IN, NOT_LOGGED_IN)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in setFilters. Unregistering without a matching register
        // would throw, so the two must stay in onResume and onPause together.
        requireActivity().unregisterReceiver(mUsbReceiver)
        // Both services are unbound here; onResume binds them again.
        requireActivity().unbindService(usbConnection)
        requireActivity().unbindService(tokenServiceConnection)
    }

    private fun startService(
        service: Class<*>,
        serviceConnection: ServiceConnection,
        extras: Bundle?
    ) {
        var startService:Intent = Intent(requireActivity(), service)
        if (extras != null && !extras.isEmpty) {
            startService.putExtras(extras)
        }
        // Starting the service before binding keeps it alive after onPause unbinds, because a
        // started service is not destroyed when its last client unbinds.
        requireActivity().startService(startService) // Start the service
        // A new intent without extras is used for binding, so extras are delivered only through
        // the start call.
        startService = Intent(requireActivity(), service)
        requireActivity().bindService(
            startService,
            serviceConnection,
            Context.BIND_AUTO_CREATE
        ) // Bind the service if it's not binded
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        archBtn.setOnClickListener(this)
        uploadBtn.setOnClickListener(this)
        logOutBtn.setOnClickListener(this)
        selectedModelField.setOnClickListener { spinner.performClick() }
        // The controls stay off until a USB bind or a permission-granted broadcast reports a
        // usable connection.
        elementsIsEnabled(false)
    }

    /**
     * Covers only the model field, the archive button and the address field. The upload and logout
     * buttons are set separately by onPeriodSelected, done and onConnectiveStateChange.
     */
    fun elementsIsEnabled(status: Boolean)
    {
        selectedModelField.isEnabled = status
        archBtn.isEnabled = status
        modBusAddress.isEnabled = status
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.get_archs_btn -> onArchBtnClick()
            R.id.uploadBtn -> onUploadBtnClick()
            // Logout completes asynchronously: the service is given ON_LOGOUT, which MyHandler
            // turns into onLogout.
            R.id.logoutBtn -> tokenService?.logout(ON_LOGOUT)
            // Sends the raw field text, untrimmed, even though the enable check trims it; the
            // result arrives in loginCallback.
            R.id.submit_btn -> tokenService?.login(LoginRequest(dialogEmailField.text.toString(), dialogPasswordField.text.toString()), loginCallback)
            // cancel() also dismisses the dialog, so both the cancel and dismiss listeners run and
            // clear the fields.
            R.id.cancel_btn -> dialog.cancel()
        }
    }

    /**
     * Uses dialogView's window token, so it may run only after onAuthRequired has inflated the
     * dialog.
     */
    private fun hideKeyboard(){
        val imm: InputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(dialogView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * The picker shows month and year only, and its callback ignores the day. The bounds come from
     * the fields set in onResume, from the first day of lastMonth in lastYear up to lastDay of the
     * current month.
     */
    private fun onArchBtnClick(){
        SpinnerDatePickerDialogBuilder()
            .context(context)
            .callback { view, year, monthOfYear, dayOfMonth ->
                onPeriodSelected(year, monthOfYear)
            }
            .spinnerTheme(R.style.pick)
            .showTitle(false)
            .showDaySpinner(false)
            .maxDate(year, month, lastDay)
            .minDate(lastYear, lastMonth, 1)
            .defaultDate(year, month, lastDay)
            .build()
            .show()
    }

    private fun onUploadBtnClick()
    {
        // Upload starts only after a token check: the handler gets UPLOAD to run upload(), or
        // AUTH_REQUIRED to open the login dialog first.
        tokenService?.checkToken(UPLOAD, AUTH_REQUIRED)
    }

    /**
     * Builds a new dialog and view on every call, so the dialog fields always point at the latest
     * inflated layout.
     */
    fun onAuthRequired()
    {
        val displayMetrics = resources.displayMetrics
        dialogView = View.inflate(context, R.layout.login_dialog, null)
        dialog = Dialog(requireContext())
        dialogCancelBtn = dialogView.findViewById(R.id.cancel_btn)
        dialogSubmitBtn = dialogView.findViewById(R.id.submit_btn)
        // Starts disabled; the collector below enables it once the flow emits true.
        dialogSubmitBtn.isEnabled = false
        dialogEmailField = dialogView.findViewById(R.id.email)
        dialogPasswordField = dialogView.findViewById(R.id.password)
        dialogEmailField.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                setEmail(p0.toString())
            }
        })
        dialogPasswordField.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                setPassword(p0.toString())
            }
        })
        // Collects in the fragment's lifecycleScope, so collection stops when the fragment is
        // destroyed.
        lifecycleScope.launch {
            isSubmitBtnEnable.collect {value ->
                dialogSubmitBtn.isEnabled = value
            }
        }
        dialogCancelBtn.setOnClickListener(this)
        dialogSubmitBtn.setOnClickListener(this)
        dialog.setOnCancelListener {
            // Clear the email ane password edittexts
            dialogEmailField.setText(null)
            dialogPasswordField.setText(null)
            hideKeyboard()
        }
        // Runs after a successful login too, because loginCallback dismisses the dialog, so the
        // fields are cleared on every way out.
        dialog.setOnDismissListener {
            // Clear the email ane password edittexts
            dialogEmailField.setText(null)
            dialogPasswordField.setText(null)
            hideKeyboard()
        }
        regLink = dialogView.findViewById(R.id.reg_link)
        // Wraps the registration text in an anchor. LinkMovementMethod makes it tappable, and the
        // transparent highlight hides the tap background.
        val text = HtmlCompat.fromHtml("<a href=\"https://register.portal.example\">"+getString(R.string.reg_link_text)+"</a>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        regLink.movementMethod = LinkMovementMethod.getInstance()
        regLink.setLinkTextColor(ContextCompat.getColor(requireContext(), R.color.karat_main))
        regLink.highlightColor = Color.TRANSPARENT
        regLink.text = text
        dialog.setContentView(dialogView)
        // The width is six sevenths of the screen width in integer pixels; for example, a
        // 1080-pixel-wide screen gives 6*1080/7 = 925.
        dialog.window?.setLayout(6 * displayMetrics.widthPixels / 7, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.setTitle(resources.getText(R.string.auth_dialog_label))
        // Back presses and outside touches do not close it; only the cancel button or a successful
        // login does.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Collects the report files that are not yet recorded as uploaded, sends them in one multipart
     * request, then deletes each file the server lists and records its name so later calls skip
     * it.
     */
    private fun upload()
    {
        val externals = ExternalStorage.init(requireContext())
        val token = storage.getAccessToken()
        val fileItems = ReportFiles.create(requireContext())
        val http = Http()
        var toUpload = ArrayList<FileItem>()
        for(file in fileItems.FILES){
            // Directories are skipped, and so are names for which storage.setHasProp returns true,
            // which are the names setAddProp recorded after earlier uploads.
            if(file.isDirectory) continue
            if(!storage.setHasProp(file.name)) toUpload.add(file)
        }
        // An empty list and a missing token both lead to the same no-files message.
        if (toUpload.isNotEmpty() && token != null) {
            val multipartBuilder =
                MultipartBody.Builder().setType(MultipartBody.FORM)
            for (file in toUpload) {
                // Adds one form part per file, prepared by Http.prepareFile.
                multipartBuilder.addPart(http.prepareFile(file.file))
            }
            try {
                progressBar.visibility = View.VISIBLE
                http.apiConfig
                    .uploadFiles(token, multipartBuilder.build())
                    .enqueue(object : Callback<UploadResponse?> {
                        override fun onResponse(
                            call: Call<UploadResponse?>,
                            response: Response<UploadResponse?>
                        ) {
                            progressBar.visibility = View.GONE
                            // Only status 200 counts as success; every other status goes to the
                            // error branch and is parsed as UploadErrorResponse.
                            if (response.code() == 200) {
                                if (response.body() != null) {
                                    val body = response.body()
                                    if (body != null && body.files != null)
                                        for (fileName in body.files) {
                                            // Each server-supplied name is resolved against the
                                            // reports directory and deleted only if its canonical
                                            // path lies inside that directory.
                                            val reportsDir = File(externals.appReportPath(Application.FILES_LOCATION), "")
                                            val file = File(externals.appReportPath(Application.FILES_LOCATION), fileName)
                                            if (isInsideDir(reportsDir, file)) {
                                                // Delete the file directly, via its canonical path or as a private app file
                                                file.delete()
                                                if (file.exists()) {
                                                    file.canonicalFile.delete()
                                                    if (file.exists()) {
                                                        context!!.deleteFile(file.name)
                                                    }
                                                }
                                            }
                                            // The name is recorded even when it fell outside the
                                            // directory or could not be deleted, so the next
                                            // upload never sends it again.
                                            storage.setAddProp(fileName)
                                        }
                                }
                                val message = getString(R.string.arch_upload_success)
                                logMessage(message)
                                Toast.makeText(requireContext(),message, Toast.LENGTH_SHORT).show()
                            } else {
                                // Reads the error body as JSON into UploadErrorResponse and shows
                                // its message.
                                val errorResponse = gson.fromJson(
                                    response.errorBody()!!.charStream(),
                                    UploadErrorResponse::class.java
                                )
                                Toast.makeText(requireContext(), errorResponse.message, Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun onFailure(call: Call<UploadResponse?>, t: Throwable) {
                            // Network failures only hide the progress bar and show a toast;
                            // nothing is recorded, so the same files are offered again on the next
                            // attempt.
                            progressBar.visibility = View.GONE
                            Toast.makeText(requireContext(), getString(R.string.network_failure_message), Toast.LENGTH_SHORT).show()
                        }
                    })
            } catch (e: Exception) {
                e.message?.let { Log.d("FAIL", it) }
                // Catches exceptions thrown while building or enqueuing the request, not errors
                // inside the callbacks, and hides the progress bar that was just shown.
                progressBar.visibility = View.GONE
            }
        }
        else
        {
            val message = getString(R.string.no_files_4_upload)
            logMessage(message)
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val base = dir.canonicalFile
        val target = file.canonicalFile
        // Adding a separator after the base path rejects sibling directories: with base /data/rep,
        // /data/rep/a.txt passes, while /data/report/a.txt and /data/rep itself do not.
        return target.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator)
    }

    /**
     * Only checks that the address field is not empty before starting; disabling the controls
     * first keeps a second read from starting while one is running.
     */
    private fun onPeriodSelected(year: Int, month: Int){
        elementsIsEnabled(false)
        if (modBusAddress.getText().length > 0) {
            uploadBtn.isEnabled = false
            // The picker's month is zero-based, so 1 is added for the log text.
            val msg = getString(R.string.getting_process_clear) + " за " + DateTime().twoDigDate(month + 1)+"."+year
            logMessage(msg)
            archBtn.setText(R.string.getting_process)
            val worker = BackgroundWorker(month, year)
            // The screen is kept on while the read runs; done clears the flag.
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            logOutBtn.isEnabled = false
            progressBar.visibility = View.VISIBLE
            // The read runs off the main thread; its result comes back only through the handler,
            // so the controls stay locked until ERROR_MESSAGE or FILE_WRITE_DONE reaches done.
            worker.start()
        } else {
            Toast.makeText(requireContext(), getString(R.string.modbus_address_required), Toast.LENGTH_LONG).show()
            elementsIsEnabled(true)
        }
    }

    /**
     * Undoes each step onPeriodSelected took, whether the read ended with success or an error, and
     * logs the message the service sent.
     */
    private fun done(msg: String)
    {
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        elementsIsEnabled(true)
        progressBar.visibility = View.GONE
        // Upload is enabled again only when Http reports a connection, matching
        // onConnectiveStateChange.
        uploadBtn.isEnabled = Http().isConnectionOn(requireContext())
        logOutBtn.isEnabled = true
        archBtn.setText(R.string.get_arch_label)
        logMessage(msg)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The adapter holds DeviceItem entries, so the cast matches listItems.
        val item: DeviceItem = parent.adapter.getItem(position) as DeviceItem
        device = item
        selectedModelField.setText(item.toString())
    }

    override fun onNothingSelected(p0: AdapterView<*>?) {
        return
    }

    /**
     * Holds the fragment only through a WeakReference, so pending messages do not keep it in
     * memory; each branch dereferences it with !!.
     */
    private class MyHandler(fragment: ArchFragment) : Handler() {
        private val mFragment: WeakReference<ArchFragment?>

        init {
            mFragment = WeakReference(fragment)
        }

        /**
         * ERROR_MESSAGE and FILE_WRITE_DONE must carry a String in obj, because both are cast and passed to done().
         */
        override fun handleMessage(msg: Message) {
            // Codes from both services arrive here, which is why the companion values must not
            // collide with UsbService's codes.
            when (msg.what) {
                UsbService.ERROR_MESSAGE,
                UsbService.FILE_WRITE_DONE -> mFragment.get()!!.done(msg.obj as String)
                AUTH_REQUIRED -> mFragment.get()!!.onAuthRequired()
                IS_LOGGED_IN -> mFragment.get()!!.logoutBtnVisible(true)
                NOT_LOGGED_IN -> mFragment.get()!!.logoutBtnVisible(false)
                ON_LOGOUT -> mFragment.get()!!.onLogout()
                UPLOAD -> mFragment.get()!!.upload()
            }
        }
    }

    // Date bounds for the archive period picker
    private lateinit var today: Calendar
    private var year = 0
    private var month = 0
    private var lastDay = 0
    private var lastMonth = 0
    private var lastYear = 2000

    /**
     * Runs runSeq on its own thread, because the call blocks for the whole read. The month and
     * year are fixed when the thread is built, so later picker changes do not affect it.
     */
    inner class BackgroundWorker(private val selectedMonth: Int, private val selectedYear: Int) : Thread() {
        override fun run() {
            // The address text is read on this thread and parsed as a decimal Int;
            // onPeriodSelected checks only that the text is not empty.
            usbService!!.runSeq(device!!.baud_rate, modBusAddress.getText().toString().toInt(), selectedMonth, selectedYear)
        }
    }

    /**
     * These codes share one handler with UsbService.ERROR_MESSAGE and FILE_WRITE_DONE, so every
     * value must stay distinct from the others and from those two.
     */
    companion object {
        const val AUTH_REQUIRED = 10
        const val IS_LOGGED_IN = 14
        const val NOT_LOGGED_IN = 15
        const val ON_LOGOUT = 163
        const val UPLOAD = 13
    }

    private val isSubmitBtnEnable: Flow<Boolean> = combine(
        _email,
        _password
    ) { email, password ->
        return@combine email.trim().isValidEmail() && password.trim().isNotEmpty()
    }

    /**
     * Handles the result of the login sent from onClick. On success it stores the tokens,
     * refreshes the login state and goes on with the upload that opened the dialog.
     */
    private val loginCallback = object: Callback<LoginResponse>{
        override fun onResponse(
            call: Call<LoginResponse>,
            loginResponse: Response<LoginResponse>
        ) {
            if(loginResponse.isSuccessful){
                val response = loginResponse.body()
                if (response != null) {
                    // Tokens go to the service before upload() runs, so the pending upload goes
                    // ahead without another click, and only then is the dialog dismissed.
                    tokenService?.setTokens(response)
                    tokenService?.checkToken(IS_LOGGED_IN, NOT_LOGGED_IN)
                    logMessage(getString(R.string.auth_success_message))
                    Toast.makeText(requireContext(), getString(R.string.auth_success_message), Toast.LENGTH_LONG).show()
                    hideKeyboard()
                    upload()
                    dialog.dismiss()
                }
            }else{
                // A failed status is parsed from the error body as LoginErrorResponse; the dialog
                // stays open so the user can try again.
                val response = gson.fromJson(
                    loginResponse.errorBody()!!.charStream(),
                    LoginErrorResponse::class.java
                )
                Toast.makeText(requireContext(), response.message, Toast.LENGTH_LONG).show()
            }
        }

        override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
            // Transport failures leave the dialog and its fields unchanged and only show a toast.
            Toast.makeText(requireContext(), getString(R.string.network_failure_message), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Реагирует на изменение сетевого подключения: показывает подсказку
     * и блокирует выгрузку, пока сети нет.
     */
    fun onConnectiveStateChange(){
        if (Http().isConnectionOn(requireContext())) {
            noConnectionHint.visibility = View.GONE
            uploadBtn.isEnabled = true
        } else {
            noConnectionHint.visibility = View.VISIBLE
            uploadBtn.isEnabled = false
        }
    }
}
