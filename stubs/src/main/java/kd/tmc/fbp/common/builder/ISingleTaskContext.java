package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

/** Treasury base library stand-in: the context a formula is evaluated in: the entity of its data. */
public interface ISingleTaskContext {

    void setSrcEntityType(MainEntityType srcEntityType);
}
