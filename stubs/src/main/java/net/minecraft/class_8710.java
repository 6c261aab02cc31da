// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// network/packet/CustomPayload: a mod's own packet content, named by its Id.
package net.minecraft;

/** network/packet/CustomPayload */
public interface class_8710 {
    /** getId */
    class_8710.class_9154<? extends class_8710> method_56479();

    /** network/packet/CustomPayload$Id: the payload type's identifier */
    record class_9154<T extends class_8710>(class_2960 id) {
    }

    /** network/packet/CustomPayload$TypeAndCodec: a payload type with its codec (what Fabric's PayloadTypeRegistry.register returns; added by the loader helper) */
    record class_9155<B, T extends class_8710>(class_9154<T> comp_2286, class_9139<B, T> comp_2287) {
    }
}
