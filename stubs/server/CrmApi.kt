// Stand-in for the VendorHub CRM REST backend (https://crm.vendorhub.example/api/...): one handler
// per endpoint the app's APIRequests calls, each computing its reply from StandInServer's State.
// Part of StandInServer; test classpath only.
package stubs

import com.google.gson.JsonObject
import java.util.Locale
import java.util.UUID

class CrmApi(private val server: StandInServer) {

    private val state get() = server.state

    fun handle(req: Req, name: String): JsonObject {
        // Calls without a login.
        when (name) {
            "login" -> return login(req)
            "country" -> return obj("country_details" to state.countries.map {
                obj("id" to it.id, "name" to it.name, "abbreviation" to it.abbreviation,
                    "having" to it.having, "identification_type" to it.identification_type)
            })
            "states" -> {
                val c = state.countries.firstOrNull { it.id == req.int("country_id") } ?: throw ApiError(404, "Country not found")
                return obj("state_details" to c.states.map { s ->
                    obj("id" to s.id, "name" to s.name, "cities" to s.cities.map { obj("id" to it.id, "name" to it.name) })
                })
            }
            "register" -> return register(req)
        }
        val me = caller(req)
        return when (name) {
            "logout" -> { me.tokens.remove(token(req)); obj("message" to "Logged out successfully") }
            "profile" -> profile(me)
            "getNotificationCount" -> obj("notificationsCount" to state.notifications.count { it.user_id == me.id && it.is_read == "0" })
            "notificationList" -> notificationList(me)
            "reasons" -> obj("reasons" to state.reasons.map { obj("id" to "${it.id}", "status" to it.status, "reason" to it.reason) })
            "getDriverInfo" -> driverInfo(req, contractor(me))
            "jobListing" -> jobListing(req, me)
            "jobDetails" -> obj("jobs" to jobDetail(visibleJob(req, me), me))
            "updateJobRequest" -> updateJobRequest(req, driver(me))
            "jobStatusUpdate" -> statusUpdate(req, driver(me))
            "addTollCharges" -> addCharge(req, me, toll = true)
            "addCharges" -> addCharge(req, me, toll = false)
            "masking" -> masking(req, me)
            "timeSpent" -> visibleJob(req, me).let {
                obj("timeSpent" to obj("total_job_time" to workedMinutes(it)), "is_pre_payment_done" to "${it.is_pre_payment_done}")
            }
            "getPrePayment" -> prePaymentRequest(req, me)
            "getPaymentMethods" -> paymentMethods(req, me)
            "selectPaymentMethodPP" -> selectMethod(req, me, prePayment = true)
            "selectPaymentMethod" -> selectMethod(req, me, prePayment = false)
            "amountPP", "getAmountPP" -> prePaymentDone(req, me, name == "getAmountPP")
            "getSmartPayResponse" -> smartPayResponse(req, me)
            "uploadVideo" -> uploadVideo(req, me)
            "searchJob" -> searchJob(req, me)
            "allActiveJob" -> obj("jobs" to jobsOf(me).filter { it.request_status == "1" && it.step < 10 }.map {
                obj("cus_name" to it.cus_name, "driver_id" to it.driver_id, "jobDate" to it.job_date, "jobID" to it.id,
                    "name" to (state.user(it.driver_id)?.name ?: ""), "status" to statusText(it))
            })
            "todayJob" -> obj("jobs" to jobsOf(me).filter { it.job_date.startsWith(Dates.day(0)) && it.request_status == "1" }.map {
                obj("status" to (if (it.step == 0 && !it.on_hold) null else obj("status" to statusText(it))),
                    "cus_name" to it.cus_name, "driver_id" to it.driver_id, "fleet_id" to it.fleet_id, "id" to it.id,
                    "jobDate" to it.job_date, "jobID" to it.id, "name" to (state.user(it.driver_id)?.name ?: ""))
            })
            "truckDateList" -> truckDateList(req, contractor(me))
            "truckList" -> truckList(contractor(me))
            "assignDriver" -> assignDriver(req, contractor(me))
            "addFleet" -> addFleet(req, contractor(me))
            "driverList" -> obj("drivers" to state.driversOf(contractor(me)).map {
                obj("id" to it.id, "name" to it.name, "created_at" to it.created_at)
            })
            "registerDriver" -> registerDriver(req, contractor(me))
            "getStats" -> stats(req, me)
            "availableDrivers" -> availableDrivers(req, contractor(me))
            "attendanceLog" -> attendanceLog(req, me)
            "changeLeaveStatus" -> changeLeaveStatus(req, contractor(me))
            "leaveRequest" -> leaveRequest(req, driver(me))
            "expenseList" -> expenseList(req, me)
            "expenseTitles" -> obj("expensesTitles" to state.expense_titles.map { obj("id" to "${it.id}", "name" to it.name) })
            "addExpense" -> addExpense(req, me)
            "uploadReceipt" -> uploadReceipt(req, me)
            "trainingsList" -> obj("trainingMaterial" to state.trainings.map {
                obj("id" to "${it.id}", "title" to it.title, "web_link" to it.web_link,
                    "description" to it.description, "updated_at" to it.updated_at)
            })
            "changePassword" -> changePassword(req, me)
            else -> throw ApiError(404, "Unknown endpoint: $name")
        }
    }

