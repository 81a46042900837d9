package com.alibaba.apm.scenario;

/**
 * The environment the scenario module runs in.
 */
public enum Env {
    ARMS
}
