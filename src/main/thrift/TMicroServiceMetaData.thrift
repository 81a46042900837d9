namespace java com.navercorp.pinpoint.thrift.dto

// One metadata report of a service (type, its parameters as JSON) or the agent's shutdown record.
struct TMicroServiceMetaData {
    1: optional string type
    2: optional string value
    3: optional string licenseKey
    4: optional string appId
}
