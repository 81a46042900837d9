namespace java com.navercorp.pinpoint.thrift.dto

// The collector's answer to a request.
struct TResult {
    1: bool success
    2: optional string message
}
