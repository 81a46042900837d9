namespace java com.navercorp.pinpoint.thrift.dto

include "TMetricValue.thrift"

struct TMetric {
    1: optional string key
    2: optional TMetricValue.TMetricValue value
}
