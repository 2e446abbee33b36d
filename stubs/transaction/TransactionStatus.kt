// Stand-in for the DNS tunnel library's transaction status (the Go side reports it as a number, see
// welvito.TrafficEventListener.toTrafficStatus).
package transaction

enum class TransactionStatus {
    START, COMPLETE, SEND_FAIL, NO_RESPONSE, BAD_QUERY, BAD_RESPONSE, INTERNAL_ERROR, CANCELED
}
