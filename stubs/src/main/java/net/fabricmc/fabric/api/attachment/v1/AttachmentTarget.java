// Stand-in for Fabric API, part: loader (data attachments).
package net.fabricmc.fabric.api.attachment.v1;

import net.fabricmc.fabric.impl.attachment.AttachmentStorage;

/** Implemented by Entity: data attached by type. */
public interface AttachmentTarget {
    /** The attached value, or null. */
    default <A> A getAttached(AttachmentType<A> type) {
        return AttachmentStorage.get(this, type);
    }

    /** Sets (null removes) the value; returns the previous one. */
    default <A> A setAttached(AttachmentType<A> type, A value) {
        return AttachmentStorage.set(this, type, value);
    }

    /** Removes the value; returns the previous one. */
    default <A> A removeAttached(AttachmentType<A> type) {
        return AttachmentStorage.set(this, type, null);
    }
}
