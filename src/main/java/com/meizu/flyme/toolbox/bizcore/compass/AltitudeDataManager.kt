/*
 * Fetches the air pressure for a latitude and longitude from a remote weather endpoint and reports
 * it through one of two callbacks. requestPressure builds a signed query from bizId, the current
 * timestamp and key, then starts a thread that enqueues an OkHttp call. The reply body is parsed
 * with Gson into AltitudePressureBean. onSuccess runs only when the bean has a non-null value. A
 * network failure, a missing body, a null value or a parse exception calls onFailed. Both
 * callbacks run on OkHttp's threads, not the caller's.
 */
package com.meizu.flyme.toolbox.bizcore.compass

import app.device.DimensionUtils
import com.google.gson.Gson
import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import java.io.IOException

class AltitudeDataManager {
    companion object {
        private const val TAG: String = "AltitudeDataManager"
        private const val bizId = "YOUR_BIZ_ID"
        private const val key = "YOUR_APP_KEY"
    }

    fun requestPressure(
        lat: String,
        lon: String,
        onSuccess: (data: AltitudePressureBean) -> Unit,
        onFailed: () -> Unit
    ) {
        val timestamp = System.currentTimeMillis()
        // The one timestamp feeds both the signed string and the query parameter, so the signature
        // matches the request sent.
        val sign = "$bizId$timestamp$key"
        // The system property weather.service.url points the request at another host (e.g. a local
        // stand-in of the service).
        val url =
            System.getProperty("weather.service.url", "https://weather-service.example") +
                    "/common/v1/weather/utils?lat=$lat&lon=$lon&bizId=$bizId&timestamp=$timestamp&sign=${
                DimensionUtils.signer.sign(sign)
            }"
        Thread {
            OkHttpClient().newCall(Request.Builder().url(url).build())
                .enqueue(object : Callback {

                    override fun onFailure(call: Call, e: IOException) {
                        onFailed()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The body is checked once here; the later !! relies on this check.
                        if (response.body() == null) {
                            onFailed()
                            return
                        }
                        // string() consumes the body, so it can be read only this once.
                        val jsonStr = response.body()!!.string()
                        Log.i(TAG, jsonStr)
                        try {
                            val data = Gson().fromJson(
                                jsonStr,
                                AltitudePressureBean::class.java
                            )
                            Log.i(TAG, data.toString())
                            // A reply that parses but carries no value object is treated as a
                            // failure, whatever its code or msg say.
                            if (data.value != null) {
                                onSuccess(data)
                            } else {
                                onFailed()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            onFailed()
                        } catch (e: Exception) {
                            Log.i(TAG, "unexpected exception")
                            e.printStackTrace()
                            onFailed()
                        }

                    }
                })
        }.start()

    }
}
