namespace java com.huawei.apm.thrift

struct TSQLKPIMessage {
}
