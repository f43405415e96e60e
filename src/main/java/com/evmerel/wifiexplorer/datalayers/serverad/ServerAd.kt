package com.evmerel.wifiexplorer.datalayers.serverad

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.util.AdManager
import app.util.AppConfig
import app.util.readCacheFile
import app.util.writeCacheFile
import com.common.module.model.AdDataResponse
import com.common.module.storage.AppPref
import com.evmerel.wifiexplorer.datalayers.retrofit.ApiInterface
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Fetches the server ad config, caches its JSON, applies it and answers the caller on the main
 * thread: adLoad(true) once applied, adLoad(false) when the server cannot be reached or answers
 * nothing usable (the cached config, if any, then stays in force).
 */
fun <T> requestAd(caller: T) where T : Context, T : OnAdLoaded {
    val context = caller.applicationContext
    val mainThread = Handler(Looper.getMainLooper())
    val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    val api = Retrofit.Builder()
        .baseUrl(AppConfig.adServerBaseUrl)
        .client(client)
        .callbackExecutor { mainThread.post(it) }
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiInterface::class.java)
    api.getServerAdsUsingAppKey(AppConfig.adServerAppKey).enqueue(object : Callback<AdDataResponse> {
        override fun onResponse(call: Call<AdDataResponse>, response: Response<AdDataResponse>) {
            val adDataResponse = response.body()
            if (response.isSuccessful && adDataResponse != null) {
                writeCacheFile(context, Gson().toJson(adDataResponse))
                applyAdConfig(adDataResponse)
                caller.adLoad(true)
            } else {
                caller.adLoad(false)
            }
        }

        override fun onFailure(call: Call<AdDataResponse>, t: Throwable) {
            caller.adLoad(false)
        }
    })
}

/**
 * Applies the config cached by the last successful requestAd, if there is one.
 */
fun applyCachedAdConfig(context: Context) {
    val json = readCacheFile(context)
    if (json.isEmpty()) return
    try {
        Gson().fromJson(json, AdDataResponse::class.java)?.let(::applyAdConfig)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun applyAdConfig(adDataResponse: AdDataResponse) {
    AppPref.getInstance().setValue("isStatusChanged", adDataResponse.changeStatus?.isStatusChanged == true)
    AdManager.setAdsEnabled(adDataResponse.isAdsEnabled == true)
}
