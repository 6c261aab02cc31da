/*
 * NpcConnection gives a fake player a connection with no network behind it: outbound sends and
 * method_10757 are no-ops, and inbound packets are handed straight to the superclass's
 * method_10770.
 */
package com.beltania.npc;

import io.netty.channel.ChannelHandlerContext;

import net.minecraft.class_2535;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_7648;

/**
 * Connection for a fake player, backed by an embedded channel. Outbound packets are dropped.
 */
public final class NpcConnection extends class_2535 {

    public NpcConnection() {
        super(class_2598.field_11941);
        // Building the EmbeddedChannel with this as a handler puts the connection in that
        // channel's pipeline; the channel object itself isn't kept.
        new io.netty.channel.embedded.EmbeddedChannel(this);
    }

    @Override public void method_52906(class_2596<?> p, class_7648 l, boolean flush) {}

    @Override public void method_10757() {}

    @Override protected void channelRead0(ChannelHandlerContext ctx, class_2596<?> packet) throws Exception {
        super.method_10770(ctx, packet);
    }
}
