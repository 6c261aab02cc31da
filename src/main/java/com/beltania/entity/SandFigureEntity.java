/*
 * Drives a living entity as a sand construct, run only on the server, where each tick either
 * dissolves it or steps it by its kind. Kind, owner id, stand id and worn likeness sit in synced
 * tracker fields, so clients can read them for naming and rendering. The strike counters, timers
 * and spent flag are held only in this object. The damage override never lowers health: a hit is
 * turned into a call to dissolve, which plays effects, optionally bursts, and removes the entity.
 * setup must run before a doppel ticks, because doppelTick measures its leash from startPos, which
 * only setup assigns.
 */
package com.beltania.entity;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.moves.Hitbox;
import com.beltania.stand.Kits;
import com.beltania.stand.StandKit;

import java.util.function.Predicate;

import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2371;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_5134;

/**
 * Shared entity for sand constructs:
 *
 * <ul>
 *   <li>{@link #DECOY Decoy} — runs along {@link #runVelocity} and bursts
 *       when hit.</li>
 *   <li>{@link #DOPPEL Doppel} — chases its target while within 15 blocks of
 *       where it started, strikes twice, then dissolves.</li>
 *   <li>{@link #AFTERIMAGE Afterimage} — hangs motionless without gravity.</li>
 * </ul>
 * Dissolves when {@link #life} runs out, its owner is gone, or it is hit.
 */
public class SandFigureEntity extends class_1309 implements Owned, StandBound {
    /**
     * Values for the synced KIND field. Tick has no case for any other value, so such a figure
     * does not move, and damage simply removes it.
     */
    public static final int DECOY = 0;
    public static final int DOPPEL = 1;
    public static final int AFTERIMAGE = 2;

