/*
 * Builds discovery reports for the remote endpoints this agent calls, such as databases, and
 * limits how often they are sent. The getDiscoveryInfo variants call createLastMileDiscovery,
 * which derives a resource id from the app id and the host list and builds the report through
 * TDiscoveryInfoFactory. Each report is wrapped and cached under every one of its hosts, so repeat
 * calls reuse it. offerLastMileReport passes a report to the sink only if a key built from its
 * type, tier and resource id has not been sent within the resend interval. The send time of each
 * key is kept in a second cache.
 */
package com.navercorp.pinpoint.profiler.discovery;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.huawei.apm.thrift.TDiscoveryInfo;
import com.huawei.apm.thrift.TInventoryInfo;
import com.huawei.apm.thrift.TItem;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.bootstrap.context.IDiscoverySenderLastMile;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.LastMileResourceIdCreator;
import com.navercorp.pinpoint.profiler.sender.ApmDataSender;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBase;

public class DiscoverySenderLastMile extends ApmDataSender<TBase> implements IDiscoverySenderLastMile {

	/**
	 * Resend interval in minutes, handed to every DiscoveryWrapper this class creates.
	 */
	private final Integer resendReportMin;
	/**
	 * The same setting in milliseconds, used by offerLastMileReport. With the default of 60
	 * minutes this is 60000 * 60 = 3,600,000.
	 */
	private final Integer resendReportTimeMS;
	private final LastMileResourceIdCreator resIdCreator;

	/**
	 * Holds at most 100 entries, with soft values the garbage collector may clear. An evicted host
	 * gets a freshly built report on its next lookup.
	 */
	private Cache<String, DiscoveryWrapper> _cache = CacheBuilder.newBuilder().softValues().concurrencyLevel(64).initialCapacity(5).maximumSize(100).build();
	/**
	 * Maps a hash key to the last time its report went to the sink. An evicted key counts as never
	 * sent.
	 */
	private Cache<String, Long> _cacheLastReportedTime = CacheBuilder.newBuilder().softValues().concurrencyLevel(64).initialCapacity(5).maximumSize(100).build();


	public DiscoverySenderLastMile(ProfilerConfig profilerConfig, AgentInformation agentInformation, String propsPrefix) {
		super(profilerConfig, agentInformation, propsPrefix);
		this.resendReportTimeMS = 60000 * profilerConfig.readInt("profiler.discovery.resend.report.min", 60);
		this.resendReportMin = profilerConfig.readInt("profiler.discovery.resend.report.min", 60);
		this.resIdCreator = new LastMileResourceIdCreator();
	}

	public TDiscoveryInfo getDiscoveryInfo(String serviceType, String tier, String instanceName,
										   List<String> hostsAndPorts, Map<String, String> props) {
		// Only the first entry is looked up, but the wrapper is stored under every host. A later
		// list that starts with any of these hosts reuses it. An empty list is never cached.
		DiscoveryWrapper wrapped = hostsAndPorts.isEmpty() ? null : _cache.getIfPresent(hostsAndPorts.get(0));
		// On a miss the report is rebuilt and the wrapper overwrites any entry for each listed
		// host.
		if (wrapped == null) {
			TDiscoveryInfo tDiscoveryInfo = createLastMileDiscovery(serviceType, tier, instanceName,
					hostsAndPorts, props);
			logger.debug("sending last mile discovery for: {}", tDiscoveryInfo);
			wrapped = new DiscoveryWrapper(tDiscoveryInfo, resendReportMin);
			for (String host : hostsAndPorts) {
				_cache.put(host, wrapped);
			}
		}
		return wrapped.gettDiscoveryInfo();
	}

	private TDiscoveryInfo createLastMileDiscovery(String serviceType, String tier, String instanceName, List<String> hostsAndPorts, Map<String, String> props) {
		// Raw resource id, for example app id "a" with hosts ["db1:3306","db2:3306"] gives
		// "a|db1:3306,db2:3306,". resIdCreator then turns it into the final id together with the
		// project id.
		StringBuilder sb = new StringBuilder(agentInfo.getAppId());
		sb.append("|");
		for(String s :hostsAndPorts){
			sb.append(s).append(",");
		}
		String resourceId = sb.toString();

		List<Integer> ports = new LinkedList<>();
		List<String> ips = new LinkedList<>();
		// The map is written to here and by the factory ("isLastMile", "agent.version"). A null
		// map is replaced, and a non-null caller map is changed in place.
		if (props == null) {
			props = new HashMap<>(1);
		}
		fillHostsInfo(hostsAndPorts, ports, ips, props);
		props.put("isLastMile", "true");
		String generatedResourceId = resIdCreator.generateId(resourceId, agentInfo.getProjectId());
		return TDiscoveryInfoFactory.create(agentInfo,
				serviceType,
				tier,
				generatedResourceId,
				instanceName,
				ips,
				ports, props
		);
	}

