namespace java com.navercorp.pinpoint.thrift.dto

// com.huawei.apm.thrift.TMetric (of the transport) holds TMetric.thrift; this one is the dto package's TMetric.

include "TMetricValue.thrift"

struct TMetric {
    1: optional string key
    2: optional TMetricValue.TMetricValue value
}
