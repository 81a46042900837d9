namespace java com.navercorp.pinpoint.thrift.dto

struct TScenerioTagInfo {
    1: optional string tagKey
    2: optional string tagValue
}
