namespace java com.huawei.apm.thrift

include "TItem.thrift"
include "TProfilingInfo.thrift"

struct TInventoryInfo {
    1: list<TItem.TItem> items
    2: map<string, string> metadata
    3: list<TProfilingInfo.TProfilingInfo> profilingInfo
}
