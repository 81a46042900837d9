package com.navercorp.pinpoint.bootstrap.microservice.canary;

import java.util.ArrayList;
import java.util.List;

public class EnvUtils {

    /**
     * One new EnvInfo per environment that has a tag, in the pushed order; never null.
     */
    public static List<EnvInfo> parseEnv(List<DynamicRouterEnv> envs) {
        List<EnvInfo> result = new ArrayList<EnvInfo>();
        if (envs == null) {
            return result;
        }
        for (DynamicRouterEnv env : envs) {
            if (env != null && env.getTag() != null && !env.getTag().isEmpty()) {
                result.add(new EnvInfo(env.getTag()));
            }
        }
        return result;
    }
}
