namespace java com.navercorp.pinpoint.thrift.dto

include "TEvent.thrift"

struct TEventBatch {
    1: optional string licenseKey
    2: optional string appId
    3: optional i64 timestamp
    4: optional list<TEvent.TEvent> events
    5: optional string mscLicenseKey
    6: optional string mscAppId
}