    // ---- users ----

    private fun token(req: Req) = req.header("Authorization")?.trim()?.substringAfterLast(' ') ?: ""

    private fun caller(req: Req): User {
        val t = token(req)
        return state.users.firstOrNull { t.isNotEmpty() && t in it.tokens } ?: throw ApiError(401, "Unauthenticated.")
    }

    private fun contractor(u: User) = if (u.user_type == 1) u else throw ApiError(403, "Only a contractor can do this.")

    private fun driver(u: User) = if (u.user_type == 2) u else throw ApiError(403, "Only a driver can do this.")

    private fun login(req: Req): JsonObject {
        val email = req.required("email")
        val u = state.users.firstOrNull { it.email.equals(email.trim(), true) && it.password == req.str("password") }
            ?: throw ApiError(401, "Invalid Credentials")
        val t = UUID.randomUUID().toString().replace("-", "")
        u.tokens.add(t)
        if (req.str("device_token").isNotEmpty()) u.device_token = req.str("device_token")
        return obj(
            "message" to "Login successful", "access_token" to t, "token_type" to "Bearer",
            "id" to "${u.id}", "currency" to currencyOf(u), "fleet_unit" to u.fleet_unit,
            "phone_primary" to u.phone_primary, "profile_pic" to picOf(u), "name" to u.name,
            "user_type" to u.user_type
        )
    }

    private fun currencyOf(u: User) = state.user(u.contractor_id)?.currency ?: u.currency

    private fun picOf(u: User) = server.fileUrl(u.profile_pic.ifEmpty { "avatar.png" })

    private fun register(req: Req): JsonObject {
        val email = req.required("email").trim()
        if (state.users.any { it.email.equals(email, true) }) throw ApiError(422, "The email has already been taken.")
        val password = req.required("password")
        if (password.length < 6) throw ApiError(422, "The password must be at least 6 characters.")
        val country = state.countries.firstOrNull { it.id == req.int("country_id") } ?: throw ApiError(422, "The selected country is invalid.")
        val region = country.states.firstOrNull { it.id == req.int("state_id") } ?: throw ApiError(422, "The selected state is invalid.")
        if (region.cities.none { it.id == req.int("city_id") }) throw ApiError(422, "The selected city is invalid.")
        val u = User().apply {
            id = state.nextId(state.users.map { it.id }); user_type = 1
            first_name = req.required("first_name"); last_name = req.str("last_name")
            this.email = email; this.password = password
            phone_primary = req.required("phone_primary"); phone_secondary = req.str("phone_secondary")
            this.region = req.str("region"); address = req.required("address")
            country_id = country.id; state_id = region.id; city_id = req.int("city_id")
            identification_number = req.required("identification_number")
            created_at = Dates.now()
        }
        req.files["profile_pic"]?.let { u.profile_pic = store(it, "profile") }
        state.users.add(u)
        return obj("message" to "Registration successful. Please log in.", "id" to "${u.id}")
    }

    private fun profile(me: User): JsonObject {
        val country = state.countries.firstOrNull { it.id == me.country_id }
        val region = country?.states?.firstOrNull { it.id == me.state_id }
        val city = region?.cities?.firstOrNull { it.id == me.city_id }
        return obj("userDetails" to obj(
            "id" to "${me.id}", "user_type" to "${me.user_type}", "name" to me.name, "email" to me.email,
            "phone_primary" to me.phone_primary, "phone_secondary" to me.phone_secondary,
            "profile_pic" to picOf(me), "address" to me.address,
            "countryAddressInfo" to obj(
                "countryDetails" to obj("country_name" to (country?.name ?: ""), "having" to (country?.having ?: ""),
                    "identification_type" to (country?.identification_type ?: "")),
                "stateDetails" to obj("state_name" to (region?.name ?: "")),
                "cityDetails" to obj("city_name" to (city?.name ?: ""))
            )
        ))
    }

    private fun notificationList(me: User): JsonObject {
        val mine = state.notifications.filter { it.user_id == me.id }.sortedByDescending { it.created_at }
        val reply = obj("notifications" to mine.map {
            obj("id" to "${it.id}", "user_id" to "${it.user_id}", "title" to it.title, "body" to it.body,
                "is_read" to it.is_read, "created_at" to it.created_at)
        })
        mine.forEach { it.is_read = "1" }
        return reply
    }

