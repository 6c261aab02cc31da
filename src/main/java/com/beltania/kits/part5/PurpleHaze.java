/*
 * Runs a stand kit built around a virus carried by capsules. Capsules break into clouds, and once
 * a cloud has bloomed, anyone standing in it keeps gaining infection time; that includes the
 * owner, valid hit targets and teammates. Each runtime holds its shared data in one State object,
 * reached through rt.st(). Each call of tick runs virusTick, then cloudTick, then shotTick, so
 * carriers are decayed and chipped before clouds top them up and before finished capsule shots
 * become new clouds. onOutgoing adds 25% to hits on carriers, onIncoming turns an open Snarl
 * window into a halved hit and a delayed counter, and a playbook tells a computer-controlled user
 * when to pick each move.
 */
package com.beltania.kits.part5;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.SandFigureEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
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
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2388;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/**
 * Purple Haze - Fugo's virus. Capsules breed virus clouds, and every blow on
 * someone who carries the virus deals +25%. Sunlight or light melts the virus out.
 * A carrier shows a countdown tag, so both sides can see who is infected -
 * and the clouds infect you and your allies too.
 */
public class PurpleHaze extends StandKit {

    /**
     * Colour and scale for the effect spawned on carriers, around a cloud while it blooms, over
     * bloomed clouds and in the Unleashed ring and burst.
     */
    static final class_2390 VIRUS =
            new class_2390(new Vector3f(0.55f, 0.85f, 0.25f), 1.1f);
    /**
     * Colour for the ring drawn around a cloud once it has bloomed.
     */
    static final class_2390 HAZE =
            new class_2390(new Vector3f(0.6f, 0.3f, 0.75f), 1.3f);
    /**
     * Block-based effect used for the debris of Wall Smash and Unleashed.
     */
    static final class_2388 RUBBLE =
            new class_2388(class_2398.field_11217, class_2246.field_10056.method_9564());

    /**
     * Tags key for the carrier countdown shown by label and cleared when the virus ends.
     */
    static final String K_VIRUS = "ph_virus";
    /**
     * Tags key for the SICKLY notice Snarl puts on a swatted attacker.
     */
    static final String K_SICK = "ph_sick";
    /**
     * Tags key for the warning shown over the user during the Unleashed telegraph.
     */
    static final String K_LOOSE = "ph_loose";

    /**
     * Infection time is counted in ticks and never exceeds 160. At the dark decay of 1 per tick a
     * full dose lasts 8 s; at the sunlight decay of 5 it lasts 32 ticks.
     */
    static final int MAX_INFECTION = 160;
    /**
     * Cap on live clouds; addCloud evicts the oldest before adding a fifth.
     */
    static final int MAX_CLOUDS = 4;
    static final float TICK_DMG = 0.25f;      // chip damage every half second so carriers visibly drain
    /**
     * Multiplier for outgoing hits on a carrier: the 2.7 jab finisher becomes 3.375.
     */
    static final float ROT_BONUS = 1.25f;

    /**
     * Per-carrier record: left is the remaining ticks, next is the tick of the next chip hit, and
     * why is the cleansing reason shown after the countdown (empty means no reason).
     */
    static final class Infection {
        int left;
        int next;
        String why = "";
    }

    /**
     * A cloud only grows visually until bloomAt and infects nobody before then. until is not final
     * because light shortens it, and big picks the larger dose.
     */
    static final class Cloud {
        final class_243 pos;
        final double r;
        final int bloomAt;
        int until;
        final boolean big;

        Cloud(class_243 pos, double r, int bloomAt, int until, boolean big) {
            this.pos = pos;
            this.r = r;
            this.bloomAt = bloomAt;
            this.until = until;
            this.big = big;
        }
    }

    /**
     * Per-runtime state: infected and sickly are keyed by entity, sickly holding the tick until
     * which new doses are scaled up. shots are capsule shots still watched for where they land,
     * and guardUntil is the tick until which Snarl halves a hit, 0 when closed.
     */
    static final class State {
        final Map<class_1309, Infection> infected = new HashMap<>();
        final Map<class_1309, Integer> sickly = new HashMap<>(); // entity -> tick until which infections last longer
        final List<Cloud> clouds = new ArrayList<>();
        final List<BatchBUtil.ImpactShot> shots = new ArrayList<>();
        int guardUntil;
        float grow;
    }

    public PurpleHaze() {
        super("purple_haze", "Purple Haze");
        this.rig = RigFamily.HUMANOID;
        this.modelScale = 1.05f;
        this.palette = new int[]{9329589, 15262446, 10211647, 13041498};
        this.resourceName = "Capsules";
        this.reserve = false;
        this.resourceColor = -5840822;
        // The capsule meter runs from 0 to 6 and starts full, since startResource returns 6.
        this.resourceMax = 6;
        this.resourceHow = "Infected flesh tears: every blow of yours on someone carrying the virus deals 25% more. "
                + "Six virus capsules, three on each fist. One grows back every 6 s (faster with the stand recalled); "
                + "Compulsive Cleaning takes one back for each nearby cloud it scrubs up. Capsule Punch and "
                + "Capsule Shot use one each; Purple Haze Unleashed needs 4 and smashes them all.";
        this.role = "Berserk brawler / virus area denial";
        this.canonStats = "ABCEEB";
        this.user = "Pannacotta Fugo";
        this.part = 5;
        this.plan = "Break a capsule where they have to stand and let the virus do the rest - out of the sunlight, and without breathing it yourself.";

        set(Slot.JAB, new ChainJab("Ubasha!", 3, 5,
                Strike.of(2.1f).reach(2.8).stun(6).push(0.4).sound(class_3417.field_14840, 0.8f),
                Strike.of(2.1f).reach(2.8).stun(6).push(0.4).sound(class_3417.field_14840, 0.7f),
                Strike.of(2.7f).reach(2.8).stun(10).push(1.0).sound(class_3417.field_14999, 0.7f))
                .info("3 savage blows, 2.1 / 2.1 / 2.7 dmg (+25% on anyone infected), 2.8 reach. Never cracks a capsule"));
        set(Slot.HEAVY, new CapsulePunch());
        set(Slot.SIGNATURE, new CapsuleShot());
        set(Slot.SPECIAL_1, new NeckGrab());
        set(Slot.SPECIAL_2, new CompulsiveCleaning());
        set(Slot.DEFENSIVE, new Snarl());
        set(Slot.MOBILITY, new WallSmash());
        set(Slot.ULTIMATE, new Unleashed());
    }

