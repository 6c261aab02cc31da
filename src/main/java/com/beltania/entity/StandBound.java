package com.beltania.entity;

/**
 * An entity that belongs to a specific stand's owner.
 */
public interface StandBound {
    /** The owner's entity id. */
    int standOwnerId();
}
