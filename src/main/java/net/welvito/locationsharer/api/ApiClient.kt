/*
 * Hands out one Retrofit service per base URL, all on one shared OkHttp client whose interceptor
 * watches for rejected tokens. The response is always passed on unchanged, so callers still get
 * the 401.
 */
package net.welvito.locationsharer.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds one ApiService per base URL and keeps it. A 401 answer to a request that carried an
 * Authorization header is reported through onUnauthorized; a 401 to a request without one (a
 * failed login) is not.
 */
object ApiClient {

    /**
     * Volatile because it is set from app code and read on whatever thread a call runs on.
     */
    @Volatile
    var onUnauthorized: (() -> Unit)? = null

    private val services = mutableMapOf<String, ApiService>()

    private val httpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            val response = chain.proceed(request)
            if (response.code == 401 && request.header("Authorization") != null) {
                onUnauthorized?.invoke()
            }
            response
        }
        .build()

    /**
     * The lookup and the build both happen inside the lock, so two callers with the same URL get
     * the same instance.
     */
    fun getService(baseUrl: String): ApiService = synchronized(services) {
        services.getOrPut(baseUrl) {
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
