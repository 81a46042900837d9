namespace java com.navercorp.pinpoint.thrift.dto

union TMetricValue {
    1: i64 longValue
    2: string stringValue
}