    private fun changePassword(req: Req, me: User): JsonObject {
        if (req.required("current_password") != me.password) throw ApiError(422, "Current password is incorrect.")
        val p = req.required("new_password")
        if (p == me.password) throw ApiError(422, "New password cannot be same as current password")
        if (p.length < 6) throw ApiError(422, "The new password must be at least 6 characters.")
        me.password = p
        return obj("message" to "Password changed successfully")
    }

    private fun store(f: Upload, prefix: String): String {
        val ext = f.name.substringAfterLast('.', "bin")
        val name = "$prefix-${UUID.randomUUID().toString().take(8)}.$ext"
        state.uploads[name] = Upload(name, f.contentType, f.bytes)
        return name
    }

    // ---- jobs ----

    private fun jobsOf(me: User) = state.jobs.filter { if (me.user_type == 1) it.contractor_id == me.id else it.driver_id == me.id }

    private fun visibleJob(req: Req, me: User): Job {
        val id = req.required("job_id").toIntOrNull()
        return jobsOf(me).firstOrNull { it.id == id } ?: throw ApiError(404, "Job not found")
    }

    private fun statusText(j: Job): String? = if (j.on_hold) "0" else if (j.step == 0) null else "${j.step}"

    private fun address(j: Job, a: Address) = json(a).asJsonObject.apply { addProperty("booking_id", "${j.id}") }

    private fun pricesOf(j: Job) = json(j.prices).asJsonObject.apply {
        addProperty("booking_id", "${j.id}")
        addProperty("advance_amount_received", money((j.prices.advance_amount_received.toDoubleOrNull() ?: 0.0) + j.pre_payment_amount))
    }

    private fun jobDetail(j: Job, me: User): JsonObject {
        val o = obj(
            "id" to "${j.id}", "contractor_id" to "${j.contractor_id}", "driver_id" to "${j.driver_id}", "fleet_id" to "${j.fleet_id}",
            "cus_name" to j.cus_name, "cus_phone" to j.cus_phone, "cus_mobile" to j.cus_mobile, "cus_mobile2" to j.cus_mobile2,
            "cus_email" to j.cus_email, "company_id" to j.company_id, "job_type" to j.job_type, "service_type" to j.service_type,
            "job_date" to j.job_date, "driver_reach" to j.job_date, "driver_reach_between" to reachBetween(j),
            "approx_job_time" to j.approx_job_time, "packaging_required" to j.packaging_required,
            "packaging_material" to j.packaging_material, "bed_rooms" to j.bed_rooms, "client_notes" to j.client_notes,
            "comments" to j.comments, "office_comments" to j.office_comments, "booking_status" to j.booking_status,
            "trucks_required" to j.trucks_required, "payment_options" to j.payment_options,
            "video_testimonial" to server.fileUrl(j.video_testimonial), "request_status" to j.request_status,
            "addresses" to j.addresses.map { address(j, it) }, "prices" to pricesOf(j),
            "can_start" to if (me.id == j.driver_id && j.request_status == "1" && j.step < 10) "1" else "0",
            "is_primary_job" to j.is_primary_job,
            "job_start_time" to if (j.start_millis > 0) Dates.utc(j.start_millis) else "",
            "total_amount" to money(invoiceTotal(j)), "payment_method" to j.payment_method
        )
        jobAction(j).entrySet().forEach { o.add(it.key, it.value) }
        return o
    }

    private fun reachBetween(j: Job): String {
        val d = Dates.parse(j.job_date)
        return Dates.format(java.util.Date(d.time + j.reach_window_hours * 3_600_000L))
    }

    /** The fields of models.JobAction: where the job is in its steps. */
    private fun jobAction(j: Job) = obj(
        "next_status_action_id" to if (j.step >= 10) "0" else "${j.step + 1}",
        "next_status_action_key" to if (j.step >= 10) "Job Completed" else ACTION_KEYS[j.step + 1],
        "current_status_action_id" to if (j.step == 0) "" else "${j.step}",
        "current_status_action_key" to STEP_NAMES[j.step],
        "on_hold" to if (j.on_hold) "1" else "0",
        "can_skip_payment" to j.can_skip_payment,
        "is_pre_payment_done" to j.is_pre_payment_done
    )

    private fun jobListing(req: Req, me: User): JsonObject {
        val type = req.str("type").ifEmpty { "0" }
        val list = if (type == "1") {
            // The driver's job requests still waiting for an answer.
            jobsOf(me).filter { it.request_status == "0" && me.user_type == 2 }
        } else {
            jobsOf(me).filter { it.step == 10 }.sortedByDescending { it.job_date }
        }
        return obj("jobs" to list.map {
            obj("id" to "${it.id}", "request_status" to it.request_status, "service_type" to it.service_type,
                "approx_job_time" to it.approx_job_time, "cus_name" to it.cus_name, "driver_reach" to it.job_date,
                "job_date" to it.job_date, "addresses" to it.addresses.map { a -> address(it, a) })
        })
    }

