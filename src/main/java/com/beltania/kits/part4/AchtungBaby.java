/*
 * Runs a hide-and-seek kit: one State object per runtime holds the hide flags, the PEEKABOO
 * window, the active zone, the toys and the stroller. InvisibleBaby sets the paid hide. The kit's
 * tick drains Calm for it and turns invisibility on or off through applyInvisible. reveal ends the
 * hide when she attacks (onMoveStart), takes a vanilla action or is damaged. An attack that
 * reveals her arms a short PEEKABOO window, and onDealtHit spends it on the next hit that lands.
 * Fade Bubble and ACHTUNG! zones, plus the Startled Cry, grant free hiding; toys and the stroller
 * are stepped each tick by toysTick and strollerTick.
 */
package com.beltania.kits.part4;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/** Part 4: AchtungBaby / Shizuka Joestar. Hide-and-seek: invisibility, squeaky toys, an invisible stroller, and ACHTUNG! — a space the enemy cannot see, where every opener is a PEEKABOO. */
public class AchtungBaby extends StandKit {

    /**
     * Particle looks: POWDER for footprints and the scoot puff, SHIMMER for rims, rings and
     * reveals, VOIDED for the stroller's track and impact.
     */
    static final class_2390 POWDER   = new class_2390(new Vector3f(1.0f, 0.97f, 0.92f), 0.55f);
    static final class_2390 SHIMMER  = new class_2390(new Vector3f(0.72f, 0.88f, 1.0f), 0.8f);
    static final class_2390 VOIDED   = new class_2390(new Vector3f(0.36f, 0.4f, 0.52f), 1.1f);

    /**
     * DRAIN and CLOSE_CALL are per-tick amounts (0.2 and 0.15), so at 20 ticks a second they give
     * -4/s and +3/s; a paid hide with an entity within 5 blocks still loses 0.05 per tick.
     */
    static final float HIDE_COST = 10f, DRAIN = 4 / 20f, CLOSE_CALL = 3 / 20f;
    /**
     * Ticks that must pass after a reveal before a zone lets her vanish again for free.
     */
    static final int REHIDE = 20;
    static final double TOY_TRIP = 1.6;
    /**
     * PEEK_BONUS is the bonus damage outside an ACHTUNG! zone; BUBBLE_PEEKS is how many Fade
     * Bubble openers may arm a PEEKABOO per bubble.
     */
    static final float PEEK_BONUS = 3.5f; static final int PEEK_STUN = 12, BUBBLE_PEEKS = 2;
    /**
     * Keys for Tags labels; the same key is reused to replace or clear a label.
     */
    static final String K_HID = "ach_hidden", K_PEEK = "ach_peek", K_TRIP = "ach_trip", K_CRY = "ach_cry", K_LOST = "ach_lost";

    /**
     * A dropped toy: it cannot trip anyone before armedAt, is discarded at until, look holds its
     * display props, and rattleAt spaces out the rattle sound.
     */
    static final class Toy { final class_243 pos; final int armedAt, until; final List<class_8113> look = new ArrayList<>(); int rattleAt;
        Toy(class_243 pos, int armedAt, int until) { this.pos = pos; this.armedAt = armedAt; this.until = until; } }
    /**
     * An active zone: horizontal centre c, radius r, end tick, whether it came from the ultimate,
     * and the fake floor shown to viewers.
     */
    static final class Zone { final class_243 c; final double r; final int until; final boolean ult; final BatchFTools.FakeFloor floor;
        Zone(class_243 c, double r, int until, boolean ult, BatchFTools.FakeFloor f) { this.c = c; this.r = r; this.until = until; this.ult = ult; floor = f; }
        /**
         * Horizontal disc test plus a vertical band under 4 blocks; with r = 3.5 and dx = dz = 2,
         * 8 <= 12.25 so the entity is inside, while a height gap of exactly 4 is outside.
         */
        boolean inside(class_1309 e) { double dx = e.method_23317() - c.field_1352, dz = e.method_23321() - c.field_1350;
            return dx * dx + dz * dz <= r * r && Math.abs(e.method_23318() - c.field_1351) < 4; } }

    /**
     * hidden is the paid hide started by the Signature; invisible mirrors whether the effect is
     * currently applied, which also covers free hides from zones and the cry.
     */
    static final class State {
        boolean hidden, invisible, glowApplied;
        /**
         * revealedAt starts far in the past so the REHIDE gap is already met before any reveal;
         * peekabooUntil is the tick the armed window closes.
         */
        int revealedAt = -1000, freeHideUntil, noPrintsUntil, lastGiggle, peekabooUntil;
        boolean peekUsed; float ultBonusLeft; int bubblePeeks; boolean peekFromBubble;
        int cryUntil; boolean cryHit;
        /**
         * strollerPos is null whenever no stroller is rolling; strollerLeft counts the steps still
         * allowed.
         */
        Zone zone; final List<Toy> toys = new ArrayList<>(); class_243 strollerPos, strollerDir; int strollerLeft;
        /**
         * Entity ids that received the LOST label, so closeZone can clear exactly those.
         */
        final Set<Integer> lostTagged = new HashSet<>(); }

