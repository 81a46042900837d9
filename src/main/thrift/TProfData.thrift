namespace java com.navercorp.pinpoint.thrift.dto

struct TProfData {
    1: optional string licenseKey
    2: optional string agentId
    3: optional i32 type
    4: optional string data
}
