/*
 * Tracks a per-entity Age value from 0 to 100 and turns it into frailty, slowness, stamina drain
 * and damage. The kit's moves either create or grow a Mist cloud stored in the shared State, or
 * add Age directly. Each game tick, tick() regenerates the resource, warns and expires the cloud,
 * ages everyone inside it weighted by warmth(), ages the user more slowly, then decays and applies
 * effects for every tracked entity. onOutgoing and onIncoming read the same Age map to scale hits,
 * and chilled() both blocks aging and speeds its decay. The NPC playbook reads that State to
 * decide when to vent, breathe, wither or fill the area.
 */
package com.beltania.kits.part5;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

/** The Grateful Dead - vents aging gas; everyone who stays inside grows older, slower and frailer, while cold reverses it. The user ages in the gas too, only more slowly. */
public class TheGratefulDead extends StandKit {
    /**
     * Three particle options shared by the moves: MIST for the cloud and the dash trail, MIST_DARK
     * for every third cloud particle and for the breath, grab and windup puffs, and EYE for the
     * occasional glint near the cloud's edge.
     */
    static final net.minecraft.class_2390 MIST = new net.minecraft.class_2390(
            new org.joml.Vector3f(0.55f, 0.5f, 0.62f), 1.6f);
    static final net.minecraft.class_2390 MIST_DARK = new net.minecraft.class_2390(
            new org.joml.Vector3f(0.36f, 0.3f, 0.42f), 1.2f);
    static final net.minecraft.class_2390 EYE = new net.minecraft.class_2390(
            new org.joml.Vector3f(0.95f, 0.82f, 0.3f), 0.6f);
    /**
     * Id of the movement-speed modifier; tick() sets it from Age each tick and clearAge() sets it
     * back to 0 under the same id.
     */
    static final net.minecraft.class_2960 AGE_SPEED = com.beltania.BeltaNia.id("gd_age_speed");

    /**
     * A vented cloud starts at radius MIST_MIN and reaches MIST_MAX; ULT_R is the ultimate's cloud
     * radius and also bounds the NPC's ultimate range (ULT_R - 5 = 9).
     */
    static final double MIST_MIN = 3, MIST_MAX = 8, ULT_R = 14;
    /**
     * MIST_LIFE is how long a cloud lingers after its last vent tick; VENT_MAX is the vent tick at
     * which the radius is full and venting stops, e.g. tick 6 gives radius 3 + 5 * 0.5 = 5.5.
     */
    static final int MIST_LIFE = 160, VENT_MAX = 12;
    /**
     * Wither deals Age / WITHER_PER capped at WITHER_CAP: Age 40 gives 4 damage, Age 80 gives 8,
     * cut to 5.
     */
    static final float VENT_COST = 3f, WITHER_PER = 10f, WITHER_CAP = 5f;
    static final int GRAB_AGE = 35;
    /**
     * BASE_RATE is Age per tick at warmth 1 in a normal cloud, 0.15 * 20 = 3 Age per second;
     * SELF_AGE scales the user's own rate; expiry withering deals Age / WITHER_DIV capped at
     * WITHER_MAX, so Age 45 gives 3 and Age 90 gives 6, cut to 4.
     */
    static final float BASE_RATE = 0.15f, SELF_AGE = 0.2f, FRAILTY = 0.5f, WITHER_DIV = 15f, WITHER_MAX = 4f;
    static final String K_AGE = "gd_age", K_CALL = "gd_call", K_RES = "gd_res", K_SELF = "gd_self";

    /**
     * One cloud. Its center is fixed when it is created, until is the absolute tick it expires,
     * and a mult above 1 marks the ultimate's great cloud, which multiplies aging, blocks
     * re-venting and withers on expiry.
     */
    static final class Mist {
        net.minecraft.class_243 center; double radius; int until; float mult = 1f;
    }

    /**
     * Per-runtime state created by newState(). selfAge is the user's own Age, selfShown records
     * whether the self tag is up so it is cleared once, and touchUntil is the tick until which
     * Hand of Age can glance a hit.
     */
    static final class State {
        Mist mist;
        /**
         * Age per aged entity, kept within 0..100 by addAge; tick() drops entries that fail its
         * checks or decay to almost nothing, and onRemove clears it.
         */
        final java.util.Map<net.minecraft.class_1309, Float> age = new java.util.HashMap<>();
        float selfAge;
        boolean selfShown;
        int touchUntil;
    }