    private fun updateJobRequest(req: Req, me: User): JsonObject {
        val j = visibleJob(req, me)
        if (j.request_status != "0") throw ApiError(422, "This job request has already been answered.")
        val contractor = state.user(j.contractor_id)
        when (req.required("request_status")) {
            "1" -> {
                j.request_status = "1"; j.reason_id = ""
                if (contractor != null) state.notify(contractor.id, "${j.id}", "${me.name} has accepted the job.")
                return obj("message" to "Job request accepted")
            }
            "2" -> {
                val reason = state.reasons.firstOrNull { "${it.id}" == req.str("reason_id") }
                    ?: throw ApiError(422, "Please select a reason for declining.")
                j.request_status = "2"; j.reason_id = "${reason.id}"
                if (contractor != null) state.notify(contractor.id, "${j.id}", "${me.name} has declined the job: ${reason.reason}")
                return obj("message" to "Job request declined")
            }
            else -> throw ApiError(422, "The selected request status is invalid.")
        }
    }

    /** Pause ("0"), resume (the step it paused at) or advance to the next step. */
    private fun statusUpdate(req: Req, me: User): JsonObject {
        val j = visibleJob(req, me)
        if (j.request_status != "1") throw ApiError(422, "The job request has not been accepted.")
        val target = req.int("status_id")
        val now = System.currentTimeMillis()
        val message: String
        when {
            target == 0 -> {
                if (j.step == 0 || j.step >= 9) throw ApiError(422, "The job cannot be paused at this step.")
                if (j.on_hold) throw ApiError(422, "The job is already on hold.")
                j.on_hold = true; j.hold_started = now
                message = "Job paused"
            }
            j.on_hold -> {
                if (target != j.step) throw ApiError(422, "Please resume the job at step ${j.step}.")
                j.on_hold = false; j.held_millis += now - j.hold_started; j.hold_started = 0
                message = "Job resumed"
            }
            j.step >= 10 -> throw ApiError(422, "The job is already completed.")
            target != j.step + 1 -> throw ApiError(422, "The next step of this job is ${j.step + 1}.")
            else -> {
                if (target == 9) {
                    if (req.str("is_skip_payment") == "1") {
                        if (j.can_skip_payment != "1") throw ApiError(422, "Payment cannot be skipped for this job.")
                        j.payment_skipped = true
                    } else if (!j.paid) {
                        throw ApiError(422, "Payment has not been received for this job.")
                    }
                }
                if (target == 3) j.start_millis = now
                if (target == 10) j.end_millis = now
                j.step = target
                message = "Status updated: ${STEP_NAMES[target]}"
                if (target == 10) state.notify(j.contractor_id, "Job ${j.id} completed", "${me.name} completed job ${j.id}.")
            }
        }
        return jobAction(j).apply { addProperty("message", message) }
    }

    private fun workedMinutes(j: Job): Long {
        if (j.start_millis == 0L) return 0
        val end = if (j.end_millis > 0) j.end_millis else System.currentTimeMillis()
        val held = j.held_millis + if (j.on_hold && j.hold_started > 0) end - j.hold_started else 0
        return maxOf(0L, (end - j.start_millis - held) / 60_000L)
    }

    private fun addCharge(req: Req, me: User, toll: Boolean): JsonObject {
        val j = visibleJob(req, me)
        val amount = req.amount("charges")
        if (amount <= 0) throw ApiError(422, "The charges must be greater than 0.")
        if (toll) {
            j.tolls.add(Charge().apply { type = "toll"; this.amount = amount; description = req.required("description"); created_at = Dates.now() })
            return obj("message" to "Toll charges added", "total_amount" to money(invoiceTotal(j)))
        }
        val type = req.required("type")
        if (type != "1" && type != "2") throw ApiError(422, "The selected type is invalid.")
        if (type == "2" && amount > invoiceTotal(j)) throw ApiError(422, "The discount cannot be more than the invoice total.")
        j.charges.add(Charge().apply { this.type = type; this.amount = amount; description = req.str("description"); created_at = Dates.now() })
        return obj("message" to if (type == "1") "Tip added" else "Discount added", "total_amount" to money(invoiceTotal(j)))
    }

    private fun masking(req: Req, me: User): JsonObject {
        val customer = req.required("customer_number")
        if (jobsOf(me).none { customer in listOf(it.cus_phone, it.cus_mobile, it.cus_mobile2) })
            throw ApiError(404, "No job of yours has this customer number.")
        return obj("message" to "Connecting ${req.str("driver_number").ifEmpty { me.phone_primary }} to $customer")
    }

