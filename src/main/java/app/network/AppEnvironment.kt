package app.network

import android.content.Context
import app.config.ServerEnvironment
import app.dialogs.AppPreferences
import app.network.interceptor.DataDecryptInterceptor
import app.network.interceptor.DataEncryptInterceptor
import app.network.interceptor.TimeCalibrationInterceptor
import com.torleren.ferrari.App
import okhttp3.OkHttpClient

/**
 * The server environment and the HTTP clients that talk to it.
 */
object AppEnvironment {

    /** The shipped build is PROD; the About screen's hidden switch turns on QA. */
    fun getEnvironment(): Int =
        if (AppPreferences.isEnvironment(App.appContext)) ServerEnvironment.QA.code else ServerEnvironment.PROD.code

    /**
     * The API client. The three interceptors are application interceptors, so they see the
     * Retrofit Invocation tag that a method's MethodTag is read from.
     */
    fun getHttpClient(context: Context): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(TimeCalibrationInterceptor())
        .addInterceptor(DataEncryptInterceptor(context.applicationContext))
        .addInterceptor(DataDecryptInterceptor())
        .build()

    /**
     * The key-exchange client. It must not carry DataEncryptInterceptor: that would fetch a key to
     * encrypt the key request itself and recurse.
     */
    private val keyClient: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor(TimeCalibrationInterceptor()).build()
    }

    fun client(context: Context): OkHttpClient? = keyClient
}
