namespace java com.navercorp.pinpoint.thrift.dto

struct TScenerioTagInfo {
    1: string tagKey
    2: string tagValue
}
