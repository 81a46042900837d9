package com.navercorp.pinpoint.bootstrap.microservice.mock;

import java.util.Collections;
import java.util.List;

/**
 * The mock rules in force; each list is replaced as a whole, never edited in place.
 */
public class MockRuleConstants {

    public static volatile List<MseMockRule> MOCK_RULES = Collections.emptyList();

    public static volatile List<MseMockRule> TEST_MOCK_RULES = Collections.emptyList();
}
