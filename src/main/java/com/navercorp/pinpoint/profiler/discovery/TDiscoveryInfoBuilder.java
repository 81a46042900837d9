/*
 * Specializes AbstractDiscoveryReportBuilder for TDiscoveryInfo reports. profilingInfo returns an
 * inner builder whose setProfilingInfo hook writes the collected profiling list onto the report.
 */
package com.navercorp.pinpoint.profiler.discovery;

import com.huawei.apm.thrift.TDiscoveryInfo;
import com.huawei.apm.thrift.TProfilingInfo;
import com.navercorp.pinpoint.discovery.IDiscoveryReportBuilder;

import java.util.List;

public class TDiscoveryInfoBuilder extends AbstractDiscoveryReportBuilder<TDiscoveryInfo> {

	public TDiscoveryInfoBuilder() {
		// The no-argument form starts from an empty report.
		this(new TDiscoveryInfo());
	}

	public TDiscoveryInfoBuilder(TDiscoveryInfo report) {
		super(report);
	}

	public IDiscoveryReportBuilder.IProfilingInfoBuilder<TDiscoveryInfo> profilingInfo() {
		return new TDiscoveryInfoProfilingInfoBuilder();
	}

	/**
	 * An inner, non-static class, so each instance is bound to the builder that created it.
	 */
	public final class TDiscoveryInfoProfilingInfoBuilder extends ProfilingInfoBuilder {

		public TDiscoveryInfoProfilingInfoBuilder() {
		}

		@Override
		protected final void setProfilingInfo(TDiscoveryInfo report, List<TProfilingInfo> profilingInfo) {
			report.setProfilingInfo(profilingInfo);
		}
	}
}