    private fun searchJob(req: Req, me: User): JsonObject {
        val q = req.required("job_id")
        val found = jobsOf(me).filter { "${it.id}" == q || it.cus_name.contains(q, true) }
        if (found.isEmpty()) return obj("message" to "No job found")
        return obj("jobs" to found.map {
            obj("jobInfo" to obj("id" to it.id, "cus_name" to it.cus_name, "driver_id" to it.driver_id,
                "job_date" to it.job_date, "jobDate" to it.job_date, "status" to statusText(it),
                "request_status" to it.request_status))
        })
    }

    private fun uploadVideo(req: Req, me: User): JsonObject {
        val j = visibleJob(req, me)
        val f = req.files["video"] ?: throw ApiError(422, "The video field is required.")
        j.video_testimonial = store(f, "video-${j.id}")
        return obj("message" to "Video uploaded", "url" to server.fileUrl(j.video_testimonial))
    }

    private fun driverInfo(req: Req, me: User): JsonObject {
        val id = req.str("job_id").toIntOrNull()
        val list = jobsOf(me).filter { if (req.has("job_id")) it.id == id else it.request_status != "0" }
        return obj("message" to list.map { j ->
            val truck = state.truck(j.fleet_id)
            obj("action" to j.request_status, "contractor" to j.contractor_id, "driver" to (state.user(j.driver_id)?.name ?: ""),
                "dropAddress" to (j.addresses.firstOrNull()?.drop_off ?: ""), "jobID" to "${j.id}", "jobStatus" to j.request_status,
                "picksubAddress" to (j.addresses.firstOrNull()?.pick_up ?: ""),
                "suburbAddress" to (j.addresses.firstOrNull()?.pick_up_subrub ?: ""),
                "truck" to (truck?.name ?: ""), "truckno" to (truck?.registration_number ?: ""))
        })
    }

    // ---- payments ----

    private fun paymentMethods(req: Req, me: User): JsonObject {
        val j = visibleJob(req, me)
        val full = req.str("full_payment").let { it.isEmpty() || it == "true" || it == "1" }
        if (full && (j.paid || j.payment_skipped)) throw ApiError(428, "Payment for this job has already been received.")
        if (!full && j.is_pre_payment_done == 1) throw ApiError(428, "The pre-payment for this job has already been made.")
        val ids = j.payment_options.split(',').map { it.trim() }
        return obj("paymentOptions" to state.payment_methods.filter { it.id in ids }.map {
            obj("id" to it.id, "payment_type" to it.payment_type)
        })
    }

    private fun selectMethod(req: Req, me: User, prePayment: Boolean): JsonObject {
        val j = visibleJob(req, me)
        val method = req.str("payment_method")
        if (method.isEmpty()) throw ApiError(422, "Please select a payment method.")
        if (method !in j.payment_options.split(',').map { it.trim() }) throw ApiError(422, "This payment method is not available for this job.")
        if (prePayment) {
            j.pp_method = method
        } else {
            j.payment_method = method; j.card_type = req.str("card_type")
            // EFTPOS is paid once the terminal accepts; the other methods are taken by the driver.
            if (method != "3") j.paid = true
        }
        val m = state.payment_methods.first { it.id == method }
        return obj("message" to "Payment method selected: ${m.payment_type}", "total_amount" to money(invoiceTotal(j)))
    }

    private fun prePaymentRequest(req: Req, me: User): JsonObject {
        val j = visibleJob(req, me)
        if (j.is_pre_payment_done == 1) throw ApiError(422, "The pre-payment for this job has already been made.")
        val amount = req.amount("amount")
        if (amount <= 0) throw ApiError(422, "The amount must be greater than 0.")
        j.pre_payment_requested = money(amount)
        return obj("message" to "Pre-payment of ${money(amount)} requested")
    }

    private fun prePaymentDone(req: Req, me: User, invoicePaid: Boolean): JsonObject {
        val j = visibleJob(req, me)
        if (j.is_pre_payment_done == 1) throw ApiError(422, "The pre-payment for this job has already been made.")
        val amount = req.amount("amount")
        if (amount <= 0) throw ApiError(422, "The amount must be greater than 0.")
        // Cash is taken on the spot; card, cheque and PO complete once the invoice's page is paid.
        if (!invoicePaid && j.pp_method != "1") return obj("message" to "Pre-payment of ${money(amount)} requested", "is_pre_payment_done" to "0")
        j.is_pre_payment_done = 1; j.pre_payment_amount = amount
        return obj("message" to "Pre-payment of ${money(amount)} recorded", "is_pre_payment_done" to "1")
    }

