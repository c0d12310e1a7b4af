/*
 * Declares the Retrofit endpoints the app posts to: login and refresh send a JSON body and decode
 * a LoginResponse, while logout and file upload send the access token in the Authorization header;
 * Http builds the implementation.
 */
package ru.pelrira.karatopto.util

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import ru.pelrira.karatopto.entity.LoginRequest
import ru.pelrira.karatopto.entity.LoginResponse
import ru.pelrira.karatopto.entity.RefreshRequest
import ru.pelrira.karatopto.entity.UploadResponse

interface ApiConfig {

    @POST("/api/authenticate")
    fun login(@Body params: LoginRequest): Call<LoginResponse>

    @POST("/api/authenticate_refresh")
    fun refresh(@Body params: RefreshRequest): Call<LoginResponse>

    @POST("/api/log_out")
    fun logout(@Header("Authorization") params: String): Call<ResponseBody>


    /**
     * The caller supplies the whole request body, such as a multipart body built from
     * Http.prepareFile parts.
     */
    @POST("/api/file")
    fun uploadFiles(@Header("Authorization") accessToken: String, @Body file: RequestBody): Call<UploadResponse>

}
