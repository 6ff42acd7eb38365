/*
 * Turns each backend call into a ready Volley request object, mapping its arguments to a JSON
 * body, to multipart parts or to a URL path. It adapts the caller's Kotlin lambdas to
 * Response.Listener and, through toErrorListener, to Response.ErrorListener. Most JSON calls go
 * through getRequest or postRequest, which build a MyJsonObjectRequest against BASE_URL with the
 * caller's activity. Login, country and states instead use openRequest, a plain JsonObjectRequest
 * with no activity. Uploads and the job-request answer are filled part by part, and pairing
 * targets POS_URL. Nothing is sent here; a request goes out only once the caller adds it to
 * APIConnect's queue.
 */
package com.solteto.mate4trade.utils

import android.app.Activity
import android.content.Context
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.error.VolleyError
import com.android.volley.request.JsonObjectRequest
import com.android.volley.request.SimpleMultiPartRequest
import com.solteto.mate4trade.models.Truck
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Builds every backend request the screens send; the caller adds the result to APIConnect's queue.
 * Calls with arguments POST them as a JSON body, calls without arguments are GETs.
 */
object APIRequests {

    /**
     * Endpoint names are appended directly, so "jobDetails" becomes BASE_URL + "jobDetails". The
     * trailing slash is the only separator.
     */
    private const val BASE_URL = "https://crm.vendorhub.example/api/"
    /**
     * Only the pairing call builds on this, appending "Pairing/" and the encoded code.
     */
    private const val POS_URL = "https://api.smart-connect.cloud/POS/"

    /**
     * Hands the caller a VolleyPlus error: one already of that kind (e.g. ParseError) is passed
     * through, any other is wrapped with the same networkResponse.
     */
    private fun toErrorListener(errorListener: (VolleyError) -> Unit) = Response.ErrorListener {
        // Whatever the failure type, the caller's lambda runs exactly once with a single
        // VolleyError.
        errorListener(if (it is VolleyError) it else VolleyError(it.networkResponse))
    }

