/*
 * Runs a stand kit built around delayed pins. Moves, hit hooks and the smoke cloud call plant,
 * which appends timed Pin records to a per-target list in the runtime's State. Each tick, pinTick
 * advances or holds those clocks and turns due pins into Sprung entries. sprungTick then raises
 * each one for POP ticks and detonates it, and cloudTick plants pins on enemies standing in the
 * armed smoke. The ultimate rewrites every pin's clock in range so they spring in a fixed beat.
 */
package com.beltania.kits.part7;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.ChargedStrike;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

/**
 * All timings below are in ticks, and the file's own comments count 20 ticks as one second; every
 * move and hook works through the one State that newState creates per runtime.
 */
public class BokuNoRhythmWoKiitekure extends StandKit {

    /**
     * Coloured dust options with a scale: GOLD marks pins, blasts and the hop, and SMOKE_TINT
     * colours the mined-smoke cloud.
     */
    static final net.minecraft.class_2390 GOLD = new net.minecraft.class_2390(new org.joml.Vector3f(0.95f, 0.75f, 0.25f), 0.7f);
    static final net.minecraft.class_2390 SMOKE_TINT = new net.minecraft.class_2390(new org.joml.Vector3f(0.75f, 0.72f, 0.78f), 1.4f);

    /**
     * Separate tag keys let the pin counter, the one-off alerts and the ultimate's telegraph be
     * shown and cleared without touching each other.
     */
    static final String K_PIN = "brk_pin";
    static final String K_UP = "brk_up";
    static final String K_RHYTHM = "brk_rhythm";

    /**
     * Fuse costs are checked in canStart without spending; each move calls spendResource only at
     * the point it commits.
     */
    static final float TOUCH_COST = 15f;
    static final float SMOKE_COST = 20f;
    static final float BEE_COST = 20f;
    static final float ULT_COST = 60f;

    /**
     * A newly planted pin springs CLOCK ticks after planting, plus 6 ticks for every pin already
     * on that body.
     */
    static final int CLOCK = 60;              // 3 s - the pin hangs and sleeps
    /**
     * Caps how many ticks of guard may push one pin's clock back; past it, the clock runs even
     * while guarding.
     */
    static final int SWEAT = 40;              // holding guard slips a pin after 2 s
    static final int MAX_PINS = 4;
    /**
     * Ticks between a pin springing out of its target and the blast; the Sprung visual rises
     * during this time.
     */
    static final int POP = 8;                 // 0.4 s from spring to bang: the dodge-me window
    static final int SMOKE_LIFE = 100;
    /**
     * Ticks after placement before the smoke starts planting pins.
     */
    static final int SMOKE_ARM = 10;
    /**
     * Per-attacker cooldown on the pin left by being hit; 80 ticks, which Pinned Skin's text calls
     * 4 s.
     */
    static final int TOUCH_ICD = 80;
    static final int RHYTHM_TELL = 12;
    static final float PIN_DMG = 2f;
    static final float RHYTHM_DMG = 2.5f;
    /**
     * Blast radius, measured from the hit box centre of each enemy.
     */
    static final double BLAST = 1.7;
    static final double SMOKE_R = 2.5;
    /**
     * Stun ticks for a normal pin blast; pins from the ultimate add 2.
     */
    static final int PIN_STUN = 6;

    /**
     * One pending pin. springAt is an absolute tick and moves later while the target guards; held
     * counts those delayed ticks up to SWEAT; ult marks pins the ultimate rescheduled, which deal
     * RHYTHM_DMG.
     */
    static final class Pin {
        int springAt;
        int held;
        boolean ult;
        Pin(int springAt) { this.springAt = springAt; }
    }

    /**
     * A pin that has left its target. Damage and the ult flag are copied from the Pin when it
     * springs, and the blast point is derived from from, not from where the target has gone.
     */
    static final class Sprung {
        final class_243 from;
        final StandProjectileEntity vis;
        final int blowAt;
        final float dmg;
        final boolean ult;
        Sprung(class_243 from, StandProjectileEntity vis, int blowAt, float dmg, boolean ult) {
            this.from = from; this.vis = vis; this.blowAt = blowAt; this.dmg = dmg; this.ult = ult;
        }
    }

    /**
     * The single smoke cloud. nextBreath maps each enemy to the earliest tick at which the cloud
     * may plant on it again.
     */
    static final class Cloud {
        final class_243 at;
        final int armedAt, until;
        final Map<class_1309, Integer> nextBreath = new HashMap<>();
        Cloud(class_243 at, int armedAt, int until) { this.at = at; this.armedAt = armedAt; this.until = until; }
    }

