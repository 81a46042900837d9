/*
 * Returns a new ResourceIdCreator on each call and holds no state.
 */
package com.navercorp.pinpoint.profiler;

public class ResourceIdCreatorFactory {

    public ResourceIdCreator generateResourceIdCreator() {
        return new ResourceIdCreator();
    }
}
