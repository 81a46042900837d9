/*
 * Each later part is tested against the converged prefix built so far, so children are counted
 * under already starred parents. All state lives in the children map and three volatile settings
 * that may change while calls run.
 */
package com.navercorp.pinpoint.common.arms.util;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Converges rpc names and destinations so that varying path parts collapse into "*": a part that
 * matches one of the patterns (by default a number) always does; with auto convergence, a part
 * does once its parent path has been seen with at least minServerSize different parts.
 * For example "/user/42/orders" becomes "/user/&#42;/orders".
 */
public class ConvergenceV4 {

    private static final String STAR = "*";

    private volatile boolean enableAutoConvergence = true;
    private volatile int minServerSizeForAutoConvergence = 100;
    /**
     * The default list holds a single pattern for a digit run. matches() needs the whole part to
     * fit, so "v2" is kept as is.
     */
    private volatile List<Pattern> patternList = new CopyOnWriteArrayList<Pattern>(new Pattern[]{Pattern.compile("\\d+")});

    private final ConcurrentHashMap<String, Set<String>> childrenByParent = new ConcurrentHashMap<String, Set<String>>();

    public String convergence(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        // Limit -1 keeps trailing empty strings, so "/a/" splits into "", "a", "" and is rebuilt
        // with both of its slashes.
        String[] parts = name.split("/", -1);
        StringBuilder converged = new StringBuilder(name.length());
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i > 0) {
                // Empty parts, from leading, doubled or trailing slashes, are never starred. The
                // pattern check runs first, so digit parts never enter the children map.
                if (!part.isEmpty() && (matchesPattern(part) || seenTooManyChildren(converged.toString(), part))) {
                    part = STAR;
                }
                converged.append('/');
            }
            converged.append(part);
        }
        return converged.toString();
    }

    private boolean matchesPattern(String part) {
        for (Pattern pattern : patternList) {
            if (pattern.matcher(part).matches()) {
                return true;
            }
        }
        return false;
    }

    private boolean seenTooManyChildren(String parent, String part) {
        if (!enableAutoConvergence) {
            return false;
        }
        Set<String> children = childrenByParent.computeIfAbsent(parent, key -> ConcurrentHashMap.newKeySet());
        // A part already recorded stays as it is even after the limit is reached. With the default
        // limit of 100, the 101st new part under "/user" becomes "*" and is not added, so the set
        // stops growing.
        if (children.contains(part)) {
            return false;
        }
        if (children.size() >= minServerSizeForAutoConvergence) {
            return true;
        }
        children.add(part);
        return false;
    }

    public void setEnableAutoConvergence(boolean enableAutoConvergence) {
        this.enableAutoConvergence = enableAutoConvergence;
    }

    public void setMinServerSizeForAutoConvergence(int minServerSizeForAutoConvergence) {
        this.minServerSizeForAutoConvergence = minServerSizeForAutoConvergence;
    }

    public void setPatternList(List<Pattern> patternList) {
        this.patternList = patternList;
    }
}