    private fun smartPayResponse(req: Req, me: User): JsonObject {
        val j = visibleJob(req, me)
        val t = state.pos.transactions.firstOrNull { it.id == req.str("transaction_id") }
            ?: throw ApiError(422, "Unknown transaction.")
        if (state.jobs.any { it !== j && t.id in it.transactions }) throw ApiError(422, "This transaction belongs to another job.")
        val status = req.required("transaction_status")
        if (status == "OK-ACCEPTED" && t.result != "OK-ACCEPTED") throw ApiError(422, "The terminal did not accept this transaction.")
        if (t.id !in j.transactions) j.transactions.add(t.id)
        if (status != "OK-ACCEPTED") return obj("message" to "Transaction recorded as $status")
        if (req.str("is_pre_payment") == "1") {
            j.is_pre_payment_done = 1
            j.pre_payment_amount = req.str("amount").toDoubleOrNull() ?: (t.amount_cents / 100.0)
        } else {
            j.payment_method = "3"; j.paid = true
        }
        return obj("message" to "Payment of ${money(t.amount_cents / 100.0)} received")
    }

    // ---- trucks and drivers ----

    private fun truckJson(t: Truck) = obj(
        "id" to "${t.id}", "user_id" to "${t.user_id}", "name" to t.name, "registration_number" to t.registration_number,
        "registration_state" to t.registration_state, "registration_expiry" to t.registration_expiry,
        "vin_number" to t.vin_number, "engine_number" to t.engine_number, "make" to t.make, "model" to t.model,
        "carrying_capacity" to t.carrying_capacity, "transmission" to t.transmission,
        "vehicle_insurance" to server.fileUrl(t.vehicle_insurance), "vehicle_insurance_expiry" to t.vehicle_insurance_expiry,
        "assigned_driver_id" to if (t.assigned_driver_id == 0) "null" else "${t.assigned_driver_id}",
        "assigned_driver_name" to (state.user(t.assigned_driver_id)?.name ?: ""),
        "status" to t.status, "created_at" to t.created_at, "updated_at" to t.updated_at, "deleted_at" to null
    )

    private fun truckList(me: User) = obj(
        "fleets" to state.trucks.filter { it.user_id == me.id }.map { truckJson(it) },
        "drivers" to state.driversOf(me).map { obj("id" to "${it.id}", "name" to it.name) }
    )

    private fun assignDriver(req: Req, me: User): JsonObject {
        val t = state.trucks.firstOrNull { "${it.id}" == req.required("fleet_id") && it.user_id == me.id }
            ?: throw ApiError(404, "Truck not found")
        val d = req.str("driver_id")
        if (d.isEmpty() || d == "null" || d == "0") {
            t.assigned_driver_id = 0; t.updated_at = Dates.now()
            return obj("message" to "Driver removed from ${t.registration_number}")
        }
        val driver = state.driversOf(me).firstOrNull { "${it.id}" == d } ?: throw ApiError(422, "The selected driver is invalid.")
        // A driver drives one truck: moving them frees their previous truck.
        state.trucks.filter { it.assigned_driver_id == driver.id }.forEach { it.assigned_driver_id = 0 }
        t.assigned_driver_id = driver.id; t.updated_at = Dates.now()
        return obj("message" to "${driver.name} assigned to ${t.registration_number}")
    }

    private fun addFleet(req: Req, me: User): JsonObject {
        val reg = req.required("registration_number")
        if (state.trucks.any { it.registration_number.equals(reg, true) }) throw ApiError(422, "The registration number has already been taken.")
        val t = Truck().apply {
            id = state.nextId(state.trucks.map { it.id }); user_id = me.id
            registration_number = reg; registration_state = req.required("registration_state")
            registration_expiry = req.required("registration_expiry"); vehicle_insurance_expiry = req.str("vehicle_insurance_expiry")
            vin_number = req.str("vin_number"); engine_number = req.str("engine_number")
            make = req.required("make"); model = req.str("model")
            name = req.str("name").ifEmpty { "$make $model".trim() }
            carrying_capacity = req.str("carrying_capacity").ifEmpty { "0" }.toDoubleOrNull()
                ?: throw ApiError(422, "The carrying capacity must be a number.")
            transmission = req.str("transmission"); status = req.str("status").ifEmpty { "1" }
            created_at = Dates.now(); updated_at = created_at
        }
        req.files["vehicle_insurance"]?.let { t.vehicle_insurance = store(it, "insurance") }
        state.trucks.add(t)
        return obj("message" to "Truck ${t.registration_number} added", "id" to "${t.id}")
    }

    private fun truckDateList(req: Req, me: User): JsonObject {
        val t = state.trucks.firstOrNull { "${it.id}" == req.required("fleet_id") && it.user_id == me.id }
            ?: throw ApiError(404, "Truck not found")
        val from = Dates.bound(req.str("from_date"), false)
        val to = Dates.bound(req.str("end_date"), true)
        return obj("allJobs" to jobsOf(me).filter { it.fleet_id == t.id && inRange(it.job_date, from, to) }.map {
            obj("booking_id" to it.id, "booking_status" to it.booking_status, "contractor" to it.contractor_id,
                "cus_name" to it.cus_name, "driver_id" to it.driver_id, "drivername" to (state.user(it.driver_id)?.name ?: ""),
                "fleet_id" to it.fleet_id, "id" to it.id, "is_active" to if (it.step in 1..9) "1" else "0",
                "job_date" to it.job_date, "registration_number" to t.registration_number,
                "request_status" to it.request_status, "truckname" to t.name)
        })
    }