    @Override
    public Object newState() {
        // One fresh State per runtime; every cast of rt.st() to State below relies on this.
        return new State();
    }

    @Override
    public float startResource() {
        return 6f;
    }

    @Override
    public int extra(StandRuntime rt) {
        // Whole capsules only: the cast truncates, so a meter of 5.9 reports 5.
        return (int) rt.resource;
    }

    // ===================== the virus on bodies ================================

    /** Apply/extend the virus tag by `ticks`. Spectators and invulnerable players are never infected. */
    static void infect(StandRuntime rt, class_1309 e, int ticks) {
        // Null or not-alive entities get nothing stored, and the next line also skips players that
        // pass either of its two checks.
        if (e == null || !e.method_5805()) return;
        if (e instanceof class_1657 pl && (pl.method_7325() || pl.method_31549().field_7480)) return;
        State s = (State) rt.st();
        Integer sick = s.sickly.get(e);
        // Sickly scaling uses integer math before the cap: 20 becomes 30, 25 becomes 37 and 100
        // becomes 150, and the 160 cap still applies afterwards.
        if (sick != null && rt.now() < sick) ticks = ticks * 3 / 2;
        Infection in = s.infected.get(e);
        boolean fresh = in == null;
        if (fresh) {
            in = new Infection();
            // A new carrier takes its first chip hit 10 ticks after infection, not at once;
            // re-infecting an existing carrier leaves its chip schedule unchanged.
            in.next = rt.now() + 10;
            s.infected.put(e, in);
        }
        // Doses stack but clamp: a carrier at 150 ticks hit by Capsule Punch's 100 ends at 160,
        // not 250.
        in.left = Math.min(MAX_INFECTION, in.left + ticks);
        label(e, in);
        // Sound and message fire only on the first dose, so the repeated cloud doses every 5 ticks
        // do not spam them; the user gets a deny message instead of the infected notice.
        if (fresh) {
            rt.soundAt(e.method_19538(), class_3417.field_15148, 1f, 0.6f);
            if (e == rt.p) rt.deny("You breathed your own virus - get into the light");
            else BatchBUtil.tell(e, "Infected! Sunlight kills the virus; bright light and allies slow it");
        }
    }

    public static boolean infected(StandRuntime rt, class_1309 e) {
        // Presence in the map is the whole test; virusTick and Compulsive Cleaning remove the
        // entry when the counter reaches zero.
        return ((State) rt.st()).infected.containsKey(e);
    }

    public static int cloudCount(StandRuntime rt) {
        return ((State) rt.st()).clouds.size();
    }

    /** The name-plate tag: everyone sees who is carrying the virus and for how long. */
    static void label(class_1309 e, Infection in) {
        // The reason suffix appears only when virusTick set one, and the sunlight reason also
        // switches the tag colour.
        String tail = in.why.isEmpty() ? "" : " - " + in.why;
        Tags.show(e, K_VIRUS, "VIRUS " + BatchBUtil.wholeSecs(in.left) + "s" + tail,
                in.why.equals("SUN BURNS IT") ? -14006 : -8585348, 15);
    }

    /** True if an UN-infected teammate stands close to e (they speed the cleansing). */
    static boolean allyNear(State s, class_1309 e) {
        // Non-players and players whose method_5781 result is null never get help. A helper must
        // be another living, non-spectator player who passes method_5722, is within 3 blocks and
        // is not a carrier.
        if (!(e instanceof class_1657 p) || p.method_5781() == null) return false;
        for (class_1657 o : e.method_37908().method_18456()) {
            if (o == e || !o.method_5805() || o.method_7325()) continue;
            if (!p.method_5722(o)) continue;
            if (o.method_5739(e) > 3f) continue;
            if (s.infected.containsKey(o)) continue; // carriers share a misery, not a cure
            return true;
        }
        return false;
    }