    /**
     * A GET whose body argument is an empty JSONObject; name is the path under BASE_URL, e.g.
     * "profile".
     */
    private fun getRequest(
        activity: Activity, name: String,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = MyJsonObjectRequest(
        activity, Request.Method.GET, BASE_URL + name, JSONObject(),
        Response.Listener { listener(it) }, toErrorListener(errorListener)
    )

    /**
     * A POST whose body is the given JSONObject, used as it is. Only the endpoint name and body
     * differ between the calls built on it.
     */
    private fun postRequest(
        activity: Activity, name: String, body: JSONObject,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = MyJsonObjectRequest(
        activity, Request.Method.POST, BASE_URL + name, body,
        Response.Listener { listener(it) }, toErrorListener(errorListener)
    )

    /**
     * Unauthenticated JSON request for the calls made before login (login, country, states).
     */
    private fun openRequest(
        method: Int, name: String, body: JSONObject,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ): JsonObjectRequest = object : JsonObjectRequest(
        method, BASE_URL + name, body, Response.Listener { listener(it) }, toErrorListener(errorListener)
    ) {
        // The base headers are copied into a new map, so Accept can be added without writing into
        // the map that super returns.
        override fun getHeaders(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap(super.getHeaders())
            params["Accept"] = "application/json"
            return params
        }
    }

    /**
     * The body is {"email", "password", "device_token"}, and the reply JSON reaches the listener
     * unparsed.
     */
    fun makeLoginRequest(
        email: String, password: String, deviceToken: String,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ): JsonObjectRequest = openRequest(
        Request.Method.POST, "login",
        JSONObject().put("email", email).put("password", password).put("device_token", deviceToken),
        listener, errorListener
    )

    /**
     * Only an empty JSON body, the activity and the listeners are set here; no URL is passed.
     */
    fun makeLogoutRequest(
        context: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = LogoutRequest(JSONObject(), context, Response.Listener { listener(it) }, toErrorListener(errorListener))

    /**
     * A GET of the "profile" endpoint with no body fields.
     */
    fun makeProfileRequest(
        context: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = getRequest(context, "profile", listener, errorListener)

    /**
     * A GET of "getNotificationCount"; the reply is handled entirely by the caller's listener.
     */
    fun makeGetNotificationCountRequest(
        activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = getRequest(activity, "getNotificationCount", listener, errorListener)

    /**
     * The caller's request object ({"job_id"}) is the body as it is.
     */
    fun getDriverInfoRequest(
        request: JSONObject, context: Activity,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(context, "getDriverInfo", request, listener, errorListener)

    /**
     * A GET with an empty body that needs no activity, so it can run before anyone has logged in.
     */
    fun makeCountryRequest(
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ): JsonObjectRequest = openRequest(Request.Method.GET, "country", JSONObject(), listener, errorListener)

    /**
     * country_id is put as a number, so the body reads {"country_id": 13} rather than a quoted
     * string.
     */
    fun makeStatesRequest(
        countryId: Int, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ): JsonObjectRequest =
        openRequest(Request.Method.POST, "states", JSONObject().put("country_id", countryId), listener, errorListener)

    /**
     * Unauthenticated multipart POST; the reply reaches the listener as text.
     */
    fun makeRegisterRequest(
        stateId: String, countryId: String, email: String, password: String,
        phonePrimary: String, phoneSecondary: String, firstName: String, lastName: String,
        region: String, address: String, cityId: String, profilePicPath: String?, idNumber: String,
        listener: (String) -> Unit, errorListener: (VolleyError) -> Unit
    ): SimpleMultiPartRequest {
        // Unlike the JSON calls, the listener here receives the raw reply text and must parse it
        // itself.
        val request = SimpleMultiPartRequest(
            Request.Method.POST, BASE_URL + "register",
            Response.Listener { listener(it) }, toErrorListener(errorListener)
        )
        // Every field is sent as a text/plain part, and empty strings are included as empty parts.
        request.addMultipartParam("state_id", "text/plain", stateId)
        request.addMultipartParam("country_id", "text/plain", countryId)
        request.addMultipartParam("email", "text/plain", email)
        request.addMultipartParam("password", "text/plain", password)
        request.addMultipartParam("phone_primary", "text/plain", phonePrimary)
        request.addMultipartParam("phone_secondary", "text/plain", phoneSecondary)
        request.addMultipartParam("first_name", "text/plain", firstName)
        request.addMultipartParam("last_name", "text/plain", lastName)
        request.addMultipartParam("region", "text/plain", region)
        request.addMultipartParam("address", "text/plain", address)
        request.addMultipartParam("city_id", "text/plain", cityId)
        request.addMultipartParam("identification_number", "text/plain", idNumber)
        // With no picture path, the request carries no file part at all.
        if (profilePicPath != null) {
            request.addFile("profile_pic", profilePicPath)
        }
        return request
    }

    /**
     * Takes a Context, not an Activity, because PollingService calls it. type 1 = pending job
     * request, 0 = history.
     */
    fun makeJobListingRequest(
        context: Context, type: Int, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = JobListingRequest(
        JSONObject().put("type", type), context, Response.Listener { listener(it) }, toErrorListener(errorListener)
    )

    /**
     * The body is {"job_id": jobId}; the caller reads the job from the reply.
     */
    fun makeJobDetailsRequest(
        activity: Activity, jobId: String, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(activity, "jobDetails", JSONObject().put("job_id", jobId), listener, errorListener)

    /**
     * statusId "0" pauses the job; resuming posts the status held before the pause.
     */
    fun makeJobStatusUpdateRequest(
        jobId: String, statusId: String, isSkipPayment: String, activity: Activity,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "jobStatusUpdate",
        JSONObject().put("job_id", jobId).put("status_id", statusId).put("is_skip_payment", isSkipPayment),
        listener, errorListener
    )

    /**
     * charges is sent as a string, e.g. "12.50", exactly as the caller passes it.
     */
    fun makeAddTollChargesRequest(
        jobId: String, charges: String, description: String, activity: Activity,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "addTollCharges",
        JSONObject().put("job_id", jobId).put("charges", charges).put("description", description),
        listener, errorListener
    )

    /**
     * Both numbers are sent as given, with no formatting or validation here.
     */
    fun makeMaskingRequest(
        driverNumber: String, customerNumber: String, activity: Activity,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "masking",
        JSONObject().put("driver_number", driverNumber).put("customer_number", customerNumber),
        listener, errorListener
    )

    /**
     * The body holds only job_id; the caller decides what to do with the reply.
     */
    fun makeTimeSpentRequest(
        jobId: String, activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(activity, "timeSpent", JSONObject().put("job_id", jobId), listener, errorListener)

    /**
     * The caller builds params, and it is sent unchanged as the body.
     */
    fun getPrePaymentRequest(
        params: JSONObject, activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(activity, "getPrePayment", params, listener, errorListener)

    /**
     * full_payment is put as a JSON boolean, so the body carries true or false, not "1" or "0".
     */
    fun makeGetPaymentMethodsRequest(
        activity: Activity, jobId: String, fullPayment: Boolean,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "getPaymentMethods", JSONObject().put("job_id", jobId).put("full_payment", fullPayment),
        listener, errorListener
    )

    /**
     * Takes the same three fields as makeSelectPaymentMethodRequest, but posts them to the
     * "selectPaymentMethodPP" endpoint.
     */
    fun makeSelectPaymentMethodPPRequest(
        jobId: String, paymentMethod: String, cardType: String, activity: Activity,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "selectPaymentMethodPP",
        JSONObject().put("job_id", jobId).put("payment_method", paymentMethod).put("card_type", cardType),
        listener, errorListener
    )

    /**
     * postData is posted unchanged; the caller chooses its keys.
     */
    fun makeAmountPPRequest(
        postData: JSONObject, activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(activity, "amountPP", postData, listener, errorListener)

    /**
     * The body has the same keys as the PP variant above; only the endpoint name differs.
     */
    fun makeSelectPaymentMethodRequest(
        jobId: String, paymentMethod: String, cardType: String, activity: Activity,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "selectPaymentMethod",
        JSONObject().put("job_id", jobId).put("payment_method", paymentMethod).put("card_type", cardType),
        listener, errorListener
    )

    /**
     * pAmount is sent under the key "amount".
     */
    fun makeGetAmountPPRequest(
        jobId: String, pAmount: String, activity: Activity,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(activity, "getAmountPP", JSONObject().put("job_id", jobId).put("amount", pAmount), listener, errorListener)

    /**
     * The body has four string keys: job_id, charges, type and description.
     */
    fun makeAddChargesRequest(
        jobId: String, charges: String, type: String, description: String, activity: Activity,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "addCharges",
        JSONObject().put("job_id", jobId).put("charges", charges).put("type", type).put("description", description),
        listener, errorListener
    )

    /**
     * The code is URL-encoded into the path, so "AB 12/3" becomes "AB+12%2F3" and spaces or
     * slashes cannot split the path. The listener receives the reply as text.
     */
    fun makePairingRequest(
        code: String, activity: Activity, listener: (String) -> Unit, errorListener: (VolleyError) -> Unit
    ) = PairingRequest(
        POS_URL + "Pairing/" + URLEncoder.encode(code, "UTF-8"),
        Response.Listener { listener(it) }, toErrorListener(errorListener)
    )

    /**
     * The activity is not needed by TransactionRequest; the reply carries data.PollingUrl.
     */
    fun makeTransactionRequest(
        amount: Double, activity: Activity, listener: (String) -> Unit, errorListener: (VolleyError) -> Unit
    ) = TransactionRequest(amount, Response.Listener { listener(it) }, toErrorListener(errorListener))

    /**
     * A null amount leaves the "amount" key out of the body.
     */
    fun makeGetSmartPayResponseRequest(
        activity: Activity, jobId: String, transactionId: String, transactionStatus: String, data: String,
        isPrePayment: String, amount: String?, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "getSmartPayResponse",
        JSONObject().put("job_id", jobId).put("transaction_id", transactionId)
            .put("transaction_status", transactionStatus).put("data", data)
            .put("is_pre_payment", isPrePayment).put("amount", amount),
        listener, errorListener
    )

    /**
     * A multipart request whose URL is not passed here; it carries job_id as text and the file at
     * videoPath under "video".
     */
    fun makeUploadVideoRequest(
        activity: Activity, videoPath: String, jobId: String,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ): UploadVideoRequest {
        val request = UploadVideoRequest(activity, Response.Listener { listener(it) }, toErrorListener(errorListener))
        request.addMultipartParam("job_id", "text/plain", jobId)
        request.addFile("video", videoPath)
        return request
    }

    /**
     * params is posted unchanged as the search body.
     */
    fun searchJobRequest(
        params: JSONObject, activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(activity, "searchJob", params, listener, errorListener)

    /**
     * A GET of "allActiveJob" with no body fields.
     */
    fun allActiveJobRequest(
        activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = getRequest(activity, "allActiveJob", listener, errorListener)

    /**
     * A GET of "todayJob" with no body fields.
     */
    fun todayJobRequest(
        activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = getRequest(activity, "todayJob", listener, errorListener)

    /**
     * data is posted unchanged as the body.
     */
    fun truckDateListRequest(
        data: JSONObject, activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(activity, "truckDateList", data, listener, errorListener)

    /**
     * A GET of "truckList" with no body fields.
     */
    fun makeTruckListRequest(
        activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = getRequest(activity, "truckList", listener, errorListener)

    /**
     * driverId "null" unassigns the truck.
     */
    fun makeAssignDriverRequest(
        truckId: String, driverId: String, activity: Activity,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "assignDriver", JSONObject().put("fleet_id", truckId).put("driver_id", driverId),
        listener, errorListener
    )

    /**
     * carrying_capacity is the only field converted with toString(); the others are already
     * strings. The optional image is sent under "vehicle_insurance".
     */
    fun makeAddTruckRequest(
        activity: Activity, truck: Truck, imagePath: String?,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ): AddTruckRequest {
        val request = AddTruckRequest(activity, Response.Listener { listener(it) }, toErrorListener(errorListener))
        request.addMultipartParam("registration_number", "text/plain", truck.registration_number)
        request.addMultipartParam("registration_state", "text/plain", truck.registration_state)
        request.addMultipartParam("registration_expiry", "text/plain", truck.registration_expiry)
        request.addMultipartParam("vehicle_insurance_expiry", "text/plain", truck.vehicle_insurance_expiry)
        request.addMultipartParam("vin_number", "text/plain", truck.vin_number)
        request.addMultipartParam("engine_number", "text/plain", truck.engine_number)
        request.addMultipartParam("make", "text/plain", truck.make)
        request.addMultipartParam("model", "text/plain", truck.model)
        request.addMultipartParam("carrying_capacity", "text/plain", truck.carrying_capacity.toString())
        request.addMultipartParam("transmission", "text/plain", truck.transmission)
        request.addMultipartParam("status", "text/plain", truck.status)
        // Without an image path, the request goes out with text parts only.
        if (imagePath != null) {
            request.addFile("vehicle_insurance", imagePath)
        }
        return request
    }

    /**
     * The declared JsonObjectRequest return type shows that MyJsonObjectRequest is a
     * JsonObjectRequest.
     */
    fun makeDriverListRequest(
        activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ): JsonObjectRequest = getRequest(activity, "driverList", listener, errorListener)

    /**
     * The body is email, first_name and last_name, with no password field.
     */
    fun makeRegisterDriverRequest(
        activity: Activity, email: String, firstName: String, lastName: String,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "registerDriver",
        JSONObject().put("email", email).put("first_name", firstName).put("last_name", lastName),
        listener, errorListener
    )

    /**
     * All three filters are strings, and the driver dashboard passes "" for each of them.
     */
    fun makeGetStatsRequest(
        driverId: String, fromDate: String, toDate: String, activity: Activity,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ): JsonObjectRequest = postRequest(
        activity, "getStats",
        JSONObject().put("driver_id", driverId).put("from_date", fromDate).put("to_date", toDate),
        listener, errorListener
    )

    /**
     * The body holds only the date string, in whatever format the caller passes.
     */
    fun makeAvailableDriversRequest(
        activity: Activity, date: String, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(activity, "availableDrivers", JSONObject().put("date", date), listener, errorListener)

    /**
     * type "1" = drivers' leave requests for a day (contractor), "0" = own logs for the month;
     * a null day leaves the "day" key out.
     */
    fun makeAttendanceLogRequest(
        activity: Activity, day: String?, type: String, month: String,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "attendanceLog", JSONObject().put("day", day).put("type", type).put("month", month),
        listener, errorListener
    )

    /**
     * The body has three keys: leave_for, user_id and status, all strings.
     */
    fun makeChangeLeaveStatusRequest(
        activity: Activity, leaveFor: String, userId: String, status: String,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "changeLeaveStatus",
        JSONObject().put("leave_for", leaveFor).put("user_id", userId).put("status", status),
        listener, errorListener
    )

    /**
     * date is sent under "leave_for", the same key that changeLeaveStatus uses.
     */
    fun makeLeaveRequestRequest(
        date: String, reason: String, activity: Activity,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "leaveRequest", JSONObject().put("leave_for", date).put("reason", reason),
        listener, errorListener
    )

    /**
     * The body has four string keys, including the type_of_expense filter.
     */
    fun makeExpenseListRequest(
        userId: String, fromDate: String, toDate: String, typeOfExpense: String, activity: Activity,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "expenseList",
        JSONObject().put("user_id", userId).put("from_date", fromDate).put("to_date", toDate)
            .put("type_of_expense", typeOfExpense),
        listener, errorListener
    )

    /**
     * A GET of "expenseTitles" with no body fields.
     */
    fun makeExpenseTitlesRequest(
        activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = getRequest(activity, "expenseTitles", listener, errorListener)

    /**
     * titleId is sent under "type_of_expense", the same key the expense list filter uses.
     */
    fun makeAddExpenseRequest(
        activity: Activity, titleId: String, description: String, value: String, imagePath: String?,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ): AddExpenseRequest {
        val request = AddExpenseRequest(activity, Response.Listener { listener(it) }, toErrorListener(errorListener))
        request.addMultipartParam("type_of_expense", "text/plain", titleId)
        request.addMultipartParam("description", "text/plain", description)
        request.addMultipartParam("value", "text/plain", value)
        // Without an image path, only the three text parts are sent.
        if (imagePath != null) {
            request.addFile("image", imagePath)
        }
        return request
    }

    /**
     * A multipart request that carries just the "receipt" file part and no text fields.
     */
    fun makeUploadTransactionRequest(
        activity: Activity, imagePath: String, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ): UploadTransactionRequest {
        val request = UploadTransactionRequest(activity, Response.Listener { listener(it) }, toErrorListener(errorListener))
        request.addFile("receipt", imagePath)
        return request
    }

    /**
     * A GET of "trainingsList" with no body fields.
     */
    fun makeTrainingsListRequest(
        activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = getRequest(activity, "trainingsList", listener, errorListener)

    /**
     * Both the current and the new password go in the JSON body.
     */
    fun makeChangePasswordRequest(
        activity: Activity, currentPassword: String, newPassword: String,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = postRequest(
        activity, "changePassword",
        JSONObject().put("current_password", currentPassword).put("new_password", newPassword),
        listener, errorListener
    )

    /**
     * Reply {"notifications": [...]}; the server marks the listed notifications read.
     */
    fun makeNotificationListRequest(
        activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = getRequest(activity, "notificationList", listener, errorListener)

    /**
     * Decline reasons, reply {"reasons": [...]}.
     */
    fun makeReasonsRequest(
        activity: Activity, listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ) = getRequest(activity, "reasons", listener, errorListener)

    /**
     * requestStatus "1" accepts, "2" declines; reasonId is "" on accept.
     */
    fun makeUpdateJobRequestStatusRequest(
        activity: Activity, jobId: String, requestStatus: String, reasonId: String,
        listener: (JSONObject) -> Unit, errorListener: (VolleyError) -> Unit
    ): UpdateJobRequestStatusRequest {
        // Sent as multipart text parts rather than a JSON body, unlike the other POSTs with
        // arguments. reason_id is always included, as an empty part when the job is accepted.
        val request = UpdateJobRequestStatusRequest(activity, Response.Listener { listener(it) }, toErrorListener(errorListener))
        request.addMultipartParam("job_id", "text/plain", jobId)
        request.addMultipartParam("request_status", "text/plain", requestStatus)
        request.addMultipartParam("reason_id", "text/plain", reasonId)
        return request
    }
}
