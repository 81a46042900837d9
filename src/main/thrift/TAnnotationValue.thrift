namespace java com.navercorp.pinpoint.thrift.dto

include "TStringStringStringValue.thrift"

union TAnnotationValue {
    1: string stringValue
    2: TStringStringStringValue.TStringStringStringValue stringStringStringValue
}