    private fun registerDriver(req: Req, me: User): JsonObject {
        val email = req.required("email").trim()
        if (!email.contains('@')) throw ApiError(422, "The email must be a valid email address.")
        if (state.users.any { it.email.equals(email, true) }) throw ApiError(422, "The email has already been taken.")
        val u = User().apply {
            id = state.nextId(state.users.map { it.id }); user_type = 2; contractor_id = me.id
            first_name = req.required("first_name"); last_name = req.required("last_name")
            this.email = email; password = state.new_driver_password
            country_id = me.country_id; state_id = me.state_id; city_id = me.city_id; created_at = Dates.now()
        }
        state.users.add(u)
        return obj("message" to "Driver ${u.name} registered")
    }

    private fun onLeave(u: User, day: String) = state.leaves.any { it.user_id == u.id && it.leave_for == day && it.status == "1" }

    private fun availableDrivers(req: Req, me: User): JsonObject {
        val day = Dates.bound(req.required("date"), false)!!
        val drivers = state.driversOf(me)
        return obj(
            "drivers" to drivers.map { obj("id" to it.id, "name" to it.name, "is_available" to if (onLeave(it, day)) 0 else 1) },
            "total_drivers_count" to "${drivers.size}"
        )
    }

    // ---- stats ----

    private fun inRange(date: String, from: String?, to: String?): Boolean {
        val d = date.take(10)
        return (from == null || d >= from) && (to == null || d <= to)
    }

    private fun stats(req: Req, me: User): JsonObject {
        val driverId = req.str("driver_id")
        val drivers: List<User> = when {
            me.user_type == 2 -> listOf(me)
            driverId.isEmpty() -> state.driversOf(me)
            else -> listOf(state.driversOf(me).firstOrNull { "${it.id}" == driverId } ?: throw ApiError(404, "Driver not found"))
        }
        val ids = drivers.map { it.id }.toSet()
        val from = Dates.bound(req.str("from_date"), false)
        val to = Dates.bound(req.str("to_date"), true)
        val jobs = state.jobs.filter { it.driver_id in ids && (me.user_type == 2 || it.contractor_id == me.id) }
        val done = jobs.filter { it.step == 10 && inRange(it.job_date, from, to) }
        val expenses = state.expenses.filter { it.user_id in ids && inRange(it.created_at, from, to) }
        val minutes = jobs.filter { it.start_millis > 0 && inRange(it.job_date, from, to) }.sumOf { workedMinutes(it) }
        val s = obj(
            "get_expense_count" to money(expenses.sumOf { it.value.toDoubleOrNull() ?: 0.0 }),
            "get_complete_jobs_count" to "${done.size}",
            "get_earnings" to money(done.sumOf { invoiceTotal(it) }),
            "get_hours_spent_count" to String.format(Locale.US, "%.2f", minutes / 60.0),
            "get_today_job_count" to "${jobs.count { it.job_date.startsWith(Dates.day(0)) && it.request_status == "1" }}"
        )
        if (me.user_type == 1) s.addProperty("get_active_drivers", "${state.driversOf(me).count { !onLeave(it, Dates.day(0)) }}")
        if (drivers.size == 1 && (me.user_type == 2 || driverId.isNotEmpty())) {
            val d = drivers[0]
            s.add("user_info", obj("id" to "${d.id}", "name" to d.name, "email" to d.email, "phone_primary" to d.phone_primary,
                "address" to d.address, "rating" to d.rating,
                "registration_number" to (state.trucks.firstOrNull { it.assigned_driver_id == d.id }?.registration_number ?: "")))
        }
        return obj("stats" to s)
    }

    // ---- attendance ----

    private fun leaveJson(l: LeaveLog) = obj(
        "id" to "${l.id}", "name" to (state.user(l.user_id)?.name ?: ""), "user_id" to "${l.user_id}",
        "leave_for" to l.leave_for, "status" to l.status, "reason" to l.reason, "created_at" to l.created_at
    )

    private fun attendanceLog(req: Req, me: User): JsonObject {
        val month = req.required("month").take(7)
        // The contractor's screen sends today's day too; both views list the whole month.
        val users = if (req.str("type") == "1") state.driversOf(contractor(me)).map { it.id }.toSet() else setOf(me.id)
        val logs = state.leaves.filter { it.user_id in users && it.leave_for.startsWith(month) }
        return obj("attendenceLogs" to logs.sortedBy { it.leave_for }.map { leaveJson(it) })
    }

