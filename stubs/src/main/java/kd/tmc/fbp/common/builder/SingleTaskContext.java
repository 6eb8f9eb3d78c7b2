package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

/** Treasury base library stand-in: the plain formula context. */
public class SingleTaskContext implements ISingleTaskContext {
    private MainEntityType srcEntityType;

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }
}
