namespace java com.huawei.apm.thrift

struct TItem {
    1: map<string, string> labels
}
