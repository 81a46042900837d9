namespace java com.navercorp.pinpoint.thrift.dto

struct TEvent {
    1: optional string type
    2: optional string msg
}