    public TheGratefulDead() {
        super("the_grateful_dead", "The Grateful Dead");
        this.rig = RigFamily.BEAST;
        grounded = false;
        modelScale = 1.15f;
        palette = new int[] { 0x5E4A6E, 0x2A2030, 0xE0B84A, 0xC8B8D8 };
        // === RESOURCE: MIST ===
        resourceName = "Mist";
        resourceColor = 0xFFB59CC9;
        // The numbers here match the code: tick() adds 0.05 per tick (1 per second), addAge
        // refunds 0.25 per point gained, and onOutgoing and onIncoming scale by half of Age as a
        // fraction.
        resourceHow = "Age makes a body frail: your blows on them deal up to 50% more and theirs on you up to 50% less (at 100 Age). "
                + "Mist refills slowly (+1/s) and from aging people: +0.25 for every point of Age you put on anyone. "
                + "Venting spends 3 per tick held, Concentrated Breath 25, The Grateful Dead 60.";
        role = "Aging-gas area denial / attrition";
        canonStats = "BEBAEC";
        user = "Prosciutto";
        part = 5;
        plan = "Fill the area with aging gas so everyone fighting inside it slows, tires and withers - "
                + "warm, busy bodies age fastest - then grab whoever got old, while cold is their only cure.";

        // === JAB: Withered Swipe ===
        set(Slot.JAB, new ChainJab("Withered Swipe", 3, 5,
                Strike.of(2f).reach(2.8).stun(6).push(0.4).sound(net.minecraft.class_3417.field_15196, 1.4f),
                Strike.of(2.5f).reach(2.8).stun(9).push(0.8).sound(net.minecraft.class_3417.field_15196, 1.0f))
                .info("2 swipes, 2.8 blocks: 2.0 + 2.5 dmg, +5 Age each"));

        // === HEAVY: Direct Contact ===
        set(Slot.HEAVY, new DirectContact());

        // === SIGNATURE (hold): Aging Mist ===
        set(Slot.SIGNATURE, new AgingMist());

        // === SPECIAL 1: Concentrated Breath ===
        set(Slot.SPECIAL_1, new ConcentratedBreath());

        // === SPECIAL 2: Wither ===
        set(Slot.SPECIAL_2, new Wither());

        // === DEFENSIVE: Hand of Age ===
        set(Slot.DEFENSIVE, new HandOfAge());

        // === MOBILITY: Haze Step ===
        set(Slot.MOBILITY, new HazeStep());

        // === ULTIMATE: The Grateful Dead ===
        set(Slot.ULTIMATE, new WholeTrain());
    }

    @Override public Object newState() { return new State(); }
    /**
     * Starting at 60 means the ultimate's 60 cost can be paid at once.
     */
    @Override public float startResource() { return 60; }

    /** Cold: wet or freezing, or standing on or in cold blocks. */
    static boolean chilled(net.minecraft.class_1309 e) {
        // Any of these entity checks counts as cold straight away; otherwise the block 0.2 below
        // the entity's position and the block at its feet are probed against the listed tag and
        // blocks.
        if (e.method_5799() || e.field_27857 || e.field_28628 || e.method_32312() > 0) return true;
        var below = net.minecraft.class_2338.method_49637(e.method_23317(),
                e.method_23318() - 0.2, e.method_23321());
        var bs = e.method_37908().method_8320(below);
        var feet = e.method_37908().method_8320(e.method_24515());
        return bs.method_26164(net.minecraft.class_3481.field_15467)
                || bs.method_27852(net.minecraft.class_2246.field_10491)
                || bs.method_27852(net.minecraft.class_2246.field_27879)
                || feet.method_27852(net.minecraft.class_2246.field_10477)
                || feet.method_27852(net.minecraft.class_2246.field_27879);
    }

    /** Warmth multiplier for aging: <= 0 means the gas cannot touch them at all. */
    static float warmth(net.minecraft.class_1309 e, int now) {
        // Cold returns -1, and every caller ages only when the result is above 0, so a chilled
        // body is never aged by the cloud.
        if (chilled(e)) return -1f;
        float w = 1f;
        var s = Status.peek(e);
        // Heat from the entity's own checks or from its Status (positive heat, or a burn still
        // running) doubles the rate.
        if (e.method_5809() || e.method_5771() || (s != null && (s.heat > 0 || now < s.burnUntil))) w *= 2f;
        // The entity's own runtime, null when it has none; its hit and move data are used only
        // when present.
        var other = BatchDUtil.runtime(e);
        boolean straining = e.method_5624()
                || (other != null && now - other.lastHitDealt < 20)
                || (s != null && now - s.lastHitTick < 10);
        // Straining (a hit dealt in the last 20 ticks, a hit taken in the last 10, or the entity
        // check) multiplies by 1.5; only when not straining can stillness reduce it. A burning
        // fighter reaches 1 * 2 * 1.5 = 3, which is 0.45 Age per tick in a normal cloud.
        if (straining) {
            w *= 1.5f;
        } else {
            // Prefers the runtime's move vector over raw velocity; a squared length under 1e-4
            // counts as standing still and gives 0.6.
            net.minecraft.class_243 mv = other != null && other.moveVec != null ? other.moveVec : e.method_18798();
            if (e.method_5715() || mv.method_37268() < 1.0E-4) w *= 0.6f;
        }
        if (e.method_5721()) w *= 0.5f;
        return w;
    }

    /**
     * Returns 0 once the cloud's time has passed, even before tick() clears the field.
     */
    public static double mistRadius(StandRuntime rt) {
        var st = (State) rt.st();
        return st.mist != null && rt.now() < st.mist.until ? st.mist.radius : 0;
    }

    /**
     * Entities never aged read as 0 rather than null.
     */
    public static float ageOf(StandRuntime rt, net.minecraft.class_1309 e) {
        var v = ((State) rt.st()).age.get(e);
        return v == null ? 0 : v;
    }

    static void addAge(StandRuntime rt, net.minecraft.class_1309 e, float amt) {
        // The user, sand figures, null and entities failing method_5805 never gain Age.
        if (e == null || e == rt.p || !e.method_5805() || e instanceof SandFigureEntity) return;
        var st = (State) rt.st();
        float before = ageOf(rt, e);
        // Clamped to 0..100, and only a real rise refunds Mist: Age 90 plus 20 stores 100 and
        // refunds 10 * 0.25 = 2.5, while negative amounts refund nothing.
        float after = Math.max(0, Math.min(100, before + amt));
        st.age.put(e, after);
        if (after > before) rt.addResource((after - before) * 0.25f);
    }