    /**
     * Sets the kit's look and texts, then binds one move to each slot; the jab is a ChainJab built
     * from two Strikes of 1.6 and 2.0 damage.
     */
    public AchtungBaby() { super("achtung_baby", "Achtung Baby");
        rig = RigFamily.OBJECT; modelScale = 0.8f;
        palette = new int[] { 0xBFE3FF, 0xF6C6D8, 0xFFE58A, 0xFFFFFF };
        resourceName = "Calm"; resourceColor = 0xFF9FD8FF;
        resourceHow = "Calm runs out while you hide (-4/s) and refills when enemies come close without finding you (+3/s), on every PEEKABOO (+20) and every toy someone trips on (+15); +1/s while visible. Hiding costs 10, a toy 15, the Fade Bubble 25, ACHTUNG! 60.";
        role = "Invisible ambusher / hide-and-seek"; canonStats = "EEEAEA";
        user = "Shizuka Joestar"; part = 4;
        plan = "Vanish, creep up unseen and open with a PEEKABOO - and when startled, make the ground itself disappear around you.";
        set(Slot.JAB, new ChainJab("Baby Swats", 3, 5,
                Strike.of(1.6f).reach(2.8).stun(6).push(0.3).sound(class_3417.field_14625, 1.5f),
                Strike.of(2.0f).reach(2.8).stun(9).push(0.8).sound(class_3417.field_14625, 1.3f))
            .info("2 little swats (1.6 / 2.0, 2.8 reach). The first hit out of hiding is a PEEKABOO: +" + PEEK_BONUS + " dmg, +" + PEEK_STUN + " stun, +20 Calm"));
        set(Slot.HEAVY, new RunawayStroller());
        set(Slot.SIGNATURE, new InvisibleBaby());
        set(Slot.SPECIAL_1, new SqueakyToy());
        set(Slot.SPECIAL_2, new FadeBubble());
        set(Slot.DEFENSIVE, new StartledCry());
        set(Slot.MOBILITY, new CrawlScoot());
        set(Slot.ULTIMATE, new Achtung());
    }

    @Override public Object newState() { return new State(); }
    /**
     * Starting at 60 Calm covers even the ultimate's cost.
     */
    @Override public float startResource() { return 60f; }

    /**
     * Used as a Playbook predicate; it checks invisible rather than hidden, so free hides count
     * too.
     */
    static boolean hidden(Ctx c) { return ((State) c.st()).invisible; }

    /**
     * True only while the zone has not expired and her own position passes the zone's inside test.
     */
    static boolean inZone(StandRuntime rt) { State s = (State) rt.st(); return s.zone != null && rt.now() < s.zone.until && s.zone.inside(rt.p); }

    /** End the hide. A reveal that actually ends the invisibility shimmers
     *  and makes a sound, louder when she is found or cries out. */
    static void reveal(StandRuntime rt, boolean loud) {
        // Safe to call when already visible: only the timestamp and flags change, and the shimmer
        // and sound are skipped.
        State s = (State) rt.st();
        boolean was = s.invisible || s.hidden;
        // Zeroing freeHideUntil also ends a cry's free hide, and revealedAt restarts the REHIDE
        // gap used inside zones.
        s.hidden = false; s.freeHideUntil = 0; s.revealedAt = rt.now();
        applyInvisible(rt, false);
        if (was) {
            class_243 c = rt.p.method_19538();
            rt.level().method_14199(SHIMMER, c.field_1352, c.field_1351 + 0.3, c.field_1350, 14, 0.4, 0.3, 0.4, 0.02);
            // loud swaps the sound's volume and pitch: 1.6 volume at 0.9 pitch when loud, 0.9
            // volume at 1.6 pitch otherwise.
            rt.sound(loud ? class_3417.field_38369 : class_3417.field_38366, loud ? 1.6f : 0.9f, loud ? 0.9f : 1.6f);
        }
    }
    /**
     * Turning on applies a 30-tick effect that tick refreshes every 10 ticks. Turning off removes
     * it and clears the HUD label only when the flag says it was on. The flag is written last, so
     * the off branch sees the previous state.
     */
    static void applyInvisible(StandRuntime rt, boolean on) {
        State s = (State) rt.st();
        if (on) { rt.p.method_6092(new class_1293(class_1294.field_5905, 30, 0, false, false, false)); }
        else if (s.invisible) { rt.p.method_6016(class_1294.field_5905); Tags.showTo(rt.p, rt.p, K_HID, "", 0, 0); }
        // Any off call also drops the wet-glow effect, so she is never left with a visible outline
        // after leaving the hide.
        if (!on && s.glowApplied) { rt.p.method_6016(class_1294.field_5912); s.glowApplied = false; }
        s.invisible = on;
    }

    /**
     * Ultimate counts as damaging, so it reveals her, but opener excludes it, so it never arms a
     * PEEKABOO.
     */
    static boolean damaging(Slot x) { return x == Slot.JAB || x == Slot.HEAVY || x == Slot.ULTIMATE; }
    static boolean opener(Slot x) { return x == Slot.JAB || x == Slot.HEAVY; }