    /**
     * Per-tick carrier update: drop carriers that are gone, apply light and ally decay, remove
     * cured carriers, then deal chip damage and refresh the tag and effects.
     */
    static void virusTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        // The loop walks a snapshot of the entries, so removal inside the loop is allowed. The
        // identity check on the next line skips any entry that was replaced or removed in the live
        // map after the snapshot was taken.
        for (Map.Entry<class_1309, Infection> en : new ArrayList<>(s.infected.entrySet())) {
            if (s.infected.get(en.getKey()) != en.getValue()) continue; // already removed this pass
            class_1309 e = en.getKey();
            Infection in = en.getValue();
            // Carriers that died, were removed or are in another level lose their tag and entry
            // without any cure message.
            if (!e.method_5805() || e.method_31481() || e.method_37908() != level) {
                Tags.clear(e, K_VIRUS);
                s.infected.remove(en.getKey());
                continue;
            }
            // The cure side: light melts it, sun burns it in a heartbeat.
            int decay = 1; // baseline 8 s in the dark
            String why = "";
            if (BatchBUtil.inSunlight(e)) {
                decay = 5;
                why = "SUN BURNS IT";
            } else if (BatchBUtil.bright(level, e.method_19538())) {
                decay = 2;
                why = "LIGHT WEAKENS IT";
            }
            // An un-infected ally standing close speeds the cleansing.
            if (allyNear(s, e)) {
                decay++;
                // The ally reason is shown only when no light reason applies.
                if (why.isEmpty()) why = "ALLY HELPING";
            }
            in.why = why;
            in.left -= decay;
            if (in.left <= 0) {
                // Only a decay of 5 or more, which means sunlight, reads STERILIZED. Bright light
                // plus an ally gives 3, so that cure shows VIRUS GONE.
                Tags.show(e, K_VIRUS, decay >= 5 ? "STERILIZED" : "VIRUS GONE", -986896, 20);
                s.infected.remove(en.getKey());
                continue;
            }
            // The damage side: chip damage every half second.
            if (now >= in.next) {
                in.next = now + 10;
                // A self-infected user is hit with no attacker. The flags 4240 include the 4096
                // bit (4096 + 128 + 16), which both onOutgoing and the Snarl guard exclude, so
                // chip damage gets no bonus and never uses up a Snarl.
                Hit h = Hit.of(e == rt.p ? null : rt.p, e, TICK_DMG).flags(4240);
                h.origin = e.method_19538();
                Combat.hit(h);
            }
            // The tag refreshes every 10 ticks, so the countdown steps twice a second; effects
            // spawn every 4 ticks, with an extra one every 8.
            if (now % 10 == 0) label(e, in);
            if (now % 4 == 0) {
                level.method_14199(VIRUS, e.method_23317(), e.method_23318() + 0.5, e.method_23321(), 2, 0.3, 0.3, 0.3, 0);
                if (now % 8 == 0) level.method_14199(class_2398.field_11246,
                        e.method_23317(), e.method_23318() + 0.3, e.method_23321(), 1, 0.2, 0.1, 0.2, 0);
            }
        }
        // Sickly marks are pruned after the carrier pass once their end tick is reached or their
        // holder has died.
        s.sickly.entrySet().removeIf(en -> now >= en.getValue() || !en.getKey().method_5805());
    }

    // ===================== clouds =============================================

    static void addCloud(StandRuntime rt, class_243 at, double r, int bloom, int life, boolean big) {
        State s = (State) rt.st();
        while (s.clouds.size() >= MAX_CLOUDS) s.clouds.remove(0);
        // The cloud centre is the given point raised 0.6 and then passed through BatchBUtil.floor.
        class_243 g = BatchBUtil.floor(rt, at.method_1031(0, 0.6, 0));
        // Both times are absolute ticks: with bloom 10, life 80 and now 1000, the cloud blooms at
        // 1010 and expires at 1090.
        s.clouds.add(new Cloud(g, r, rt.now() + bloom, rt.now() + bloom + life, big));
        rt.soundAt(g, class_3417.field_15081, 1f, 1.6f);
        rt.soundAt(g, class_3417.field_14978, 1f, 0.6f);
    }

    /**
     * Per-tick cloud update: light shortens bloomed clouds, expired ones burst and are removed,
     * live ones draw their ring, and bloomed ones infect every 5 ticks.
     */
    static void cloudTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        for (Iterator<Cloud> it = s.clouds.iterator(); it.hasNext(); ) {
            Cloud c = it.next();
            // Light accelerates dissipation.
            if (now >= c.bloomAt) {
                if (BatchBUtil.inSunlight(level, c.pos)) c.until -= 2;
                else if (BatchBUtil.bright(level, c.pos)) c.until--;
            }
            if (now >= c.until) {
                level.method_14199(class_2398.field_23956, c.pos.field_1352, c.pos.field_1351 + 0.6, c.pos.field_1350, 10, c.r * 0.5, 0.3, c.r * 0.5, 0);
                it.remove();
                continue;
            }
            boolean blooming = now < c.bloomAt;
            if (now % 3 == 0) {
                // The ring has max(10, r * 7) points: 11 for r 1.6, 15 for r 2.2 and 31 for r 4.5.
                int n = (int) Math.max(10, c.r * 7);
                // While blooming, the ring radius ramps toward r. With 3 ticks left it is r * (1 -
                // 3/12) = 0.75r, and a 10-tick bloom starts at r/6.
                double rr = blooming ? c.r * (1 - (c.bloomAt - now) / 12.0) : c.r;
                for (int i = 0; i < n; i++) {
                    // Each point is evenly spaced, and the whole ring turns by 0.03 radians per
                    // tick.
                    double a = i * Math.PI * 2 / n + now * 0.03;
                    level.method_14199(blooming ? VIRUS : HAZE, c.pos.field_1352 + Math.cos(a) * rr,
                            c.pos.field_1351 + 0.4, c.pos.field_1350 + Math.sin(a) * rr, 1, 0, 0.1, 0, 0);
                }
                if (!blooming) level.method_14199(VIRUS, c.pos.field_1352, c.pos.field_1351 + 0.8, c.pos.field_1350,
                        (int) (c.r * 3), c.r * 0.5, 0.4, c.r * 0.5, 0);
            }
            // Infection checks run only after bloom and on ticks divisible by 5.
            if (blooming || now % 5 != 0) continue;
            // Inhalation: everyone inside catches 1 s (1.25 s in a big cloud) every quarter second.
            class_238 box = new class_238(c.pos, c.pos).method_1009(c.r, 0, c.r).method_1012(0, 2.5, 0).method_989(0, -0.5, 0);
            for (class_1309 e : level.method_8390(class_1309.class, box,
                    x -> x.method_5805() && !(x instanceof class_1657 p && p.method_7325()))) {
                double dx = e.method_23317() - c.pos.field_1352, dz = e.method_23321() - c.pos.field_1350;
                // For r 2.2, an entity at dx 2 and dz 1 gives 5 against 4.84 and is skipped.
                if (dx * dx + dz * dz > c.r * c.r) continue;
                if (e instanceof SandFigureEntity) continue;
                // The user, any valid hit target and any teammate all catch the dose: 20 ticks, or
                // 25 in a big cloud. In the dark, decay takes 5 of those back per 5 ticks, so a
                // stay nets +15 each time and climbs toward the 160 cap.
                if (e == rt.p || Hitbox.valid(rt.p, e) || BatchBUtil.teammate(rt.p, e))
                    infect(rt, e, c.big ? 25 : 20);
            }
        }
    }

    /** Capsules that end naturally leave a small cloud where they stop. */
    static void shotTick(StandRuntime rt, State s) {
        // Shots are tracked until they are removed; only removed shots are judged for a cloud.
        for (Iterator<BatchBUtil.ImpactShot> it = s.shots.iterator(); it.hasNext(); ) {
            BatchBUtil.ImpactShot p = it.next();
            if (!p.method_31481()) {
                // A live shot whose owner id no longer matches the user is dropped from tracking,
                // so it will never leave a cloud.
                if (p.ownerId() != rt.p.method_5628()) it.remove();
                continue;
            }
            it.remove();
            // Only shots reporting endedNaturally leave a cloud of radius 2.2 that blooms over 10
            // ticks and lasts 80 more.
            if (!p.endedNaturally()) continue;
            addCloud(rt, p.endPos(), 2.2, 10, 80, false);
        }
    }

    // ===================== lifecycle ==========================================

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        // Capsule regeneration: ~1 per 6 s out, faster if the stand is recalled.
        if (rt.resource < resourceMax)
            rt.addResource((rt.summoned ? 1f : 1.5f) / 120f);
        virusTick(rt, s, now);
        cloudTick(rt, s, now);
        shotTick(rt, s);
    }

    @Override
    public boolean onOutgoing(StandRuntime rt, Hit hit) {
        // The bonus skips hits with no target, hits on the user and hits flagged 4096, and it
        // applies only while the target is in the infected map.
        if (hit.target != null && hit.target != rt.p && !hit.has(4096)
                && ((State) rt.st()).infected.containsKey(hit.target))
            hit.damage *= ROT_BONUS;
        return false;
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        // The guard needs Snarl to be the current action, the window to be open and an attacker
        // other than the user, and it ignores hits flagged 32, 64 or 4096.
        if (rt.action instanceof Snarl && now < s.guardUntil && hit.attacker != null
                && hit.attacker != rt.p && !hit.has(32) && !hit.has(64)
                && !hit.has(4096)) {
            // Closing the window at once means only the first qualifying hit is halved.
            s.guardUntil = 0;
            // The flag tells Snarl the guard caught something, so it skips the whiff recovery and
            // stays active until tick 14.
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            class_1309 a = hit.attacker;
            // The counter swat needs the 1 bit on the incoming hit and an attacker closer than 4.5
            // blocks.
            if (hit.has(1) && a.method_5739(rt.p) < 4.5) {
                // The swat runs one tick later against the captured attacker and is dropped if
                // that attacker died or changed level in between.
                rt.schedule(1, () -> {
                    if (!a.method_5805() || a.method_37908() != rt.p.method_37908()) return;
                    class_243 d = a.method_19538().method_1020(rt.p.method_19538());
                    Hit h = Hit.of(rt.p, a, 2f).stun(10).push(BatchBUtil.safePush(a, d, 2.0), 0.2)
                            .dir(d).flags(1);
                    Combat.hit(h);
                    // 120 ticks is 6 s. Any dose during that time is scaled by 3/2 in infect, and
                    // a second swat overwrites the end tick rather than adding to it.
                    s.sickly.put(a, rt.now() + 120); // the attacker turns sickly for 6 s
                    Tags.show(a, K_SICK, "SICKLY 6s", -8585348, 40);
                    rt.soundAt(a.method_19538(), class_3417.field_14733, 0.6f, 1.6f);
                });
            }
            rt.sound(class_3417.field_15174, 1f, 0.6f);
            return false;
        }
        return false;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        // Tags are cleared before the maps are emptied, because the map keys are the only record
        // of who carries a tag.
        for (class_1309 e : s.infected.keySet()) Tags.clear(e, K_VIRUS);
        for (class_1309 e : s.sickly.keySet()) Tags.clear(e, K_SICK);
        s.infected.clear();
        s.sickly.clear();
        s.clouds.clear();
        // Tracked shots not yet marked removed get method_31472 called on them before the list is
        // emptied.
        for (BatchBUtil.ImpactShot p : s.shots) if (!p.method_31481()) p.method_31472();
        s.shots.clear();
        s.guardUntil = 0;
        if (!rt.p.method_14239()) Tags.clear(rt.p, K_LOOSE);
    }

    // ===================== Capsule Punch ======================================

    static final class CapsulePunch extends Move {
        CapsulePunch() {
            super("Capsule Punch", 60);
            this.stamina = 8f;
            this.info = "7-tick windup, 3 reach: 3.5 dmg, 12 stun. With a capsule, it breaks on them: "
                    + "infected 5 s and a small cloud (1.6 blocks, 3 s) where they stand. A miss keeps the capsule. "
                    + "When: Land it to infect someone up close";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(7);
            rt.sound(class_3417.field_14733, 0.5f, 1.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The strike resolves at tick 7, matching the 7-tick windup set in start.
            if (t == 7) {
                rt.anim(4);
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.0, 0.6);
                // On a miss the punch plays a whiff sound 2.5 ahead, recovers 10 and still runs to
                // tick 14.
                if (e == null) {
                    rt.soundAt(rt.origin().method_1019(rt.look().method_1021(2.5)), class_3417.field_14706, 0.8f, 0.8f);
                    rt.recover(10);
                    return t < 14;
                }
                class_243 d = e.method_19538().method_1020(rt.p.method_19538());
                Hit h = Hit.of(rt.p, e, 3.5f).stun(12).push(BatchBUtil.safePush(e, d, 1.0)).dir(d)
                        .flags(1);
                // spendResource is evaluated last, so a refused or blocked hit keeps the capsule.
                // With an empty meter the punch still deals its damage but adds no virus or cloud.
                if (Combat.hit(h) && !h.blocked && rt.spendResource(1f)) {
                    // 100 ticks is 5 s of virus, and the cloud has radius 1.6, blooms over 6 ticks
                    // and lasts 60 (3 s).
                    PurpleHaze.infect(rt, e, 100);
                    PurpleHaze.addCloud(rt, e.method_19538(), 1.6, 6, 60, false);
                    rt.level().method_14199(PurpleHaze.VIRUS, e.method_23317(), e.method_23318() + 1, e.method_23321(), 20, 0.3, 0.4, 0.3, 0.05);
                }
            }
            return t < 14;
        }
    }

    // ===================== Capsule Shot =======================================

    static final class CapsuleShot extends Move {
        CapsuleShot() {
            super("Capsule Shot", 80);
            this.stamina = 6f;
            this.resourceCost = 1f;
            this.info = "1 capsule, 5-tick windup: fires a capsule (about 20 blocks, can be shot down). "
                    + "Where it breaks, a virus cloud blooms over 0.5 s (2.2 blocks, 4 s): anyone inside - you "
                    + "and your allies too - is infected while they stay (+1 s every quarter second). Sunlight "
                    + "burns clouds off 3x faster. When: Fire it at someone who keeps their distance, or into a doorway";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // A check before start so the move is refused outright with a message when no capsule
            // is left.
            if (rt.resource < 1f) {
                rt.deny("No capsules left");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(8);
            rt.windup(5);
            rt.sound(class_3417.field_14978, 0.8f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 5) {
                // The capsule is paid only at the fire tick; if the meter dropped below 1 during
                // the windup, the move ends with no shot.
                if (!rt.spendResource(1f)) return false;
                State s = (State) rt.st();
                BatchBUtil.ImpactShot p = BatchBUtil.shot(rt, "ph_capsule", 0.5f, 4);
                p.size(0.6f);
                p.life = 20;
                p.gravity = 0.02;
                Shots.fire(rt, p, rt.origin().method_1019(rt.look().method_1021(0.8)), rt.look(), 1.1);
                // Tracking the shot lets shotTick turn its natural end into a cloud.
                s.shots.add(p);
                rt.sound(class_3417.field_14873, 1f, 0.6f);
            }
            // The move runs 4 recovery ticks after firing and ends after tick 8.
            return t < 9;
        }
    }

    // ===================== Neck Grab ==========================================

    static final class NeckGrab extends Move {
        NeckGrab() {
            super("Neck Grab", 90);
            this.stamina = 10f;
            this.info = "6-tick windup, 2.8 reach: grab (1 dmg, held 1 s) then three blows of 1 dmg; on an "
                    + "infected target each blow adds 1 s of virus. The last throws them 1.5 blocks (never off "
                    + "a ledge). A miss: 12 recovery and a short cooldown. When: Grab someone infected to keep the virus going";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Resetting the action data stops a target left over from an earlier action from
            // getting the follow-up blows.
            ActionData.reset(rt);
            rt.anim(9);
            rt.windup(6);
            rt.sound(class_3417.field_15174, 1f, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            if (t == 6) {
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 2.8, 0.6);
                // The grab hit deals 1 damage with 20 stun; its flags 33 are the 32 and 1 bits.
                Hit h = e == null ? null : Hit.of(rt.p, e, 1f).stun(20).flags(33);
                // No target or a refused grab counts as a miss: 12 recovery, a 40-tick short
                // cooldown and an immediate end.
                if (h == null || !Combat.hit(h)) {
                    rt.recover(12);
                    BatchBUtil.shortCooldown(rt, Slot.SPECIAL_1, 40);
                    return false;
                }
                // The 20-tick root matches the 1 s hold, which covers the blows at ticks 11 and
                // 16.
                Status.of(e).root(rt.now(), 20);
                d.target = e;
                rt.anim(17);
            }
            class_1309 e = d.target;
            // Before tick 6 no target is set yet, so the move keeps running up to the grab tick.
            if (e == null) return t < 6;
            // Three stranglehold blows while the grab holds.
            if ((t == 11 || t == 16 || t == 21) && e.method_5805() && e.method_5739(rt.p) < 4.0f) {
                boolean last = t == 21;
                class_243 dir = e.method_19538().method_1020(rt.p.method_19538());
                Hit h = Hit.of(rt.p, e, 1f).stun(last ? 10 : 8).flags(1).dir(dir);
                if (last) h.push(BatchBUtil.safePush(e, dir, 1.5), 0.25);
                // The blows only extend an existing infection by 20 ticks (30 if sickly); a clean
                // target gains none.
                if (Combat.hit(h) && s.infected.containsKey(e))
                    PurpleHaze.infect(rt, e, 20); // 1 s more virus per blow
                rt.anim(t == 16 ? 2 : 1);
            }
            return t < 24;
        }
    }

    // ===================== Compulsive Cleaning ================================

    static final class CompulsiveCleaning extends Move {
        CompulsiveCleaning() {
            super("Compulsive Cleaning", 160);
            this.stamina = 6f;
            this.info = "8 ticks of frantic scrubbing: your own infection loses 3 s, and every one of your "
                    + "clouds within 5 blocks is wiped up (+1 capsule each). You can't attack meanwhile. "
                    + "When: Clean up when you're infected yourself, or your clouds block your way";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(6);
            rt.sound(class_3417.field_43155, 1.2f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The scrub sound's pitch rises 0.15 per call: 1.15 at tick 3 and 1.3 at tick 6.
            if (t % 3 == 0) rt.sound(class_3417.field_43155, 0.9f, 1f + t * 0.05f);
            if (t == 8) {
                State s = (State) rt.st();
                Infection mine = s.infected.get(rt.p);
                if (mine != null) {
                    // 60 ticks is 3 s: a counter of 80 drops to 20, while one of 50 drops below
                    // zero and is removed.
                    mine.left -= 60;
                    if (mine.left <= 0) {
                        s.infected.remove(rt.p);
                        Tags.show(rt.p, K_VIRUS, "VIRUS GONE", -986896, 20);
                    }
                }
                int n = 0;
                for (Iterator<Cloud> it = s.clouds.iterator(); it.hasNext(); ) {
                    Cloud c = it.next();
                    // Reach grows with cloud size: a 2.2 cloud counts up to 7.2 blocks away.
                    // Blooming clouds are scrubbed too.
                    if (c.pos.method_1022(rt.p.method_19538()) > 5.0 + c.r) continue;
                    it.remove();
                    n++;
                    rt.level().method_14199(class_2398.field_23956,
                            c.pos.field_1352, c.pos.field_1351 + 0.5, c.pos.field_1350, 12, c.r * 0.4, 0.3, c.r * 0.4, 0);
                }
                // One capsule comes back per scrubbed cloud.
                if (n > 0) rt.addResource(n);
                class_243 f = rt.p.method_19538();
                rt.level().method_14199(class_2398.field_11241, f.field_1352, f.field_1351 + 0.2, f.field_1350, 12, 0.6, 0.05, 0.6, 0.02);
            }
            return t < 10;
        }
    }

    // ===================== Snarl (defense) ====================================

    static final class Snarl extends Move {
        Snarl() {
            super("Snarl", 110);
            this.info = "10-tick window: the next hit (not binds, ultimates or damage over time) is halved; "
                    + "a melee attacker within 4.5 is swatted for 2 (10 stun, 2 blocks back, never off a ledge) "
                    + "and left SICKLY: their next 6 s of infections last half again as long. Whiff = 14 "
                    + "recovery. When: Press it as a blow comes in";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            ((State) rt.st()).guardUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_15174, 1f, 0.8f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // A whiff adds 14 recovery at tick 11, where the move also ends because t is past 10
            // and no flag is set.
            if (t == 11 && !d.flag) rt.recover(14);
            // Once the guard has caught a hit, the move lingers until tick 13 instead of ending
            // after tick 10.
            return t <= 10 || (d.flag && t < 14);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).guardUntil = 0;
        }
    }

    // ===================== Wall Smash (mobility) ==============================

    static final class WallSmash extends Move {
        /**
         * The lunge checks for a target on each of the 8 ticks after it starts.
         */
        static final int LUNGE_TICKS = 8;
        static final int LUNGE_STUN = 6;
        static final float LUNGE_DMG = 1.5f;

        WallSmash() {
            super("Wall Smash", 80);
            this.stamina = 10f;
            this.info = "Lunge about 6 blocks ahead; the first foe in the way is crashed into: "
                    + "1.5 dmg, 6 stun (you stop there). A wall one block thick right in front: Purple Haze breaks a "
                    + "way through and you come out the other side (never through arena walls; the wall is left "
                    + "standing). When: Smash through a thin wall at someone hiding behind it";
        }

        @Override
        public boolean start(StandRuntime rt) {
            class_3218 level = rt.level();
            class_243 f = rt.flatLook();
            class_243 feet = rt.p.method_19538();
            // Look for a wall directly ahead (0.8-1.8 blocks) with open space behind it.
            class_243 through = null;
            // Probes sit 0.8, 1.3 and 1.8 blocks ahead along the flat look direction.
            for (double k = 0.8; k <= 1.8; k += 0.5) {
                class_2338 b = class_2338.method_49638(feet.method_1019(f.method_1021(k)).method_1031(0, 0.1, 0));
                // Open columns are skipped. The first column with a solid block at either height
                // decides the outcome, because the loop breaks after it whatever the result.
                if (!BatchBUtil.solid(level, b) && !BatchBUtil.solid(level, b.method_10084())) continue;
                // every solid block of the wall face must be one that can be passed through
                class_2338[] wall = {b, b.method_10084()};
                boolean ok = true;
                // A single solid block that cannot be phased through rules out the pass, and the
                // lunge is used instead.
                for (class_2338 w : wall) if (BatchBUtil.solid(level, w) && !Hitbox.canPhase(level, w)) ok = false;
                // The exit is 1.3 beyond the wall column, so a wall found at 0.8 sends the user to
                // 2.1 ahead, provided both exit blocks are open and standAt finds footing.
                class_243 out = feet.method_1019(f.method_1021(k + 1.3));
                class_2338 o = class_2338.method_49638(out.method_1031(0, 0.1, 0));
                if (ok && !BatchBUtil.solid(level, o) && !BatchBUtil.solid(level, o.method_10084())) {
                    class_243 stand = BatchBUtil.standAt(level, out);
                    if (stand != null) through = stand;
                }
                break;
            }
            rt.anim(20);
            if (through != null) {
                // Smash through: teleport to the far side; the wall itself stays.
                class_243 w = feet.method_1019(f.method_1021(1.2));
                level.method_14199(PurpleHaze.RUBBLE, w.field_1352, w.field_1351 + 1, w.field_1350, 30, 0.4, 0.6, 0.4, 0.15);
                rt.soundAt(w, class_3417.field_15026, 1.4f, 0.6f);
                rt.soundAt(w, class_3417.field_14742, 0.8f, 0.8f);
                // The teleport keeps the user's current yaw and pitch.
                rt.p.field_13987.method_14363(through.field_1352, through.field_1351, through.field_1350, rt.p.method_36454(), rt.p.method_36455());
                rt.p.field_6017 = 0;
                // Returning false ends the move at once in both branches; the lunge checks run
                // only through the scheduled tasks.
                return false;
            }
            // No wall: the plain body-check lunge.
            rt.velocity(new class_243(f.field_1352 * 1.3, 0.25, f.field_1350 * 1.3));
            rt.sound(class_3417.field_14929, 1f, 1.2f);
            // All eight scheduled checks share this one-element array, so only the first check
            // that finds a target hits it and the later ones return at once.
            boolean[] done = {false};
            for (int k = 1; k <= LUNGE_TICKS; k++) {
                rt.schedule(k, () -> {
                    if (done[0] || !rt.p.method_5805()) return;
                    // Each check probes 1.5 ahead from 0.9 above the feet, using the look
                    // direction at that tick.
                    class_1309 e = Hitbox.first(rt.level(), rt.p, rt.p.method_19538().method_1031(0, 0.9, 0), rt.flatLook(), 1.5, 0.6);
                    if (e == null) return;
                    done[0] = true;
                    Hit h = Hit.of(rt.p, e, LUNGE_DMG).stun(LUNGE_STUN)
                            .push(BatchBUtil.safePush(e, rt.flatLook(), 0.8), 0.2)
                            .dir(rt.flatLook()).flags(1).slot(Slot.MOBILITY);
                    Combat.hit(h);
                    // Velocity is zeroed on contact so the user stops at the target.
                    rt.velocity(class_243.field_1353);
                    rt.soundAt(e.method_19538(), class_3417.field_15240, 1f, 1f);
                });
            }
            return false;
        }
    }

    // ===================== Purple Haze Unleashed ==============================

    static final class Unleashed extends Move {
        /**
         * Radius for both the blast sphere and the resulting cloud.
         */
        static final double R = 4.5;

        Unleashed() {
            super("Purple Haze Unleashed", 800);
            this.resourceCost = 4f;
            this.info = "4+ capsules, 14-tick telegraph (PURPLE HAZE IS LOOSE; a ring marks 4.5 blocks around "
                    + "a point 2.5 ahead of you - you are inside it): smashes every capsule into the ground: 3 "
                    + "dmg + 14 stun to enemies inside, and a huge cloud for 5 s that infects everyone in it, you "
                    + "included. Your dash and Compulsive Cleaning are your way out. When: Use it with them right in front of you";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 4f) {
                rt.deny("Needs 4 capsules");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // The blast centre is 2.5 ahead along the flat look, raised 0.5 and passed through
            // BatchBUtil.floor; since this is within R, the user starts inside it.
            d.point = BatchBUtil.floor(rt, rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.5)).method_1031(0, 0.5, 0));
            rt.anim(3);
            rt.windup(14);
            rt.sound(class_3417.field_14733, 1.6f, 0.7f);
            Tags.show(rt.p, K_LOOSE, "PURPLE HAZE IS LOOSE - GET OUT", -42406, 20);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_3218 level = rt.level();
            class_243 c = d.point;
            // The ring is redrawn every other tick of the telegraph with 30 points, turning 0.04
            // radians per tick.
            if (t < 14 && t % 2 == 0) { // the telegraph: a ring marking the blast
                for (int i = 0; i < 30; i++) {
                    double a = i * Math.PI * 2 / 30 + t * 0.04;
                    level.method_14199(PurpleHaze.VIRUS, c.field_1352 + Math.cos(a) * R, c.field_1351 + 0.15, c.field_1350 + Math.sin(a) * R,
                            1, 0, 0, 0, 0);
                }
            }
            if (t == 14) {
                rt.anim(4);
                float n = rt.resource;
                // The meter is checked again at the strike, because capsules may have been spent
                // during the 14-tick telegraph.
                if (n < 4) { // capsules spent during the telegraph: stand down
                    rt.recover(10);
                    return false;
                }
                // The whole meter is emptied, not just 4 capsules: 5.5 goes to 0.
                rt.resource = 0;
                // The sphere is centred 0.8 above the ground point, and each hit pushes away from
                // the centre and carries flags 65 (the 64 and 1 bits).
                for (class_1309 e : Hitbox.sphere(level, rt.p, c.method_1031(0, 0.8, 0), R)) {
                    class_243 dir = e.method_19538().method_1020(c);
                    Hit h = Hit.of(rt.p, e, 3f).stun(14)
                            .push(BatchBUtil.safePush(e, dir, 1.0), 0.2).dir(dir)
                            .flags(65);
                    h.origin = c;
                    Combat.hit(h);
                }
                // A big cloud with no bloom and 100 ticks (5 s) of life, which infects everyone
                // inside for 25 ticks per dose, the user included.
                PurpleHaze.addCloud(rt, c, R, 0, 100, true);
                level.method_14199(PurpleHaze.RUBBLE, c.field_1352, c.field_1351 + 0.3, c.field_1350, 40, 1.5, 0.3, 1.5, 0.2);
                level.method_14199(PurpleHaze.VIRUS, c.field_1352, c.field_1351 + 1, c.field_1350, 60, 2.5, 0.8, 2.5, 0.05);
                rt.soundAt(c, class_3417.field_15152.comp_349(), 0.8f, 0.6f);
                rt.soundAt(c, class_3417.field_15081, 1.6f, 0.5f);
                Tags.clear(rt.p, K_LOOSE);
            }
            // The move ends after tick 17.
            return t < 18;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Clearing the tag here also removes it when the move is interrupted before tick 14.
            Tags.clear(rt.p, K_LOOSE);
        }

    }

    // ===================== NPC brain ==========================================

    /** The bloomed cloud the entity is standing in (with a small margin), if any. */
    static Cloud npcCloudOn(Ctx c, class_1309 e) {
        // Used by the playbook to tell whether the user or the target stands in a bloomed cloud.
        if (e == null) return null;
        for (Cloud cl : ((State) c.st()).clouds) {
            // Blooming clouds are ignored, matching cloudTick, which does not infect before bloom.
            if (c.now < cl.bloomAt) continue;
            double dx = e.method_23317() - cl.pos.field_1352, dz = e.method_23321() - cl.pos.field_1350;
            // The 0.4 margin widens the test: a 2.2 cloud counts up to 2.6 from its centre.
            if (dx * dx + dz * dz <= (cl.r + 0.4) * (cl.r + 0.4)) return cl;
        }
        return null;
    }

    static boolean npcInfected(Ctx c, class_1309 e) {
        return e != null && ((State) c.st()).infected.containsKey(e);
    }

    @Override
    public Playbook playbook() {
        // Options by weight: Capsule Punch follows a jab within 14 ticks or aims at clean targets
        // while a capsule is in hand. Capsule Shot aims at targets 5 to 18 away who are not in a
        // cloud or sunlight. Neck Grab weighs 5 on carriers, Cleaning 7 when the user is infected,
        // and recycling clouds needs a meter of 2 or less. Wall Smash moves away after an ultimate
        // within 40 ticks while in the user's own cloud, and Unleashed needs the target within 4.5
        // and out of the sun.
        return new Playbook("Shoot capsules where they stand and crack them on their body, "
                + "keep punching while the haze eats them, choke the infected, and scrub yourself clean")
                .range(2.6)
                .mobility(0.55f)
                .opt(Opt.tap(Slot.JAB).range(0, 2.8).weight(2.0f))
                // CAPSULE PUNCH = instant infection, free cloud: follows the jab chain
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.0).weight(3.0f).after(Slot.JAB, 14))
                // with a capsule in hand, crack it on a clean target
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.0).weight(2.0f)
                        .when(c -> c.meter() >= 1f && !npcInfected(c, c.target)))
                // CAPSULE SHOT: far targets not yet in a cloud and out of the sun
                .opt(Opt.tap(Slot.SIGNATURE).range(5, 18).lead(1.1).weight(3.0f)
                        .when(c -> npcCloudOn(c, c.target) == null && !BatchBUtil.inSunlight(c.target)))
                .opt(Opt.tap(Slot.SIGNATURE).range(5, 14).lead(1.1).weight(1.0f).keep(2.0f)
                        .when(c -> npcCloudOn(c, c.target) == null && !BatchBUtil.inSunlight(c.target)))
                // NECK GRAB works the virus in while they struggle
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 2.8).weight(5.0f)
                        .when(c -> npcInfected(c, c.target)).note("work the virus in"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 2.8).weight(1.0f))
                // CLEANING: our own virus is the priority; poor meter = clouds are capsules
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 99).noLos().weight(7.0f)
                        .when(c -> npcInfected(c, c.me)).note("scrub off our own virus"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 99).noLos().weight(2.0f)
                        .when(c -> c.meter() <= 2 && npcCloudOn(c, c.target) == null
                                && !((State) c.st()).clouds.isEmpty()
                                && ((State) c.st()).clouds.stream()
                                .anyMatch(cl -> cl.pos.method_1022(c.me.method_19538()) <= 5.0 + cl.r))
                        .note("recycle clouds into capsules"))
                // the snarl: steal a hit, sickly backwash on the puncher
                .opt(Opt.tap(Slot.DEFENSIVE).counter())
                // SMASH: berserker charge; the counter-smash out of our own haze
                .opt(Opt.tap(Slot.MOBILITY).range(3, 7).weight(3.0f).when(c -> c.los && !c.targetGuarding()).note("berserk charge"))
                .opt(Opt.tap(Slot.MOBILITY).range(7, 12).gapClose())
                .opt(Opt.tap(Slot.MOBILITY).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(0, 99).noLos().away().weight(6.0f)
                        .when(c -> c.lastSlot() == Slot.ULTIMATE && c.sinceLast() < 40
                                && npcCloudOn(c, c.me) != null).note("smash out of our own haze"))
                // ULTIMATE: out of the sun, on a locked/stunned/low target or into a crowd
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 4.5).weight(10.0f)
                        .when(c -> !BatchBUtil.inSunlight(c.target) && (c.targetStunned()
                                || c.targetLockedFor(14) || c.targetHp() < 0.55f
                                || c.enemiesWithin(6.0) >= 2)))
                .custom(c -> {
                    // ESCAPE OWN HAZE: step out through the nearest edge
                    Cloud mine = npcCloudOn(c, c.me);
                    if (mine != null) {
                        // The escape direction points from the cloud centre to the user, flattened
                        // to the horizontal.
                        class_243 out = c.me.method_19538().method_1020(mine.pos).method_18805(1, 0, 1);
                        // Standing exactly on the centre gives no direction, so the user steps
                        // away from the target instead.
                        if (out.method_1027() < 1e-4) out = c.me.method_19538().method_1020(c.target.method_19538()).method_18805(1, 0, 1);
                        if (out.method_1027() > 1e-4)
                            c.goTo(mine.pos.method_1019(out.method_1029().method_1021(mine.r + 2.0)), 20);
                        return false;
                    }
                    return false;
                });
    }
}
