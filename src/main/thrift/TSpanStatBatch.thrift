namespace java com.navercorp.pinpoint.thrift.dto

include "TSpanStatInfo.thrift"

struct TSpanStatBatch {
    1: optional string agentId
    2: optional string licenseKey
    3: optional list<TSpanStatInfo.TSpanStatInfo> spanStatBatch
}
