package com.navercorp.pinpoint.profiler.discovery;

import com.huawei.apm.thrift.TInventoryInfo;
import com.huawei.apm.thrift.TProfilingInfo;
import com.navercorp.pinpoint.discovery.IDiscoveryReportBuilder;

import java.util.List;

/**
 * Specializes AbstractDiscoveryReportBuilder for TInventoryInfo reports. profilingInfo returns an
 * inner builder whose setProfilingInfo hook stores the collected profiling list on the report.
 */
public class TInventoryInfoBuilder extends AbstractDiscoveryReportBuilder<TInventoryInfo> {

	public TInventoryInfoBuilder() {
		// The no-argument form starts from an empty inventory report.
		this(new TInventoryInfo());
	}

	public TInventoryInfoBuilder(TInventoryInfo report) {
		super(report);
	}

	public IDiscoveryReportBuilder.IProfilingInfoBuilder<TInventoryInfo> profilingInfo() {
		return new TInventoryInfoProfilingInfoBuilder();
	}

	/**
	 * An inner, non-static class, so each instance belongs to the builder that created it.
	 */
	public final class TInventoryInfoProfilingInfoBuilder extends ProfilingInfoBuilder {

		public TInventoryInfoProfilingInfoBuilder() {
		}

		@Override
		protected final void setProfilingInfo(TInventoryInfo report, List<TProfilingInfo> profilingInfo) {
			report.setProfilingInfo(profilingInfo);
		}
	}
}
