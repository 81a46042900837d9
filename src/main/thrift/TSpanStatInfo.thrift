namespace java com.navercorp.pinpoint.thrift.dto

include "TMetricDto.thrift"
include "TScenerioTagInfo.thrift"

struct TSpanStatInfo {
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
    14: optional string additional1
    15: optional string additional2
    16: optional string additional3
    17: optional string additional4
    18: optional string additional5
    19: optional i64 value1
    20: optional i64 value2
    21: optional i64 value3
    22: optional i64 value4
    23: optional i64 value5
    24: optional i64 count
    25: optional i64 errCount
    26: optional i64 sumRt
    27: optional double avgRt
    28: optional double qps
    29: optional i64 slowCount
    30: optional list<TMetricDto.TMetric> metrics
    31: optional list<TScenerioTagInfo.TScenerioTagInfo> tags
    32: optional i32 level
}
