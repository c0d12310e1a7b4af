/*
 * Bound Android service that keeps the session's access and refresh tokens in PersistantStorage
 * and reports outcomes by posting integer message codes to a client-supplied Handler. A client
 * binds, gets the instance from TokenServiceBinder, and calls setHandler before any method that
 * posts. checkToken reads the stored tokens and expiry times, then reports success, clears storage
 * and reports failure, or fetches a new pair through the Http client. setTokens stores a pair with
 * the exp claims decoded from each JWT. login does not store anything itself: the caller's
 * callback receives the response.
 */
package ru.pelrira.karatopto.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ru.pelrira.karatopto.entity.LoginRequest
import ru.pelrira.karatopto.entity.LoginResponse
import ru.pelrira.karatopto.entity.RefreshRequest
import ru.pelrira.karatopto.util.Http
import ru.pelrira.karatopto.util.PersistantStorage
import ru.pelrira.karatopto.util.TokenUtil

class TokenService: Service() {
    private lateinit var context: Context
    private val binder = TokenServiceBinder()
    /**
     * Set in onCreate, so a call before that throws UninitializedPropertyAccessException.
     */
    lateinit var storage: PersistantStorage
    /**
     * Null until setHandler is called, and every send below uses !!, so posting without a handler
     * throws NullPointerException.
     */
    private var mHandler: Handler? = null
    private val http = Http()

    override fun onBind(intent: Intent): IBinder = binder

    inner class TokenServiceBinder : Binder() {
        fun getService() : TokenService = this@TokenService
    }

    override fun onCreate() {
        context = this
        storage = PersistantStorage.init(context)
    }

    /**
     * The system restarts the service after killing it, passing a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    fun setHandler(mHandler: Handler) {
        this.mHandler = mHandler
    }

    /**
     * A null code means that outcome posts nothing. The access token is checked first, so a valid
     * access token reports success even when the refresh token has expired.
     */
    fun checkToken(onSuccess: Int?, onFailure: Int?) {
        val accessToken = storage.getAccessToken()
        val accessTokenExpiryTime = storage.getAccessTokenExpirationTime()

        val refreshToken = storage.getRefreshToken()
        val refreshTokenExpiryTime = storage.getRefreshTokenExpirationTime()

        val isAccessValid = TokenUtil.isValidToken(accessToken, accessTokenExpiryTime)
        val isRefreshValid = TokenUtil.isValidToken(refreshToken, refreshTokenExpiryTime)

        when {
            isAccessValid -> {
                if (onSuccess != null)
                    mHandler!!.obtainMessage(onSuccess).sendToTarget()
            }
            // Both tokens are invalid, so the stored data is wiped. If only the refresh token is
            // valid, the else branch requests a new pair.
            !isRefreshValid -> {
                storage.clearTokenData()
                if (onFailure != null)
                    mHandler!!.obtainMessage(onFailure).sendToTarget()
            }
            else -> getFreshTokenPair(refreshToken, onSuccess, onFailure)
        }
    }

    private fun getFreshTokenPair(refreshToken: String?, onSuccess: Int?, onFailure: Int?) {
        // Returns silently and posts neither code.
        if(refreshToken == null)
            return

        val req = RefreshRequest(refreshToken)
        val call = http.apiConfig.refresh(req)

        call.enqueue(object: Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                // A successful status with an empty body stores nothing and posts neither code.
                if(response.isSuccessful) {
                    val loginResponse = response.body()
                    if (loginResponse != null) {
                        setTokens(loginResponse)
                        if(onSuccess != null)
                            mHandler!!.obtainMessage(onSuccess).sendToTarget()
                    }
                } else {
                    // An error status leaves the stored tokens untouched.
                    if(onFailure != null)
                        mHandler!!.obtainMessage(onFailure).sendToTarget()
                }
            }

            // Network or conversion failures also post onFailure and keep the stored tokens.
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                if(onFailure != null)
                    mHandler!!.obtainMessage(onFailure).sendToTarget()
            }
        })
    }

    fun login(loginRequest: LoginRequest, callback: Callback<LoginResponse>) {
        val call = http.apiConfig.login(loginRequest)

        call.enqueue(callback)
    }

    /**
     * Posts complete on any response status or failure, and never clears the stored tokens. The !!
     * throws before any request if no access token is stored.
     */
    fun logout(complete: Int) {
        val access = storage.getAccessToken()!!
        val call = http.apiConfig.logout(access)

        call.enqueue(object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                mHandler!!.obtainMessage(complete).sendToTarget()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                mHandler!!.obtainMessage(complete).sendToTarget()
            }
        })
    }

    /**
     * Both tokens are decoded before any write, so if decoding throws, storage is unchanged. The
     * expiry times come from the JWT exp claims, not from expires_in.
     */
    fun setTokens(response: LoginResponse) {
        val access = response.token
        val refresh = response.refresh_token
        val accessJWT = TokenUtil.decode(access)
        val refreshJWT = TokenUtil.decode(refresh)

        storage.setAccessToken(response.token)
        storage.setAccessTokenExpirationTime(accessJWT.exp)
        storage.setRefreshToken(response.refresh_token)
        storage.setRefreshTokenExpirationTime(refreshJWT.exp)
    }
}