    static void label(net.minecraft.class_1309 e, float age, boolean cold) {
        // The frailty shown is half of Age, e.g. Age 40 gives "FRAIL +20%". Cold overrides the
        // colour and text, 60 and up reads as withering, and below 10 has no suffix.
        int a = Math.round(age);
        int frail = Math.round(50 * age / 100f);
        int color = cold ? 0xFF7CC8FF
                : a >= 60 ? 0xFFFF5A5A
                : a >= 30 ? 0xFFFFC94A
                : 0xFFC79CFF;
        Tags.show(e, "gd_age", "AGE " + a
                + (cold ? " - COLD: REVERSING" : a >= 60 ? " - WITHERING"
                : a >= 10 ? " - FRAIL +" + frail + "%" : ""), color, 15);
    }

    static void clearAge(net.minecraft.class_1309 e) {
        // Sets the speed modifier to 0 and removes the tag; called whenever an entity leaves the
        // Age map.
        BatchDUtil.modifier(e, net.minecraft.class_5134.field_23719, AGE_SPEED, 0);
        Tags.clear(e, "gd_age");
    }

    /**
     * A vertical cylinder: a horizontal circle of the cloud's radius and a height band of under 5
     * blocks either way. Callers query a sphere of radius + 0.5 first and then filter with this.
     */
    static boolean inMist(State st, net.minecraft.class_243 p) {
        if (st.mist == null) return false;
        double dx = p.field_1352 - st.mist.center.field_1352;
        double dz = p.field_1350 - st.mist.center.field_1350;
        return dx * dx + dz * dz <= st.mist.radius * st.mist.radius
                && Math.abs(p.field_1351 - st.mist.center.field_1351) < 5;
    }

    static void mistFx(StandRuntime rt, Mist m) {
        var level = rt.level();
        var rnd = level.field_9229;
        // Particle count grows with radius and is capped at 40: radius 3 gives 12, 8 gives 32, 14
        // gives 40.
        int n = (int) Math.min(40, m.radius * 4);
        var me = rt.p.method_19538();
        for (int i = 0; i < n; i++) {
            double a = rnd.method_43058() * Math.PI * 2;
            // Taking the square root of the random value spreads points evenly over the disc's
            // area instead of bunching them at the center.
            double r = Math.sqrt(rnd.method_43058()) * m.radius;
            double x = m.center.field_1352 + Math.cos(a) * r;
            double z = m.center.field_1350 + Math.sin(a) * r;
            // Skips points within about 1.26 blocks horizontally of the user (squared distance
            // 1.6), keeping the user's own view clear.
            if ((x - me.field_1352) * (x - me.field_1352) + (z - me.field_1350) * (z - me.field_1350) < 1.6) continue;
            double y = m.center.field_1351 + 0.1 + rnd.method_43058() * 1.1;
            level.method_14199(i % 3 == 0 ? MIST_DARK : MIST, x, y, z, 1, 0.1, 0.05, 0.1, 0.002);
        }
        // Every 10 ticks one glint appears in the outer half of the radius.
        if (rt.now() % 10 == 0) {
            double a = rnd.method_43058() * Math.PI * 2;
            double r = m.radius * (0.5 + rnd.method_43058() * 0.5);
            level.method_14199(EYE, m.center.field_1352 + Math.cos(a) * r, m.center.field_1351 + 0.6,
                    m.center.field_1350 + Math.sin(a) * r, 2, 0.05, 0.05, 0.05, 0.0);
        }
    }

    /** Bit 0: a mist cloud is out. */
    @Override public int hudFlags(StandRuntime rt) {
        // AgingMist.label reads this bit to rename the move "Vent Again" while a cloud is stored.
        return ((State) rt.st()).mist != null ? 1 : 0;
    }
    /** Your own Age. */
    @Override public int extra(StandRuntime rt) { return Math.round(((State) rt.st()).selfAge); }

    /** Age makes the user sluggish: up to -25% speed. */
    @Override public float speedMult(StandRuntime rt) {
        // selfAge 100 gives 0.75, and 40 gives 0.9.
        return 1f - 0.25f * ((State) rt.st()).selfAge / 100f;
    }

    @Override public void onDealtHit(StandRuntime rt, Hit h) {
        // Hits carrying bit 4096 or 64 add nothing here; that covers the periodic age damage and
        // the expiry wither.
        if (h.has(4096) || h.has(64)) return;
        // Only chain-jab hits add Age here; the other moves add theirs in their own ticks.
        if (rt.actionSlot == Slot.JAB && rt.action instanceof ChainJab) addAge(rt, h.target, 5f);
    }

    @Override public boolean onIncoming(StandRuntime rt, Hit h) {
        var st = (State) rt.st();
        // Aged attackers are frail: their blows on you land softer.
        if (h.attacker != null && h.attacker != rt.p && !h.has(4096)) {
            float a = ageOf(rt, h.attacker);
            if (a > 0) h.damage *= 1f - ( 0.5f * a / 100f);
        }
        // Hand of Age: the next incoming blow in the window is glanced
        var act = rt.action;
        // Needs both the Hand of Age action and an open window, and skips hits with bits 32, 64 or
        // 4096.
        if (act instanceof HandOfAge && rt.now() < st.touchUntil
                && !h.has(32) && !h.has(64) && !h.has(4096)) {
            // Closing the window and setting the flag means only the first qualifying hit is
            // glanced; HandOfAge.tick then ends the move and skips the whiff recovery.
            st.touchUntil = 0;
            ActionData.of(rt).flag = true;
            // This halving stacks with frailty: an Age 60 attacker lands 0.7 * 0.5 = 0.35 of the
            // damage.
            h.damage *= 0.5f;
            h.stun = Math.min(h.stun, 6);
            var a = h.attacker;
            // Only an attacker within 4.5 blocks gains the 20 Age.
            if (a != null && a != rt.p && a.method_5739(rt.p) < 4.5) {
                addAge(rt, a, 20f);
                Tags.show(a, "gd_res", "AGED BY ITS TOUCH", 0xFFC79CFF, 20);
                rt.level().method_14199(MIST_DARK, a.method_23317(), a.method_23318() + 1.0,
                        a.method_23321(), 15, 0.3, 0.5, 0.3, 0.01);
            }
            rt.sound(net.minecraft.class_3417.field_14680, 1.2f, 0.6f);
        }
        return false;
    }

