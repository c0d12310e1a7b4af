/*
 * Tests the account flow end to end. Each test builds a fresh ApiServer, launches the app through
 * Phone, and then drives the upload button, the sign-in dialog and log-out. Results are read from
 * toasts, the log area, PersistantStorage and the server's upload folder. Every wait is bounded by
 * Phone.idleUntil, so a stalled request fails the test instead of hanging it. A test must call
 * serve or start first, because stop, run after each test, reads server.
 */
package ru.pelrira.karatopto

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.pelrira.karatopto.services.TokenService
import ru.pelrira.karatopto.util.Http
import ru.pelrira.karatopto.util.PersistantStorage
import ru.pelrira.karatopto.util.TokenUtil
import standin.ApiServer
import standin.Phone

/** Sign in, upload, token refresh and log out, against the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * JUnit builds a new instance for each test, so every test counts only its own files here.
     */
    private val uploads = Files.createTempDirectory("uploads").toFile()
    private lateinit var server: ApiServer

    /**
     * accessTtl is in seconds and sets the server's token expiry; the URL carries this server's
     * random port, so it is set again for every server.
     */
    private fun serve(accessTtl: Long = 60) {
        server = ApiServer(mapOf(EMAIL to PASSWORD), uploads, accessTtl)
        System.setProperty("karatopto.api.url", server.url)
    }

    /**
     * The server and its URL must exist before Phone.launch, so the app starts with this test's
     * address.
     */
    private fun start(accessTtl: Long = 60): Activity {
        serve(accessTtl)
        return Phone.launch().get()
    }

    @After
    fun stop() = server.stop()

    /**
     * Writes a minimal "{}" report, creating the folder if needed, and returns it so a test can
     * check whether it was deleted or kept.
     */
    private fun Activity.report(name: String) =
        File(getExternalFilesDir(null), "reports").apply { mkdirs() }.resolve(name).apply { writeText("{}") }

    /**
     * Gives the sign-in dialog when one opens, or null when the app answers with a toast instead.
     * Resetting toasts first keeps an old toast from ending the wait at once. Comparing by
     * identity tells a new dialog from the leftover one.
     */
    private fun Activity.upload(): Dialog? {
        ShadowToast.reset()
        val before = ShadowDialog.getLatestDialog()
        findViewById<Button>(R.id.uploadBtn).performClick()
        Phone.idleUntil(5000) { ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog() !== before }
        return ShadowDialog.getLatestDialog().takeIf { it !== before }
    }

    /**
     * Only fills the fields and idles so the submit button's enabled state catches up; the caller
     * decides whether to click it.
     */
    private fun Dialog.signIn(email: String, password: String): Button {
        findViewById<EditText>(R.id.email).setText(email)
        findViewById<EditText>(R.id.password).setText(password)
        Phone.idle()
        return findViewById(R.id.submit_btn)
    }

    /**
     * A visible log-out button is taken as the sign of a stored session.
     */
    private fun Activity.loggedIn() = findViewById<Button>(R.id.logoutBtn).visibility == View.VISIBLE
    private fun Activity.log() = findViewById<TextView>(R.id.logArea).text.toString()

    @Test
    fun signInStoresTokensAndUploadsTheReports() {
        val screen = start()
        val reports = listOf(screen.report("1_11-2026_1.json"), screen.report("1_11-2026_2.json"))
        val dialog = screen.upload()!!
        assertTrue(dialog.isShowing)
        // "user@" has no domain and a blank password is refused, so submit stays disabled in both
        // cases.
        assertFalse(dialog.signIn("user@", PASSWORD).isEnabled)
        assertFalse(dialog.signIn(EMAIL, " ").isEnabled)

        dialog.signIn(EMAIL, "wrong").performClick()
        Phone.idleUntil(5000) { ShadowToast.getTextOfLatestToast() != null }
        // The toast shows the server's own 401 message text.
        assertEquals("Неверный e-mail или пароль", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.loggedIn())

        dialog.signIn(EMAIL, PASSWORD).performClick()
        // Success is logged after authentication, so this one wait covers both.
        Phone.idleUntil(5000) { screen.log().contains(screen.getString(R.string.arch_upload_success)) }
        assertTrue(screen.log().contains(screen.getString(R.string.auth_success_message)))
        assertTrue(screen.loggedIn())
        assertFalse(dialog.isShowing)
        assertNotNull(PersistantStorage(screen).getRefreshToken())
        // The server keeps each file's bare name, so local and uploaded names must match one to
        // one, and the local copies must then be gone.
        assertEquals(reports.map { it.name }.toSet(), uploads.list()!!.toSet())
        assertTrue(reports.none { it.exists() })
    }

    @Test
    fun cancelClearsTheFormAndTheLinkOpensRegistration() {
        val screen = start()
        val dialog = screen.upload()!!
        assertTrue(dialog.signIn(EMAIL, PASSWORD).isEnabled)
        dialog.findViewById<Button>(R.id.cancel_btn).performClick()
        Phone.idle()
        assertFalse(dialog.isShowing)
        assertEquals("", dialog.findViewById<EditText>(R.id.email).text.toString())
        assertEquals("", dialog.findViewById<EditText>(R.id.password).text.toString())

        val link = dialog.findViewById<TextView>(R.id.reg_link)
        (link.text as Spanned).getSpans(0, link.text.length, URLSpan::class.java).single().onClick(link)
        // The link fires a view intent, which Robolectric records as the next started activity.
        val opened = shadowOf(Phone.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://register.portal.example", opened.dataString)
    }

    @Test
    fun uploadWithoutFilesOrRefusedByTheServer() {
        val screen = start()
        screen.upload()!!.signIn(EMAIL, PASSWORD).performClick()
        Phone.idleUntil(5000) { screen.loggedIn() }
        // Signed in but with no reports, the app shows a toast and no dialog.
        assertNull(screen.upload())
        assertEquals(screen.getString(R.string.no_files_4_upload), ShadowToast.getTextOfLatestToast())

        // the server restarts with a new key: the stored token, not yet expired, is no longer its own
        server.stop()
        // The port parsed from the old URL keeps the app's address valid, so only the signing key
        // differs.
        server = ApiServer(mapOf(EMAIL to PASSWORD), uploads, port = server.url.substringAfterLast(':').toInt())
        val report = screen.report("1_11-2026_3.json")
        assertNull(screen.upload())
        assertEquals("Требуется вход", ShadowToast.getTextOfLatestToast())
        assertEquals(0, uploads.list()!!.size)

        // no server at all: the failure is shown and the report kept
        server.stop()
        // With nothing listening, the connection itself fails, which the app shows as a network
        // failure.
        assertNull(screen.upload())
        assertEquals(screen.getString(R.string.network_failure_message), ShadowToast.getTextOfLatestToast())
        assertTrue(report.exists())
    }

    @Test
    fun expiredAccessTokenIsRenewedBeforeTheUpload() {
        // The exp claim is in whole seconds, so after 2.1 s the current second has reached exp and
        // the server's exp <= now check rejects the access token.
        val screen = start(accessTtl = 2)
        screen.upload()!!.signIn(EMAIL, PASSWORD).performClick()
        Phone.idleUntil(5000) { screen.loggedIn() }
        val first = PersistantStorage(screen).getAccessToken()
        Thread.sleep(2100)

        val report = screen.report("1_11-2026_4.json")
        // No dialog opens, so the app must renew with the refresh token and upload without a new
        // sign-in.
        assertNull(screen.upload())
        Phone.idleUntil(5000) { !report.exists() }
        assertEquals(listOf(report.name), uploads.list()!!.toList())
        assertFalse(first == PersistantStorage(screen).getAccessToken())
    }

    @Test
    fun logOutRevokesAndForgetsTheTokens() {
        val screen = start()
        screen.upload()!!.signIn(EMAIL, PASSWORD).performClick()
        Phone.idleUntil(5000) { screen.loggedIn() }
        val token = PersistantStorage(screen).getAccessToken()!!

        screen.findViewById<Button>(R.id.logoutBtn).performClick()
        Phone.idleUntil(5000) { !screen.loggedIn() }
        assertNull(PersistantStorage(screen).getAccessToken())
        assertNull(PersistantStorage(screen).getRefreshToken())
        // The old access token now gets 401, because log-out dropped every live token id of that
        // user.
        assertEquals(401, Http().apiConfig.logout(token).execute().code())
        assertNotNull(screen.upload())
    }

    @Test
    fun checkTokenBranches() {
        serve()
        // The service runs without any activity and answers only through the handler's message
        // codes.
        val service = Robolectric.buildService(TokenService::class.java).create().get()
        val codes = ArrayList<Int>()
        service.setHandler(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: android.os.Message) { codes.add(msg.what) }
        })
        val storage = service.storage
        val now = System.currentTimeMillis() / 1000
        // Expiry times are epoch seconds. Each call resets all four stored values and waits for
        // one reply; singleOrNull gives null if several came.
        fun check(access: Long, refresh: Long, refreshToken: String = "a.b.c"): Int? {
            storage.setAccessToken("access")
            storage.setAccessTokenExpirationTime(access)
            storage.setRefreshToken(refreshToken)
            storage.setRefreshTokenExpirationTime(refresh)
            codes.clear()
            service.checkToken(OK, FAILED)
            Phone.idleUntil(5000) { codes.isNotEmpty() }
            return codes.singleOrNull()
        }
        assertEquals(OK, check(now + 60, now + 60))
        // the server refuses an unknown refresh token: failure, tokens kept
        assertEquals(FAILED, check(now - 1, now + 60))
        assertEquals("a.b.c", storage.getRefreshToken())
        // Both expired: failure, and both tokens are cleared.
        assertEquals(FAILED, check(now - 1, now - 1))
        assertNull(storage.getAccessToken())
        assertNull(storage.getRefreshToken())

        // TokenUtil takes milliseconds, unlike the stored seconds: the current instant already
        // counts as expired, one minute ahead does not.
        assertTrue(TokenUtil.isExpired(System.currentTimeMillis()))
        assertFalse(TokenUtil.isExpired(System.currentTimeMillis() + 60_000))
        assertFalse(TokenUtil.isValidToken(null, System.currentTimeMillis() + 60_000))
        assertFalse(TokenUtil.isValidToken("token", null))
    }

    private companion object {
        const val EMAIL = "user@example.com"
        const val PASSWORD = "secret"
        /**
         * Arbitrary codes passed to checkToken and echoed back as msg.what.
         */
        const val OK = 1
        const val FAILED = 2
    }
}
