namespace java com.navercorp.pinpoint.thrift.dto

include "TMetricDto.thrift"
include "TScenerioTagInfo.thrift"

struct PTSpanStatInfo {
    1: optional i64 timestamp
    2: optional i32 rpcType
    3: optional string pid
    4: optional string serviceType
    5: optional string ppid
    6: optional string rootIp
    7: optional string rpc
    8: optional string pRpc
    9: optional string endpoint
    10: optional string destId
    11: optional string sqlId
    12: optional string excepType
    13: optional string excepInfo
    14: optional i64 count
    15: optional i64 errCount
    16: optional i64 sumRt
    17: optional list<TMetricDto.TMetric> metrics
    18: optional list<TScenerioTagInfo.TScenerioTagInfo> tags
}