    /**
     * Per-runtime kit state. pins is insertion-ordered, so the ultimate hands out beats in the
     * order targets gained their current list. skinUntil is the tick Pinned Skin's window closes,
     * with 0 meaning closed. blasts counts every detonation, hit or miss.
     */
    static final class State {
        final Map<class_1309, List<Pin>> pins = new LinkedHashMap<>();
        final List<Sprung> sprung = new ArrayList<>();
        final Map<class_1309, Integer> touchCd = new HashMap<>();
        Cloud cloud;
        int skinUntil;
        int blasts;
    }

    /**
     * Sets the display metadata and binds one move to each of the eight slots.
     */
    public BokuNoRhythmWoKiitekure() {
        super("boku_no_rhythm_wo_kiitekure", "Boku no Rhythm wo Kiitekure");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xB9A3D9, 0xE88AB0, 0xE0B040, 0xD02838, 0x9ED8F0};
        resourceName = "Fuse";
        resourceColor = 0xFFE0B040;
        resourceHow = "+4 for every blow that lands, +5 every time a pin goes off on someone. Pin Touch 15, Mined Smoke 20, Mined Bees 20, Listen to My Rhythm 60.";
        role = "Bomber / delayed-blast setplay";
        canonStats = "BCCBEC";
        user = "Oyecomova";
        part = 7;
        extraName = "Pins out";
        plan = "Get pins on them - by touch, smoke, bees or just by letting them hit you - and make them choose: hold guard to stop the clocks, or run when a pin springs; then spring every pin at once on the beat.";
        set(Slot.JAB, new StitchedJabs());
        set(Slot.HEAVY, new BombPalm());
        set(Slot.SIGNATURE, new PinTouch());
        set(Slot.SPECIAL_1, new MinedSmoke());
        set(Slot.SPECIAL_2, new MinedBees());
        set(Slot.DEFENSIVE, new PinnedSkin());
        set(Slot.MOBILITY, new BlastHop());
        set(Slot.ULTIMATE, new ListenToMyRhythm());
    }

    /**
     * A fresh State for each runtime, which rt.st() hands back to the rest of the file.
     */
    @Override public Object newState() { return new State(); }

    // ===== API =====

    public static int pinsOn(StandRuntime rt, class_1309 e) {
        // Yields 0 for a body with no pin list.
        State s = rt.st();
        List<Pin> l = s.pins.get(e);
        return l == null ? 0 : l.size();
    }

    /**
     * Counts every detonation since the state was created; onRemove does not reset it.
     */
    public static int blasts(StandRuntime rt) { return ((State) rt.st()).blasts; }

    // ===== pins =====

    static int plant(StandRuntime rt, class_1309 e, int n) {
        // Only enemies take pins. The loop adds up to n pins and stops at MAX_PINS. Example: a
        // body with 3 pins and n = 2 gets one pin, springing at now + 60 + 3*6 = now + 78, and 1
        // is returned. Callers test the result against 0 before showing a tag.
        if (!BatchEUtil.enemy(rt.p, e)) return 0;
        State s = rt.st();
        List<Pin> l = s.pins.computeIfAbsent(e, k -> new ArrayList<>());
        int now = rt.now(), added = 0;
        for (int i = 0; i < n && l.size() < MAX_PINS; i++) {
            l.add(new Pin(now + CLOCK + l.size() * 6));   // each further pin springs 6 ticks later
            added++;
        }
        // With n of 0 the list computeIfAbsent just made stays empty; removing it keeps pins free
        // of empty lists, which hudFlags would otherwise read as pins out.
        if (l.isEmpty()) { s.pins.remove(e); }
        if (added > 0) {
            rt.level().method_14199(GOLD, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 6 * added, 0.3, 0.5, 0.3, 0.02);
            rt.soundAt(e.method_19538(), class_3417.field_15204.comp_349(), 1, 1.8f);
            showPins(rt, e, l, now);
        }
        return added;
    }

    static void showPins(StandRuntime rt, class_1309 e, List<Pin> l, int now) {
        // Finds the shortest time left on any pin, so the label shows the count and when the next
        // pin will spring.
        int soon = Integer.MAX_VALUE;
        for (Pin p : l) soon = Math.min(soon, p.springAt - now);
        Tags.show(e, K_PIN, String.format(Locale.ROOT, "PINS x%d - %s", l.size(), BatchEUtil.secs(soon)), 0xFFFFC94A, 15);
        BatchEUtil.prompt(e, 2, 15, l.size());
    }

    /**
     * The caller has already removed the pin from its list. The visual starts at the target's
     * position, raised by 1.2 or by 0.65 of its height, whichever is lower.
     */
    static void springPin(StandRuntime rt, class_1309 e, Pin pin) {
        State s = rt.st();
        class_243 from = e.method_19538().method_1031(0, Math.min(1.2, e.method_17682() * 0.65), 0);
        StandProjectileEntity vis = Shots.projectile(rt, "brk_pin", 0, 0);
        vis.setState(2);
        // Lives a few ticks past POP; sprungTick discards it at the blast anyway.
        vis.life = POP + 4;
        vis.method_5875(true);
        vis.launch(from, new class_243(0, 1, 0), 0.01);
        rt.level().method_8649(vis);
        s.sprung.add(new Sprung(from, vis, rt.now() + POP, pin.ult ? RHYTHM_DMG : PIN_DMG, pin.ult));
        Tags.show(e, K_UP, "PIN UP - MOVE!", 0xFFFF5A5A, 10);
        BatchEUtil.prompt(e, 3, 10, 0);
        rt.soundAt(from, class_3417.field_14793.comp_349(), 1, 1.9f);
    }

    /**
     * Explicit iterators allow whole targets and single pins to be dropped in the middle of the
     * loop.
     */
    static void pinTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        int total = 0;
        for (Iterator<Map.Entry<class_1309, List<Pin>>> it = s.pins.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<class_1309, List<Pin>> en = it.next();
            class_1309 e = en.getKey();
            List<Pin> l = en.getValue();
            // A target that fails the live, same-level or range check loses every pin without any
            // of them springing.
            if (!BatchEUtil.live(e) || e.method_37908() != level || e.method_5739(rt.p) > 64) {
                it.remove();
                if (!e.method_31481()) {
                    Tags.clear(e, K_PIN);
                    BatchEUtil.unprompt(e, 2);
                }
                continue;
            }
            boolean hold = BatchEUtil.guarding(e);
            boolean slipping = false;
            for (Iterator<Pin> pi = l.iterator(); pi.hasNext(); ) {
                Pin p = pi.next();
                // Each guarded tick pushes springAt one tick later until held reaches SWEAT.
                // Example: a pin due at now + 60 on a body guarding throughout moves to now + 100
                // after 40 held ticks, then springs at that tick even though the guard is still
                // up.
                if (hold && p.held < SWEAT) { p.springAt++; p.held++; }   // the clock STOPS while they guard
                else if (hold) slipping = true;
                // The check runs after the delay, so a pin still under SWEAT never springs on a
                // tick spent guarding.
                if (now >= p.springAt) { pi.remove(); springPin(rt, e, p); }
            }
            if (slipping && now % 10 == 0) BatchEUtil.prompt(e, 7, 15, 0);
            // Drops the entry once its last pin has sprung, so hudFlags and extra see no empty
            // lists.
            if (l.isEmpty()) {
                it.remove();
                Tags.clear(e, K_PIN);
                BatchEUtil.unprompt(e, 2);
                continue;
            }
            // Summed over every kept target for the user's own prompt at the end of the pass.
            total += l.size();
            if (now % 10 == 0) showPins(rt, e, l, now);
            if (now % 20 == 0) rt.soundAt(e.method_19538(), class_3417.field_15204.comp_349(), 0.4f, hold ? 0.8f : 1.5f);
            if (now % 6 == 0)   // one particle per pin still on them
                level.method_14199(GOLD, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), l.size(), 0.25, 0.4, 0.25, 0.0);
        }
        if (total > 0 && now % 10 == 0) BatchEUtil.prompt(rt.p, 12, 15, total);
    }

    /**
     * Loops over a copy so entries can be removed during the pass; the contains check skips any
     * that have already left the live list.
     */
    static void sprungTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        for (Sprung sp : new ArrayList<>(s.sprung)) {
            if (!s.sprung.contains(sp)) continue;
            int left = sp.blowAt - now;
            // The rise is linear: 0.9 blocks over POP ticks. With 4 of 8 ticks left the visual
            // sits 0.45 above from; once left reaches 0 it is at the full 0.9, and the blast is
            // centred there.
            class_243 at = sp.from.method_1031(0, 0.9 * (1.0 - Math.max(0, left) / (double) POP), 0);
            if (left > 0) {
                if (!sp.vis.method_31481()) sp.vis.method_5814(at.field_1352, at.field_1351, at.field_1350);   // rise out of whoever got it
                if (left % 2 == 0) level.method_14199(net.minecraft.class_2398.field_11251, at.field_1352, at.field_1351, at.field_1350, 1, 0.02, 0.02, 0.02, 0.0);
                continue;
            }
            s.sprung.remove(sp);
            if (!sp.vis.method_31481()) sp.vis.method_31472();
            boolean any = false;
            // The sphere query is padded by 1, then each enemy is kept only if its box centre lies
            // within BLAST.
            for (class_1309 e : Hitbox.sphere(level, rt.p, at, BLAST + 1.0)) {
                if (!BatchEUtil.enemy(rt.p, e) || e.method_5829().method_1005().method_1022(at) > BLAST) continue;
                // Neither 0x800 nor 64 includes bit 1, so onDealtHit grants no +4 for blasts; ult
                // blasts also carry 64, which makes onDealtHit return at once.
                Hit h = Hit.of(rt.p, e, sp.dmg).stun(sp.ult ? PIN_STUN + 2 : PIN_STUN).push(0.6, 0.2)
                        .flags(0x800 | (sp.ult ? 64 : 0)).slot(sp.ult ? Slot.ULTIMATE : Slot.SIGNATURE);
                h.origin = at;
                // Knockback points from the blast point out to the target.
                h.pushDir = e.method_19538().method_1020(at);
                if (Combat.hit(BatchEUtil.safe(h))) any = true;
            }
            // Counted whether or not anything was hit; the +5 Fuse needs at least one Combat.hit
            // that returned true.
            s.blasts++;
            if (any) rt.addResource(5);
            level.method_14199(net.minecraft.class_2398.field_11236, at.field_1352, at.field_1351, at.field_1350, 1, 0, 0, 0, 0);
            level.method_14199(GOLD, at.field_1352, at.field_1351, at.field_1350, 10, 0.3, 0.3, 0.3, 0.1);
            rt.soundAt(at, class_3417.field_15152.comp_349(), 0.6f, 1.5f);
        }
    }

    /**
     * The cloud is dropped once until passes. Particles are drawn before the arming check, so the
     * cloud is visible while it arms.
     */
    static void cloudTick(StandRuntime rt, State s, int now) {
        Cloud c = s.cloud;
        if (c == null) return;
        class_3218 level = rt.level();
        if (now >= c.until) { s.cloud = null; return; }
        if (now % 3 == 0) {
            level.method_14199(SMOKE_TINT, c.at.field_1352, c.at.field_1351 + 1.0, c.at.field_1350, 8, SMOKE_R * 0.5, 0.6, SMOKE_R * 0.5, 0.01);
            level.method_14199(net.minecraft.class_2398.field_11251, c.at.field_1352, c.at.field_1351 + 0.8, c.at.field_1350, 4, SMOKE_R * 0.45, 0.5, SMOKE_R * 0.45, 0.01);
        }
        if (now < c.armedAt) return;   // a few ticks to walk out while it fills the air
        if (now % 5 == 0) level.method_14199(GOLD, c.at.field_1352, c.at.field_1351 + 1.0, c.at.field_1350, 2, SMOKE_R * 0.4, 0.5, SMOKE_R * 0.4, 0.0);
        // The sphere search is centred 1 block up. The checks below narrow it to a cylinder:
        // horizontal distance up to SMOKE_R and a height offset from the cloud point up to
        // SMOKE_R.
        for (class_1309 e : Hitbox.sphere(level, rt.p, c.at.method_1031(0, 1, 0), SMOKE_R + 0.5)) {
            if (!BatchEUtil.enemy(rt.p, e)) continue;
            if (Math.hypot(e.method_23317() - c.at.field_1352, e.method_23321() - c.at.field_1350) > SMOKE_R) continue;
            if (Math.abs(e.method_23318() - c.at.field_1351) > SMOKE_R) continue;
            // With no entry the default 0 lets an enemy take a pin on its first armed tick inside.
            int next = c.nextBreath.getOrDefault(e, 0);
            if (now < next) continue;
            // The delay is set even when plant adds nothing, so a body already at MAX_PINS also
            // waits 20 ticks before the next try.
            c.nextBreath.put(e, now + 20);   // one pin a second at most, not one a tick
            if (plant(rt, e, 1) > 0) {
                Tags.show(e, K_UP, "MINED SMOKE", 0xFFFFC94A, 15);
                rt.slotEffectAt[Slot.SPECIAL_1.ordinal()] = now;
            }
        }
    }

    /**
     * Pins are processed first, so a pin that springs this tick is already in sprung when
     * sprungTick runs; its left equals POP, so it only starts to rise. Every 40 ticks expired
     * touch cooldowns, and those whose key passes method_31481, are pruned.
     */
    @Override
    public void tick(StandRuntime rt) {
        State s = rt.st();
        int now = rt.now();
        pinTick(rt, s, now);
        sprungTick(rt, s, now);
        cloudTick(rt, s, now);
        if (now % 40 == 0) s.touchCd.entrySet().removeIf(en -> en.getValue() <= now || en.getKey().method_31481());
    }

    // ===== hooks =====

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Flag 64 marks ultimate pin blasts, so these never feed Fuse or plant more pins.
        if (hit.has(4096) || hit.has(64)) return;
        // Projectile hits never reach the Fuse gain; only an unblocked bee sting plants a pin.
        if (hit.via instanceof StandProjectileEntity sp) {
            if ("brk_bee".equals(sp.visual()) && !hit.blocked) plant(rt, hit.target, 1);
            return;
        }
        // Hits with bit 1 give +4 Fuse even when blocked; this includes Pin Touch, whose hit flags
        // 2049 contain bit 1.
        if (!hit.has(1)) return;
        rt.addResource(4f);
        if (hit.blocked) return;   // blocked blows plant nothing
        // The jab plants on count 2, which the jab text calls the third blow; Bomb Palm plants
        // only at full charge.
        if (rt.action instanceof StitchedJabs && ActionData.of(rt).count == 2) plant(rt, hit.target, 1);
        else if (rt.action instanceof BombPalm && ActionData.of(rt).charge >= ((BombPalm) rt.action).maxCharge) plant(rt, hit.target, 1);
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = rt.st();
        int now = rt.now();
        class_1309 attacker = hit.attacker;
        if (!hit.has(1) || hit.has(4096) || attacker == null || attacker == rt.p || !BatchEUtil.enemy(rt.p, attacker)) return false;
        // The window is closed at once, so only the first blow is halved. The flag tells
        // PinnedSkin.tick to skip its whiff recovery. Planting 2 pins waits one tick and checks
        // method_5805 again, and the touch cooldown is set so the passive pin does not follow
        // straight after.
        if (rt.action instanceof PinnedSkin && now < s.skinUntil && !hit.has(32) && !hit.has(64)) {
            s.skinUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            rt.sound(class_3417.field_14793.comp_349(), 1, 1.4f);
            final class_1309 to = attacker;
            rt.schedule(1, () -> { if (to.method_5805() && plant(rt, to, 2) > 0) Tags.show(to, K_UP, "COVERED IN PINS", 0xFFFFC94A, 20); });
            s.touchCd.put(attacker, now + TOUCH_ICD);
            return false;
        }
        // A missing entry defaults to 0, so the first blow from a new attacker leaves a pin. Later
        // blows within TOUCH_ICD leave nothing.
        if (now >= s.touchCd.getOrDefault(attacker, 0)) {   // being hit leaves a pin on the attacker, once per cooldown
            s.touchCd.put(attacker, now + TOUCH_ICD);
            rt.schedule(1, () -> { if (attacker.method_5805() && plant(rt, attacker, 1) > 0) Tags.show(attacker, K_UP, "PINNED BY TOUCH", 0xFFFFC94A, 20); });
        }
        return false;
    }

    /**
     * Relies on pins holding no empty lists, which plant and pinTick both keep.
     */
    @Override public int hudFlags(StandRuntime rt) { State s = rt.st(); return s.pins.isEmpty() ? 0 : 1; }

    /**
     * Total pins across every pinned body.
     */
    @Override public int extra(StandRuntime rt) {
        State s = rt.st();
        int n = 0;
        for (List<Pin> l : s.pins.values()) n += l.size();
        return n;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = rt.st();
        if (s == null) return;
        for (class_1309 e : s.pins.keySet()) if (!e.method_31481()) {
            Tags.clear(e, K_PIN);
            Tags.clear(e, K_UP);
            BatchEUtil.unprompt(e, 2);
        }
        s.pins.clear();
        for (Sprung sp : s.sprung) if (!sp.vis.method_31481()) sp.vis.method_31472();
        s.sprung.clear();
        s.cloud = null;
        s.touchCd.clear();
        s.skinUntil = 0;
    }

    // ===== the reasoner's ears =====

    private static int pinsOnTarget(Ctx c) { State s = c.st(); List<Pin> l = c.target == null ? null : s.pins.get(c.target); return l == null ? 0 : l.size(); }
    /**
     * pinsOut sums pins across every body like extra; pinsOnTarget above it yields 0 when the
     * context has no target or the target has no list.
     */
    private static int pinsOut(Ctx c) { State s = c.st(); int n = 0; for (List<Pin> l : s.pins.values()) n += l.size(); return n; }

    /**
     * The reasoner's options. Pin Touch is allowed only while the target holds 2 pins or fewer, so
     * both new pins fit under MAX_PINS, and only on an unpinned target while saving. The ultimate
     * needs 60 meter and either a pinned target, at least 2 pins out, or targetHp below 0.5.
     */
    @Override
    public Playbook playbook() {
        return new Playbook("Touch pins onto them, puff mined smoke where they'll come in, send mined bees from range, let them hit you and take pins, then spring every pin at once on the beat").range(3).mobility(0.55f)
            .opt(Opt.tap(Slot.JAB).range(0, 2.9).weight(2))
            .opt(Opt.hold(Slot.HEAVY, 6).range(0, 3.4).weight(3).only(Slot.JAB, 12))
            // only touch a body that still has room for more pins
            .opt(Opt.tap(Slot.SIGNATURE).range(0, 3.2).weight(5).keep(0).spend().when(c -> pinsOnTarget(c) <= 2 && c.meter() >= TOUCH_COST && (!c.saving() || pinsOnTarget(c) == 0)).note("pin touch"))
            .opt(Opt.tap(Slot.SPECIAL_1).range(0, 4).weight(3).when(c -> c.closing() && c.meter() >= 30f).note("mined smoke"))
            .opt(Opt.tap(Slot.SPECIAL_2).range(5, 16).lead(0.6).weight(4).when(c -> pinsOnTarget(c) < BokuNoRhythmWoKiitekure.MAX_PINS).note("mined bees"))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(Ctx::incomingMelee))
            .opt(Opt.tap(Slot.MOBILITY).range(7, 14).gapClose())
            .opt(Opt.tap(Slot.MOBILITY).escape())
            // ult once pins are out
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 6).weight(10).when(c -> c.meter() >= ULT_COST && (pinsOnTarget(c) >= 1 || pinsOut(c) >= 2 || c.targetHp() < 0.5f)).note("rhythm"));
    }

    // ===== 1. Stitched Jabs =====

    static final class StitchedJabs extends ChainJab {
        /**
         * Three strikes with their own reach, stun and push; the pin on the third blow comes from
         * onDealtHit, not from this class.
         */
        StitchedJabs() {
            super("Stitched Jabs", 3, 5,
                Strike.of(1.5f).reach(2.9).stun(6).push(0.3),
                Strike.of(1.6f).reach(2.9).stun(7).push(0.3),
                Strike.of(2.0f).reach(3.0).stun(10).push(0.8).sound(class_3417.field_14999, 1));
            info("3 blows, 1.5 / 1.6 / 2.0 dmg, 2.9 reach (+4 Fuse a hit); the third, unguarded, leaves a pin");
        }
    }

    // ===== 2. Bomb Palm =====

    static final class BombPalm extends ChargedStrike {
        /**
         * Two strike settings, with 3 and 4 damage as in the info text; onDealtHit plants a pin
         * only when charge reaches maxCharge.
         */
        BombPalm() {
            super("Bomb Palm", 70, 14, Strike.of(3f).reach(3.2).stun(10).push(0.6), Strike.of(4f).reach(3.4).stun(13).push(1.1, 0.2).flags(8));
            stamina = 10;
            info = "Hold up to 14 ticks: 3 to 4.0 dmg, 3.2 to 3.4 reach; a full charge cracks guard and, unguarded, leaves a pin";
        }
    }

    // ===== 3. Pin Touch =====

    static final class PinTouch extends Move {
        PinTouch() {
            super("Pin Touch", 70);
            stamina = 6;
            resourceCost = TOUCH_COST;
            info = "15 Fuse. 6-tick reach, 3.2 blocks: a touch (1 dmg) leaves 2 pins (4 on one body at most). Each pin's clock runs 3 s; then it springs up out of them and goes off 8 ticks later where it hangs: 2 dmg and a 6-tick stun within 1.7. Holding guard stops the clocks, but each pin slips after 2 s of holding. Miss: 1.5 s cooldown";
        }

        /**
         * Checks the cost only; Fuse is spent at tick 6, once a target is found.
         */
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < TOUCH_COST) { rt.deny("Needs 15 Fuse"); return false; } return true; }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            rt.anim(9);
            // The touch lands on tick 6, matching this windup.
            rt.windup(6);
            rt.sound(class_3417.field_15204.comp_349(), 0.8f, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                class_1309 e = BatchEUtil.findTarget(rt, 3.2, 30);
                // Fuse is spent only when a target is found, since spendResource sits second in
                // the condition. A miss or a failed spend costs 10 recovery and a 30-tick short
                // cooldown.
                if (e == null || !rt.spendResource(TOUCH_COST)) { rt.recover(10); BatchEUtil.shortCooldown(rt, Slot.SIGNATURE, 30); return true; }
                Hit h = Hit.of(rt.p, e, 1f).stun(6).flags(2049);
                Combat.hit(h);
                // Two pins when there is room; a body already holding 3 takes only one.
                plant(rt, e, 2);
            }
            // Keeps the move running through tick 11.
            return t < 12;
        }
    }

    // ===== 4. Mined Smoke =====

    static final class MinedSmoke extends Move {
        MinedSmoke() {
            super("Mined Smoke", 160);
            stamina = 6;
            resourceCost = SMOKE_COST;
            info = "20 Fuse: a cloud of smoke 2.5 blocks round, a step in front of you, for 5 s. It arms in 10 ticks (step out of it before then); after that, every second spent in it leaves a pin";
        }

        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < SMOKE_COST) { rt.deny("Needs 20 Fuse"); return false; } return true; }

        @Override
        public boolean start(StandRuntime rt) {
            // Fuse is spent in start, and start returns false once the cloud is placed.
            if (!rt.spendResource(SMOKE_COST)) return false;
            State s = rt.st();
            // Placed 1.5 blocks ahead along the flat look direction and raised 0.6, then passed to
            // BatchEUtil.floor.
            class_243 at = BatchEUtil.floor(rt.level(), rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.5)).method_1031(0, 0.6, 0));
            // Replaces any earlier cloud, along with its nextBreath delays.
            s.cloud = new Cloud(at, rt.now() + SMOKE_ARM, rt.now() + SMOKE_LIFE);
            rt.level().method_14199(SMOKE_TINT, at.field_1352, at.field_1351 + 1.0, at.field_1350, 30, SMOKE_R * 0.5, 0.6, SMOKE_R * 0.5, 0.02);
            rt.anim(16);
            rt.soundAt(at, class_3417.field_15102, 0.6f, 0.6f);
            rt.recover(8);
            return false;
        }
    }

    // ===== 5. Mined Bees =====

    static final class MinedBees extends Move {
        MinedBees() {
            super("Mined Bees", 120);
            stamina = 6;
            resourceCost = BEE_COST;
            info = "20 Fuse: three bees with pins in them fly out in a fan (about 20 blocks, drifting toward whoever you face): each sting 0.5 dmg and, unguarded, a pin";
        }

        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < BEE_COST) { rt.deny("Needs 20 Fuse"); return false; } return true; }

        @Override
        public boolean start(StandRuntime rt) {
            // Spends before searching for a target, so the bees fly and the Fuse is used even with
            // nothing to aim at.
            if (!rt.spendResource(BEE_COST)) return false;
            class_1309 aim = BatchEUtil.findTarget(rt, 18, 35);
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.9)).method_1031(0, -0.3, 0);
            // Three bees at spread offsets of -14, 0 and 14; only the middle one gets -4 as the
            // second spread argument.
            for (int i = -1; i <= 1; i++) {
                StandProjectileEntity p = Shots.projectile(rt, "brk_bee", 0.5f, 3);
                p.life = 34;
                // Homing is set only when a target was found within 18; otherwise each bee flies
                // straight.
                if (aim != null) {   // the bees drift toward the target
                    p.homing = aim;
                    p.homingDegPerTick = 3.0f;
                }
                Shots.fire(rt, p, from, Shots.spread(rt.look(), i * 14, i == 0 ? -4 : 0), 0.6);
            }
            rt.anim(8);
            rt.sound(class_3417.field_20610, 1, 1.2f);
            rt.recover(6);
            return false;
        }
    }

    // ===== 6. Pinned Skin =====

    static final class PinnedSkin extends Move {
        PinnedSkin() {
            super("Pinned Skin", 110);
            info = "10-tick window: the next blow is halved and its thrower gets 2 pins (binds and ultimates excepted). Whiff = 14 recovery. (Any blow on you leaves 1 pin on its thrower anyway, once every 4 s each)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).skinUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15204.comp_349(), 1, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // Reaching tick 11 without an absorbed blow costs 14 recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // Runs through tick 10, or until tick 12 after an absorbed blow.
            return t <= 10 || (d.flag && t < 13);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) { ((State) rt.st()).skinUntil = 0; }
    }

    // ===== 7. Blast Hop =====

    static final class BlastHop extends Move {
        BlastHop() {
            super("Blast Hop", 80);
            stamina = 10;
            info = "A little bomb under your own heel throws you about 6 blocks the way you're moving (forward if still). It doesn't hurt you";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Uses only the horizontal part of moveVec; a squared length of 0.001 or less counts
            // as standing still and falls back to the flat look.
            class_243 v = rt.moveVec == null ? class_243.field_1353 : new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = v.method_1027() > 0.001 ? v.method_1029() : rt.flatLook();
            class_243 f = rt.p.method_19538();
            rt.level().method_14199(net.minecraft.class_2398.field_11236, f.field_1352 - dir.field_1352, f.field_1351 + 0.2, f.field_1350 - dir.field_1350, 1, 0, 0, 0, 0);
            rt.level().method_14199(GOLD, f.field_1352, f.field_1351 + 0.1, f.field_1350, 10, 0.3, 0.05, 0.3, 0.05);
            // Sets velocity of 1.1 horizontally and 0.35 upward; no Hit is made, so the user takes
            // no damage.
            rt.velocity(new class_243(dir.field_1352 * 1.1, 0.35, dir.field_1350 * 1.1));
            rt.anim(20);
            rt.sound(class_3417.field_15152.comp_349(), 0.5f, 1.7f);
            return false;
        }
    }

    // ===== 8. Listen to My Rhythm (ULTIMATE) =====

    static final class ListenToMyRhythm extends Move {
        ListenToMyRhythm() {
            super("Listen to My Rhythm", 800);
            stamina = 10;
            resourceCost = ULT_COST;
            info = "60 Fuse. 12-tick telegraph (a drumbeat; RHYTHM over everyone pinned): 2 more pins on whoever you face within 4.5, then every pin on every enemy within 16 springs, one per beat (4 ticks apart), each going off for 2.5 (10 max on one body). Each still hangs 8 ticks before it goes off: move. Nobody pinned or in reach: no Fuse spent, 5 s cooldown";
        }

        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < ULT_COST) { rt.deny("Needs 60 Fuse"); return false; } return true; }

        @Override
        public boolean start(StandRuntime rt) {
            State s = rt.st();
            ActionData d = ActionData.reset(rt);
            d.target = BatchEUtil.findTarget(rt, 4.5, 35);
            // Refuses and spends nothing only when there is no target within 4.5 and no body holds
            // any pins.
            if (d.target == null && s.pins.isEmpty()) {   // nothing to spring: refuse without spending
                rt.deny("No pins out and nobody in reach");
                rt.recover(10);
                BatchEUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                return false;
            }
            rt.anim(7);
            rt.windup(RHYTHM_TELL);
            if (d.target != null) Tags.show(d.target, K_RHYTHM, "RHYTHM!", 0xFFFF5A5A, RHYTHM_TELL + 2);
            // Marks every currently pinned body as well as the faced target.
            for (class_1309 e : s.pins.keySet()) Tags.show(e, K_RHYTHM, "RHYTHM!", 0xFFFF5A5A, RHYTHM_TELL + 2);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = rt.st();
            if (t < RHYTHM_TELL) {
                // Drumbeats every 3 ticks, alternating a lower and a higher pitch.
                if (t % 3 == 0) rt.sound(class_3417.field_15047.comp_349(), 1, t % 6 == 0 ? 0.8f : 1.1f);   // the drumbeat telegraph
                return true;
            }
            if (t == RHYTHM_TELL) {
                class_1309 e = d.target;
                // Reach is checked again after the telegraph: the target must still pass the live
                // check, be within 5.5 and be in line of sight.
                boolean reach = BatchEUtil.live(e) && e.method_5739(rt.p) <= 5.5 && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_5829().method_1005(), rt.p);
                if (!reach && s.pins.isEmpty()) { rt.recover(10); BatchEUtil.shortCooldown(rt, Slot.ULTIMATE, 100); return false; }
                // Fuse is spent only here, after the telegraph; with no reach and no pins the move
                // ends unpaid with the short cooldown.
                if (!rt.spendResource(ULT_COST)) return false;
                // Planted before the loop, so these two pins join the beat.
                if (reach) plant(rt, e, 2);
                int now = rt.now(), beat = 0;
                for (Map.Entry<class_1309, List<Pin>> en : s.pins.entrySet()) {
                    if (en.getKey().method_5739(rt.p) > 16) continue;   // only pins within 16 blocks spring
                    for (Pin p : en.getValue()) {
                        // Beats run across all bodies in map order. Example: body A with 2 pins
                        // and body B with 3 spring at now+1, +5, then +9, +13 and +17. Pins on
                        // bodies beyond 16 keep their own clocks.
                        p.springAt = now + 1 + beat * 4;
                        p.held = SWEAT;   // guard can no longer delay these
                        p.ult = true;
                        beat++;
                    }
                }
                rt.sound(class_3417.field_14793.comp_349(), 1.2f, 0.9f);
                rt.anim(11);
            }
            // Holds the move 6 ticks past the beat assignment.
            return t < RHYTHM_TELL + 6;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            // Only the faced target's RHYTHM tag is cleared here.
            if (d.target != null && !d.target.method_31481()) Tags.clear(d.target, K_RHYTHM);
        }
    }
}
