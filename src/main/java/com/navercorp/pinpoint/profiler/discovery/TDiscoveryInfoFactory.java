/*
 * Assembles a TDiscoveryInfo from the agent's identity and one endpoint's details. The same
 * resourceId fills both the agent id and the collector id. instanceName fills both the display
 * name and the instance name, and the first ip becomes the primary ip.
 */
package com.navercorp.pinpoint.profiler.discovery;

import com.huawei.apm.thrift.TDiscoveryInfo;
import com.navercorp.pinpoint.profiler.AgentInformation;

import java.util.List;
import java.util.Map;

public class TDiscoveryInfoFactory {

	public static TDiscoveryInfo create(
			AgentInformation agentInformation,
			String serviceType,
			String tier,
			String resourceId,
			String instanceName,
			List<String> ips,
			List<Integer> ports,
			Map<String, String> props) {

		TDiscoveryInfo tDiscoveryInfo = new TDiscoveryInfo();

		tDiscoveryInfo.setProjectId(agentInformation.getProjectId());
		tDiscoveryInfo.setClusterKey(agentInformation.getClusterKey());
		tDiscoveryInfo.setNamespaceName(agentInformation.getNamespace());

		tDiscoveryInfo.setAgentId(resourceId);
		tDiscoveryInfo.setCollectorId(resourceId);

		// The primary ip is left unset when no ip was parsed.
		if (ips != null && ips.size() > 0) {
			tDiscoveryInfo.setIp(ips.get(0));
		}

		// props must be non-null, because it is written to directly; the caller's map itself gets
		// the agent version.
		props.put("agent.version", agentInformation.getAgentVersion());

		tDiscoveryInfo.setServiceType(serviceType);
		tDiscoveryInfo.setTier(tier);
		tDiscoveryInfo.setDisplayName(instanceName);
		tDiscoveryInfo.setInstanceName(instanceName);

		tDiscoveryInfo.setIps(ips);
		tDiscoveryInfo.setPorts(ports);

		// Created and updated come from two separate clock reads, so they can differ by a
		// millisecond.
		tDiscoveryInfo.setCreated(System.currentTimeMillis());
		tDiscoveryInfo.setUpdated(System.currentTimeMillis());
		tDiscoveryInfo.setAppId(agentInformation.getAppId());
		tDiscoveryInfo.setAppName(agentInformation.getApplicationName());
		tDiscoveryInfo.setProps(props);
		// Pod id and pid are fixed values, not taken from agentInformation.
		tDiscoveryInfo.setPodId("");
		tDiscoveryInfo.setPid(0);
		return tDiscoveryInfo;
	}
}
