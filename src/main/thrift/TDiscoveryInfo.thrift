namespace java com.huawei.apm.thrift

include "TProfilingInfo.thrift"

struct TDiscoveryInfo {
    1: i64 updated
    2: i64 created
    3: string ip
    4: string hostname
    5: string agentId
    6: string appId
    7: string appName
    8: string clusterKey
    9: string instanceName
    10: string containerId
    11: i32 pid
    12: string displayName
    13: map<string, string> props
    14: string serviceType
    15: string namespaceName
    16: string tier
    17: string projectId
    18: string collectorId
    19: string podId
    20: list<i32> ports
    21: list<string> ips
    22: list<TProfilingInfo.TProfilingInfo> profilingInfo
}
