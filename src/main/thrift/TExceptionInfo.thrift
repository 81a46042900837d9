namespace java com.navercorp.pinpoint.thrift.dto

struct TExceptionInfo {
    1: optional string stringValue
    2: optional string stringValue1
}
