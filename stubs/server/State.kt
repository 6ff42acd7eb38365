// Stand-in for the data kept by the VendorHub CRM backend (https://crm.vendorhub.example/api/...)
// and the SmartConnect POS service (https://api.smart-connect.cloud/POS/...): the in-memory state
// of StandInServer, loaded from stubs/server/seed.json. Test classpath only, not part of the app.
package stubs

import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class City { var id = 0; var name = "" }

class Region { var id = 0; var name = ""; var cities: MutableList<City> = mutableListOf() }

class Country {
    var id = 0
    var name = ""
    var abbreviation = ""
    var having = ""
    var identification_type = ""
    var states: MutableList<Region> = mutableListOf()
}

class User {
    var id = 0
    /** 1 = contractor, 2 = driver. */
    var user_type = 2
    /** The contractor a driver works for (0 for contractors). */
    var contractor_id = 0
    var first_name = ""
    var last_name = ""
    var email = ""
    var password = ""
    var phone_primary = ""
    var phone_secondary = ""
    var address = ""
    var region = ""
    var country_id = 0
    var state_id = 0
    var city_id = 0
    var identification_number = ""
    /** Name of a stored file, served under /uploads/. */
    var profile_pic = ""
    var currency = "AUD"
    var fleet_unit = "Tonnes"
    var rating = "0"
    var device_token = ""
    var created_at = ""
    var tokens: MutableList<String> = mutableListOf()

    val name get() = "$first_name $last_name".trim()
}

class Truck {
    var id = 0
    var user_id = 0
    var name = ""
    var registration_number = ""
    var registration_state = ""
    var registration_expiry = ""
    var vin_number = ""
    var engine_number = ""
    var make = ""
    var model = ""
    var carrying_capacity = 0.0
    var transmission = ""
    /** Name of a stored file ("" when none was uploaded). */
    var vehicle_insurance = ""
    var vehicle_insurance_expiry = ""
    var assigned_driver_id = 0
    var status = "1"
    var created_at = ""
    var updated_at = ""
}

class Address {
    var id = ""
    var pick_up = ""
    var pick_up_post_code = ""
    var pick_up_subrub = ""
    var drop_off = ""
    var drop_off_post_code = ""
    var drop_off_subrub = ""
    var person_at_pick_up = ""
    var person_at_drop_off = ""
    var contact_pick_up = ""
    var contact_drop_off = ""
    var city_id = ""
    var state_id = ""
    var country_id = ""
}

/** Amounts are numeric strings, as the app reads them. */
class Prices {
    var service_price = "0"
    var total_service_price = "0"
    var any_fuel_levy = "0"
    var return_hours = "0"
    var any_other_extras = "0"
    var others = "0"
    var stairs_price = "0"
    var extra_for = ""
    var trolley_price = "0"
    var storage_price = "0"
    var pallet_jack_price = "0"
    var packaging_material_charges = "0"
    var advance_amount_received = "0"
    var surcharge_amount = "0"
    var gst_included = "1"
    var comments = ""
    var service_array = ""
}

/** A toll, tip ("1") or discount ("2") added to a job. */
class Charge { var type = ""; var amount = 0.0; var description = ""; var created_at = "" }

