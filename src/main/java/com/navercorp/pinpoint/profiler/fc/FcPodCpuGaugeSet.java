/*
 * Publishes a single cpu.user gauge: CPU use of the cgroup, as a percentage of the whole host's
 * CPU time, scaled by this JVM's processor count. getValueInternal reads cpuacct.usage in
 * nanoseconds and the aggregate "cpu " line of /proc/stat, with its jiffies converted to
 * nanoseconds. Each reading is stored as a CpuInfoV1 with timestamps. The percentage comes from
 * the change in both counters since the last accepted reading. That value is written to the shared
 * data array, which each PodCpuGauge returns after calling the base class's refreshIfNecessary.
 * Failed or skipped collections leave the previous value in place.
 */
package com.navercorp.pinpoint.profiler.fc;

import com.alibaba.metrics.CachedMetricSet;
import com.alibaba.metrics.Clock;
import com.alibaba.metrics.Metric;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.PersistentGauge;
import com.alibaba.metrics.StringUtils;
import com.alibaba.metrics.os.utils.FileUtils;
import com.alibaba.metrics.os.utils.FormatUtils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FcPodCpuGaugeSet extends CachedMetricSet {

  private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

  // 默认docker cgroup 文件路径
  private static final String DEFAULT_FILE_PATH = "/sys/fs/cgroup/cpuacct/cpuacct.proc_stat";

  // 宿主机 cpuInfo 文件
  private static final String DEFAULT_PROC_STAT_FILE = "/proc/stat";

  private static final String DEFAULT_CGROUP_CPU_USAGE_FILE
      = "/sys/fs/cgroup/cpuacct/cpuacct.usage";

  private static final String DEFAULT_CGROUP_CPU_USAGE_PER_CPU_FILE =
      "/sys/fs/cgroup/cpuacct/cpuacct.usage_percpu";

  // 默认一秒100jiffies
  private static final int CLOCK_TICKS_PER_SECOND = 100;
  //1s=10^9ns
  private static final int NANO_SECOND_PER_SECOND = 1000000000;

  /**
   * The processor count is read once when the class loads, and later changes to the JVM's
   * available processors are not seen.
   */
  private static final int NUM_CPUS = Runtime.getRuntime().availableProcessors();

  private static final String SPACE_REGEX = "\\s+";

  private Map<MetricName, Metric> gauges = new HashMap<MetricName, Metric>();

  // constants for metrics
  private static final String[] METRICS = {"cpu.user"};

  // 0: cpu.user
  private float[] data = new float[FcPodCpuGaugeSet.METRICS.length];

  /**
   * The baseline starts with all fields at zero, so the first collection always passes the
   * interval check and reports 0 through getUsage. That run stores the first real baseline.
   */
  private CpuInfoV1 lastCollectedCpuInfo = new CpuInfoV1();

  public FcPodCpuGaugeSet() {
    // The default data TTL is 2 ms. The per-cpu file is read only to log its value count next to
    // availableProcessors, and any failure there is ignored.
    this(2, TimeUnit.MILLISECONDS, Clock.defaultClock());

    // just for check
    try {
      List<String> content = FileUtils.readFileAsStringArray(DEFAULT_CGROUP_CPU_USAGE_PER_CPU_FILE);
      if (content.size() != 1) {
        logger.error("[FC] read " + DEFAULT_CGROUP_CPU_USAGE_PER_CPU_FILE
            + ", content lines neq 1! content:{}", content);
      } else {
        logger.warn("[FC] cpu num:{}, java availableProcessors:{}",
            content.get(0).split(" ").length,
            Runtime.getRuntime().availableProcessors());
      }
    } catch (Exception e) {
    }

  }

  public FcPodCpuGaugeSet(long dataTTL, TimeUnit unit) {
    this(dataTTL, unit, Clock.defaultClock());
  }

  public FcPodCpuGaugeSet(long dataTTL, TimeUnit unit, Clock clock) {
    super(dataTTL, unit, clock);
    populateGauges();
  }

  @Override
  protected synchronized void getValueInternal() {
    try {
      CpuInfoV1 cpuInfo = collectCpuInfoV1();

      // 两次读取间隔过长时丢弃本次采集
      if (cpuInfo.userTimeStamp - cpuInfo.totalTimeStamp > 2) {
        return;
      }
      // 距上次采集不足 2500ms 时不计算
      if (cpuInfo.userTimeStamp - lastCollectedCpuInfo.userTimeStamp < 2500 ||
          cpuInfo.totalTimeStamp - lastCollectedCpuInfo.totalTimeStamp < 2500) {
        return;
      }
      // Example: the cgroup usage grows by 1,000,000,000 ns while the host total grows by
      // 4,000,000,000 ns. That gives 25.0%, and with NUM_CPUS 4, data[0] becomes 100.0.
      float usagePercent = getUsage(cpuInfo, lastCollectedCpuInfo);
      if (usagePercent > 100.00f) {
        logger.error("[FC][cpuPercent] collect percent gt 100. currentCpuInfo:{}, lastCpuInfo:{}",
            cpuInfo, lastCollectedCpuInfo);
      }
      data[0] = usagePercent * NUM_CPUS;

      // The baseline moves only after a full computation, so each percentage covers at least the
      // 2500 ms gap checked above.
      this.lastCollectedCpuInfo = cpuInfo;
    } catch (Exception e) {
    }
  }

  @Override
  public Map<MetricName, Metric> getMetrics() {
    return this.gauges;
  }

  /**
   * 系统机器通过jiffies精度（1/100）采集的值，得到的单位为s 从系统的stat文件获取的采集值为jiffies数。 pod下获取的值为ns单位。 已算百分比形式
   */
  private float getUsage(long current, long last, CpuInfo curInfo, CpuInfo lastInfo) {
    try {
      // The difference in the passed counters is divided by the change in totalTime from the two
      // CpuInfo values. Any exception yields 0.
      float f = 100.0f * (current - last) / (curInfo.totalTime - lastInfo.totalTime);
      return FormatUtils.formatFloat(f);
    } catch (Exception e) {
      return 0.0f;
    }
  }

  private float getUsage(CpuInfoV1 curInfo, CpuInfoV1 lastInfo) {
    // A zero counter in the baseline means no earlier reading has been stored, so 0 is returned
    // instead of a share of the counters since boot.
    if (0L == lastInfo.userTime || 0L == lastInfo.totalTime) {
      return 0.0f;
    }
    // Equal totals would divide by zero, so this case reports 0.
    if (curInfo.totalTime == lastInfo.totalTime) {
      return 0.0f;
    }
    try {
      // The long differences are widened to float for the division. A usage counter that went
      // backwards gives a negative percentage.
      float f = 100.0f *
          (curInfo.userTime - lastInfo.userTime) /
          (curInfo.totalTime - lastInfo.totalTime);
      return FormatUtils.formatFloat(f);
    } catch (Exception e) {
      return 0.0f;
    }

  }

  /**
   * Each gauge's index is the position of its name in METRICS, and that position matches its slot
   * in data.
   */
  private void populateGauges() {
    for (int i = 0; i < METRICS.length; i++) {
      gauges.put(MetricName.build(METRICS[i]), new PodCpuGauge(i));
    }
  }

  private class PodCpuGauge extends PersistentGauge<Float> {

    private int index;

    public PodCpuGauge(int index) {
      this.index = index;
    }

    @Override
    public Float getValue() {
      try {
        // Each read asks the base class to refresh first. If anything throws, the gauge reports 0
        // instead of the cached value.
        FcPodCpuGaugeSet.this.refreshIfNecessary();
        return FcPodCpuGaugeSet.this.data[index];
      } catch (Exception e) {
        return 0.0f;
      }
    }
  }

  /**
   * cpu使用率分类 user + nice：用户态的cpu使用率 sys：内核态的cpu使用率 idle：空闲cpu iowait：等待i/o的cpu时间
   *
   */
  private class CpuInfo {

    long userTime;
    long niceTime;
    long systemTime;
    long idleTime;
    long iowaitTime;
    long irqTime;
    long softirqTime;
    long stealTime;
    long guestTime;

    /**
     * cpu.stat cpuTime 之和
     */
    long totalTime;

  }

  /**
   * Each known key line contributes its second whitespace-separated field to its own slot and to
   * totalTime. A line that matches no key is ignored, and a field that is missing or not a number
   * throws.
   */
  private CpuInfo collectCpuInfo(List<String> lines) {
    CpuInfo cpuInfo = new CpuInfo();
    for (String line : lines) {
      if (line.startsWith("user")) {
        Long time = Long.parseLong(line.split(SPACE_REGEX)[1]);
        cpuInfo.userTime = time;
        cpuInfo.totalTime += time;
      } else if (line.startsWith("nice")) {
        Long time = Long.parseLong(line.split(SPACE_REGEX)[1]);
        cpuInfo.niceTime = time;
        cpuInfo.totalTime += time;
      } else if (line.startsWith("system")) {
        Long time = Long.parseLong(line.split(SPACE_REGEX)[1]);
        cpuInfo.systemTime = time;
        cpuInfo.totalTime += time;
      } else if (line.startsWith("idle")) {
        Long time = Long.parseLong(line.split(SPACE_REGEX)[1]);
        cpuInfo.idleTime = time;
        cpuInfo.totalTime += time;
      } else if (line.startsWith("iowait")) {
        Long time = Long.parseLong(line.split(SPACE_REGEX)[1]);
        cpuInfo.iowaitTime = time;
        cpuInfo.totalTime += time;
      } else if (line.startsWith("irq")) {
        Long time = Long.parseLong(line.split(SPACE_REGEX)[1]);
        cpuInfo.irqTime = time;
        cpuInfo.totalTime += time;
      } else if (line.startsWith("softirq")) {
        Long time = Long.parseLong(line.split(SPACE_REGEX)[1]);
        cpuInfo.softirqTime = time;
        cpuInfo.totalTime += time;
      } else if (line.startsWith("steal")) {
        Long time = Long.parseLong(line.split(SPACE_REGEX)[1]);
        cpuInfo.stealTime = time;
        cpuInfo.totalTime += time;
      } else if (line.startsWith("guest")) {
        Long time = Long.parseLong(line.split(SPACE_REGEX)[1]);
        cpuInfo.guestTime = time;
        cpuInfo.totalTime += time;
      }
    }
    return cpuInfo;
  }

  /**
   * tick*10000000 单位为ns
   *
   * @return
   * @throws Exception
   */
  private Long getTotalCpuTime() throws Exception {
    List<String> lines;
    try {
      lines = FileUtils.readFileAsStringArray(DEFAULT_PROC_STAT_FILE);
    } catch (Exception e) {
      throw new Exception("[fc] read " + DEFAULT_PROC_STAT_FILE + " file failed!");
    }
    Long totalTime = 0L;
    for (String line : lines) {
      // The trailing space matches only the aggregate line, not per-CPU lines such as "cpu0".
      if (line.startsWith("cpu ")) {
        String[] items = line.split(SPACE_REGEX);
        // With fewer than 9 fields, the method returns 0 at once. A total that does not grow then
        // fails the 2500 ms check or makes getUsage return 0.
        if (items.length < 9) {
          return 0L;
        }
        // Fields 1 to 8 are user, nice, system, idle, iowait, irq, softirq and steal, all in clock
        // ticks.
        for (int i = 1; i <= 8; i++) {
          totalTime += Long.parseLong(items[i]);
        }
      }
    }
    // Each tick counts as 1,000,000,000 / 100 = 10,000,000 ns, so 500 ticks become 5,000,000,000
    // ns. This puts the total in the same unit as cpuacct.usage.
    totalTime = totalTime * (NANO_SECOND_PER_SECOND / CLOCK_TICKS_PER_SECOND);
    return totalTime;
  }

  private class CpuInfoV1 {

    /**
     * cpuacct.usage时间戳
     */
    long userTimeStamp;

    /**
     * cpuacct.usage值
     */
    long userTime;

    /**
     * /proc/stat 时间戳
     */
    long totalTimeStamp;

    /**
     * /proc/stat 值
     */
    long totalTime;

    @Override
    public String toString() {
      return "CpuInfoV1{" +
          "userTimeStamp=" + userTimeStamp +
          ", userTime=" + userTime +
          ", totalTimeStamp=" + totalTimeStamp +
          ", totalTime=" + totalTime +
          '}';
    }
  }

  //使用cpuacct.usage文件，单位ns
  private Long getUserTime() throws Exception {
    List<String> lines;
    try {
      lines = FileUtils.readFileAsStringArray(DEFAULT_CGROUP_CPU_USAGE_FILE);
    } catch (Exception e) {
      throw new Exception("[fc] read cpuacct.usage file failed!");
    }
    // A missing, empty or blank first line is reported as an exception, which getValueInternal
    // swallows, so that reading is skipped.
    if (lines == null || lines.size() < 1) {
      throw new Exception("[fc] read cpuacct.usage file failed!");
    }
    String line = lines.get(0);
    if (StringUtils.isBlank(line)) {
      throw new Exception("[fc] read cpuacct.usage file failed!");
    }
    return Long.parseLong(line);
  }

  /**
   * The total is read first and the usage second, each stamped with the time just before or just
   * after it. The difference of the two stamps is the gap that getValueInternal checks against 2
   * ms.
   */
  private CpuInfoV1 collectCpuInfoV1() throws Exception {
    CpuInfoV1 cpuInfoV1 = new CpuInfoV1();
    cpuInfoV1.totalTimeStamp = System.currentTimeMillis();
    cpuInfoV1.totalTime = getTotalCpuTime();
    cpuInfoV1.userTime = getUserTime();
    cpuInfoV1.userTimeStamp = System.currentTimeMillis();
    return cpuInfoV1;
  }

}
