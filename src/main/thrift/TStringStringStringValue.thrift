namespace java com.navercorp.pinpoint.thrift.dto

struct TStringStringStringValue {
    1: optional string stringValue
}