    @Override public void tick(StandRuntime rt) {
        var st = (State) rt.st();
        int now = rt.now();
        // 0.05 per tick is the passive 1 Mist per second.
        rt.addResource(0.05f);

        var m = st.mist;
        // the great cloud warns the aged inside it before it lifts
        if (m != null && m.mult > 1 && now < m.until && m.until - now <= 40 && now % 10 == 0) {
            for (var e : Hitbox.sphere(rt.level(), rt.p, m.center, m.radius + 0.5)) {
                if (inMist(st, e.method_19538()) && ageOf(rt, e) >= 20)
                    Tags.show(e, "gd_call",
                            "THE GAS TAKES YOU " + BatchDUtil.secs(m.until - now) + ": GET OUT OR GET COLD",
                            0xFFFF5A5A, 12);
            }
        }
        // expiry
        if (m != null && now >= m.until) {
            // Expiry runs before aging, so on the last tick the great cloud withers first and then
            // no longer ages anyone.
            if (m.mult > 1) witherAll(rt, st, m);  // the great cloud withers whoever is left in it
            st.mist = null;
            m = null;
        }

        if (m != null) {
            if (now % 2 == 0) mistFx(rt, m);
            // Each entity in the cylinder gains BASE_RATE * warmth * mult per tick, e.g. 0.15 * 1
            // * 2.5 = 0.375 in the great cloud, which is 7.5 Age per second.
            for (var e : Hitbox.sphere(rt.level(), rt.p, m.center, m.radius + 0.5)) {
                if (e instanceof SandFigureEntity || !inMist(st, e.method_19538())) continue;
                float w = warmth(e, now);
                if (w > 0) addAge(rt, e, BASE_RATE * w * m.mult);
            }
        }

        // yourself: your own gas ages you at a fraction of the rate
        boolean meIn = m != null && inMist(st, rt.p.method_19538());
        // Warmth is computed even outside the cloud because its sign sets the decay rate below.
        float myW = warmth(rt.p, now);
        // In a normal cloud at warmth 1 the user gains 0.15 * 0.2 = 0.03 per tick (0.6 per
        // second); outside, or when cold, self Age falls by 0.1 per tick, or 0.3 when cold.
        if (meIn && myW > 0) st.selfAge = Math.min(100, st.selfAge + BASE_RATE * SELF_AGE * myW * (m.mult));
        else st.selfAge = Math.max(0, st.selfAge - (myW < 0 ? 0.3f : 0.1f));
        // The tag is refreshed every 10 ticks with a 15-tick duration so it never lapses, and it
        // is cleared once when Age falls to 1 or below.
        if (st.selfAge > 1 && now % 10 == 0) {
            Tags.show(rt.p, "gd_self",
                    "YOUR AGE " + Math.round(st.selfAge) + (myW < 0 ? " - COLD" : ""),
                    myW < 0 ? 0xFF7CC8FF : 0xFFC79CFF, 15);
            st.selfShown = true;
        } else if (st.selfAge <= 1 && st.selfShown) { Tags.clear(rt.p, "gd_self"); st.selfShown = false; }

        // tend everyone already old
        for (var e : new java.util.ArrayList<>(st.age.keySet())) {
            Float v = st.age.get(e);
            if (v == null) continue;
            // Entities that fail these checks or sit in another world are dropped and have their
            // modifier reset, so stale bodies do not stay in the map.
            if (!e.method_5805() || e.method_31481() || e.method_37908() != rt.p.method_37908()) {
                clearAge(e);
                st.age.remove(e);
                continue;
            }
            float age = v;
            boolean cold = chilled(e);
            boolean inside = m != null && inMist(st, e.method_19538());
            // Cold removes 0.3 per tick even inside the cloud; a warm body outside loses 0.3 per
            // tick above 60 and 0.1 below; a warm body inside keeps its value here because the
            // aging loop has already added to it.
            if (cold) age = Math.max(0, age - 0.3f);
            else if (!inside) age = Math.max(0, age - (age > 60 ? 0.3f : 0.1f));
            // The 0.01 floor removes float leftovers from repeated subtraction.
            if (age <= 0.01f) {
                clearAge(e);
                st.age.remove(e);
                continue;
            }
            st.age.put(e, age);
            // The speed modifier scales with Age, reaching -0.35 at Age 100.
            BatchDUtil.modifier(e, net.minecraft.class_5134.field_23719, AGE_SPEED, -0.35 * age / 100.0);
            // age drains the target's stamina
            var ors = BatchDUtil.runtime(e);
            // Stamina drain per tick is 0.004 * Age, so Age 50 costs 0.2 per tick, floored at 0.
            if (ors != null) ors.stamina = Math.max(0, ors.stamina - 0.004f * age);
            if (age >= 60 && now % 20 == 0) {
                // At Age 60 and above, a 0.5 damage hit lands every 20 ticks; flags 4240 include
                // bit 4096, so onOutgoing does not amplify it and onDealtHit does not add jab Age.
                var ex = Hit.of(rt.p, e, 0.5f).flags(4240);
                ex.origin = e.method_19538();
                Combat.hit(ex);
            }
            if (now % 10 == 0) {
                label(e, age, cold);
                // From Age 30 up, the label refresh also shows particles at head height.
                if (age >= 30) rt.level().method_14199(net.minecraft.class_2398.field_23956,
                        e.method_23317(), e.method_23318() + 1.6, e.method_23321(), 3, 0.25, 0.2, 0.25, 0);
            }
        }
    }