class Job {
    var id = 0
    var contractor_id = 0
    var driver_id = 0
    var fleet_id = 0
    var cus_name = ""
    var cus_phone = ""
    var cus_mobile = ""
    var cus_mobile2 = ""
    var cus_email = ""
    var company_id = ""
    var job_type = ""
    var service_type = ""
    /** Seed only: the job date relative to the day the state is loaded, and the arrival time. */
    var day_offset = 0
    var time = "09:00:00"
    var reach_window_hours = 1
    var job_date = ""
    var approx_job_time = ""
    var packaging_required = "0"
    var packaging_material = ""
    var bed_rooms = ""
    var client_notes = ""
    var comments = ""
    var office_comments = ""
    var booking_status = "1"
    var trucks_required = "1"
    /** Comma-separated payment method ids the customer may pay with. */
    var payment_options = "1,2,3,4,5"
    var can_skip_payment = "0"
    var is_primary_job = "1"
    /** "0" waiting for the driver, "1" accepted, "2" declined. */
    var request_status = "0"
    var reason_id = ""
    /** Job status step, 0 (not started) to 10 (completed). */
    var step = 0
    var on_hold = false
    /** Seed only: minutes of work already done on a started job. */
    var worked_minutes = 0
    var start_millis = 0L
    var end_millis = 0L
    var hold_started = 0L
    var held_millis = 0L
    var addresses: MutableList<Address> = mutableListOf()
    var prices = Prices()
    var tolls: MutableList<Charge> = mutableListOf()
    var charges: MutableList<Charge> = mutableListOf()
    var payment_method = ""
    var card_type = ""
    var paid = false
    var payment_skipped = false
    var is_pre_payment_done = 0
    var pre_payment_amount = 0.0
    var pp_method = ""
    var pre_payment_requested = ""
    var video_testimonial = ""
    var transactions: MutableList<String> = mutableListOf()
}

class Expense {
    var id = 0
    var user_id = 0
    var title_id = 0
    var value = "0"
    var description = ""
    var image = ""
    var day_offset = 0
    var created_at = ""
}

class ExpenseTitle { var id = 0; var name = "" }

class LeaveLog {
    var id = 0
    var user_id = 0
    var day_offset = 0
    var leave_for = ""
    /** "0" pending, "1" accepted, "2" rejected. */
    var status = "0"
    var reason = ""
    var created_at = ""
}

class Training { var id = 0; var title = ""; var web_link = ""; var description = ""; var updated_at = "" }

class Note {
    var id = 0
    var user_id = 0
    var title = ""
    var body = ""
    var is_read = "0"
    var minutes_ago = 0
    var created_at = ""
}

class Reason { var id = 0; var status = "2"; var reason = "" }

class PaymentMethod { var id = ""; var payment_type = "" }

class Upload(val name: String, val contentType: String, val bytes: ByteArray)

class PosTransaction {
    var id = ""
    var amount_cents = 0
    var register_id = ""
    var type = ""
    var status = "PENDING"
    var result = ""
    var created_at = ""
}

class Pos {
    var pairing_codes: MutableList<String> = mutableListOf()
    var paired_registers: MutableList<String> = mutableListOf()
    var transactions: MutableList<PosTransaction> = mutableListOf()
}

/** The whole state; the seed file has the same shape. */
class State {
    var new_driver_password = ""
    var countries: MutableList<Country> = mutableListOf()
    var users: MutableList<User> = mutableListOf()
    var trucks: MutableList<Truck> = mutableListOf()
    var jobs: MutableList<Job> = mutableListOf()
    var expense_titles: MutableList<ExpenseTitle> = mutableListOf()
    var expenses: MutableList<Expense> = mutableListOf()
    var leaves: MutableList<LeaveLog> = mutableListOf()
    var trainings: MutableList<Training> = mutableListOf()
    var notifications: MutableList<Note> = mutableListOf()
    var reasons: MutableList<Reason> = mutableListOf()
    var payment_methods: MutableList<PaymentMethod> = mutableListOf()
    /** Seed files, name to base64 content; moved into [uploads] on load. */
    var files: MutableMap<String, String> = mutableMapOf()
    var pos = Pos()

    @Transient var uploads: MutableMap<String, Upload> = mutableMapOf()

    fun user(id: Int) = users.firstOrNull { it.id == id }
    fun job(id: Int) = jobs.firstOrNull { it.id == id }
    fun truck(id: Int) = trucks.firstOrNull { it.id == id }
    fun driversOf(contractor: User) = users.filter { it.user_type == 2 && it.contractor_id == contractor.id }

    fun nextId(ids: List<Int>) = (ids.maxOrNull() ?: 0) + 1

