// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/world/ClientWorld: the client's copy of the integrated server's world. Blocks are read
// from the server world; entities are the client's own instances made through each EntityType's
// factory and updated from the server's every tick (position, rotation, velocity, tracked data).
package net.minecraft;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** client/world/ClientWorld */
public class class_638 extends net.minecraft.class_1937 {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("ClientWorld");
    private final net.minecraft.class_310 client;
    final net.minecraft.class_3218 serverWorld;
    private long ticks;

    class_638(net.minecraft.class_310 client, net.minecraft.class_3218 serverWorld) {
        super(serverWorld.method_27983(), serverWorld.method_8597(), true, 0L, serverWorld.method_8450());
        this.client = client;
        this.serverWorld = serverWorld;
        this.time = serverWorld.method_8510();
        this.timeOfDay = serverWorld.method_8532();
    }

    @Override
    net.minecraft.class_2680 rawState(int x, int y, int z) {
        return serverWorld.rawState(x, y, z);
    }

    @Override
    public int method_8314(net.minecraft.class_1944 type, net.minecraft.class_2338 pos) {
        return serverWorld.method_8314(type, pos);
    }

    /** setTimeOfDay: until the next time update from the server (every 20 ticks). */
    public void method_8435(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    /** getEntities */
    public java.lang.Iterable<net.minecraft.class_1297> method_18112() {
        return entityList();
    }

    int entityCount() {
        return entityList().size();
    }

    @Override
    public void method_8406(net.minecraft.class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
        client.particleManager.addParticle(effect, x, y, z, vx, vy, vz);
    }

    @Override
    void recordSound(net.minecraft.class_1657 except, double x, double y, double z, net.minecraft.class_3414 sound,
                     net.minecraft.class_3419 category, float volume, float pitch) {
        super.recordSound(except, x, y, z, sound, category, volume, pitch);
        if (except != null && except != client.field_1724) return;
        net.minecraft.class_1109 s = new net.minecraft.class_1109(sound, category, volume, pitch, false);
        s.field_5439 = x;
        s.field_5450 = y;
        s.field_5449 = z;
        client.method_1483().method_4873(s);
    }

    /** The client tick of the world: time (set from the server every second) and weather. */
    void tickClient() {
        ticks++;
        time++;
        if (method_8450().method_8355(net.minecraft.class_1928.field_19396)) timeOfDay++;
        if (ticks % 20 == 0) {
            time = serverWorld.method_8510();
            timeOfDay = serverWorld.method_8532();
        }
        prevRainGradient = rainGradient;
        prevThunderGradient = thunderGradient;
        rainGradient = serverWorld.method_8430(1.0F);
        thunderGradient = serverWorld.method_8430(1.0F) == 0 ? 0 : serverWorld.method_8478(1.0F) / serverWorld.method_8430(1.0F);
    }

    /** Brings the client's entities in line with the server world's. */
    void syncFromServer() {
        List<net.minecraft.class_1297> serverEntities = serverWorld.entityList();
        Set<Integer> seen = new HashSet<>();
        net.minecraft.class_746 local = client.field_1724;
        for (net.minecraft.class_1297 se : serverEntities) {
            if (se.method_31481()) continue;
            int id = se.method_5628();
            seen.add(id);
            if (local != null && se.method_5628() == local.method_5628()) {
                local.syncFromServer(se);
                continue;
            }
            net.minecraft.class_1297 ce = method_8469(id);
            if (ce != null && ce.method_5864() != se.method_5864()) {
                dropEntity(ce);
                ce = null;
            }
            if (ce == null) {
                ce = create(se);
                if (ce == null) continue;
                ce.setId(id);
                ce.setUuid(se.method_5667());
                copy(se, ce, true);
                if (!addEntity(ce)) continue;
            } else {
                copy(se, ce, false);
            }
        }
        for (net.minecraft.class_1297 ce : entityList()) {
            if (ce != local && !seen.contains(ce.method_5628())) {
                dropEntity(ce);
                ce.method_5650(net.minecraft.class_1297.class_5529.field_26999);
            }
        }
    }

    private net.minecraft.class_1297 create(net.minecraft.class_1297 se) {
        try {
            if (se instanceof net.minecraft.class_1657 p) return new OtherPlayer(this, p.method_7334());
            return se.method_5864().method_5883(this);
        } catch (RuntimeException e) {
            LOG.warn("Could not make a client copy of {}", se, e);
            return null;
        }
    }

    /** Copies what the server tells a client about an entity. */
    static void copy(net.minecraft.class_1297 se, net.minecraft.class_1297 ce, boolean first) {
        ce.field_6014 = first ? se.method_23317() : ce.method_23317();
        ce.field_6036 = first ? se.method_23318() : ce.method_23318();
        ce.field_5969 = first ? se.method_23321() : ce.method_23321();
        ce.field_5982 = first ? se.method_36454() : ce.method_36454();
        ce.field_6004 = first ? se.method_36455() : ce.method_36455();
        ce.method_5814(se.method_23317(), se.method_23318(), se.method_23321());
        ce.method_36456(se.method_36454());
        ce.method_36457(se.method_36455());
        ce.method_18799(se.method_18798());
        ce.method_24830(se.method_24828());
        ce.field_6012 = se.field_6012;
        if (se instanceof net.minecraft.class_1309 sl && ce instanceof net.minecraft.class_1309 cl) {
            cl.field_6220 = first ? sl.field_6283 : cl.field_6283;
            cl.field_6259 = first ? sl.field_6241 : cl.field_6241;
            cl.field_6283 = sl.field_6283;
            cl.field_6241 = sl.field_6241;
            copyAttributes(sl, cl);
        }
        if (se instanceof net.minecraft.class_1657 sp && ce instanceof net.minecraft.class_1657 cp) {
            if (cp.getGameMode() != sp.getGameMode()) cp.setGameModeInternal(sp.getGameMode());
            cp.setPermissionLevel(sp.getPermissionLevel());
        }
        se.field_6011.copyChangesTo(ce.field_6011, first);
    }

    /** The attribute values (max health, speed, ...) as the server sends them. */
    static void copyAttributes(net.minecraft.class_1309 from, net.minecraft.class_1309 to) {
        for (net.minecraft.class_1324 inst : from.getAttributeInstances()) {
            net.minecraft.class_1324 mine = to.method_5996(inst.getAttribute());
            if (mine != null && (mine.method_6194() != inst.method_6194() || mine.method_6201() != inst.method_6201())) mine.copyFrom(inst);
        }
        // the equipment update: the hands' stacks as the server holds them
        for (net.minecraft.class_1268 hand : net.minecraft.class_1268.values())
            if (to.method_5998(hand) != from.method_5998(hand)) to.method_6122(hand, from.method_5998(hand));
    }

    /** Another player (an NPC fake player or another client) as this client sees it. */
    static final class OtherPlayer extends net.minecraft.class_742 {
        OtherPlayer(class_638 world, com.mojang.authlib.GameProfile profile) {
            super(world, profile);
        }
    }
}
