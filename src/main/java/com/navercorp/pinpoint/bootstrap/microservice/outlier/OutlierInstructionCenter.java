/*
 * Stores the latest list of outlier instructions, replacing it whole on each update, and logs how
 * many were applied.
 */
package com.navercorp.pinpoint.bootstrap.microservice.outlier;

import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.Collections;
import java.util.List;

/**
 * The outlier instructions in force; replaced as a whole on each push.
 */
public class OutlierInstructionCenter {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(OutlierInstructionCenter.class);

    private static volatile List<OutlierInstruction> instructions = Collections.emptyList();

    /**
     * The list must not be null, because it is stored and then its size is read for the log.
     */
    public static void update(List<OutlierInstruction> outlierInstructions) {
        instructions = outlierInstructions;
        LOGGER.warn("[Outlier] {} instructions applied", outlierInstructions.size());
    }
}