    fun notify(userId: Int, title: String, body: String) {
        notifications.add(Note().apply {
            id = nextId(notifications.map { it.id }); user_id = userId
            this.title = title; this.body = body; created_at = Dates.now()
        })
    }

    companion object {
        /** Reads the seed file and turns its relative days and minutes into dates from today. */
        fun load(path: String): State {
            // Each load reads the seed file afresh, so a reset drops every change made through the
            // API, uploads included.
            val state = Gson().fromJson(File(path).readText(), State::class.java)
            val now = System.currentTimeMillis()
            state.uploads = mutableMapOf()
            for ((name, data) in state.files)
                state.uploads[name] = Upload(name, Dates.contentType(name), Base64.getDecoder().decode(data))
            // Job dates are rebuilt from day_offset and time on every load, so seeded jobs fall
            // around the current day instead of on fixed dates: day_offset -1 with time 09:00:00
            // gives yesterday's date followed by 09:00:00.
            for (job in state.jobs) {
                job.job_date = Dates.day(job.day_offset) + " " + job.time
                // Steps 3 and above count as started. A completed job (step 10) starts at its
                // job_date and ends worked_minutes later. Any other started job starts
                // worked_minutes before now, so 30 minutes puts its start 1,800,000 ms back.
                if (job.step >= 3) {
                    if (job.step == 10) {
                        job.start_millis = Dates.parse(job.job_date).time
                        job.end_millis = job.start_millis + job.worked_minutes * 60_000L
                    } else {
                        job.start_millis = now - job.worked_minutes * 60_000L
                    }
                }
                if (job.on_hold) job.hold_started = now
            }
            for (e in state.expenses) e.created_at = Dates.day(e.day_offset) + " 12:00:00"
            for (l in state.leaves) {
                l.leave_for = Dates.day(l.day_offset)
                // A leave without created_at is dated two days before its leave day, or two days
                // before today when that day is still ahead: offset 3 gives today minus 2, and
                // offset -5 gives today minus 7.
                if (l.created_at.isEmpty()) l.created_at = Dates.day(minOf(l.day_offset, 0) - 2) + " 10:00:00"
            }
            // Notifications are stamped minutes_ago before the load time, so their ages look the
            // same after every reset.
            for (n in state.notifications) n.created_at = Dates.format(Date(now - n.minutes_ago * 60_000L))
            return state
        }
    }
}

object Dates {
    private const val DT = "yyyy-MM-dd HH:mm:ss"

    fun format(d: Date): String = SimpleDateFormat(DT, Locale.US).format(d)
    fun parse(s: String): Date = SimpleDateFormat(DT, Locale.US).parse(s)
    fun now() = format(Date())
    fun utc(millis: Long): String =
        SimpleDateFormat(DT, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    /** "yyyy-MM-dd" of today plus [offset] days. */
    fun day(offset: Int): String {
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_MONTH, offset)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
    }

    /**
     * A "yyyy-MM-dd" bound for a filter, or null for "". Day "00" (which the report screen can
     * send) and days past the month's end are clamped into the month.
     */
    fun bound(s: String, end: Boolean): String? {
        if (s.isBlank()) return null
        val p = s.trim().split("-")
        if (p.size != 3) throw ApiError(422, "Invalid date: $s")
        val y = p[0].toIntOrNull(); val m = p[1].toIntOrNull(); val d = p[2].toIntOrNull()
        if (y == null || m == null || d == null || m !in 1..12) throw ApiError(422, "Invalid date: $s")
        val c = Calendar.getInstance(); c.clear(); c.set(y, m - 1, 1)
        val last = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        val day = if (d < 1) (if (end) last else 1) else minOf(d, last)
        return String.format(Locale.US, "%04d-%02d-%02d", y, m, day)
    }

    fun contentType(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "mp4" -> "video/mp4"
        "pdf" -> "application/pdf"
        else -> "application/octet-stream"
    }
}
