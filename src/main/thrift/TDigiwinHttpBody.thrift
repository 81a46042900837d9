namespace java com.navercorp.pinpoint.thrift.dto

struct TDigiwinHttpBody {
    1: string traceId
    2: i64 spanId
    3: i64 bodySize
    4: string applicationName
    5: string requestPath
    6: optional i32 requestType
    7: optional i32 statusCode
    8: optional i64 execTime
    9: optional string errorApp
}
