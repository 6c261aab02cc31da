package com.beltania.entity;

/**
 * Anything a stand spawned or conjured, identified by its owner's entity id.
 */
public interface Owned {
    /**
     * Entity id of the owner, or -1 when no owner has been set.
     */
    int ownerId();
}