    /** The gas lifts: everyone still in it with 20+ Age withers, unless cold. */
    static void witherAll(StandRuntime rt, State st, Mist m) {
        // Clears the warning for everyone in the sphere, then withers only those inside the
        // cylinder with at least 20 Age who are not cold; Age is not lowered afterwards.
        for (var e : Hitbox.sphere(rt.level(), rt.p, m.center, m.radius + 0.5)) {
            Tags.clear(e, "gd_call");
            float age = ageOf(rt, e);
            if (age < 20 || !inMist(st, e.method_19538())) continue;
            if (chilled(e)) {
                Tags.show(e, "gd_res", "COLD - IT DIDN'T TAKE", 0xFF7CC8FF, 20);
                continue;
            }
            var h = Hit.of(rt.p, e, Math.min(WITHER_MAX, age / WITHER_DIV))
                    .stun(10).flags(80).slot(Slot.ULTIMATE);
            h.origin = e.method_19538();
            if (Combat.hit(h)) {
                Tags.show(e, "gd_res", "WITHERED", 0xFFFF5A5A, 20);
                rt.level().method_14199(net.minecraft.class_2398.field_23956, e.method_23317(),
                        e.method_23318() + 1.0, e.method_23321(), 30, 0.3, 0.6, 0.3, 0.03);
                rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_14905, 0.8f, 0.4f);
            }
        }
    }

    @Override public boolean onOutgoing(StandRuntime rt, Hit h) {
        if (h.target == null || h.has(4096) || h.has(64)) return false;
        float a = ageOf(rt, h.target);
        if (a > 0) h.damage *= 1f + ( 0.5f * a / 100f);
        return false;
    }

    /**
     * Drops only the cloud; the Age map and self Age are kept.
     */
    @Override public void onDesummon(StandRuntime rt) { ((State) rt.st()).mist = null; }

    /**
     * Full reset: every tracked entity loses its speed modifier and tag before the map is cleared,
     * and the user's own tags go too.
     */
    @Override public void onRemove(StandRuntime rt) {
        var st = (State) rt.st();
        for (var e : st.age.keySet()) clearAge(e);
        st.age.clear();
        st.mist = null;
        st.selfAge = 0;
        Tags.clear(rt.p, "gd_self");
        Tags.clear(rt.p, "gd_res");
    }

    // =================================================================
    // === MOVE: Direct Contact ===
    // =================================================================
    static final class DirectContact extends Move {
        DirectContact() {
            // Stamina 10; the hit lands on tick 8 and the move runs until tick 15.
            super("Direct Contact", 100);
            stamina = 10;
            info = "8-tick windup grab, 2.8 blocks (goes through guard): 2 dmg + 12 stun and +35 Age at once. "
                    + "Cold targets only take +8. Whiff = 14 ticks recovery. When: Grab someone guarding (it goes through guard)";
        }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(8);
            rt.sound(net.minecraft.class_3417.field_14680, 1.2f, 0.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // During the windup, every other tick puts a puff 1.6 blocks ahead of the user, 0.9
            // up.
            if (t < 8 && t % 2 == 0) {
                var hand = rt.p.method_19538()
                        .method_1019(rt.flatLook().method_1021(1.6)).method_1031(0, 0.9, 0);
                rt.level().method_14199(MIST_DARK, hand.field_1352, hand.field_1351, hand.field_1350,
                        3, 0.2, 0.2, 0.2, 0);
            }
            if (t == 8) {
                rt.anim(17);
                boolean landed = false;
                // A capsule 2.8 long and 0.8 wide along the look direction; every target it hits
                // is graded on its own, with Age added only when Combat.hit reports the hit
                // landed.
                for (var e : Hitbox.capsule(rt.level(), rt.p, rt.origin(), rt.look(), 2.8, 0.8)) {
                    var h = Hit.of(rt.p, e, 2f).stun(12).push(0.3)
                            .flags(33);
                    if (Combat.hit(h)) {
                        landed = true;
                        boolean cold = chilled(e);
                        // Cold targets get 8 instead of GRAB_AGE (35). Since this is the HEAVY
                        // slot, onDealtHit adds nothing more.
                        addAge(rt, e, cold ? 8f : GRAB_AGE);
                        Tags.show(e, "gd_res", cold ? "GRABBED - COLD SAVED YOU" : "AGED BY ITS GRIP",
                                cold ? 0xFF7CC8FF : 0xFFFF5A5A, 20);
                        rt.level().method_14199(net.minecraft.class_2398.field_23956,
                                e.method_23317(), e.method_23318() + 1.0, e.method_23321(),
                                20, 0.3, 0.5, 0.3, 0.02);
                        rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_14905, 0.6f, 0.6f);
                    }
                }
                // 14 ticks of recovery only when nothing was hit.
                if (!landed) rt.recover(14);
            }
            return t < 16;
        }
    }

    // =================================================================
    // === MOVE: Aging Mist ===
    // =================================================================
    static final class AgingMist extends Move {
        AgingMist() {
            super("Aging Mist", 160);
            input = "hold";
            info = "Hold: vent the aging gas around you, 3 blocks growing to 8 over 0.6 s (3 Mist per tick). "
                    + "It hangs there for 8 s. Everyone in it ages (~3 Age/s; x1.5 if sprinting or fighting, "
                    + "x2 if burning, x0.6 if still; cold reverses it). You age at 20%. When: Vent it before they reach you";
        }
        @Override public boolean canStart(StandRuntime rt) {
            // Needs two ticks' worth (6 Mist) to start, while each tick only checks for one.
            if (rt.resource < VENT_COST * 2) { rt.deny("Not enough Mist"); return false; }
            var st = (State) rt.st();
            // Blocked while the great cloud lasts, because start() would replace the stored cloud
            // with a small one.
            if (st.mist != null && st.mist.mult > 1 && rt.now() < st.mist.until) {
                rt.deny("The great cloud is still out");
                return false;
            }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            var st = (State) rt.st();
            var m = new Mist();
            // The center is fixed here, so moving while venting does not move the cloud; any
            // earlier normal cloud is replaced.
            m.center = rt.p.method_19538();
            m.radius = MIST_MIN;
            m.until = rt.now() + MIST_LIFE;
            st.mist = m;
            rt.anim(7);
            rt.sound(net.minecraft.class_3417.field_15102, 1.0f, 0.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var st = (State) rt.st();
            var m = st.mist;
            // Ends when the cloud is gone, e.g. after desummoning or expiry.
            if (m == null) return false;
            // After the first 2 ticks, releasing the key stops venting; the ticks before that run
            // even on a tap.
            if (t > 2 && !rt.isHeld(rt.actionSlot.key)) return false;
            if (t > VENT_MAX || rt.resource < VENT_COST) return false;
            // Each vent tick costs 3 Mist and also pushes expiry to 160 ticks after the latest
            // vent.
            rt.spendResource(VENT_COST);
            // The radius grows linearly to full at tick 12: tick 3 gives 4.25 and tick 12 gives 8.
            m.radius = MIST_MIN + (MIST_MAX - MIST_MIN) * Math.min(1.0, t / (double) VENT_MAX);
            m.until = rt.now() + MIST_LIFE;
            if (t % 6 == 0) rt.sound(net.minecraft.class_3417.field_15102, 0.6f, 0.4f);
            return true;
        }
        @Override public String label(int f) { return (f & 1) != 0 ? "Vent Again" : name; }
    }

    // =================================================================
    // === MOVE: Concentrated Breath ===
    // =================================================================
    static final class ConcentratedBreath extends Move {
        ConcentratedBreath() {
            super("Concentrated Breath", 100);
            resourceCost = 25;
            stamina = 6;
            info = "25 Mist, 6-tick windup: a thick cone of gas 6 blocks ahead (40 degrees): +18 Age to everyone "
                    + "in it (+6 if cold), 1 dmg through guard, 4 stun. When: Use it on someone at the edge of your mist";
        }
        @Override public boolean canStart(StandRuntime rt) {
            // Checked again at the windup's end, when the 25 is actually spent.
            if (rt.resource < 25) { rt.deny("Needs 25 Mist"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(6);
            rt.sound(net.minecraft.class_3417.field_14680, 1.0f, 0.4f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                // If Mist fell below 25 during the windup, the breath ends without firing.
                if (!rt.spendResource(25)) return false;
                var dir = rt.flatLook();
                var eye = rt.p.method_19538().method_1031(0, 0.9, 0);
                // Eleven particle points from 1 to 6 blocks ahead, spreading wider with distance
                // to draw the cone.
                for (int i = 2; i <= 12; i++) {
                    double dist = i * 0.5;
                    var pt = eye.method_1019(dir.method_1021(dist));
                    rt.level().method_14199(MIST_DARK, pt.field_1352, pt.field_1351, pt.field_1350,
                            4, dist * 0.2, 0.25, dist * 0.2, 0.01);
                }
                rt.sound(net.minecraft.class_3417.field_15102, 1.2f, 0.6f);
                for (var e : Hitbox.arc(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 1, 0),
                        rt.look(), 6.0, 40)) {
                    // Flags 16 carry neither bit 64 nor 4096, so onOutgoing still scales this by
                    // the target's Age; the Age is added only when the hit lands, 18, or 6 if
                    // cold.
                    var h = Hit.of(rt.p, e, 1f).stun(4).flags(16);
                    if (Combat.hit(h)) addAge(rt, e, chilled(e) ? 6f : 18f);
                }
            }
            // The move runs until tick 9 after firing on tick 6.
            return t < 10;
        }
    }

    // =================================================================
    // === MOVE: Wither ===
    // =================================================================
    static final class Wither extends Move {
        static final int WINDUP = 8;
        Wither() {
            super("Wither", 120);
            stamina = 6;
            info = "Needs a foe in front (10 blocks) with 20+ Age: 8-tick telegraph they see, then Age/10 dmg "
                    + "(up to 5) through guard and their Age is halved. Cold at that moment saves them. No aged foe: short cooldown. When: Use it on someone with 20+ Age";
        }
        @Override public boolean start(StandRuntime rt) {
            // Resets the shared action data so a stale target from an earlier move cannot be read.
            var d = ActionData.reset(rt);
            net.minecraft.class_1309 best = null;
            float bestAge = 0;
            // Chooses the oldest entity within 10 blocks that has at least 20 Age, lies within 35
            // degrees of the look direction (dot product at least cos 35 ≈ 0.82, measured eye to
            // eye) and is in line of sight.
            for (var e : Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 10)) {
                float a = ageOf(rt, e);
                if (a < 20) continue;
                var toE = e.method_33571().method_1020(rt.p.method_33571());
                if (toE.method_1029().method_1026(rt.look()) < Math.cos(Math.toRadians(35))) continue;
                if (!Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) continue;
                if (a > bestAge) { bestAge = a; best = e; }
            }
            rt.anim(11);
            // With no target, the move puts SPECIAL_2 on a 20-tick cooldown and 8 ticks of
            // recovery instead of starting.
            if (best == null) {
                rt.deny("Nobody in front is old enough (20 Age)");
                rt.setCooldown(Slot.SPECIAL_2, 20);
                rt.recover(8);
                return false;
            }
            d.target = best;
            rt.windup(WINDUP);
            rt.sound(net.minecraft.class_3417.field_15168, 0.8f, 0.5f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            var e = d.target;
            if (e == null || !e.method_5805()) return false;
            if (t < WINDUP) {
                // The warning is refreshed every 3 ticks with a 6-tick duration, so it stays up
                // for the whole 8-tick windup.
                if (t % 3 == 1) Tags.show(e, "gd_call", "WITHERING " + BatchDUtil.secs(WINDUP - t) + ": GET COLD", 0xFFFF5A5A, 6);
                if (t % 2 == 0) rt.level().method_14199(net.minecraft.class_2398.field_23956, e.method_23317(),
                        e.method_23318() + 1.2, e.method_23321(), 6, 0.3, 0.5, 0.3, 0.01);
                return true;
            }
            if (t == WINDUP) {
                Tags.clear(e, "gd_call");
                var st = (State) rt.st();
                float age = ageOf(rt, e);
                // Age and cold are read again at release, so getting cold during the windup voids
                // the blow.
                if (chilled(e)) {
                    Tags.show(e, "gd_res", "COLD - IT DIDN'T TAKE", 0xFF7CC8FF, 20);
                    return false;
                }
                // Age may have decayed, or the entry may have been dropped, since the 20 Age check
                // at start; such targets get the same message.
                if (age < 1) {
                    Tags.show(e, "gd_res", "COLD - IT DIDN'T TAKE", 0xFF7CC8FF, 20);
                    return false;
                }
                // Age 36 gives min(5, 3.6) = 3.6 damage.
                var h = Hit.of(rt.p, e, Math.min(WITHER_CAP, age / WITHER_PER)).stun(8).flags(16);
                h.origin = e.method_19538();
                if (Combat.hit(h)) {
                    // Halves Age by writing the map directly, which bypasses addAge, so there is
                    // no Mist refund.
                    st.age.put(e, age * 0.5f);
                    Tags.show(e, "gd_res", "WITHERED", 0xFFFF5A5A, 20);
                    rt.level().method_14199(net.minecraft.class_2398.field_23956, e.method_23317(),
                            e.method_23318() + 1.0, e.method_23321(), 30, 0.3, 0.6, 0.3, 0.03);
                    rt.soundAt(e.method_19538(), net.minecraft.class_3417.field_14905, 0.8f, 0.4f);
                }
            }
            return t < WINDUP + 4;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            var d = ActionData.of(rt);
            // Removes the warning however the move ends, including interruption before the release
            // tick.
            if (d.target != null) Tags.clear(d.target, "gd_call");
        }
    }

    // =================================================================
    // === MOVE: Hand of Age ===
    // =================================================================
    static final class HandOfAge extends Move {
        HandOfAge() {
            super("Hand of Age", 120);
            info = "10-tick window: the next hit (not binds/ultimates) deals half and little stun; an attacker "
                    + "within 4.5 gains +20 Age. Whiff = 14 ticks recovery. When: Press it as a blow comes in";
        }
        @Override public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).touchUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(net.minecraft.class_3417.field_14680, 0.8f, 1.0f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            // Tick 11 with no glanced hit means a whiff and costs 14 ticks of recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // Ends as soon as onIncoming sets the flag.
            return t <= 10 && !d.flag;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).touchUntil = 0;
        }
    }

    // =================================================================
    // === MOVE: Haze Step ===
    // =================================================================
    static final class HazeStep extends Move {
        HazeStep() {
            super("Haze Step", 70);
            stamina = 10;
            info = "Dash 5 blocks (7 inside your own mist), leaving a puff of gas. When: Dash inside your own mist";
        }
        @Override public boolean start(StandRuntime rt) {
            var st = (State) rt.st();
            boolean inside = inMist(st, rt.p.method_19538());
            // Inside the user's cloud the dash runs at speed 1.15 instead of 0.85, for 6 ticks.
            rt.motion(1, net.minecraft.class_243.field_1353, inside ? 1.15 : 0.85, 6);
            rt.anim(20);
            rt.sound(net.minecraft.class_3417.field_15102, 0.6f, 1.2f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            // A puff of gas every other tick of the dash.
            if (t % 2 == 0) rt.particles(MIST, rt.p.method_19538().method_1031(0, 0.2, 0), 3, 0.3, 0);
            return t < 6;
        }
    }

    // =================================================================
    // === MOVE: The Grateful Dead ===
    // =================================================================
    static final class WholeTrain extends Move {
        static final int WINDUP = 12;
        WholeTrain() {
            super("The Grateful Dead", 800);
            resourceCost = 60;
            info = "60 Mist, 12-tick windup (you stand still while it billows out): the gas fills 14 blocks around " + "you for 7 s and ages 2.5x as fast; everyone in it when it bursts gains +20 Age (+5 if cold). When it "
                    + "lifts, everyone still in it with 20+ Age withers: Age/15 dmg (up to 4), unblockable - get out "
                    + "or get cold. You age in it too. When: Use it when several foes are close";
        }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) { rt.deny("Needs 60 Mist"); return false; }
            return true;
        }
        @Override public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(WINDUP);
            // The user is rooted from start and re-rooted every tick until end() releases it, so
            // this covers interruption too.
            rt.status().kitRoot = true;
            rt.sound(net.minecraft.class_3417.field_38061, 0.8f, 0.6f);
            return true;
        }
        @Override public boolean tick(StandRuntime rt, int t) {
            rt.status().kitRoot = true;
            var c = rt.p.method_19538();
            if (t < WINDUP) {
                // The warning ring widens by one block per tick, from radius 2 to 13 at tick 11.
                double r = 2 + t;
                for (int i = 0; i < 16; i++) {
                    double a = i * Math.PI / 8 + t * 0.1;
                    rt.level().method_14199(MIST_DARK, c.field_1352 + Math.cos(a) * r,
                            c.field_1351 + 0.3, c.field_1350 + Math.sin(a) * r, 2, 0.2, 0.2, 0.2, 0.01);
                }
                // Everyone within ULT_R is warned every 4 ticks.
                if (t % 4 == 0) for (var e : Hitbox.sphere(rt.level(), rt.p, c, ULT_R))
                    Tags.show(e, "gd_call", "THE GAS IS COMING " + BatchDUtil.secs(WINDUP - t), 0xFFC79CFF, 6);
                return true;
            }
            if (t == WINDUP) {
                // If Mist fell below 60 during the windup, nothing is created.
                if (!rt.spendResource(60)) return false;
                var st = (State) rt.st();
                var m = new Mist();
                m.center = c;
                m.radius = ULT_R;
                // 140 ticks at 2.5x aging, after which tick() runs witherAll; this replaces any
                // normal cloud.
                m.until = rt.now() + 140;
                m.mult = 2.5f;
                st.mist = m;
                // The burst uses the sphere, not the cylinder, so everyone within 14 blocks gets
                // 20 Age, or 5 if cold.
                for (var e : Hitbox.sphere(rt.level(), rt.p, c, ULT_R)) {
                    Tags.clear(e, "gd_call");
                    addAge(rt, e, chilled(e) ? 5f : 20f);
                }
                rt.sound(net.minecraft.class_3417.field_15102, 2.0f, 0.3f);
                rt.sound(net.minecraft.class_3417.field_38831, 0.6f, 0.5f);
            }
            // The move runs until tick 15.
            return t < WINDUP + 4;
        }
        @Override public void end(StandRuntime rt, boolean interrupted) {
            rt.status().kitRoot = false;
        }
    }

    // =================================================================
    // === NPC ===
    // =================================================================
    static float npcAge(Ctx c) {
        // 0 when the NPC has no target.
        return c.target == null ? 0 : ageOf(c.rt, c.target);
    }

    static boolean npcNeedMist(Ctx c) {
        var m = ((State) c.st()).mist;
        // True with no cloud or when a normal cloud has under 30 ticks left, which includes an
        // expired one not yet cleared; a great cloud never asks for venting.
        return m == null || (m.mult <= 1 && m.until - c.now < 30);
    }

    @Override public Playbook playbook() {
        // Venting needs at least 45 Mist and is held back when the ultimate is ready with 60 Mist
        // and the target is within 9. Breath is held back when the ultimate is ready but Mist is
        // under 85, so spending 25 still leaves 60. Wither is used at Age 45, or at Age 20 when
        // the target is below 30% health. The ultimate is used within 9 blocks when two or more
        // enemies are within 12, the target is below 75% health, or its Age is at least 20.
        return new Playbook("Vent the aging gas over the fight, breathe on them and grab them through their guard so they grow old, then Wither the aged; fill the whole area when they're near")
                .range(2.6).mobility(0.35f).opt(Opt.tap(Slot.JAB).range(0, 2.8))
                .opt(Opt.tap(Slot.HEAVY).range(0, 2.8).weight(3).after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.HEAVY).range(0, 2.8).weight(4).when(c -> c.targetGuarding() || c.targetBusy())
                        .note("grab through guard"))
                .opt(Opt.hold(Slot.SIGNATURE, 14).range(0, 6).noLos().weight(6)
                        .when(c -> npcNeedMist(c) && c.meter() >= VENT_COST * 15
                                && !(c.ready(Slot.ULTIMATE) && c.meter() >= 60 && c.dist < ULT_R - 5))
                        .note("vent the mist"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 5.5).weight(3)
                        .when(c -> !chilled(c.target) && !(c.ready(Slot.ULTIMATE) && c.meter() < 85))
                        .note("breath"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 10).weight(5)
                        .when(c -> !chilled(c.target) && (npcAge(c) >= 45 || (npcAge(c) >= 20 && c.targetHp() < 0.3f)))
                        .note("wither"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                .opt(Opt.tap(Slot.MOBILITY).range(7, 12).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(0, 3.5).away().weight(2)
                        .when(c -> c.hp() < 0.3f && c.sinceWeWereHit() < 20)
                        .note("haze step back"))
                .opt(Opt.tap(Slot.ULTIMATE).range(0, ULT_R - 5).noLos().weight(9)
                        .when(c -> c.enemiesWithin(12.0) >= 2 || c.targetHp() < 0.75f || npcAge(c) >= 20));
    }

}
