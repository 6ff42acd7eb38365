// Stand-in for the SmartConnect POS card terminal service (https://api.smart-connect.cloud/POS/...).
// Part of StandInServer; test classpath only.
package stubs

import java.util.UUID

class PosApi(private val server: StandInServer) {

    private val state get() = server.state

    fun handle(req: Req, path: String): Reply {
        val parts = path.split('/')
        return when {
            parts[0] == "Pairing" && parts.size == 2 && req.method in listOf("PUT", "POST") -> pair(req, parts[1])
            parts[0] == "Transaction" && parts.size == 1 && req.method == "POST" -> transaction(req)
            parts[0] == "Transaction" && parts.size == 2 && req.method == "GET" -> poll(parts[1])
            else -> throw ApiError(404, "Unknown POS endpoint")
        }
    }

    private fun registerFields(req: Req) {
        for (f in listOf("POSVendorName", "POSRegisterID", "POSBusinessName"))
            if (req.str(f).isBlank()) throw ApiError(400, "$f is required")
    }

    /** Pairs the register with the terminal when the code is one the terminal shows. */
    private fun pair(req: Req, rawCode: String): Reply {
        registerFields(req)
        val code = java.net.URLDecoder.decode(rawCode, "UTF-8")
        // Pairing only looks the code up in the seeded pairing_codes; no terminal takes part, and
        // pairing a register that is already paired still succeeds.
        if (code !in state.pos.pairing_codes) throw ApiError(400, "Invalid pairing code")
        val register = req.str("POSRegisterID")
        if (register !in state.pos.paired_registers) state.pos.paired_registers.add(register)
        return Reply.json(obj(
            "result" to "success",
            "message" to "Register ${req.str("POSRegisterName")} paired",
            "data" to obj("POSRegisterID" to register, "PairingCode" to code)
        ))
    }

    /** Starts an ASYNC card purchase on a paired register; the reply carries its polling URL. */
    private fun transaction(req: Req): Reply {
        registerFields(req)
        val register = req.str("POSRegisterID")
        if (register !in state.pos.paired_registers) throw ApiError(400, "Register is not paired with a terminal")
        val cents = req.str("AmountTotal").toIntOrNull()
        if (cents == null || cents <= 0) throw ApiError(400, "AmountTotal must be a positive amount in cents")
        if (req.str("TransactionType") != "Card.Purchase") throw ApiError(400, "Unsupported TransactionType")
        val t = PosTransaction().apply {
            id = UUID.randomUUID().toString(); amount_cents = cents; register_id = register
            type = req.str("TransactionType"); created_at = Dates.now()
        }
        // Transactions are kept only in State, so StandInServer.reset drops them along with every
        // pairing made since the seed was loaded.
        state.pos.transactions.add(t)
        return Reply.json(obj(
            "transactionId" to t.id,
            "transactionStatus" to t.status,
            "data" to obj("PollingUrl" to "${server.baseUrl}/POS/Transaction/${t.id}")
        ))
    }

    /** The first poll settles the transaction: declined unless a test set acceptPayments. */
    private fun poll(id: String): Reply {
        val t = state.pos.transactions.firstOrNull { it.id == id } ?: throw ApiError(404, "Transaction not found")
        if (t.status == "PENDING") {
            t.status = "COMPLETED"
            t.result = if (server.acceptPayments) "OK-ACCEPTED" else "OK-DECLINED"
        }
        return Reply.json(obj(
            "transactionId" to t.id,
            "transactionStatus" to t.status,
            "data" to obj(
                "TransactionResult" to t.result,
                "Result" to if (t.result == "OK-ACCEPTED") "OK" else "DECLINED",
                "AmountTotal" to t.amount_cents.toString(),
                "TransactionType" to t.type,
                "POSRegisterID" to t.register_id
            )
        ))
    }
}
