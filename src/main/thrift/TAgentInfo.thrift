namespace java com.navercorp.pinpoint.thrift.dto

// The agent and the process it runs in.
struct TAgentInfo {
    1: optional string hostname
    2: optional string ip
    3: optional string agentId
    4: optional string applicationName
    5: optional i32 pid
    6: optional string agentVersion
    7: optional i64 startTimestamp
}
