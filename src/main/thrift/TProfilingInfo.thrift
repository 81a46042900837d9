namespace java com.huawei.apm.thrift

struct TProfilingInfo {
    1: string pointcut
    2: i32 requests
    3: i64 elapsedMs
    4: i32 status
    5: string exclusion
}