    /**
     * closeZone runs first, so only one fake floor and one set of LOST tags exist at a time.
     */
    static void openZone(StandRuntime rt, double r, int ticks, boolean ult, int below, int above) {
        closeZone(rt);
        State s = (State) rt.st(); class_243 c = rt.p.method_19538();
        BatchFTools.FakeFloor f = new BatchFTools.FakeFloor(rt.level(), c, r, below, above);
        for (class_3222 v : BatchFTools.viewers(rt)) f.show(v);
        s.zone = new Zone(c, r, rt.now() + ticks, ult, f);
        // The bubble peek budget is refilled on every zone, ult or not; only onMoveStart's
        // bubble-only path reads it.
        s.bubblePeeks = BUBBLE_PEEKS;
        // Achtung sets ultBonusLeft after this call returns, because the closeZone call above
        // zeroes it.
        if (!ult) s.ultBonusLeft = 0;
    }
    static void closeZone(StandRuntime rt) {
        State s = (State) rt.st(); if (s.zone == null) return;
        s.zone.floor.clear();
        // Only entities within the radius plus 30 blocks of the centre are checked, and only
        // recorded ids lose the label.
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, s.zone.c, s.zone.r + 30))
            if (s.lostTagged.contains(e.method_5628())) Tags.clear(e, K_LOST);
        s.lostTagged.clear(); s.zone = null; s.ultBonusLeft = 0;
    }

    /**
     * Bit 1 tells InvisibleBaby.label to show "Show Yourself" while the paid hide is active.
     */
    @Override public int hudFlags(StandRuntime rt) { State s = (State) rt.st(); return s.hidden ? 1 : 0; }
    @Override public int variant(StandRuntime rt) { return ((State) rt.st()).invisible ? 8 : 0; }

    /** Clears any invisibility left over from before the kit was assigned. */
    @Override public void onAssign(StandRuntime rt) { State s = (State) rt.st(); if (s != null && s.invisible) applyInvisible(rt, false); if (s != null) s.hidden = false; }
    /**
     * Tears down everything the kit can leave in the world: effects, HUD tags, zone floor, toy
     * props and the stroller.
     */
    @Override public void onRemove(StandRuntime rt) {
        State s = (State) rt.st(); if (s == null) return;
        s.hidden = false; s.freeHideUntil = 0;
        // Forcing invisible to true makes applyInvisible take its removal branch even when only
        // the glow was applied.
        if (s.invisible || s.glowApplied) { s.invisible = true; applyInvisible(rt, false); }
        rt.p.method_6016(class_1294.field_5905); closeZone(rt);
        for (Toy t : s.toys) BatchFTools.removeAll(t.look); s.toys.clear();
        s.strollerPos = null; Tags.clear(rt.p, K_CRY); Tags.showTo(rt.p, rt.p, K_HID, "", 0, 0);
    }

    /**
     * Only damaging moves started while invisible reveal her. A jab or heavy may also arm a
     * 30-tick PEEKABOO window, with peekUsed reset so one hit can spend it.
     */
    @Override
    public void onMoveStart(StandRuntime rt, Slot slot) {
        State s = (State) rt.st();
        if (!damaging(slot) || !s.invisible) return;
        // bubbleOnly means her invisibility comes only from a non-ult Fade Bubble: no paid hide
        // and no cry free-hide is active.
        boolean bubbleOnly = !s.hidden && rt.now() >= s.freeHideUntil && inZone(rt) && !s.zone.ult;
        /* A Fade Bubble opener is only a real PEEKABOO while its peek budget
         * lasts; once spent, attacking still reveals her. */
        boolean arm = !bubbleOnly || s.bubblePeeks-- > 0;
        // The post-decrement only runs for bubble-only attacks: a budget of 2 arms, then 1 arms,
        // then 0 fails and drops to -1. Any other attack always arms.
        reveal(rt, false);
        /* Only Jab and Heavy arm the PEEKABOO. */
        if (opener(slot) && arm) { s.peekabooUntil = rt.now() + 30; s.peekUsed = false; s.peekFromBubble = bubbleOnly; }
    }
    /**
     * Any vanilla action such as using an item ends the hide, quietly.
     */
    @Override public void onVanillaAction(StandRuntime rt) { State s = (State) rt.st(); if (s != null && (s.invisible || s.hidden)) reveal(rt, false); }

    /**
     * Spends the armed window on the first hit that lands unguarded and carries neither flag 4096
     * nor flag 64. This kit sets flag 64 on its ultimate's shockwave and on ult-zone bonus hits.
     */
    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        State s = (State) rt.st(); int now = rt.now();
        if (s.peekUsed || now >= s.peekabooUntil || hit.blocked || hit.perfectGuarded
            || hit.target == null || hit.has(4096) || hit.has(64)) return;
        // Set before the bonus hit is scheduled, so that follow-up hit cannot trigger another
        // PEEKABOO.
        s.peekUsed = true;
        /* A peek opened from the bubble is credited to the Fade Bubble. */
        if (s.peekFromBubble) BatchAUtil.credit(rt, Slot.SPECIAL_2, hit.target);
        boolean ult = s.zone != null && s.zone.ult && now < s.zone.until;
        // In an ultimate zone each peek draws at most 2 from the pool; from 6 that gives 2, 2, 2,
        // then 0, and a zero bonus skips the extra hit. Elsewhere every peek gives 3.5.
        float bonus = ult ? Math.min(2.0f, s.ultBonusLeft) : PEEK_BONUS;
        if (ult) s.ultBonusLeft -= bonus;
        class_1309 t = hit.target;
        // The bonus is dealt one tick later as its own hit, after the target is rechecked, with
        // the 0x80 flag and flag 64 added inside the ultimate.
        if (bonus > 0.01f) rt.schedule(1, () -> { if (!t.method_5805()) return;
            Hit b = Hit.of(rt.p, t, bonus).stun(PEEK_STUN).flags(0x80 | (ult ? 64 : 0));
            b.origin = rt.p.method_19538(); Combat.hit(b); });
        // The +20 Calm, label and effects still happen when the ultimate's bonus pool is empty.
        rt.addResource(20);
        Tags.show(t, K_PEEK, "PEEKABOO!", 0xFFFF8AC8, 25);
        rt.soundAt(t.method_19538(), class_3417.field_38371, 1.4f, 1.5f);
        rt.level().method_14199(SHIMMER, t.method_23317(), t.method_23318() + t.method_17682() + 0.2, t.method_23321(), 12, 0.3, 0.1, 0.3, 0.02);
    }

    /**
     * Only the first hit during the StartledCry window, and not one carrying the ultimate's flag
     * 64, is softened: half damage, no stun, push or lift. The cry follows a tick later. It
     * returns false in every case and acts only by editing the hit.
     */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        if (!(rt.action instanceof StartledCry) || rt.now() >= s.cryUntil || hit.has(64) || s.cryHit) return false;
        s.cryHit = true; hit.damage *= 0.5f; hit.stun = 0; hit.push = 0; hit.lift = 0;
        class_1309 att = hit.attacker; rt.schedule(1, () -> cry(rt, att)); return false;
    }
    /**
     * Hops her away from the attacker and grants 40 ticks of free hiding, which tick turns into
     * invisibility.
     */
    static void cry(StandRuntime rt, class_1309 from) {
        State s = (State) rt.st(); class_243 c = rt.p.method_19538();
        // With no attacker, or one almost straight above her (flattened length squared under
        // 1.0E-4), she hops opposite her flat look instead.
        class_243 away = from != null ? c.method_1020(from.method_19538()) : rt.flatLook().method_1021(-1);
        away = new class_243(away.field_1352, 0, away.field_1350); if (away.method_1027() < 1.0E-4) away = rt.flatLook().method_1021(-1);
        away = away.method_1029();
        // The vector was normalised, so the hop is 0.75 horizontal speed with a 0.3 upward kick.
        rt.velocity(new class_243(away.field_1352 * 0.75, 0.3, away.field_1350 * 0.75));
        rt.sound(class_3417.field_38369, 2.0f, 0.8f);
        rt.sound(class_3417.field_38367, 1.2f, 1.6f);
        for (int i = 0; i < 16; i++) { double a = i * Math.PI / 8; rt.level().method_14199(SHIMMER, c.field_1352 + Math.cos(a) * 2.2, c.field_1351 + 0.2, c.field_1350 + Math.sin(a) * 2.2, 1, 0, 0.05, 0, 0); }
        rt.level().method_14199(class_2398.field_11202, c.field_1352, c.field_1351 + 1.0, c.field_1350, 24, 0.35, 0.3, 0.35, 0.1);
        rt.level().method_14199(SHIMMER, c.field_1352, c.field_1351 + 1.2, c.field_1350, 10, 0.3, 0.3, 0.3, 0.02);
        s.freeHideUntil = rt.now() + 40;
    }

    /**
     * Only damage while invisible reveals her, loudly; a hit during a visible moment changes
     * nothing here.
     */
    @Override public void onDamaged(StandRuntime rt, float amount) {
        State s = (State) rt.st();
        if (s.invisible && amount > 0) { reveal(rt, true); Tags.show(rt.p, K_CRY, "FOUND HER!", 0xFFF0EFF0, 20); }
    }

    /**
     * Order matters: an expired zone is closed first so inZone sees it gone, then the wanted
     * invisibility is worked out, Calm is settled, and only then is the effect switched.
     */
    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st(); int now = rt.now();
        if (s.zone != null && now >= s.zone.until) closeZone(rt);
        boolean inZone = inZone(rt);
        // Free hiding comes from an active cry window, or from being in a zone at least REHIDE
        // ticks after the last reveal; an attack at tick 100 inside a bubble makes her vanish
        // again at tick 120.
        boolean free = now < s.freeHideUntil || (inZone && now - s.revealedAt >= REHIDE);
        boolean want = s.hidden || free;
        if (want && !rt.p.method_5805()) want = false;
        // Calm drains only for a paid hide outside any free window; on empty she is revealed and
        // stays invisible only if the cry window is still open.
        if (s.hidden && !free) {
            rt.resource = Math.max(0, rt.resource - DRAIN);
            if (!Hitbox.sphere(rt.level(), rt.p, rt.p.method_19538(), 5).isEmpty()) rt.addResource(CLOSE_CALL);
            if (rt.resource <= 0) { reveal(rt, true); Tags.show(rt.p, K_CRY, "OUT OF CALM: WAAAH!", 0xFF7CC8FF, 30);
                want = now < s.freeHideUntil; }
        } else if (!want) rt.addResource((rt.summoned ? 1.0f : 1.5f) * 0.05f);
        // Besides switching on change, the 30-tick effect is re-applied every 10 ticks so it never
        // lapses while wanted.
        if (want != s.invisible) applyInvisible(rt, want);
        else if (want && now % 10 == 0) applyInvisible(rt, true);

        if (s.invisible) {
            if (now % 10 == 0) { String why = s.hidden && !free ? "HIDDEN: CALM -4/s" : (inZone ? "HIDDEN IN THE BUBBLE" : "HIDDEN (CRIED)");
                Tags.showTo(rt.p, rt.p, K_HID, why, 0xFF7CC8FF, 15); }
            class_243 c = rt.p.method_19538(); class_243 mv = rt.moveVec;
            // Moving means horizontal input above 0.05 in length (0.0025 squared).
            boolean moving = mv != null && mv.field_1352 * mv.field_1352 + mv.field_1350 * mv.field_1350 > 0.0025;
            // Inside a zone she leaves no tells. Outside it she leaves footprints every 6 ticks
            // unless CrawlScoot suppressed them, and giggles every 50 ticks.
            if (!inZone) {
                if (moving && now >= s.noPrintsUntil && now % 6 == 0) rt.level().method_14199(POWDER, c.field_1352, c.field_1351 + 0.05, c.field_1350, 3, 0.15, 0, 0.15, 0);
                if (now - s.lastGiggle >= 50) { s.lastGiggle = now; rt.soundAt(c, class_3417.field_38366, 0.7f, 1.7f); }
            }
            // When wet she gets a 40-tick glow, refreshed every 20 ticks, which is removed as soon
            // as she is dry.
            boolean wet = rt.p.method_5721();
            if (wet && !s.glowApplied) { rt.p.method_6092(new class_1293(class_1294.field_5912, 40, 0, false, false, false)); s.glowApplied = true; }
            else if (wet && now % 20 == 0) rt.p.method_6092(new class_1293(class_1294.field_5912, 40, 0, false, false, false));
            else if (!wet && s.glowApplied) { rt.p.method_6016(class_1294.field_5912); s.glowApplied = false; }
        }

        // Every 10 ticks the rim gets 20 points, or 40 for the ultimate, rotating by 0.02 radians
        // per tick.
        if (s.zone != null && now % 10 == 0) {
            Zone z = s.zone; int n = z.ult ? 40 : 20;
            for (int i = 0; i < n; i++) { double a = i * Math.PI * 2 / n + now * 0.02;
                rt.level().method_14199(SHIMMER, z.c.field_1352 + Math.cos(a) * z.r, z.c.field_1351 + 0.15, z.c.field_1350 + Math.sin(a) * z.r, 1, 0, 0.05, 0, 0); }
            if (z.ult) for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, z.c, z.r + 2)) {
                if (!z.inside(e)) continue;
                // Rounds the remaining ticks up to seconds: 21 ticks left gives 40 / 20 = 2.
                int left = Math.max(0, (z.until - now + 19) / 20);
                Tags.show(e, K_LOST, "THE GROUND VANISHED " + left + "s", 0xFF7CC8FF, 15); s.lostTagged.add(e.method_5628());
            }
        }

        toysTick(rt, s);
        if (s.strollerPos != null) strollerTick(rt, s);
    }

    /**
     * Iterates a copy so a toy can be removed from s.toys inside the loop.
     */
    private static void toysTick(StandRuntime rt, State s) {
        int now = rt.now();
        for (Toy t : new ArrayList<>(s.toys)) {
            if (!s.toys.contains(t)) continue;
            if (now >= t.until) { BatchFTools.removeAll(t.look); s.toys.remove(t); continue; }
            // A toy that has not armed yet cannot trip anyone.
            if (now < t.armedAt) continue;
            // On arming, the props are removed with a puff and a squeak, so from then on only a
            // faint shimmer every 15 ticks marks the spot.
            if (!t.look.isEmpty()) { BatchFTools.removeAll(t.look); rt.level().method_14199(SHIMMER, t.pos.field_1352, t.pos.field_1351 + 0.2, t.pos.field_1350, 8, 0.15, 0.1, 0.15, 0.01); rt.soundAt(t.pos, class_3417.field_38366, 0.5f, 2.0f); }
            if (now % 15 == 0) rt.level().method_14199(SHIMMER, t.pos.field_1352, t.pos.field_1351 + 0.12, t.pos.field_1350, 1, 0.08, 0.02, 0.08, 0);
            /* Faint rattle while an enemy is within 3 blocks. */
            if (now >= t.rattleAt && BatchFTools.enemyNear(rt, t.pos.method_1031(0, 0.5, 0), 3)) { t.rattleAt = now + 12; rt.soundAt(t.pos, class_3417.field_14725.comp_349(), 0.35f, 1.9f); }
            // The first entity the query returns near the toy consumes it. The loop then breaks,
            // even if the hit did not land, and Calm and the label are granted only when
            // Combat.hit reports success.
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, t.pos.method_1031(0, 0.4, 0), TOY_TRIP)) {
                Hit h = Hit.of(rt.p, e, 1.5f).stun(16).push(0.2, 0.25).slot(Slot.SPECIAL_1); h.origin = t.pos;
                if (Combat.hit(h)) { rt.addResource(15); Tags.show(e, K_TRIP, "TRIPPED ON A TOY!", 0xFFFF8AC8, 25); }
                rt.soundAt(t.pos, class_3417.field_15164, 1.4f, 1.8f);
                rt.level().method_14199(SHIMMER, t.pos.field_1352, t.pos.field_1351 + 0.4, t.pos.field_1350, 16, 0.3, 0.2, 0.3, 0.05);
                BatchFTools.removeAll(t.look); s.toys.remove(t); break;
            }
        }
    }

    /**
     * Advances the stroller 0.9 blocks per tick. It ends at a wall, at a drop it cannot find
     * ground for, when its steps run out, or on its first hit.
     */
    private static void strollerTick(StandRuntime rt, State s) {
        class_243 pos = s.strollerPos, dir = s.strollerDir;
        class_243 wall = Hitbox.blockHit(rt.level(), pos.method_1031(0, 0.5, 0), dir, 0.9, rt.p);
        // Post-decrement with strollerLeft = 10 allows 10 steps, which is the 9 blocks the move
        // text promises.
        if (wall != null || s.strollerLeft-- <= 0) {
            rt.soundAt(pos, class_3417.field_14832, 0.6f, 1.6f); s.strollerPos = null; return; }
        class_243 next = pos.method_1019(dir.method_1021(0.9));
        // Snaps the step onto ground found by a downward ray up to 3.5 blocks long from 1.2 above;
        // with no ground the stroller just disappears.
        class_243 ground = Hitbox.blockHit(rt.level(), next.method_1031(0, 1.2, 0), new class_243(0, -1, 0), 3.5, rt.p);
        if (ground == null) { s.strollerPos = null; return; }
        next = new class_243(next.field_1352, ground.field_1351, next.field_1350); s.strollerPos = next;
        /* Voided track on both sides of the stroller. */
        class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352).method_1021(0.35);
        rt.level().method_14199(VOIDED, next.field_1352 + side.field_1352, next.field_1351 + 0.05, next.field_1350 + side.field_1350, 1, 0.02, 0, 0.02, 0);
        rt.level().method_14199(VOIDED, next.field_1352 - side.field_1352, next.field_1351 + 0.05, next.field_1350 - side.field_1350, 1, 0.02, 0, 0.02, 0);
        if (rt.now() % 4 == 0) rt.soundAt(next, class_3417.field_14784, 0.5f, 1.8f);
        for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, next.method_1031(0, 0.6, 0), 0.9)) {
            // safePush scales the 1.8 knockback along the roll direction; the hit's origin is the
            // pre-step position.
            class_243 d = dir; Hit h = Hit.of(rt.p, e, 4.2f).stun(16).push(BatchFTools.safePush(e, d, 1.8), 0.2).dir(d); h.origin = pos;
            Combat.hit(h); rt.soundAt(next, class_3417.field_14832, 1.0f, 1.2f);
            rt.level().method_14199(VOIDED, next.field_1352, next.field_1351 + 0.6, next.field_1350, 18, 0.4, 0.3, 0.4, 0.04);
            s.strollerPos = null; return; }
    }

    // ───────────────── moves ─────────────────

    /** Heavy: an invisible baby carriage rolls ahead, leaving a voided track. */
    static final class RunawayStroller extends Move {
        /**
         * Windup stores the flat look in ActionData, draws a marching track during ticks 0 to 7,
         * spawns the stroller 1 block ahead at tick 8, and ends at tick 14.
         */
        RunawayStroller() { super("Runaway Stroller", 75); stamina = 8;
            info = "8-tick windup: an invisible baby carriage rolls 9 blocks ahead (stops at walls and edges), leaving a voided track. First enemy it meets: 4.2 dmg, 16 stun, knocked back"; }
        @Override public boolean start(StandRuntime rt) { var d = ActionData.reset(rt); d.dir = rt.flatLook();
            rt.anim(8); rt.windup(8); rt.sound(class_3417.field_14784, 0.6f, 1.5f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            var d = ActionData.of(rt);
            // Even ticks place track marks 1.5 + 0.4t ahead, reaching 4.3 blocks at t = 7.
            if (t < 8 && t % 2 == 0) { class_243 c = rt.p.method_19538().method_1019(d.dir.method_1021(1.5 + t * 0.4));
                rt.level().method_14199(VOIDED, c.field_1352, c.field_1351 + 0.05, c.field_1350, 2, 0.25, 0, 0.25, 0); }
            if (t == 8) { State s = (State) rt.st(); s.strollerPos = rt.p.method_19538().method_1019(d.dir.method_1021(1.0));
                s.strollerDir = d.dir; s.strollerLeft = 10; rt.anim(4); }
            return t < 14; }
    }

    /** Signature: invisible until revealed; pressing again shows her. */
    static final class InvisibleBaby extends Move {
        /**
         * The fade lasts 6 ticks, after which hidden is set; the kit's tick then applies the
         * invisibility and starts the drain.
         */
        InvisibleBaby() { super("Invisible Baby", 30); selfOnly = true; resourceCost = HIDE_COST;
            info = "10 Calm, 6-tick fade: invisible (stand too) until you attack, get hit or run out of Calm (-4/s; +3/s while an enemy is within 5). Tells: baby-powder footprints, giggles, a glowing outline when wet. Your first hit out of hiding is a PEEKABOO. Z again: show yourself"; }
        /**
         * Pressing again while hidden takes the follow-up path: a quiet reveal instead of a new
         * hide.
         */
        @Override public boolean followUp(StandRuntime rt) { State s = (State) rt.st(); if (!s.hidden) return false;
            reveal(rt, false); BatchFTools.atLeast(rt, Slot.SIGNATURE, 20); return true; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < HIDE_COST) { rt.deny("Needs " + (int) HIDE_COST + " Calm"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) { rt.spendResource(HIDE_COST); rt.anim(16);
            rt.sound(class_3417.field_38366, 0.8f, 1.4f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) {
            class_243 c = rt.p.method_19538();
            // The fade ring shrinks from 1.8 by 0.15 per tick and turns 0.3 radians per tick.
            if (t % 2 == 0) { double r = 1.8 - t * 0.15; for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4 + t * 0.3;
                rt.level().method_14199(SHIMMER, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.1, c.field_1350 + Math.sin(a) * r, 1, 0, 0, 0, 0); } }
            // peekUsed = true cancels any window still open from before, so only an attack started
            // from this hide arms a PEEKABOO.
            if (t >= 6) { State s = (State) rt.st(); s.hidden = true; s.peekUsed = true; return false; }
            return true; }
        @Override public String label(int hudFlags) { return (hudFlags & 1) != 0 ? "Show Yourself" : name; }
    }

    /** Special 1: a toy that trips the first enemy to come near it. */
    static final class SqueakyToy extends Move {
        /**
         * Drops up to two toys; a third replaces the oldest.
         */
        SqueakyToy() { super("Squeaky Toy", 90); resourceCost = 15; stamina = 4;
            info = "15 Calm: drop a toy up to 6 blocks ahead (2 max, 20 s; not within 2.5 of an enemy). It vanishes after 0.7 s; the first enemy to come within about "
                + TOY_TRIP + " blocks of it trips: 1.5 dmg, 16 stun, +15 Calm. It rattles faintly when someone is within 3 blocks. Placing it doesn't break hiding"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) { rt.deny("Needs 15 Calm"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) { State s = (State) rt.st();
            class_243 at = BatchFTools.groundAim(rt, 6, 2);
            // Refused when an enemy is within 2.5 of the spot, with a short 10-tick cooldown and
            // no Calm spent.
            if (BatchFTools.enemyNear(rt, at.method_1031(0, 0.5, 0), 2.5)) { rt.deny("Too close to them - drop it in their path");
                rt.setCooldown(rt.actionSlot, 10); return false; }
            rt.spendResource(15);
            // Removes the oldest toys, with their props, until fewer than 2 remain.
            while (s.toys.size() >= 2) { BatchFTools.removeAll(s.toys.get(0).look); s.toys.remove(0); }
            // Arms 14 ticks after placement and expires after 400 ticks (20 s).
            Toy t = new Toy(at, rt.now() + 14, rt.now() + 400);
            float yaw = rt.p.method_36454();
            /* The toy's look: two block props, a smaller one stacked on top. */
            class_8113 base = BatchFTools.prop(rt.level(), class_2246.field_10459.method_9564(), at, 0.28f, 0.28f, 0.28f, yaw);
            class_8113 top = BatchFTools.prop(rt.level(), class_2246.field_10490.method_9564(),
                at.method_1031(0, 0.28, 0), 0.14f, 0.2f, 0.14f, yaw);
            // A prop that failed to spawn is left out of look, so removal only touches existing
            // props.
            if (base != null) t.look.add(base);
            if (top != null) t.look.add(top);
            s.toys.add(t);
            rt.anim(8); rt.soundAt(at, class_3417.field_15164, 0.6f, 2.0f);
            return false; }
    }

    /** Special 2: invisible zone around her. */
    static final class FadeBubble extends Move {
        /**
         * Opens a non-ult zone around her, which refills the two-peek bubble budget.
         */
        FadeBubble() { super("Fade Bubble", 260); selfOnly = true; resourceCost = 25; stamina = 6;
            info = "25 Calm: for 5 s, a 3.5-block bubble where you stand vanishes - enemies see the floor there as gone (it still holds them). Inside it you are hidden for free, re-vanish 1 s after attacking (two PEEKABOOs per bubble), and leave no footprints or giggles. Its rim shimmers"; }
        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 25) { rt.deny("Needs 25 Calm"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) { rt.spendResource(25);
            // 3.5-block radius for 100 ticks; the last two arguments give how far the fake floor
            // reaches below and above her.
            openZone(rt, 3.5, 100, false, 2, 1); rt.anim(7);
            rt.sound(class_3417.field_38369, 1.2f, 1.4f);
            rt.sound(class_3417.field_43154, 1.0f, 1.6f); return false; }
    }

    /** Defensive: startled crying — half damage, then vanish. */
    static final class StartledCry extends Move {
        StartledCry() { super("Startled Cry", 110);
            info = "10-tick flinch: a hit (not an ultimate) deals half damage with no stun or knockback; then you cry out, hop 3 blocks away and are hidden for free 2 s (the cry is loud). Whiff = 14 recovery"; }
        /**
         * A 10-tick window in which onIncoming may soften one hit; cryHit is reset so that hit can
         * be caught.
         */
        @Override public boolean start(StandRuntime rt) { State s = (State) rt.st(); s.cryUntil = rt.now() + 10; s.cryHit = false; rt.anim(6);
            rt.sound(class_3417.field_38366, 0.6f, 0.8f); return true; }
        @Override public boolean tick(StandRuntime rt, int t) { State s = (State) rt.st();
            // The move runs through tick 10; on its final call at tick 11, a whiffed cry adds 14
            // ticks of recovery.
            if (t == 11 && !s.cryHit) rt.recover(14); return t <= 10; }
        /**
         * Closing the window here stops a hit after an interrupted cry from being softened.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).cryUntil = 0; }
    }

    /** Mobility: a quick scoot; while hidden it leaves no footprints for a moment. */
    static final class CrawlScoot extends Move {
        CrawlScoot() { super("Crawl Scoot", 60); stamina = 10;
            info = "Scoot 5 blocks in your move direction (forward if still). Hidden: no footprints for 1.5 s"; }
        /**
         * Uses horizontal input when its squared length is over 0.001, else the flat look, with
         * 0.95 horizontal speed and a small 0.15 lift.
         */
        @Override public boolean start(StandRuntime rt) { class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            class_243 dir = mv.method_1027() > 0.001 ? mv.method_1029() : rt.flatLook();
            rt.velocity(new class_243(dir.field_1352 * 0.95, 0.15, dir.field_1350 * 0.95));
            // 30 ticks without footprints; tick checks noPrintsUntil before placing powder.
            State s = (State) rt.st(); s.noPrintsUntil = rt.now() + 30;
            if (!s.invisible) { class_243 c = rt.p.method_19538(); rt.level().method_14199(POWDER, c.field_1352, c.field_1351 + 0.05, c.field_1350, 6, 0.25, 0, 0.25, 0.01); }
            rt.sound(class_3417.field_15181, 0.8f, 1.4f); return false; }
    }

    /** Ultimate: ACHTUNG! — space the enemy cannot see. */
    static final class Achtung extends Move {
        /**
         * Ticks of wailing before the shockwave and the zone.
         */
        static final int TELEGRAPH = 14;
        Achtung() { super("ACHTUNG!", 800); resourceCost = 60;
            info = "60 Calm: 14-tick wail, then a 2 dmg cry shockwave (4 blocks, pushed back) and for 5 s everything within 8 blocks vanishes - enemies see the ground and walls gone (they still hold them). Inside, you re-vanish 1 s after every attack and each re-opener is a PEEKABOO (+2, 6 max)"; }
        @Override public boolean canStart(StandRuntime rt) { if (rt.resource < 60) { rt.deny("Needs 60 Calm"); return false; } return true; }
        @Override public boolean start(StandRuntime rt) { rt.spendResource(60); rt.anim(7);
            rt.windup(TELEGRAPH); Tags.show(rt.p, K_CRY, "WAAAAAH!!", 0xFF7CC8FF, 18); return true; }
        /**
         * During the telegraph the ring grows 0.45 blocks per tick and the wail's pitch rises 0.04
         * per tick; at TELEGRAPH the blast lands; the move ends four ticks later.
         */
        @Override public boolean tick(StandRuntime rt, int t) {
            class_243 c = rt.p.method_19538();
            if (t < TELEGRAPH) {
                if (t % 4 == 0) rt.sound(class_3417.field_38369, 1.6f, 0.7f + t * 0.04f);
                if (t % 2 == 0) { double r = 1.5 + t * 0.45; for (int i = 0; i < 16; i++) { double a = i * Math.PI / 8;
                    rt.level().method_14199(SHIMMER, c.field_1352 + Math.cos(a) * r, c.field_1351 + 0.12, c.field_1350 + Math.sin(a) * r, 1, 0, 0.05, 0, 0); } }
                return true;
            }
            if (t == TELEGRAPH) {
                // The shockwave pushes each entity found within 4 blocks of chest height away from
                // her; flag 64 keeps it from being a PEEKABOO or being softened by a cry.
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c.method_1031(0, 0.9, 0), 4)) {
                    class_243 away = e.method_19538().method_1020(c);
                    Hit h = Hit.of(rt.p, e, 2).stun(10).push(BatchFTools.safePush(e, away, 3), 0.2).dir(away).flags(64); h.origin = c; Combat.hit(h); }
                // 8-block zone for 100 ticks with 3 layers of fake floor below and above. The
                // 6-point bonus pool must be set after openZone, whose closeZone call zeroes it.
                openZone(rt, 8.0, 100, true, 3, 3); ((State) rt.st()).ultBonusLeft = 6.0f;
                rt.sound(class_3417.field_38367, 2.0f, 0.6f);
                rt.sound(class_3417.field_43154, 2.0f, 0.5f);
            }
            return t < TELEGRAPH + 4; }
    }

    /** Coach: the invisible ambusher — vanish at range, creep close, open with a PEEKABOO, then fight inside the Fade Bubble. Drops the hide if Calm runs low with nobody near. */
    @Override public Playbook playbook() {
        // Lists weighted options for the bot; the custom hook runs its own checks and returns true
        // when it has acted.
        return new Playbook("Vanish at range, creep in unseen and open with a PEEKABOO swat (or an invisible stroller down the lane), drop squeaky toys on their path, brawl inside a Fade Bubble so she re-vanishes between hits, Startled Cry real blows, and wail ACHTUNG! up close to chain PEEKABOOs; drop the hide if Calm runs low with nobody near")
            .range(2.5).mobility(0.6f)
            // Close: swat, weighted up while hidden.
            .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(3))
            .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(8).when(AchtungBaby::hidden))
            // Stroller when the grounded target is locked, or busy up close.
            .opt(Opt.tap(Slot.HEAVY).range(1.5, 9).weight(5).when(c ->
                !c.targetAirborne() && (c.targetLockedFor(6) || (c.targetBusy() && c.dist <= 5.0))))
            // Stroller after a fleeing target.
            .opt(Opt.tap(Slot.HEAVY).range(3, 9).weight(2).when(Ctx::targetFleeing))
            // Vanish at range when not hidden and Calm allows.
            .opt(Opt.tap(Slot.SIGNATURE).range(5, 16).noLos().setup().weight(6).spend().when(c -> {
                // Requires 30 Calm, well above the 10-point cost, so the drain leaves time to
                // close in.
                State s = (State) c.st(); return !s.invisible && !s.hidden && c.meter() >= 30; }))
            // Fade Bubble up close when none is open and she isn't hiding.
            .opt(Opt.tap(Slot.SPECIAL_2).range(0, 3.5).weight(5).when(c -> {
                // Only when no zone exists and she is not in a paid hide, so a bubble never
                // overwrites an ultimate zone.
                State s = (State) c.st(); return s.zone == null && !s.hidden; }))
            .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() || c.incomingProjectile()))
            .opt(Opt.tap(Slot.MOBILITY).gapClose().range(7, 10).when(AchtungBaby::hidden))
            .opt(Opt.tap(Slot.MOBILITY).escape())
            .opt(Opt.tap(Slot.ULTIMATE).range(0, 3.8).weight(10).when(c ->
                c.enemiesWithin(4.5) >= 1 && (c.targetHp() < 0.8f || c.targetStunned() || c.targetLockedFor(14))))
            .custom(c -> {
                // Shows herself when hidden with under 18 Calm, nobody within 7 and no action
                // running. A toy is laid on the target's approach when fewer than two exist and
                // Calm is at least 40.
                State s = (State) c.st();
                // Hidden, low on Calm and nobody near: show herself.
                if (s.hidden && c.meter() < 18 && c.dist > 7 && !c.busy()) { c.followUp(Slot.SIGNATURE); return true; }
                // Lay a toy on the approaching target's path.
                if (s.toys.size() < 2 && c.ready(Slot.SPECIAL_1) && c.meter() >= 40
                    && c.dist > 4.5 && c.dist < 10 && c.closing()) {
                    class_243 at = onPath(c, 2.8, 5.8);
                    if (at != null) { c.tapAt(Slot.SPECIAL_1, at); return true; }
                }
                // While invisible the bot is steered toward swat range.
                if (s.invisible) c.wantRange(0, 2.4, 10);
                return false;
            });
    }

    /** A spot between her and the target for the approach-side trap. */
    static class_243 onPath(Ctx c, double fromTarget, double reach) {
        if (c.target == null) return null;
        class_243 t = c.target.method_19538();
        class_243 d = c.me.method_19538().method_1020(t).method_18805(1, 0, 1);
        // Needs at least fromTarget + 0.5 blocks of horizontal gap, so the point never lands
        // behind the target.
        if (d.method_1033() < fromTarget + 0.5) return null;
        // With a 9-block gap and fromTarget 2.8, the point sits 2.8 from the target and about 6.2
        // from her, so a reach of 5.8 rejects it and no toy is laid.
        class_243 p = t.method_1019(d.method_1029().method_1021(fromTarget)).method_1031(0, -0.1, 0);
        return p.method_1022(c.me.method_33571()) <= reach ? p : null;
    }
}
