namespace java com.navercorp.pinpoint.thrift.dto

include "PTSpanStatInfo.thrift"

struct PTSpanStatBatch {
    1: optional string agentId
    2: optional string licenseKey
    3: optional list<PTSpanStatInfo.PTSpanStatInfo> spanStatBatch
}
