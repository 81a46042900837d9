package com.navercorp.pinpoint.profiler;

import com.navercorp.pinpoint.profiler.util.IdCreator;
import com.navercorp.pinpoint.profiler.util.IdCreatorFactory;

/**
 * Resource id of a remote resource: the digest of the project id and the resource's raw id.
 */
public class LastMileResourceIdCreator {

    private final IdCreator idCreator = IdCreatorFactory.create();

    public String generateId(String resourceId, String projectId) {
        return idCreator.generateId(projectId + "|" + resourceId);
    }
}
