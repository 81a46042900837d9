/*
 * Publishes four memory gauges for the cgroup, all in KiB: total (the cgroup limit), used (usage
 * minus page cache), free, and cached. getValueInternal reads the limit and usage files and the
 * cache line of memory.stat into the shared data array. Each PodMemGauge calls the base class's
 * refreshIfNecessary before it returns its slot from that array.
 */
package com.navercorp.pinpoint.profiler.fc;

import com.alibaba.metrics.CachedMetricSet;
import com.alibaba.metrics.Clock;
import com.alibaba.metrics.Metric;
import com.alibaba.metrics.MetricName;
import com.alibaba.metrics.PersistentGauge;
import com.alibaba.metrics.StringUtils;
import com.alibaba.metrics.os.utils.FileUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FcPodMemoryGaugeSet extends CachedMetricSet {

  private Map<MetricName, Metric> gauges = new HashMap<MetricName, Metric>();

  //cgroup mem info
  private static final String DEFAULT_MEMORY_STATE_FILE = "/sys/fs/cgroup/memory/memory.stat";

  // cgroup mem limit
  private static final String DEFAULT_MEMORY_LIMITFILE_PATH =
      "/sys/fs/cgroup/memory/memory.limit_in_bytes";

  // cgroup 内存，包括缓存
  private static final String DEFAULT_MEMORY_USAGE_PATH = "/sys/fs/cgroup/memory/memory.usage_in_bytes";

  // 0: mem.total, 1: mem.used, 2: mem.free, 3: cached
  private long[] data = new long[FcPodMemoryGaugeSet.METRICS.length];

  private static final String SPACE_REGEX = "\\s+";

  // constants for metrics
  private static final String[] METRICS = { "mem.total", "mem.used", "mem.free", "mem.cached" };

  public FcPodMemoryGaugeSet() {
    this(2, TimeUnit.MILLISECONDS, Clock.defaultClock());
  }

  public FcPodMemoryGaugeSet(long dataTTL, TimeUnit unit) {
    this(dataTTL, unit, Clock.defaultClock());
  }

  public FcPodMemoryGaugeSet(long dataTTL, TimeUnit unit, Clock clock) {
    super(dataTTL, unit, clock);
    populateGauges();
  }

  @Override
  protected void getValueInternal() {
    // A file that is missing, empty or blank is read as "0", so its derived values become 0
    // instead of failing.
    String limitInBytes = getFileContent(DEFAULT_MEMORY_LIMITFILE_PATH);
    String usageInBytes = getFileContent(DEFAULT_MEMORY_USAGE_PATH);

    try {
      List<String> lines = FileUtils.readFileAsStringArray(DEFAULT_MEMORY_STATE_FILE);
      if (lines == null || lines.size() == 0) {
        data[3] = 0L;
      } else {
        for (String line : lines) {
          // Only the first line that begins with "cache" is used. If memory.stat has lines but
          // none matches, data[3] keeps its previous value.
          if (line.startsWith("cache")) {
            data[3] = Long.parseLong(line.split(SPACE_REGEX)[1]) / 1024;
            break;
          }
        }
      }
    } catch (Exception e) {
      data[3] = 0L;
    }
    // Example: a limit of 2,147,483,648 bytes gives 2,097,152 KiB. Usage of 1,073,741,824 bytes
    // with a cache of 104,857,600 bytes gives 1,048,576 - 102,400 = 946,176 KiB used.
    data[0] = Long.parseLong(limitInBytes) / 1024;
    data[1] = (Long.parseLong(usageInBytes) / 1024) - data[3];
    // Continuing the example: free is 2,097,152 - 946,176 - 102,400 = 1,048,576 KiB. Cache is
    // subtracted here as well as from used, so free plus used plus cached equals the limit.
    data[2] = data[0] - data[1] - data[3];
  }

  private String getFileContent(String fileName) {
    List<String> lines;
    try {
      lines = FileUtils.readFileAsStringArray(fileName);
    } catch (Exception e) {
      return "0";
    }
    if (lines == null || lines.size() == 0) {
      return "0";
    }

    if (StringUtils.isBlank(lines.get(0))) {
      return "0";
    }
    return lines.get(0);
  }

  private void populateGauges() {
    for (int i = 0; i < METRICS.length; i++) {
      gauges.put(MetricName.build(METRICS[i]), new PodMemGauge(i));
    }
  }

  @Override
  public Map<MetricName, Metric> getMetrics() {
    return this.gauges;
  }

  private class PodMemGauge extends PersistentGauge<Long> {

    private int index;

    public PodMemGauge(int index) {
      this.index = index;
    }

    @Override
    public Long getValue() {
      try {
        // Any exception while refreshing or reading makes the gauge report 0 instead of a stale
        // value.
        FcPodMemoryGaugeSet.this.refreshIfNecessary();
        return FcPodMemoryGaugeSet.this.data[index];
      } catch (Exception e) {
        return 0L;
      }
    }
  }

}