    private fun changeLeaveStatus(req: Req, me: User): JsonObject {
        val status = req.required("status")
        if (status != "1" && status != "2") throw ApiError(422, "The selected status is invalid.")
        val l = state.leaves.firstOrNull {
            it.leave_for == req.required("leave_for") && "${it.user_id}" == req.required("user_id") &&
                state.user(it.user_id)?.contractor_id == me.id
        } ?: throw ApiError(404, "Leave request not found")
        l.status = status
        val word = if (status == "1") "accepted" else "rejected"
        state.notify(l.user_id, "Leave $word", "Your leave for ${l.leave_for} was $word.")
        return obj("message" to "Leave $word")
    }

    private fun leaveRequest(req: Req, me: User): JsonObject {
        val day = Dates.bound(req.required("leave_for"), false)!!
        if (day < Dates.day(0)) throw ApiError(422, "Leave cannot be requested for a past date.")
        if (state.leaves.any { it.user_id == me.id && it.leave_for == day && it.status != "2" })
            throw ApiError(422, "Leave has already been requested for $day.")
        state.leaves.add(LeaveLog().apply {
            id = state.nextId(state.leaves.map { it.id }); user_id = me.id; leave_for = day
            reason = req.required("reason"); created_at = Dates.now()
        })
        state.notify(me.contractor_id, "Leave request", "${me.name} requested leave for $day.")
        return obj("message" to "Leave requested for $day")
    }

    // ---- expenses ----

    private fun expenseList(req: Req, me: User): JsonObject {
        val users = when {
            me.user_type == 2 -> setOf(me.id)
            req.str("user_id").isNotEmpty() -> state.driversOf(me).filter { "${it.id}" == req.str("user_id") }.map { it.id }.toSet()
            else -> state.driversOf(me).map { it.id }.toSet() + me.id
        }
        val from = Dates.bound(req.str("from_date"), false)
        val to = Dates.bound(req.str("to_date"), true)
        val type = req.str("type_of_expense")
        val list = state.expenses.filter {
            it.user_id in users && inRange(it.created_at, from, to) && (type.isEmpty() || "${it.title_id}" == type)
        }.sortedByDescending { it.created_at }
        return obj("expenses" to list.map { e ->
            obj("id" to "${e.id}", "user_id" to "${e.user_id}", "name" to (state.user(e.user_id)?.name ?: ""),
                "title" to (state.expense_titles.firstOrNull { it.id == e.title_id }?.name ?: ""),
                "value" to e.value, "description" to e.description, "image" to server.fileUrl(e.image), "created_at" to e.created_at)
        })
    }

    private fun addExpense(req: Req, me: User): JsonObject {
        val title = state.expense_titles.firstOrNull { "${it.id}" == req.required("type_of_expense") }
            ?: throw ApiError(422, "The selected type of expense is invalid.")
        val value = req.amount("value")
        if (value <= 0) throw ApiError(422, "The value must be greater than 0.")
        val e = Expense().apply {
            id = state.nextId(state.expenses.map { it.id }); user_id = me.id; title_id = title.id
            this.value = money(value); description = req.str("description"); created_at = Dates.now()
        }
        req.files["image"]?.let { e.image = store(it, "expense") }
        state.expenses.add(e)
        return obj("message" to "Expense added", "id" to "${e.id}")
    }

    private fun uploadReceipt(req: Req, me: User): JsonObject {
        val f = req.files["receipt"] ?: throw ApiError(422, "The receipt field is required.")
        val name = store(f, "receipt-${me.id}")
        state.notify(if (me.contractor_id != 0) me.contractor_id else me.id, "Receipt uploaded", "${me.name} uploaded a receipt.")
        return obj("message" to "Receipt uploaded", "url" to server.fileUrl(name))
    }

    companion object {
        /** What the app shows for each job status step (adapters/TodaysJobListAdapter). */
        val STEP_NAMES = listOf("Request Accepted", "On the way", "Reached pick up", "Job Started",
            "Filled Risk Assesment Form", "Loading Completed", "On the way to drop off", "Reached drop off",
            "Unloading Completed", "Payment", "Completed")

        /** The action button text that moves a job to each step. */
        val ACTION_KEYS = listOf("", "On the way", "Reached Pick Up", "Start Job", "Risk Assessment",
            "Loading Completed", "On the way to Drop Off", "Reached Drop Off", "Unloading Completed", "Payment", "Complete Job")

        fun money(v: Double): String = String.format(Locale.US, "%.2f", v)

        /** Service price plus tolls and tips, less discounts. */
        fun invoiceTotal(j: Job): Double {
            val base = j.prices.total_service_price.toDoubleOrNull() ?: 0.0
            return base + j.tolls.sumOf { it.amount } + j.charges.sumOf { if (it.type == "2") -it.amount else it.amount }
        }
    }
}
