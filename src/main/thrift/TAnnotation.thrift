namespace java com.navercorp.pinpoint.thrift.dto

include "TAnnotationValue.thrift"

struct TAnnotation {
    1: i32 key
    2: optional TAnnotationValue.TAnnotationValue value
}