	@Override
	public TDiscoveryInfo getDiscoveryInfo(DatabaseInfo databaseInfo) {
		Map<String, String> props = new HashMap<>();
		props.put("url", databaseInfo.getUrl());
		props.put("databaseId", databaseInfo.getDatabaseId());
		// The first host becomes the instance name; with no hosts the database id is used.
		String instanceName = databaseInfo.getHost().size() > 0 ? databaseInfo.getHost().get(0) : databaseInfo.getDatabaseId();
		return getDiscoveryInfo(databaseInfo.getType().getName(), databaseInfo.getMultipleHost(),
				instanceName, databaseInfo.getHost(), props);
	}

	public void cacheLastMileDiscovery(DatabaseInfo databaseInfo) {
		Map<String, String> props = new HashMap<>();
		props.put("url", databaseInfo.getUrl());
		props.put("databaseId", databaseInfo.getDatabaseId());
		String instanceName = databaseInfo.getHost().size() > 0 ? databaseInfo.getHost().get(0) : databaseInfo.getDatabaseId();
		// Unlike getDiscoveryInfo(DatabaseInfo), this passes the URL as the tier, not
		// getMultipleHost. The result replaces any cached wrapper for these hosts without a lookup
		// first.
		TDiscoveryInfo discoveryInfo = createLastMileDiscovery(
				databaseInfo.getType().getName(),
				databaseInfo.getUrl(),
				instanceName,
				databaseInfo.getHost(),
				props);
		DiscoveryWrapper wrapped = new DiscoveryWrapper(discoveryInfo, resendReportMin);
		for (String host : databaseInfo.getHost()) {
			_cache.put(host, wrapped);
		}
	}

	private void fillHostsInfo(List<String> hostsAndPorts, List<Integer> ports, List<String> ips, Map<String, String> props) {
		for (String host : hostsAndPorts) {
			String[] hp = host.split(":");
			try {
				if (hp.length > 1) {
					ips.add(hp[0]);
					ports.add(Integer.parseInt(hp[1]));
				}
			} catch (NumberFormatException e) {
				logger.warn("failed to parse database port");
			}
		}
	}

	private String hash(String serviceType, String destTier, String destResourceId) {
		// Builds the dedup key as three String hashCodes joined by "|". A null part maps to the
		// same value as an empty string.
		return hashCodeOf(serviceType) + "|" + hashCodeOf(destTier) + "|" + hashCodeOf(destResourceId);
	}

	private String hashCodeOf(String value) {
		String ret = "".hashCode() + "";
		if (value != null) {
			ret = value.hashCode() + "";
		}
		return ret;
	}

	/**
	 * Casts without checking, so any other report type throws ClassCastException. The agent id
	 * returned is the generated resource id that createLastMileDiscovery stored there.
	 */
	public String getResourceIDFromDiscoveryInfo(Object report) {
		TDiscoveryInfo tDiscoveryInfo = (TDiscoveryInfo) report;
		return tDiscoveryInfo.getAgentId();
	}

	protected static final PLogger logger = PLoggerFactory.getLogger(DiscoverySenderLastMile.class);

	/**
	 * Offers the report to the sink unless the same report was already sent
	 * within the configured resend interval.
	 *
	 * @param report
	 */
	@Override
	public void offerLastMileReport(TBase report) {
		if (report == null) {
			logger.warn("discovery info is null");
			return;
		}


		if (!this.enabled()) {
			logger.warn("[discovery]  discovery is disabled");
			return;
		}

		String key = "";
		// A prefix containing ".new" means reports arrive as TInventoryInfo. Otherwise they must
		// be TDiscoveryInfo, or the cast throws.
		if (propsPrefix.contains(".new")) {
			TInventoryInfo tInventoryInfo = (TInventoryInfo) report;
			List<TItem> items = tInventoryInfo.getItems();
			// An inventory with no items is dropped without recording a send time.
			if(items == null || items.isEmpty()){
				return;
			}
			TItem item = items.get(0);
			String tierType = item.getLabels().get("tierType");
			String tier = item.getLabels().get("tier");
			String resourceId = (String) tInventoryInfo.getMetadata().get("agentId");

			key = hash(tierType, tier, resourceId);
		} else {
			TDiscoveryInfo tDiscoveryInfo = (TDiscoveryInfo) report;

			String serviceType = tDiscoveryInfo.getServiceType();
			String tier = tDiscoveryInfo.getTier();
			String resourceId = tDiscoveryInfo.getAgentId();

			key = hash(serviceType, tier, resourceId);
		}
		Long lastSentTime = _cacheLastReportedTime.getIfPresent(key);
		Long now = System.currentTimeMillis();

		boolean resend = false;

		// A report is sent when it has never been sent, or its entry was evicted, or the interval
		// has passed. For example, after a send at time t with a 3,600,000 ms interval, an offer
		// at t+1,000 is skipped and one at t+3,600,001 is sent.
		if (lastSentTime == null || now - lastSentTime > this.resendReportTimeMS) {
			resend = true;
		}

		if (resend) {
			getSink().offer(report);
			// The time is recorded only when the report was actually offered, so skipped offers do
			// not push the next send further back.
			_cacheLastReportedTime.put(key, now);
		}

	}
}
