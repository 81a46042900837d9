/*
 * Pairs one discovery or inventory report with a resend interval and a last-send timestamp. Only
 * the report given to the constructor is set; the other getter returns null. refresh records a
 * send, and longTimeWasNotSent reports whether the interval has passed since then.
 */
package com.navercorp.pinpoint.profiler.discovery;

import com.huawei.apm.thrift.TDiscoveryInfo;
import com.huawei.apm.thrift.TInventoryInfo;

public class DiscoveryWrapper {

	private TDiscoveryInfo tDiscoveryInfo;
	private TInventoryInfo tInventoryInfo;

	private final Long resendReportTimeMS;

	/**
	 * Starts at 0, so before the first refresh longTimeWasNotSent is true for any current clock.
	 */
	private long sent = 0;

	public DiscoveryWrapper(TDiscoveryInfo tDiscoveryInfo, int resendReportMin) {
		this.tDiscoveryInfo = tDiscoveryInfo;
		// Converts minutes to milliseconds; 60 gives 3,600,000.
		this.resendReportTimeMS = resendReportMin * 60 * 1000L;
	}

	public DiscoveryWrapper(TInventoryInfo tInventoryInfo, int resendReportMin) {
		this.tInventoryInfo = tInventoryInfo;
		this.resendReportTimeMS = resendReportMin * 60 * 1000L;
	}

	public TDiscoveryInfo gettDiscoveryInfo() {
		return tDiscoveryInfo;
	}

	public TInventoryInfo gettInventoryInfo() {
		return tInventoryInfo;
	}

	public boolean longTimeWasNotSent() {
		return (System.currentTimeMillis() - sent) > resendReportTimeMS;
	}

	public void refresh() {
		this.sent = System.currentTimeMillis();
	}
}
