package com.navercorp.pinpoint.bootstrap;

import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;

/**
 * The agent's licence key and application id, as the start read them from the settings.
 */
public class IdValidator {

    public String getLicenseKey() {
        return ArmsApmConstants.licenseKey;
    }

    public String getAppId() {
        return ArmsApmConstants.appId;
    }
}