    /**
     * Tracker keys registered against this class. The owner id reads -1 until setup writes it.
     */
    private static final class_2940<Integer> KIND = class_2945.method_12791(SandFigureEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> OWNER = class_2945.method_12791(SandFigureEntity.class, class_2943.field_13327);
    private static final class_2940<String> STAND_ID = class_2945.method_12791(SandFigureEntity.class, class_2943.field_13326);
    /** Entity id whose likeness this figure wears; -1 by default, -2 when set to nobody. */
    private static final class_2940<Integer> LOOK = class_2945.method_12791(SandFigureEntity.class, class_2943.field_13327);
    /**
     * Four empty stacks returned as the armor items, so the figure never reports armor.
     */
    private static final class_2371<class_1799> NO_ARMOR = class_2371.method_10213(4, class_1799.field_8037);

    /**
     * Only a decoy reads this, and only its x and z. The figure keeps its own vertical velocity,
     * so gravity and jumps still apply. A zero vector leaves the decoy standing still.
     */
    public class_243 runVelocity = class_243.field_1353;
    /**
     * Server ticks left, decremented once per server tick while the owner is alive. The figure
     * dissolves on the tick it reaches zero, which is the 60th tick from the default.
     */
    public int life = 60;
    /**
     * Only a doppel reads this. If it is null or dead before the first strike, the doppel
     * dissolves.
     */
    public class_1309 target;
    /**
     * Suppresses the trailing dust and also the dissolve particles and sound. It does not suppress
     * the burst hits.
     */
    public boolean noSandDust;
    /** When set, decides whether a strike dissolves the figure. */
    public Predicate<class_1297> onStruck;

    /**
     * Assigned only in setup. doppelTick measures the leash from this point.
     */
    private class_243 startPos;
    /**
     * Doppel hits landed so far, from 0 to 2.
     */
    private int strikes;
    /**
     * Age at which the next doppel strike may land. It starts at 0, so the first strike can land
     * as soon as the doppel is in reach.
     */
    private int nextStrike;
    /**
     * Set by the first dissolve call, so any later call returns at once.
     */
    private boolean spent;

    public SandFigureEntity(class_1299<? extends SandFigureEntity> type, class_1937 level) {
        super(type, level);
    }

    /**
     * Places the figure on the owner with the owner's yaw and a pitch of 0, copies head and body
     * yaw, then records that spot as startPos. Returns this so calls can be chained.
     */
    public SandFigureEntity setup(class_1309 owner, int kind, String standId) {
        this.field_6011.method_12778(OWNER, owner.method_5628());
        Combat.tagSourceFrom(this, owner);
        this.field_6011.method_12778(KIND, kind);
        this.field_6011.method_12778(STAND_ID, standId);
        this.method_5808(owner.method_23317(), owner.method_23318(), owner.method_23321(), owner.method_36454(), 0);
        this.method_5847(owner.method_5791());
        this.method_5636(owner.method_36454());
        this.startPos = this.method_19538();
        // match the owner's size
        class_1324 ownScale = this.method_5996(class_5134.field_47760);
        class_1324 src = owner.method_5996(class_5134.field_47760);
        // Copies only the base value of the scale attribute, and skips the copy if either entity
        // lacks the attribute.
        if (ownScale != null && src != null) ownScale.method_6192(src.method_6194());
        if (kind == AFTERIMAGE) this.method_5875(true);
        return this;
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(KIND, DECOY);
        builder.method_56912(OWNER, -1);
        builder.method_56912(STAND_ID, "");
        builder.method_56912(LOOK, -1);
    }

    /** Wears the likeness of {@code look}; null sets the look to -2. */
    public SandFigureEntity wearLikeness(class_1297 look) {
        this.field_6011.method_12778(LOOK, look == null ? -2 : look.method_5628());
        return this;
    }

    public int lookId() {
        return this.field_6011.method_12789(LOOK);
    }

    /** Keeps the figure invisible through the effect-based visibility refresh if it already was. */
    @Override
    protected void method_6027() {
        // Invisibility is read before the refresh, because the super call may clear it.
        boolean hidden = this.method_5767();
        super.method_6027();
        if (hidden) this.method_5648(true);
    }

    /** Shows the worn player's name, the owner's for a decoy, otherwise the stand's name. */
    @Override
    protected class_2561 method_23315() {
        if (this.method_37908().method_8469(this.lookId()) instanceof class_1657 grown) return grown.method_5477();
        if (this.kind() == DECOY && this.owner() instanceof class_1657 body) return body.method_5477();
        // constructs other than the doppel carry their stand's name, except under the_fool
        if (this.kind() != DOPPEL) {
            String sid = this.standId();
            // An empty stand id skips the kit lookup and falls through to the default name.
            StandKit sk = (sid == null || sid.isEmpty()) ? null : Kits.get(sid);
            if (sk != null && !"the_fool".equals(sk.id)) {
                return class_2561.method_43470(sk.name);
            }
        }
        return super.method_23315();
    }

    public int kind() {
        return this.field_6011.method_12789(KIND);
    }

    @Override
    public int ownerId() {
        return this.field_6011.method_12789(OWNER);
    }

    @Override
    public int standOwnerId() {
        return this.ownerId();
    }

    public String standId() {
        return this.field_6011.method_12789(STAND_ID);
    }

    public class_1309 owner() {
        // The owner id is resolved on every call. Null means the id found nothing or found a
        // non-living entity, and tick treats that as an owner that is gone.
        class_1297 e = this.method_37908().method_8469(this.ownerId());
        return e instanceof class_1309 living ? living : null;
    }

    @Override
    public void method_5773() {
        // Construct logic runs only on the server. Clients only run the super tick.
        boolean server = !this.method_37908().field_9236;

        if (server) {
            class_1309 owner = this.owner();
            // dissolve once the owner is gone or life runs out
            if (owner == null || !owner.method_5805() || --this.life <= 0) {
                // This dissolve is quiet, with no burst. Because of short-circuiting, life is
                // counted down only while the owner is present and alive.
                this.dissolve(false);
            } else {
                switch (this.kind()) {
                    case DECOY -> {
                        // run straight along runVelocity
                        this.method_18800(this.runVelocity.field_1352, this.method_18798().field_1351, this.runVelocity.field_1350);
                        if (this.runVelocity.method_1027() > 1.0e-4) {
                            // The yaw comes from atan2(-x, z). For example, a runVelocity of
                            // (0,0,1) gives 0 degrees and (1,0,0) gives -90. The turn is skipped
                            // when the squared speed is below 1.0e-4, so a stopped decoy keeps its
                            // facing.
                            this.method_36456((float) Math.toDegrees(Math.atan2(-this.runVelocity.field_1352, this.runVelocity.field_1350)));
                        }
                        this.method_5847(this.method_36454());
                        // The decoy jumps when it is blocked sideways while on the ground, so it
                        // can climb a single step.
                        if (this.field_5976 && this.method_24828()) this.method_6043();
                    }
                    case DOPPEL -> this.doppelTick(owner);
                    case AFTERIMAGE -> this.method_18799(class_243.field_1353);
                }
                // Trailing dust is spawned on every third tick of age, but not by afterimages.
                if (this.field_6012 % 3 == 0 && this.method_37908() instanceof class_3218 sl && this.kind() != AFTERIMAGE
                        && !this.noSandDust) {
                    sl.method_14199(new class_2388(class_2398.field_11206, class_2246.field_10102.method_9564()),
                            this.method_23317(), this.method_23318() + 0.2, this.method_23321(), 1, 0.2, 0.1, 0.2, 0.0);
                }
            }
        }

        super.method_5773();
    }

    /**
     * Straight-line distance from startPos, including height.
     */
    private static final double LEASH = 15.0;

    private void doppelTick(class_1309 owner) {
        // Losing the target or leaving the leash ends the doppel only before its first strike.
        // After a strike, a null target makes it idle at the check below until its life or its
        // owner ends it.
        if (this.target == null || !this.target.method_5805() || this.startPos.method_1022(this.method_19538()) > LEASH) {
            // target lost or leash exceeded before any strike landed
            if (this.strikes == 0) {
                this.dissolve(false);
                return;
            }
        }
        if (this.strikes >= 2) {
            // short pause after the second strike, then dissolve
            if (this.field_6012 >= this.nextStrike + 6) this.dissolve(false);
            this.method_18800(0, this.method_18798().field_1351, 0);
            return;
        }
        if (this.target == null) return;

        class_243 to = this.target.method_19538().method_1020(this.method_19538());
        class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
        this.method_36456((float) Math.toDegrees(Math.atan2(-flat.field_1352, flat.field_1350)));
        this.method_5847(this.method_36454());
        this.method_5636(this.method_36454());

        // Only horizontal distance counts. Beyond 1.6 blocks the doppel moves 0.36 blocks per tick
        // toward the target. Within that distance it stops and strikes.
        if (flat.method_1033() > 1.6) {
            class_243 v = flat.method_1029().method_1021(0.36);
            this.method_18800(v.field_1352, this.method_18798().field_1351, v.field_1350);
            if (this.field_5976 && this.method_24828()) this.method_6043();
        } else {
            this.method_18800(0, this.method_18798().field_1351, 0);
            if (this.field_6012 >= this.nextStrike) {
                this.strikes++;
                // Keeps strikes at least 8 ticks apart.
                this.nextStrike = this.field_6012 + 8;
                this.method_23667(class_1268.field_5808, true);
                // The hit deals 2.5 damage, credited to the owner and routed through this figure.
                // The first strike uses a stun of 10 and push values of 0.6 and 0.0. The second
                // uses a stun of 22 and push values of 2.5 and 0.35.
                Hit hit = Hit.of(owner, this.target, 2.5f).via(this).stun(this.strikes == 1 ? 10 : 22)
                        .push(this.strikes == 1 ? 0.6 : 2.5, this.strikes == 1 ? 0.0 : 0.35).flags(1);
                hit.origin = this.method_19538();
                Combat.hit(hit);
                Combat.sound(this, class_3417.field_15221, 1f, 0.8f);
            }
        }
    }

    /** Dissolves the construct; a burst stuns and blinds those nearby, quiet otherwise. */
    public void dissolve(boolean burst) {
        if (this.spent) return;
        // Set before any effects, so a repeated call from tick or from damage does nothing.
        this.spent = true;
        // Effects need a server level. Removal at the end happens either way.
        if (this.method_37908() instanceof class_3218 sl) {
            if (!this.noSandDust) {
                sl.method_14199(new class_2388(class_2398.field_11217, class_2246.field_10102.method_9564()),
                        this.method_23317(), this.method_23318() + 0.8, this.method_23321(), burst ? 80 : 25, 0.4, 0.6, 0.4, 0.15);
                Combat.sound(this, class_3417.field_15074, 1f, burst ? 0.6f : 1f);
            }
            if (burst) {
                class_1309 owner = this.owner();
                // Each living entity the sphere query returns within 3 blocks takes 1 damage and a
                // 15-tick stun, then gets a 20-tick effect. The figure itself and other sand
                // figures are skipped.
                for (class_1309 e : Hitbox.sphere(sl, owner, this.method_19538(), 3.0)) {
                    if (e == this || e instanceof SandFigureEntity) continue;
                    Combat.hit(Hit.of(owner, e, 1f).via(this).stun(15).flags(16));
                    e.method_6092(new class_1293(class_1294.field_5919, 20, 0));
                }
                // After a burst, one status effect is removed from the owner.
                if (owner != null) owner.method_6016(class_1294.field_5905);
            }
        }
        this.method_31472();
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Returns false on every path, so the figure never loses health. A hit only decides
        // whether it dissolves.
        if (this.method_37908().field_9236 || this.spent) return false;
        // the owner's own strikes pass through
        class_1297 by = source.method_5529();
        if (by != null && by.method_5628() == this.ownerId()) return false;
        // when set, onStruck decides whether the hit dissolves the figure
        if (this.onStruck != null) {
            // The predicate receives the attacker, which is null when the damage source has no
            // attacker.
            if (this.onStruck.test(by)) this.dissolve(false);
            return false;
        }
        switch (this.kind()) {
            // Only a decoy bursts when hit. Other kinds dissolve quietly.
            case DECOY -> this.dissolve(true);
            case DOPPEL, AFTERIMAGE -> this.dissolve(false);
            default -> this.method_31472();
        }
        return false;
    }

    @Override public boolean method_5810() {
        return false;
    }
    @Override public boolean method_5863() {
        // The figure can be hit until it is removed.
        return !this.method_31481();
    }
    @Override protected void method_6087(class_1297 entity) {
    }
    @Override public boolean method_5747(float distance, float multiplier, class_1282 source) {
        return false;
    }
    @Override public Iterable<class_1799> method_5661() {
        return NO_ARMOR;
    }
    @Override public class_1799 method_6118(class_1304 slot) {
        return class_1799.field_8037;
    }
    @Override public void method_5673(class_1304 slot, class_1799 stack) {
    }
    @Override public class_1306 method_6068() {
        return class_1306.field_6183;
    }
    @Override public boolean method_31746() {
        return false;
    }
    @Override public void method_5652(class_2487 tag) {
    }
    @Override public void method_5749(class_2487 tag) {
    }

    /** @return true if {@code entity} is a construct summoned by {@code owner}. */
    public static boolean isOwnedBy(class_1297 entity, class_1309 owner) {
        // Returns false for removed figures. owner must not be null, because its id is read
        // directly.
        return entity instanceof SandFigureEntity sf && sf.ownerId() == owner.method_5628() && !sf.method_31481();
    }
}
