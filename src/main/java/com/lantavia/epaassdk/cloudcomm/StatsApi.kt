/*
 * Fetches security-center statistics from the /connect/seccenter service: scan reports, threats
 * and top categories. Each suspend method builds a JSON args object, sends it through a new
 * HttpClient with an app-specific PDI, and maps the reply the same way. A missing app id gives
 * InvalidConfiguration.AppId, a non-200 status gives an Http error carrying the code, and a 200
 * body without the expected result value gives a Server unknownError. A success wraps only the
 * result value, under "result", in a fresh object, and drops the body's other fields.
 */
package com.lantavia.epaassdk.cloudcomm

import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.ServerError
import com.lantavia.epaassdk.core.FentaRelError

import app.connect.PdiBuilder

import java.net.HttpURLConnection

import app.network.HttpClient

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONException
import org.json.JSONObject

import app.util.parseDateToMillis

object StatsApi {
    private const val SERVICE_SECURITY_CENTER = "/connect/seccenter"

    private const val METHOD_LIST_TOP_CATEGORIES = "list_top_categories"
    private const val METHOD_GET_THREATS_V2 = "get_threats_v2"
    private const val METHOD_RETRIEVE_SCAN_REPORT = "retrieve_scan_report"

    /**
     * 86,400,000 ms, which fits easily in an Int.
     */
    private const val ONE_DAY_MILLIS = 24 * 60 * 60 * 1000

    suspend fun getScanReport(fromDate: String?, toDate: String?): EvroVioResponse<JSONObject, FentaRelError> {
        // Offset from UTC in milliseconds for the default zone at this instant, so it follows
        // daylight saving; for example, UTC+2 gives 7200000.
        val timeZoneOffset = getCurrentTimeZoneOffset()
        val args = JSONObject().apply {
            // The date strings are sent unchanged, not parsed as in getThreats; with org.json,
            // putting a null value removes the key instead of storing null.
            put(FROM_DATE, fromDate)
            put(TO_DATE, toDate)
            put(OFFSET, timeZoneOffset)
            put(DEVICE_ID, EvroVioProvider.getDeviceId())
        }

        val client = HttpClient()
        // With no app id, nothing is sent, and the elvis at the end returns the AppId error.
        return EvroVioProvider.getAppId()?.let { appId ->
            client.send(
                SERVICE_SECURITY_CENTER,
                METHOD_RETRIEVE_SCAN_REPORT,
                args,
                PdiBuilder.getSpecificPdi(appId)
            )
        }?.run {
            when (statusCode) {
                HttpURLConnection.HTTP_OK -> {
                    try {
                        EvroVioResponse.Success(JSONObject().apply {
                            // getJSONObject throws JSONException when result is missing or is not
                            // an object, including for a null body, and that exception becomes the
                            // Server error.
                            put(RESULT, (body ?: JSONObject()).getJSONObject(RESULT)!!)
                        })
                    } catch (e: JSONException) {
                        EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                    }
                }
                else -> EvroVioResponse.Error(EvroVioResponseError.Http(statusCode))
            }
        } ?: EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
    }

    suspend fun getThreats(count: Int, fromDate: String?, toDate: String?): EvroVioResponse<JSONObject, FentaRelError> {
        val args = JSONObject().apply {
            fromDate?.let {
                // A date that fails to parse is skipped rather than failing the call, so its key
                // is left out.
                it.parseDateToMillis(DATE_FORMAT)?.let { fromDateMillis ->
                    put(FROM_DATE, fromDateMillis)
                }
            }

            // The end date is inclusive, so the whole last day is covered
            toDate?.let {
                it.parseDateToMillis(DATE_FORMAT)?.let { toDateMillis ->
                    put(TO_DATE, toDateMillis + ONE_DAY_MILLIS)
                }
            }
            put(COUNT, count)
            put(DEVICE_ID, EvroVioProvider.getDeviceId())
        }

        val client = HttpClient()
        return EvroVioProvider.getAppId()?.let { appId ->
            client.send(
                SERVICE_SECURITY_CENTER,
                METHOD_GET_THREATS_V2,
                args,
                PdiBuilder.getSpecificPdi(appId)
            )
        }?.run {
            when (statusCode) {
                HttpURLConnection.HTTP_OK -> {
                    try {
                        EvroVioResponse.Success(JSONObject().apply {
                            // Here result must be an array; an object or a missing key gives the
                            // Server error.
                            put(RESULT, (body ?: JSONObject()).getJSONArray(RESULT)!!)
                        })
                    } catch (e: JSONException) {
                        EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                    }
                }
                else -> EvroVioResponse.Error(EvroVioResponseError.Http(statusCode))
            }
        } ?: EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
    }

    suspend fun getTopCategories(
        limit: Int,
        date: String?
    ): EvroVioResponse<JSONObject, FentaRelError> {
        val timeZoneOffset = getCurrentTimeZoneOffset()
        val args = JSONObject().apply {
            // Unlike the other two calls, no device id is sent.
            put(DATE, date)
            put(OFFSET, timeZoneOffset)
            put(LIMIT, limit)
        }

        val client = HttpClient()
        return EvroVioProvider.getAppId()?.let { appId ->
            client.send(
                SERVICE_SECURITY_CENTER,
                METHOD_LIST_TOP_CATEGORIES,
                args,
                PdiBuilder.getSpecificPdi(appId)
            )
        }?.run {
            when (statusCode) {
                HttpURLConnection.HTTP_OK -> {
                    try {
                        EvroVioResponse.Success(JSONObject().apply {
                            put(RESULT, (body ?: JSONObject()).getJSONArray(RESULT)!!)
                        })
                    } catch (e: JSONException) {
                        EvroVioResponse.Error(EvroVioResponseError.Server(ServerError.unknownError))
                    }
                }
                else -> EvroVioResponse.Error(EvroVioResponseError.Http(statusCode))
            }
        } ?: EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.AppId)
    }

    private fun getCurrentTimeZoneOffset(): Int =
        DateTimeZone.getDefault().getOffset(DateTime.now().millis)

    /**
     * Argument and response keys shared by the three requests; DATE_FORMAT is the pattern
     * getThreats uses to parse its date strings.
     */
    private const val FROM_DATE = "from_date"
    private const val TO_DATE = "to_date"
    private const val DATE = "date"
    private const val OFFSET = "offset"
    private const val DEVICE_ID = "device_id"
    private const val COUNT = "count"
    private const val RESULT = "result"
    private const val STATUS = "status"
    private const val LIMIT = "limit"
    private const val DATE_FORMAT = "yyyy-MM-dd"
}
