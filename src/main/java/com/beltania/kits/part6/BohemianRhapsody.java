/*
 * Casts nearby mobs into one of four storybook roles and sends role characters to hunt them.
 * Casting Call fires a page shot whose entity id is kept in State; when it lands, onDealtHit picks
 * a role from that mob's Track samples, and cast() records a Cast, applies the role's modifiers
 * and places a Book hurtbox near the mob. Each tick, tick() re-applies or expires every cast,
 * earns Ink, samples nearby mobs, and moves Character hunters through charactersTick. While
 * Rhapsody's window is open, it also turns the page every 50 ticks. Hitting the book down to 0
 * frees every cast and tears every character. onOutgoing and onIncoming scale damage between the
 * user and anyone in a role.
 */
package com.beltania.kits.part6;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.moves.Strike;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.registry.ModEntities;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3715;
import net.minecraft.class_5134;
import net.minecraft.class_8113;

/**
 * BOHEMIAN RHAPSODY - debuffer / story control. A page casts people into storybook roles chosen
 * by what they were doing (Icarus / Red Riding Hood / the Tortoise / Pinocchio, each with its own
 * rule). The story's own characters come out of the page to HUNT them - real bodies you can
 * crumple and tear - and the book holds the story until someone tears it.
 */
public class BohemianRhapsody extends StandKit {
    /* --------------------------------------------------------------------- roles (casts) */

    static final class Cast { int role; int until; int since; boolean ult; }

    /**
     * Role indices double as indexes into ROLE_NAMES, ROLE_RULE, ROLE_WHY and all the CHAR_*
     * arrays, so every one of those arrays must keep this same order.
     */
    static final int TORTOISE = 0, ICARUS = 1, RED_HOOD = 2, PINOCCHIO = 3;
    static final String[] ROLE_NAMES = {"THE TORTOISE", "ICARUS", "RED RIDING HOOD", "PINOCCHIO"};
    static final String[] ROLE_RULE = {
            "SLOW AND STEADY: -30% SPEED, NO SPRINT",
            "WAX WINGS: LOW JUMP, HEAVY FALL",
            "THE WOLF'S PREY: +20% DAMAGE TAKEN",
            "ON STRINGS: HITS PULL YOU IN"};
    /** WHY this role - what they were doing when the page reached them. Shown briefly as a tag. */
    static final String[] ROLE_WHY = {"GUARDING / STANDING STILL", "IN THE AIR",
            "ATTACKING", "ON THE MOVE"};
    /**
     * Tag key for the short reason tag that cast() shows when the role was chosen from behaviour.
     */
    static final String K_WHY = "br_why";
    /**
     * Windows in ticks that roleFor allows since a behaviour was last seen; ATTACK_GRACE of 15 is
     * the 0.75 s quoted in Casting Call's info.
     */
    static final int AIR_GRACE = 4, ATTACK_GRACE = 15, MOVE_GRACE = 6;
    /**
     * Half-size in blocks by which trackTick inflates the user's bounding box to find mobs to
     * sample.
     */
    static final double TRACK_RANGE = 32;

    /** Last-seen position, air time, attacks and movement of a mob near you. */
    static final class Track {
        /**
         * The -1000 starting times put a fresh Track far outside every grace window, so a mob
         * never seen doing anything falls through to TORTOISE.
         */
        class_243 last; int movedAt = -1000; int airAt = -1000; int attackAt = -1000; int seenAt;
    }

    /** What someone is DOING, sampled at most once per tick - so a role can be chosen from how
     *  they were acting. ATTACKING means a move in progress, a fresh swing, or having connected
     *  a hit a moment ago. */
    static void observe(class_1309 e, Track t, int now) {
        // Both trackTick and roleFor call this in the same tick, so a second call is skipped; the
        // last != null test makes sure the very first call always samples, even when seenAt and
        // now are both 0.
        if (t.seenAt == now && t.last != null) return;
        t.seenAt = now;
        class_243 pos = e.method_19538();
        StandRuntime ort = BatchEUtil.runtime(e);
        // Movement comes from the mob's own runtime move vector when it has one, otherwise from
        // the distance since the previous sample; a first sample with no runtime counts as 0,
        // which stays under the 0.03 threshold.
        double moved = ort != null && ort.moveVec != null ? ort.moveVec.method_37267()
                : t.last == null ? 0 : pos.method_1020(t.last).method_37267();
        t.last = pos;
        if (moved > 0.03) t.movedAt = now;
        if (airborne(e)) t.airAt = now;
        if (attacking(e, now)) t.attackAt = now;
    }

    /**
     * Counts as airborne only when all four checks on e come back false.
     */
    static boolean airborne(class_1309 e) {
        return !e.method_24828() && !e.method_5799() && !e.method_6101() && !e.method_5765();
    }

    static boolean attacking(class_1309 e, int now) {
        StandRuntime ort = BatchEUtil.runtime(e);
        // A runtime action in any slot except MOBILITY counts as attacking, so a dash never makes
        // someone Red Riding Hood; so does a hit dealt this tick or last tick (difference 0 or 1).
        if (ort != null && ((ort.action != null && ort.actionSlot != Slot.MOBILITY) || now - ort.lastHitDealt < 2)) {
            return true;
        }
        // Fallback for mobs without a runtime; && binds tighter than ||, so the second half needs
        // both the age difference under 2 and a non-null method_6052 result.
        return e.field_6252 || e.field_6012 - e.method_6083() < 2 && e.method_6052() != null;
    }

    /* --------------------------------------------------------------------- role timing and damage */

    /** A cast lasts 8 s; 10 s from the ultimate. */
    static final int ROLE_TICKS = 160;
    /**
     * 200 ticks is the 10 s that Rhapsody casts last.
     */
    static final int ULT_ROLE_TICKS = 200;

    /** Red Riding Hood takes this much more from you. */
    static final float RED_HOOD_HARDER = 1.2f;
    /** Anyone in any other role takes this much more from you. */
    static final float ROLE_HARDER = 1.15f;
    /** Anyone in a role deals this much less to you. */
    static final float ROLE_SOFTER = 0.15f;
    /**
     * Blocks per tick passed to Shots.fire; with the page's life of 9 ticks, that gives the
     * roughly 14-block range quoted in the info.
     */
    static final double PAGE_SPEED = 1.6;
    /**
     * Plot Twist's ray reach and the tick on which its hit resolves.
     */
    static final double TWIST_REACH = 3.3;
    static final int TWIST_WINDUP = 5;
    /** Multiplier on the damage you deal to someone in a role. */
    static float roleMult(Cast c) {
        // Worked values: no cast gives 1, Red Riding Hood gives 1.2 and every other role 1.15, so
        // a 4-damage hit on Red Riding Hood becomes 4.8.
        return c == null ? 1f : (c.role == RED_HOOD ? RED_HOOD_HARDER : ROLE_HARDER);
    }

    /* --------------------------------------------------------------------- characters */

    /** Name, model and size for each role's character. */
    static final String[] CHAR_NAMES = {"THE HARE", "THE WAX WINGS", "THE BIG BAD WOLF", "THE PUPPET"};
    /**
     * Indexed by role, like CHAR_NAMES: model id and size passed to figure(), and speed in blocks
     * per tick used by charactersTick.
     */
    static final String[] CHAR_MODEL = {"br_hare", "br_wings", "br_wolf", "br_puppet"};
    static final float[] CHAR_SIZE = {1f, 1.1f, 1.3f, 1f};
    /**
     * Each hunting tick moves min(speed, remaining horizontal distance), so the Hare closes
     * fastest and the puppet slowest.
     */
    static final double[] CHAR_SPEED = {0.34, 0.30, 0.27, 0.22};
    /**
     * Tag keys for the "hunting you" tag on the prey and the name tag on the character's hurtbox.
     */
    static final String K_HUNT = "br_hunt";
    static final String K_CHAR = "br_char";

    static final int CHAR_LIFE = 110;       // ~5.5 s on the stage before it goes back to paper
    static final int POUNCE = 6;            // readable crouch before the strike
    /** At most this many characters on stage at once. */
    static final int MAX_CHARS = 2;
    static final int CHAR_HP = 2;           // two hits tear a character back into paper

    /** A character out of the page: a figure to look at, a hurtbox to hit, and the one it hunts. */
    static final class Character {
        /**
         * The role is fixed at spawn; it picks the model, the beat in act() and the role forced
         * afterwards, and prey never changes for the character's life.
         */
        final int role;
        final class_1309 prey;
        Figure look;
        BatchEUtil.Hurtbox box;
        class_243 pos;
        class_243 facing;
        /**
         * born is compared with the prey's lastBurstAt; until is shortened to at most 12 ticks
         * after the character acts.
         */
        int born, until;
        /**
         * -1 means not crouching; otherwise it holds the tick on which the pounce resolves.
         */
        int pounceAt = -1;
        /**
         * Until this tick the character only turns to face its prey: 8 ticks after spawn and 6
         * after a missed pounce.
         */
        int restUntil;
        /**
         * Consecutive blocked moves; more than 20 tears the character.
         */
        int stuck;
        int hp = CHAR_HP;
        /**
         * Starts at -100 so the first blow always clears the 3-tick debounce in the hurtbox
         * callback.
         */
        int lastStruck = -100;
        /**
         * Set once the beat lands; after that the character only stands and its tags drop the "hit
         * it" hints.
         */
        boolean acted;
        /**
         * Makes tearCharacter run its cleanup only once, even when several paths tear the same
         * character in one tick.
         */
        boolean gone;

        Character(int role, class_1309 prey) {
            this.role = role;
            this.prey = prey;
        }
    }

    /** A display entity used as a STAGE prop (characters + cameos): it hits nothing and only
     *  counts down its life on the server. */
    static final class Figure extends StandProjectileEntity {
        /**
         * Reuses the stand projectile entity type, so a Figure is spawned and synced like any
         * other projectile.
         */
        Figure(class_1937 level) {
            super(ModEntities.STAND_PROJECTILE, level);
        }

        @Override
        public void method_5773() {
            // When the level's field_9236 flag is set, the parent's full tick runs; otherwise only
            // method_5670 runs and life counts down, so a cameo built with life 16 is discarded on
            // its 16th such tick.
            if (method_37908().field_9236) {
                super.method_5773();
                return;
            }
            method_5670();
            if (--life <= 0) method_31472();
        }

        @Override
        protected boolean method_26958(class_1297 e) {
            // Answers false for every entity offered.
            return false;
        }
    }

    /**
     * Sets the kit's display data and binds one Move to each of the eight slots; the numbers in
     * the info strings mirror the constants and move code below.
     */
    public BohemianRhapsody() {
        super("bohemian_rhapsody", "Bohemian Rhapsody");
        rig = RigFamily.OBJECT;
        modelScale = 0.9f;
        palette = new int[]{2899596, 15918012, 14240314, 16771488};
        resourceName = "Ink";
        resourceColor = -11901223;
        // Matches the code: cast() adds 10, onDealtHit adds 4 per jab hit, and tick() adds 0.05
        // per live cast each tick, capped at 0.10, which is 1/s per cast and at most 2/s.
        resourceHow = "Ink fills when you cast someone (+10), from your cuts (+4) and slowly while your cast play their parts (+1/s each, at most +2/s). Casting Call costs 20, Out of the Page 20, Turn the Page 15, Bohemian Rhapsody 60.";
        role = "Debuffer / story control";
        canonStats = "--A---";
        user = "Ungalo";
        part = 6;
        extraName = "cast";
        plan = "Cast people into storybook roles chosen by what they were doing - in the air: "
                + "Icarus, attacking: Red Riding Hood, guarding or standing still: the Tortoise, "
                + "running: Pinocchio - then send the story's own characters out of the page to "
                + "hunt them (the Big Bad Wolf, a puppet, wax wings, the Hare), while they race "
                + "to tear the book or the character.";
        set(Slot.JAB, new ChainJab("Paper Cut", 3, 5,
                Strike.of(1.8f).reach(2.9).stun(6).push(0.3).sound(class_3417.field_17481, 1.4f),
                Strike.of(2.2f).reach(2.9).stun(9).push(0.7).sound(class_3417.field_14706, 1.3f))
                .info("2 page-edge cuts, 2.9 blocks: 1.8 + 2.2 dmg, +4 Ink each"));
        set(Slot.HEAVY, new PlotTwist());
        set(Slot.SIGNATURE, new CastingCall());
        set(Slot.SPECIAL_1, new OutOfThePage());
        set(Slot.SPECIAL_2, new TurnThePage());
        set(Slot.DEFENSIVE, new FourthWall());
        set(Slot.MOBILITY, new Margins());
        set(Slot.ULTIMATE, new Rhapsody());
    }

    @Override
    public Object newState() {
        // Every static helper casts rt.st() to State, so each runtime must get its own State from
        // here.
        return new State();
    }

    /** The role someone's recent actions fit (first match: guarding, in the air, attacking,
     *  moving; otherwise the Tortoise). */
    static int roleFor(StandRuntime rt, class_1309 e) {
        // Samples e first so a page landing between trackTick passes still reads fresh data. Order
        // decides ties: a mob that is guarding while in the air is TORTOISE, and one that jumped 3
        // ticks after swinging is ICARUS, because the air test comes before the attack test.
        int now = rt.now();
        State s = (State) rt.st();
        Track t = s.track.computeIfAbsent(e, k -> new Track());
        observe(e, t, now);
        var ort = BatchEUtil.runtime(e);
        // && binds tighter than ||, so either a guarding runtime or a true method_6039 on its own
        // is enough.
        if (ort != null && ort.guarding || e.method_6039()) return TORTOISE;
        if (now - t.airAt <= AIR_GRACE) return ICARUS;
        if (now - t.attackAt <= ATTACK_GRACE) return RED_HOOD;
        // When method_18276 is true the movement branch is skipped and the mob falls through to
        // TORTOISE.
        if (!e.method_18276() && now - t.movedAt <= MOVE_GRACE) return PINOCCHIO;
        return TORTOISE;
    }

    /** Track every mob within range each tick; stale entries are dropped every 2 s. */
    static void trackTick(StandRuntime rt, State s, int now) {
        // Samples every living entity except the user inside the inflated box each tick, so a mob
        // has movement, air and attack history before a page or character reaches it.
        for (class_1309 e : rt.level().method_8390(class_1309.class, rt.p.method_5829().method_1014(TRACK_RANGE),
                o -> o != rt.p && o.method_5805())) observe(e, s.track.computeIfAbsent(e, k -> new Track()), now);
        // Every 40 ticks, drops entries for mobs that are removed or dead, or that have not been
        // sampled for more than 40 ticks; until then stale entries simply sit in the map.
        if (now % 40 == 0) s.track.entrySet().removeIf(en -> en.getKey().method_31481()
                || !en.getKey().method_5805() || now - en.getValue().seenAt > 40);
    }

    /* --------------------------------------------------------------------- casting */

    /** The live cast on e, or null. */
    static Cast castOf(StandRuntime rt, class_1309 e) {
        // An expired Cast stays in the map until tick() removes it, so every "is this mob cast"
        // question should go through here rather than reading the map directly.
        Cast c = ((State) rt.st()).cast.get(e);
        return c != null && rt.now() < c.until ? c : null;
    }

    /**
     * Overload for callers that don't show a reason tag.
     */
    static void cast(StandRuntime rt, class_1309 e, int role, int ticks, boolean ult) {
        cast(rt, e, role, ticks, ult, false);
    }

    /** Casts e in a role. byAction = the role was picked from what they were doing, so the
     *  reason is shown over them too. */
    static void cast(StandRuntime rt, class_1309 e, int role, int ticks,
            boolean ult, boolean byAction) {
        // Order matters: find or create the entry, swap the role if needed, extend the time, then
        // apply modifiers and show feedback, and finally place the book.
        State s = (State) rt.st();
        int now = rt.now();
        Cast c = s.cast.get(e);
        // An expired entry still in the map is treated as fresh and reused rather than replaced.
        boolean fresh = c == null || now >= c.until;
        if (c == null) {
            c = new Cast();
            s.cast.put(e, c);
        }
        //a new role replaces the old one's modifiers; the time left never shrinks
        if (fresh || c.role != role) {
            // Only a live cast changing role has its old modifiers stripped before the new role's
            // are applied.
            if (!fresh) clearRole(e);
            c.role = role;
            // since is reset only when a role starts, and tick() breaks a cast only for a burst
            // strictly after it, so a burst earlier than this tick cannot end the new role.
            c.since = now;
        }
        // Example: a Rhapsody cast with 180 ticks left, re-cast for 160, keeps its 180; one with
        // 40 left is extended to 160.
        c.until = Math.max(c.until, now + ticks);
        // Once set, ult stays set on this entry, so an ordinary re-cast during Rhapsody keeps the
        // mob in the page-turn beats.
        c.ult |= ult;
        // Applies the rule right away instead of waiting for the next tick().
        applyRole(e, c, now);
        // Every call pays 10 Ink, re-casts of a mob already in a role included.
        rt.addResource(10);
        BatchEUtil.cueTo(e, 640, c.until - now, c.role, byAction ? 1 : 0, rt.p.method_5628());
        Tags.show(e, K_ROLE, "ROLE: " + ROLE_NAMES[c.role] + " " + BatchEUtil.secs(c.until - now) + " - " + ROLE_RULE[c.role],
                -3695361, 15);
        if (byAction) Tags.show(e, K_WHY, ROLE_WHY[c.role] + ": " + ROLE_NAMES[c.role], -986896, 40);
        rt.soundAt(e.method_19538(), class_3417.field_17481, 1.2f, 0.7f);
        rt.soundAt(e.method_19538(), class_3417.field_15119, 0.8f, 1.3f);
        rt.level().method_14199(class_2398.field_11215, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 30, 0.5, 0.8, 0.5, 0.6);
        // Each cast places the book near the newly cast mob, or tops it up if it is already close.
        placeBook(rt, s, e);
    }


    /**
     * Per-runtime data shared by the moves, the hooks and tick(); created by newState.
     */
    static final class State {
        /**
         * Keyed by entity; entries outlive their until until tick() removes them.
         */
        final Map<class_1309, Cast> cast = new HashMap<>();
        final Map<class_1309, Track> track = new HashMap<>();

        /** The book holding the story; tearing it frees everyone. */
        Book book;
        /**
         * Live Casting Call pages and their entity ids; an id is removed when its page lands in
         * onDealtHit or when tick() finds the page removed.
         */
        final List<BatchEUtil.ImpactShot> pages = new ArrayList<>();
        final Set<Integer> pageIds = new HashSet<>();
        /** Fourth Wall armed until */
        int touchUntil;
        /** Rhapsody: end of the story and the next page turn. */
        int ultUntil, nextTurn;

        /**
         * Kept oldest first, which is the order the MAX_CHARS eviction relies on.
         */
        final List<Character> chars = new ArrayList<>();

        /**
         * Short-lived figures from turn(); removed entries are pruned each time a new cameo is
         * added.
         */
        final List<Figure> cameos = new ArrayList<>();
    }

    /** The book prop and the hurtbox that tears it. */
    static final class Book {
        /**
         * at is the stand position; hp is 2, or 3 when placed or topped up during Rhapsody;
         * lastStruck starts at -100 so the first strike always counts.
         */
        class_243 at;
        class_8113 prop;
        BatchEUtil.Hurtbox box;  // hit to tear the page
        int hp;
        int lastStruck = -100;
    }

    /* ===================================================================== the BOOK */

    /** Puts the book near whoever was cast, or moves it there: 2 hits tear the page and free
     *  everyone cast, 3 during Rhapsody. */
    static void placeBook(StandRuntime rt, State s, class_1309 near) {
        // Places the book on the line from the cast mob toward the user.
        class_3218 level = rt.level();
        //on the line from them toward the user, at most 2.5 blocks out
        class_243 toUser = rt.p.method_19538().method_1020(near.method_19538());
        class_243 flat = new class_243(toUser.field_1352, 0, toUser.field_1350);
        // If the user is straight above or below (flat length near 0), the book goes at the mob's
        // own position.
        class_243 want = flat.method_1027() < 1.0E-4 ? near.method_19538()
                : near.method_19538().method_1019(flat.method_1029().method_1021(Math.min(2.5, flat.method_1033() * 0.5)));
        class_243 at = BatchEUtil.standAt(level, want);
        // If no standing spot is found, the book drops to the floor under the mob.
        if (at == null) at = BatchEUtil.floor(level, near.method_19538());
        if (s.book != null) {
            //a re-cast tops its hits up; it only moves if it's far off
            s.book.hp = Math.max(s.book.hp, s.ultUntil > rt.now() ? 3 : 2);
            // A book within 1.5 blocks of the new spot stays put; otherwise it is rebuilt there
            // with full hp.
            if (s.book.at.method_1022(at) < 1.5) return;
            removeBook(s);
        }
        Book b = new Book();
        b.at = at;
        b.hp = s.ultUntil > rt.now() ? 3 : 2;
        // The -0.4 offset centres the 0.8-block prop on at.
        b.prop = SceneDressing.block(level,
                class_2246.field_16330.method_9564().method_11657(class_3715.field_17366, true),
                at.method_1031(-0.4, 0, -0.4), 0.8f, 0.8f, 0.8f, 0);
        //hit it to tear the page and free every cast
        b.box = BatchEUtil.hurtbox(rt, at, 0.7f, (by, tags) -> strikeBook(rt, by));
        s.book = b;
    }

    /** Anyone but the user hitting the book wears it down; at 0 the page tears. */
    static void strikeBook(StandRuntime rt, class_1309 by) {
        State s = (State) rt.st();
        Book b = s.book;
        // Ignores the user's own hits and hits that arrive after the book is gone.
        if (b == null || by == rt.p) return;
        int now = rt.now();
        // Hits less than 6 ticks apart count as one.
        if (now - b.lastStruck < 6) return;
        b.lastStruck = now;
        b.hp--;
        rt.level().method_14199(class_2398.field_11215, b.at.field_1352, b.at.field_1351 + 0.8, b.at.field_1350, 20, 0.3, 0.3, 0.3, 0.4);
        rt.soundAt(b.at, class_3417.field_17481, 1.4f, 1.6f);
        if (b.hp <= 0) {
            rt.soundAt(b.at, class_3417.field_20671, 1.2f, 0.6f);
            rt.level().method_14199(class_2398.field_11203, b.at.field_1352, b.at.field_1351 + 0.6, b.at.field_1350, 16, 0.3, 0.3, 0.3, 0.05);
            //the tear frees every cast and sends every character back
            for (class_1309 e : new ArrayList<>(s.cast.keySet())) free(rt, e, "PAGE TORN - FREE");
            for (Character ch : new ArrayList<>(s.chars)) tearCharacter(rt, ch, "PAGE TORN - FREE");
            // Zeroing ultUntil stops any remaining Rhapsody page turns and warnings.
            s.ultUntil = 0;
            removeBook(s);
        }
    }

    /**
     * Clears the reference before removing the prop and hurtbox, so a second call does nothing.
     */
    static void removeBook(State s) {
        Book b = s.book;
        if (b == null) return;
        s.book = null;
        if (b.prop != null) SceneDressing.remove(new ArrayList<>(List.of(b.prop)));
        BatchEUtil.removeHurtbox(b.box);
    }

    /* ===================================================================== ROLES */

    /** Ends e's role and sends its hunter back; why is shown over them if given. */
    static void free(StandRuntime rt, class_1309 e, String why) {
        // Tears this mob's hunters even when it holds no cast; the cue, tag and modifier cleanup
        // happen only when there was a Cast to remove.
        State s = (State) rt.st();
        for (Character ch : new ArrayList<>(s.chars)) if (ch.prey == e) tearCharacter(rt, ch, null);
        Cast c = s.cast.remove(e);
        if (c == null) return;
        clearRole(e);
        BatchEUtil.cueTo(e, 641, 0, 0, 0, rt.p.method_5628());
        if (why != null) Tags.show(e, K_RES, why, -8585348, 25);
    }

    /** Applies the role's rule; called every tick while the cast lasts. */
    static void applyRole(class_1309 e, Cast c, int now) {
        // Re-applied every tick under the fixed ids below, and clearRole removes them by those
        // same ids.
        switch (c.role) {
            case TORTOISE -> {
                // Tortoise and Pinocchio share the ROLE_SPEED id, at -0.30 and -0.15.
                BatchEUtil.slow(e, ROLE_SPEED, -0.30);
                // Passes false to method_5728 every tick while the Tortoise cast lasts.
                e.method_5728(false);
            }
            case ICARUS -> {
                // Icarus adds two modifiers, -0.45 and +0.40, with the same operation.
                BatchEUtil.modifier(e, class_5134.field_23728, ROLE_JUMP, -0.45, class_1322.class_1323.field_6331);
                BatchEUtil.modifier(e, class_5134.field_49078, ROLE_GRAVITY, 0.40, class_1322.class_1323.field_6331);
            }
            case RED_HOOD -> {
                // Re-grants a 15-tick effect every 10 ticks, or at once if it is missing, so it
                // never lapses while cast and ends at most 15 ticks after the role does.
                if (now % 10 == 0 || !e.method_6059(class_1294.field_5912))
                    e.method_6092(new class_1293(class_1294.field_5912, 15, 0, false, false));
            }
            case PINOCCHIO -> BatchEUtil.slow(e, ROLE_SPEED, -0.15);
        }
    }

    /**
     * Removes all three ids and both tags whatever the role was, so callers need not know which
     * role had been applied.
     */
    static void clearRole(class_1309 e) {
        BatchEUtil.unmodify(e, class_5134.field_23719, ROLE_SPEED);
        BatchEUtil.unmodify(e, class_5134.field_23728, ROLE_JUMP);
        BatchEUtil.unmodify(e, class_5134.field_49078, ROLE_GRAVITY);
        Tags.clear(e, K_ROLE);
        Tags.clear(e, K_CALL);
    }

    /**
     * Modifier ids used by applyRole and clearRole; changing one leaves modifiers on mobs that
     * were cast under the old id.
     */
    static final class_2960 ROLE_SPEED = BatchEUtil.id("br_role_speed");
    static final class_2960 ROLE_JUMP = BatchEUtil.id("br_role_jump");
    static final class_2960 ROLE_GRAVITY = BatchEUtil.id("br_role_gravity");
    /**
     * Tag keys: the role line, the page-turn and windup warnings, short result messages, and the
     * book's label.
     */
    static final String K_ROLE = "br_role";
    static final String K_CALL = "br_call";
    static final String K_RES = "br_res";
    static final String K_BOOK = "br_book";

    /* ===================================================================== the role's BEAT */

    /** The role's beat: its character shows up beside them and acts it. */
    static void turn(StandRuntime rt, class_1309 e, Cast c, Slot slot) {
        // The book's position, or the user's when there is no book, is the origin of the Wolf's
        // bite.
        class_243 bookAt = ((State) rt.st()).book != null ? ((State) rt.st()).book.at : rt.p.method_19538();
        // Each beat spawns a cameo figure next to the mob first.
        cameo(rt, e, c.role);
        switch (c.role) {
            case TORTOISE -> {
                //the Hare races past: rooted
                Status.of(e).root(rt.now(), 12);
                Tags.show(e, K_RES, "SLOW AND STEADY", -3695361, 20);
            }
            case ICARUS -> {
                //the wax melts: slammed down if airborne
                boolean air = !e.method_24828();
                Hit h = Hit.of(rt.p, e, air ? 2f : 1f).slot(slot).stun(air ? 8 : 6).flags(144);
                // Origin 2 blocks above the mob, so the hit comes from overhead.
                h.origin = e.method_19538().method_1031(0, 2, 0);
                Combat.hit(h);
                if (air) {
                    // Keeps 30% of horizontal velocity and sets vertical velocity to -1.0, then
                    // marks the entity through field_6037.
                    e.method_18800(e.method_18798().field_1352 * 0.3, -1.0, e.method_18798().field_1350 * 0.3);
                    e.field_6037 = true;
                    // Extends noFallUntil by 30 ticks, never shortening a longer one already set.
                    Status.of(e).noFallUntil = Math.max(Status.of(e).noFallUntil, rt.now() + 30);
                }
                Tags.show(e, K_RES, "THE WAX MELTS", -3695361, 20);
            }
            case RED_HOOD -> {
                //the Wolf bites
                Hit h = Hit.of(rt.p, e, 2f).slot(slot).stun(8).push(0.4).flags(1);
                h.origin = bookAt;
                Combat.hit(h);
                rt.level().method_14199(class_2398.field_11227, e.method_23317(), e.method_23318() + 1, e.method_23321(), 2, 0.3, 0.3, 0.3, 0);
                rt.soundAt(e.method_19538(), class_3417.field_14575, 1.2f, 0.8f);
                Tags.show(e, K_RES, "THE WOLF BITES", -42406, 20);
            }
            case PINOCCHIO -> {
                //the puppet pulls them toward the user
                class_243 to = rt.p.method_19538().method_1020(e.method_19538());
                Hit h = Hit.of(rt.p, e, 1f).slot(slot).stun(6).flags(144);
                h.origin = rt.p.method_19538();
                Combat.hit(h);
                // Pulls only when farther than 2.5 blocks; the distance is min(3, d - 2), so at d
                // = 4 the mob moves 2 blocks and at d = 10 it moves 3.
                if (to.method_37267() > 2.5) BatchEUtil.safeMove(e, to, Math.min(3.0, to.method_37267() - 2.0));
                Tags.show(e, K_RES, "PULLED ON THE STRINGS", -3695361, 20);
            }
        }
        rt.soundAt(e.method_19538(), class_3417.field_17481, 1.3f, 0.6f);
    }

    /* ===================================================================== CHARACTERS */

    /** Spawns the display figure of a role's character. */
    static Figure figure(StandRuntime rt, int role, class_243 at, class_243 facing, int life) {
        // The figure's own life counts down in Figure's tick; face() is given a tiny step so it
        // spawns turned toward facing with almost no velocity.
        Figure f = new Figure(rt.level());
        f.setup(rt.p, CHAR_MODEL[role], 0, 0);
        f.flags = 2112;
        f.life = life;
        f.size(CHAR_SIZE[role]);
        f.method_5875(true);
        f.method_5814(at.field_1352, at.field_1351, at.field_1350);
        face(f, facing, 1.0e-3);
        rt.level().method_8649(f);
        return f;
    }

    /** Turn + push the figure toward a horizontal direction at step per tick. */
    static void face(Figure f, class_243 dir, double step) {
        // A purely vertical or zero direction falls back to +z, so the normalisation never divides
        // by zero.
        class_243 flat = new class_243(dir.field_1352, 0, dir.field_1350);
        if (flat.method_1027() < 1.0E-6) flat = new class_243(0, 0, 1);
        flat = flat.method_1029();
        // The velocity is the step length, at least 1e-3, along the flat direction.
        f.method_18799(flat.method_1021(Math.max(1.0E-3, step)));
        // Example: a direction of (1, 0, 0) gives atan2(1, 0) = 90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(flat.field_1352, flat.field_1350));
        f.method_36456(yaw);
        f.method_36457(0);
        f.field_6037 = true;
    }

    /** A role's character steps out in front of the user and hunts prey. It replaces any
     *  character already hunting them. */
    static Character spawnCharacter(StandRuntime rt, class_1309 prey, int role) {
        // Places a new hunter and wires its hurtbox so hits wear it down.
        State s = (State) rt.st();
        int now = rt.now();
        //one character per prey, and at most MAX_CHARS at once
        for (Character old : new ArrayList<>(s.chars)) if (old.prey == prey) tearCharacter(rt, old, null);
        while (s.chars.size() >= MAX_CHARS) tearCharacter(rt, s.chars.get(0), null);
        Character ch = new Character(role, prey);
        //steps out in front of the user
        class_243 front = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.3));
        class_243 at = BatchEUtil.standAt(rt.level(), front);
        // Falls back to the user's own position when no standing spot is found in front.
        if (at == null) at = rt.p.method_19538();
        // The wax wings hover 1.4 blocks up; every other character starts on the ground.
        ch.pos = role == ICARUS ? at.method_1031(0, 1.4, 0) : at;
        ch.facing = prey.method_19538().method_1020(at);
        ch.born = now;
        ch.until = now + CHAR_LIFE;
        // The first 8 ticks are spent standing, facing the prey.
        ch.restUntil = now + 8;
        // The figure outlives until by 20 ticks, so charactersTick normally tears the character
        // first; if the figure is removed early, charactersTick tears it anyway.
        ch.look = figure(rt, role, ch.pos, ch.facing, CHAR_LIFE + 20);
        // The Wolf's hurtbox is 0.8 across, the others 0.6.
        ch.box = BatchEUtil.hurtbox(rt, ch.pos, role == RED_HOOD ? 0.8f : 0.6f, (by, tags) -> {
            //a foe's first hit crumples it, the next tears it
            if (by == rt.p || BatchEUtil.teammate(rt.p, by)) return;
            int nowStruck = rt.now();
            // Blows less than 3 ticks apart count as one.
            if (nowStruck - ch.lastStruck < 3) return;
            ch.lastStruck = nowStruck;
            // With CHAR_HP 2, the first counted blow leaves 1 and shows "crumpled"; the second
            // reaches 0 and tears it.
            if (--ch.hp <= 0) tearCharacter(rt, ch, "TORN BACK INTO PAPER");
            else {
                if (ch.box != null) Tags.show(ch.box, K_CHAR, CHAR_NAMES[role] + " - CRUMPLED, HIT IT AGAIN", -3695361, 15);
                rt.soundAt(ch.pos, class_3417.field_17481, 1.2f, 1.6f);
                rt.level().method_14199(class_2398.field_11215, ch.pos.field_1352, ch.pos.field_1351 + 1, ch.pos.field_1350, 16, 0.3, 0.5, 0.3, 0.4);
            }
        });
        s.chars.add(ch);
        class_3218 level = rt.level();
        level.method_14199(class_2398.field_11215, at.field_1352, at.field_1351 + 1, at.field_1350, 40, 0.3, 0.6, 0.3, 0.6);
        rt.soundAt(at, class_3417.field_17481, 1.4f, 0.6f);
        rt.soundAt(at, role == RED_HOOD ? class_3417.field_14575
                : role == TORTOISE ? class_3417.field_15091
                : role == ICARUS ? class_3417.field_14869
                : class_3417.field_14718, 1.2f, 0.8f);
        Tags.show(ch.box, K_CHAR, CHAR_NAMES[role] + " - HIT IT TWICE TO TEAR IT", -3695361, 15);
        Tags.show(prey, K_HUNT, CHAR_NAMES[role] + " IS HUNTING YOU - HIT IT", -3695361, 15);
        // Sent to the prey with CHAR_LIFE; tearCharacter and act() send the same cue with 0.
        BatchEUtil.cueTo(prey, 645, CHAR_LIFE, role, 0, rt.p.method_5628());
        return ch;
    }

    /** The hurtboxes of the characters still on stage. */
    public static List<class_1297> characterBodies(StandRuntime rt) {
        // Skips characters already torn and those whose hurtbox entity has been removed.
        List<class_1297> out = new ArrayList<>();
        for (Character ch : ((State) rt.st()).chars) if (!ch.gone && ch.box != null && !ch.box.method_31481()) out.add(ch.box);
        return out;
    }

    /**
     * Idempotent through gone; removes the figure and hurtbox, shows paper particles when the
     * user's level is a class_3218, then clears the prey's hunt tag.
     */
    static void tearCharacter(StandRuntime rt, Character ch, String why) {
        State s = (State) rt.st();
        if (ch.gone) return;
        ch.gone = true;
        s.chars.remove(ch);
        class_243 at = ch.pos;
        if (ch.look != null && !ch.look.method_31481()) ch.look.method_31472();
        BatchEUtil.removeHurtbox(ch.box);
        if (rt.p.method_37908() instanceof class_3218 level && at != null) {
            level.method_14199(class_2398.field_11203, at.field_1352, at.field_1351 + 0.6, at.field_1350, 10, 0.3, 0.3, 0.3, 0.03);
            level.method_14199(class_2398.field_11215, at.field_1352, at.field_1351 + 0.6, at.field_1350, 20, 0.3, 0.4, 0.3, 0.5);
            rt.soundAt(at, class_3417.field_17481, 1.2f, 1.6f);
        }
        //the hunt ends; the role itself keeps running
        if (ch.prey != null && !ch.prey.method_31481()) {
            Tags.clear(ch.prey, K_HUNT);
            BatchEUtil.cueTo(ch.prey, 645, 0, ch.role, 0, rt.p.method_5628());
            if (why != null) Tags.show(ch.prey, K_RES, why, -8585348, 20);
        }
    }

    /**
     * Iterates a copy because every tear removes from s.chars.
     */
    static void charactersTick(StandRuntime rt, State s, int now) {
        class_3218 level = rt.level();
        for (Character ch : new ArrayList<>(s.chars)) {
            class_1309 e = ch.prey;
            //prey gone, out of reach or the figure removed: back into paper
            if (e == null || !e.method_5805() || e.method_31481() || e.method_37908() != rt.p.method_37908()
                    || ch.look == null || ch.look.method_31481() || e.method_19538().method_1022(ch.pos) > 28) {
                tearCharacter(rt, ch, null);
                continue;
            }
            // Uses >= born, so a burst on the very tick the character spawned also tears it.
            if (Status.of(e).lastBurstAt >= ch.born) {
                tearCharacter(rt, ch, "BROKE OUT OF THE STORY");
                continue;
            }
            if (now >= ch.until) {
                //time's up: it only says so if it never acted
                tearCharacter(rt, ch, ch.acted ? null : "THE CHARACTER WENT BACK INTO THE BOOK");
                continue;
            }
            // to keeps the height difference for the pounce checks; dist is horizontal only.
            class_243 to = e.method_19538().method_1020(ch.pos);
            class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
            double dist = flat.method_1033();
            // Tags last 15 ticks and are refreshed every 10, so they stay up without gaps.
            if (now % 10 == 0) {
                Tags.show(ch.box, K_CHAR, CHAR_NAMES[ch.role] + (ch.acted ? ""
                        : ch.hp < CHAR_HP ? " - CRUMPLED, HIT IT AGAIN"
                        : " - HIT IT TWICE TO TEAR IT"), -3695361, 15);
                if (!ch.acted) Tags.show(e, K_HUNT, CHAR_NAMES[ch.role] + " IS HUNTING YOU - HIT IT", -3695361, 15);
            }
            //the page glows faintly so you know it's a thing to hit
            if (now % 3 == 0) level.method_14199(class_2398.field_11215, ch.pos.field_1352, ch.pos.field_1351 + 0.8,
                    ch.pos.field_1350, 2, 0.2, 0.3, 0.2, 0.3);
            //a character that has acted (or is still resting) just stands there
            if (ch.acted || now < ch.restUntil) {
                face(ch.look, flat, 1.0e-3);
                place(ch);
                continue;
            }
            //mid-POUNCE
            if (ch.pounceAt >= 0) {
                face(ch.look, flat, 1.0e-3);
                if (now >= ch.pounceAt) {
                    ch.pounceAt = -1;
                    if (dist <= 2.4 && Math.abs(to.field_1351) < 2.2) act(rt, ch);
                    //missed: a short rest, then it hunts again
                    else ch.restUntil = now + 6;
                }
                place(ch);
                continue;
            }
            //in POUNCE RANGE: crouch, SAY the move is coming, then strike
            if (dist <= 1.6 && Math.abs(to.field_1351) < 2.2) {
                ch.pounceAt = now + POUNCE;
                Tags.show(ch.box, K_CHAR, CHAR_NAMES[ch.role] + " POUNCES", -42406, 8);
                rt.soundAt(ch.pos, ch.role == RED_HOOD ? class_3417.field_14575
                        : ch.role == TORTOISE ? class_3417.field_15147
                        : ch.role == ICARUS ? class_3417.field_14869
                        : class_3417.field_14808, 1.2f, 1.0f);
                continue;
            }
            //hunting: each role at its own speed
            double speed = CHAR_SPEED[ch.role];
            // Near zero distance it uses class_243.field_1353 rather than dividing by a tiny dist.
            class_243 dir = dist < 1.0e-3 ? class_243.field_1353 : flat.method_1021(1 / dist);
            // The step is capped at the remaining distance: a Wolf (0.27) 0.2 blocks away moves
            // just 0.2.
            class_243 want = ch.pos.method_1019(dir.method_1021(Math.min(speed, dist)));
            class_243 next;
            if (ch.role == ICARUS) {
                //the wax wings fly toward their chest height, rising if blocked
                double y = ch.pos.field_1351 + Math.max(-0.2, Math.min(0.2, (e.method_23318() + 1.3) - ch.pos.field_1351));
                next = new class_243(want.field_1352, y, want.field_1350);
                // If the block 0.3 above the next spot is solid, it rises 0.25 in place instead of
                // advancing.
                if (BatchEUtil.solid(level, class_2338.method_49637(next.field_1352, next.field_1351 + 0.3, next.field_1350)))
                    next = ch.pos.method_1031(0, 0.25, 0);
            } else next = BatchEUtil.standAt(level, want);
            //blocked: it gives up after 20 stuck ticks
            if (next == null || !Hitbox.los(level, ch.pos.method_1031(0, 0.6, 0), next.method_1031(0, 0.6, 0), ch.box)) {
                if (++ch.stuck > 20) tearCharacter(rt, ch, "THE CHARACTER LOST THE PLOT");
                continue;
            }
            ch.stuck = 0;
            // The step passed to face is this tick's move distance, so the figure's velocity
            // matches how far it actually moved.
            face(ch.look, dir, next.method_1022(ch.pos));
            ch.pos = next;
            place(ch);
        }
    }

    /**
     * The figure sits 0.05 above pos and the hurtbox at pos; each is moved only if its entity
     * still exists.
     */
    static void place(Character ch) {
        if (ch.look != null && !ch.look.method_31481())
            ch.look.method_5814(ch.pos.field_1352, ch.pos.field_1351 + 0.05, ch.pos.field_1350);
        if (ch.box != null && !ch.box.method_31481()) ch.box.method_5859(ch.pos.field_1352, ch.pos.field_1351, ch.pos.field_1350);
    }

    /** The character strikes its prey with the role's beat, then forces them into that role. */
    static void act(StandRuntime rt, Character ch) {
        // Acts the beat once: marks acted, caps the remaining life, hits, then forces the role.
        class_1309 e = ch.prey;
        int now = rt.now();
        ch.acted = true;
        ch.until = Math.min(ch.until, now + 12);
        // The cast is read before any hit, so the role comparison below reflects the prey's state
        // before the strike.
        Cast was = castOf(rt, e);
        class_243 from = ch.pos;
        switch (ch.role) {
            case ICARUS -> {
                //the wax wings lift them
                Hit h = Hit.of(rt.p, e, 2f).slot(Slot.SPECIAL_1).stun(8).flags(128);
                h.origin = from;
                Combat.hit(h);
                class_2338 head = e.method_24515().method_10086(2);
                if (!BatchEUtil.solid(rt.level(), head) && !BatchEUtil.solid(rt.level(), head.method_10084())) {
                    e.method_18800(e.method_18798().field_1352 * 0.3, 0.55, e.method_18798().field_1350 * 0.3);
                    e.field_6037 = true;
                }
                Status.of(e).noFallUntil = Math.max(Status.of(e).noFallUntil, now + 50);
                rt.soundAt(e.method_19538(), class_3417.field_14869, 1.4f, 0.8f);
                Tags.show(e, K_RES, "WAX WINGS: TOO CLOSE TO THE SUN", -3695361, 20);
                //then the wax melts and they drop
                rt.schedule(9, () -> {
                    if (!e.method_5805() || e.method_31481()) return;
                    Hit h2 = Hit.of(rt.p, e, 1f).slot(Slot.SPECIAL_1).stun(6).flags(128);
                    //hit from above where they are now
                    h2.origin = e.method_19538().method_1031(0, 2, 0);
                    Combat.hit(h2);
                    if (!e.method_24828()) {
                        e.method_18800(e.method_18798().field_1352 * 0.3, -0.9, e.method_18798().field_1350 * 0.3);
                        e.field_6037 = true;
                    }
                    rt.level().method_14199(class_2398.field_20535, e.method_23317(), e.method_23318() + 1.6,
                            e.method_23321(), 10, 0.4, 0.2, 0.4, 0);
                    Tags.show(e, K_RES, "THE WAX MELTS", -3695361, 20);
                });
            }
            case RED_HOOD -> {
                //the Wolf bites
                Hit h = Hit.of(rt.p, e, 3.5f).slot(Slot.SPECIAL_1).stun(10).push(0.6).flags(1);
                h.origin = from;
                Combat.hit(h);
                rt.level().method_14199(class_2398.field_11227, e.method_23317(), e.method_23318() + 1, e.method_23321(), 2, 0.3, 0.3, 0.3, 0);
                rt.soundAt(e.method_19538(), class_3417.field_14575, 1.4f, 0.7f);
                Tags.show(e, K_RES, "THE BIG BAD WOLF BITES", -42406, 20);
            }
            case PINOCCHIO -> {
                //the puppet pulls them toward the user
                Hit h = Hit.of(rt.p, e, 2f).slot(Slot.SPECIAL_1).stun(8).flags(129);
                h.origin = from;
                Combat.hit(h);
                class_243 to = rt.p.method_19538().method_1020(e.method_19538());
                if (to.method_37267() > 2.5) BatchEUtil.safeMove(e, to, Math.min(3.0, to.method_37267() - 2.0));
                rt.soundAt(e.method_19538(), class_3417.field_15062, 1.4f, 0.8f);
                Tags.show(e, K_RES, "THE PUPPET TIES ON YOUR STRINGS", -3695361, 20);
            }
            // Covers TORTOISE: 2.5 damage plus a 12-tick root.
            default -> {
                //the Hare races past and roots them
                Hit h = Hit.of(rt.p, e, 2.5f).slot(Slot.SPECIAL_1).stun(8).push(0.3).flags(1);
                h.origin = from;
                Combat.hit(h);
                Status.of(e).root(now, 12);
                rt.soundAt(e.method_19538(), class_3417.field_15147, 1.4f, 0.8f);
                Tags.show(e, K_RES, "THE HARE RACES PAST: SLOW AND STEADY", -3695361, 20);
            }
        }
        // Re-casts only a live foe whose current role differs; a prey already in this role is left
        // alone and no Ink is added.
        if (e.method_5805() && (was == null || was.role != ch.role) && BatchEUtil.foe(rt.p, e)) {
            //force them into the character's role
            if (was != null) {
                ((State) rt.st()).cast.remove(e);
                clearRole(e);
            }
            cast(rt, e, ch.role, ROLE_TICKS, false);
        }
        //the hunt is over
        Tags.clear(e, K_HUNT);
        BatchEUtil.cueTo(e, 645, 0, ch.role, 0, rt.p.method_5628());
    }

    /** A short-lived figure of the role's character beside e, between them and the user; it has
     *  no hitbox. */
    static void cameo(StandRuntime rt, class_1309 e, int role) {
        // Places a 16-tick figure 1.2 blocks from e toward the user, facing e; when the user is
        // straight above or below, it uses the reverse of the user's flat look instead.
        State s = (State) rt.st();
        class_243 back = rt.p.method_19538().method_1020(e.method_19538());
        class_243 flat = new class_243(back.field_1352, 0, back.field_1350);
        flat = flat.method_1027() < 1.0E-4 ? rt.flatLook().method_1021(-1) : flat.method_1029();
        // The wax wings cameo floats 1.6 blocks up.
        class_243 at = e.method_19538().method_1019(flat.method_1021(1.2)).method_1031(0, role == ICARUS ? 1.6 : 0, 0);
        // Removed cameos are pruned here, before each addition, rather than every tick.
        s.cameos.removeIf(class_1297::method_31481);
        //facing e
        Figure f = figure(rt, role, at, flat.method_1021(-1), 16);
        s.cameos.add(f);
        Tags.show(f, K_CHAR, CHAR_NAMES[role], -3695361, 16);
        rt.level().method_14199(class_2398.field_11215, at.field_1352, at.field_1351 + 0.8, at.field_1350, 20, 0.3, 0.4, 0.3, 0.5);
    }

    /* ===================================================================== display */

    /** Number of live casts. */
    @Override
    public int extra(StandRuntime rt) {
        // Counts only unexpired casts; expired ones waiting for tick() to remove them are skipped.
        int n = 0;
        for (Cast c : ((State) rt.st()).cast.values()) if (rt.now() < c.until) n++;
        return n;
    }

    /* ===================================================================== resource & engine hooks */

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying flag 4096 or 64 earn nothing and cast no one.
        if (hit.has(4096) || hit.has(64)) return;
        // +4 Ink only while the jab's ChainJab is the current action.
        if (rt.actionSlot == Slot.JAB && rt.action instanceof ChainJab) rt.addResource(4);
        State s = (State) rt.st();
        //a Casting Call page landed: cast them by what they were doing
        if (hit.via != null && s.pageIds.remove(hit.via.method_5628())
                && BatchEUtil.foe(rt.p, hit.target))
            cast(rt, hit.target, roleFor(rt, hit.target), ROLE_TICKS, false, true);
    }

    @Override
    public boolean onOutgoing(StandRuntime rt, Hit hit) {
        // Hits on uncast targets, or with flag 4096, pass through unchanged; this hook returns
        // false on every path.
        Cast c = castOf(rt, hit.target);
        //a role raises the damage they take from you
        if (c == null || hit.has(4096)) return false;
        hit.damage *= roleMult(c);
        // Pinocchio turns knockback into a pull toward the user; lift is zeroed so the pull stays
        // level.
        if (c.role == PINOCCHIO && hit.push > 0) {
            //your hits PULL THEM IN
            class_243 in = rt.p.method_19538().method_1020(hit.target.method_19538());
            hit.pushDir = in;
            // Example: push 0.7 at 5 blocks gives min(safePush, 3.5); at 1.8 blocks it caps at
            // 0.3; at 1.5 or closer it is 0.
            hit.push = Math.min(BatchEUtil.safePush(hit.target, in, Math.min(hit.push, 1.0)),
                    Math.max(0.0, in.method_37267() - 1.5));
            hit.lift = 0;
        }
        return false;
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        //light hits don't stop Turn the Page during its windup; 12+ stun still does
        if (rt.action instanceof TurnThePage && rt.now() < rt.windupUntil
                && hit.stun < 12 && !hit.has(32) && !hit.has(64)) hit.stun = 0;
        //anyone in a role deals less to you
        if (hit.attacker != null && hit.attacker != rt.p && !hit.has(4096) && castOf(rt, hit.attacker) != null)
            hit.damage *= 1.0f - ROLE_SOFTER;
        //Fourth Wall caught a hit: half damage, little stun
        if (rt.action instanceof FourthWall && rt.now() < s.touchUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            // Closing the window means only the first hit is caught; the flag tells
            // FourthWall.tick to end without whiff recovery.
            s.touchUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5f;
            hit.stun = Math.min(hit.stun, 6);
            //an attacker close by is cast as Red Riding Hood
            class_1309 a = hit.attacker;
            // Only a foe within 4.5 blocks is cast, for ROLE_TICKS / 2 = 80 ticks (4 s).
            if (a != null && a != rt.p && a.method_5739(rt.p) < 4.5 && BatchEUtil.foe(rt.p, a))
                cast(rt, a, RED_HOOD, ROLE_TICKS / 2, false);
            rt.sound(class_3417.field_17481, 1.4f, 0.5f);
        }
        return false;
    }

    /* ===================================================================== tick: roles + RHAPSODY */

    @Override
    public void tick(StandRuntime rt) {
        // Order each tick: pages, casts and income, tracking, characters, Rhapsody turns, then the
        // book.
        State s = (State) rt.st();
        int now = rt.now();
        //flying pages: drop the gone ones, trail the rest
        var pit = s.pages.iterator();
        while (pit.hasNext()) {
            BatchEUtil.ImpactShot p = pit.next();
            if (p.method_31481()) {
                pit.remove();
                s.pageIds.remove(p.method_5628());
                continue;
            }
            // Trails use the page's own age, so each page puffs every other tick.
            if (p.field_6012 % 2 == 0)
                rt.level().method_14199(class_2398.field_11215, p.method_23317(), p.method_23318(), p.method_23321(), 2, 0.05, 0.05, 0.05, 0.2);
        }

        // 0.05 per live cast per tick, capped at 0.10, so two casts already give the full rate.
        float income = 0;
        var cit = s.cast.entrySet().iterator();
        while (cit.hasNext()) {
            var en = cit.next();
            class_1309 e = en.getKey();
            Cast c = en.getValue();
            //the role belongs to the body: drop the cast when it's gone
            if (!e.method_5805() || e.method_31481() || e.method_37908() != rt.p.method_37908()) {
                cit.remove();
                clearRole(e);
                continue;
            }
            //a Resolve Burst breaks the script
            Status st = Status.of(e);
            // Strictly after since, so a burst on the same tick the role began does not break it.
            if (st.lastBurstAt > c.since) {
                cit.remove();
                clearRole(e);
                BatchEUtil.cueTo(e, 641, 0, 0, 0, rt.p.method_5628());
                Tags.show(e, K_RES, "SCRIPT BROKEN", -8585348, 25);
                continue;
            }
            //time's up
            if (now >= c.until) {
                cit.remove();
                clearRole(e);
                BatchEUtil.cueTo(e, 641, 0, 0, 0, rt.p.method_5628());
                Tags.show(e, K_RES, "THE END", -8585348, 20);
                continue;
            }
            // The rule is re-applied every tick while the cast lasts.
            applyRole(e, c, now);
            income += 0.05f;
            if (now % 10 == 0) {
                Tags.show(e, K_ROLE, "ROLE: " + ROLE_NAMES[c.role] + " " + BatchEUtil.secs(c.until - now) + " - " + ROLE_RULE[c.role], -3695361, 15);
                rt.level().method_14199(class_2398.field_11215, e.method_23317(), e.method_23318() + e.method_17682() + 0.2, e.method_23321(), 4, 0.3, 0.1, 0.3, 0.3);
            }
        }
        if (income > 0) rt.addResource(Math.min(0.10f, income));
        // Sampling runs after the cast loop, so roleFor calls later this tick reuse these samples.
        trackTick(rt, s, now);
        // With the stand inactive, every character is torn before charactersTick would move it.
        if (!rt.standActive()) for (Character ch : new ArrayList<>(s.chars)) tearCharacter(rt, ch, null);
        charactersTick(rt, s, now);
        // With ultUntil at start + 200 and the first turn at start + 50, turns fire at +50, +100
        // and +150; +200 fails now < ultUntil, hence at most three beats. Only ult casts still
        // live take part.
        if (now < s.ultUntil && now >= s.nextTurn) {
            //turn the page
            s.nextTurn = now + 50;
            for (var en : new ArrayList<>(s.cast.entrySet())) if (en.getValue().ult && now < en.getValue().until)
                turn(rt, en.getKey(), en.getValue(), Slot.ULTIMATE);
        } else if (now < s.ultUntil && s.nextTurn - now <= 10 && (s.nextTurn - now) % 3 == 0) {
            //the turn is COMING: announce it
            for (var en : s.cast.entrySet()) if (en.getValue().ult) Tags.show(en.getKey(), K_CALL,
                    "NEXT PAGE " + BatchEUtil.secs(s.nextTurn - now) + " - TEAR THE BOOK", -14006, 6);
        }

        Book b = s.book;
        //a book with no cast and no characters goes away
        if (b != null) {
            // The book goes when the cast map and the character list are both empty (expired
            // entries still in the map keep it), or when its hurtbox is gone.
            if ((s.cast.isEmpty() && s.chars.isEmpty()) || b.box == null || b.box.method_31481()) removeBook(s);
            else if (now % 10 == 0) {
                Tags.show(b.box, K_BOOK, "THE STORY: HIT IT (" + b.hp + ") TO TEAR THE PAGE", -14006, 15);
                rt.level().method_14199(class_2398.field_11215, b.at.field_1352, b.at.field_1351 + 1, b.at.field_1350, 6, 0.3, 0.2, 0.3, 0.5);
            }
        }
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // free() also tears each mob's hunters; the loops after it cover characters, cameos, the
        // book and pages that free() does not reach.
        State s = (State) rt.st();
        for (var en : new ArrayList<>(s.cast.keySet())) {
            free(rt, en, null);
            Tags.clear(en, K_RES);
        }
        s.cast.clear();
        for (Character ch : new ArrayList<>(s.chars)) tearCharacter(rt, ch, null);
        s.chars.clear();
        for (Figure f : s.cameos) if (!f.method_31481()) f.method_31472();
        s.cameos.clear();
        removeBook(s);
        for (BatchEUtil.ImpactShot p : s.pages)
            if (!p.method_31481()) p.method_31472();
        s.pages.clear();
        s.pageIds.clear();
        s.ultUntil = 0;
    }

    /* ===================================================================== MOVES */

    /** Plot Twist: a heavy stroke; on someone in a role it ends their story. */
    static final class PlotTwist extends Move {
        PlotTwist() {
            super("Plot Twist", 90);
            stamina = 10;
            info = "5-tick windup, 3.3 reach: 4 dmg, 12 stun. On someone in a role, the twist ends their story with +2 dmg (6 total). Whiff = 12 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Plays the raised animation and starts the 5-tick windup; the strike resolves in
            // tick().
            rt.anim(3);
            rt.windup(TWIST_WINDUP);
            rt.sound(class_3417.field_17481, 1, 0.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // The strike resolves exactly on the tick equal to the windup.
            if (t == TWIST_WINDUP) {
                rt.anim(4);
                // Takes the first entity along the look ray within 3.3 blocks at a 0.7 radius.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), TWIST_REACH, 0.7);
                if (e == null) {
                    // A whiff adds 12 recovery ticks.
                    rt.recover(12);
                    rt.soundAt(rt.p.method_19538().method_1019(rt.flatLook().method_1021(2.5)), class_3417.field_14706, 0.5f, 1.2f);
                } else {
                    Cast c = castOf(rt, e);
                    // Example: on Red Riding Hood 6 / 1.2 = 5, and onOutgoing's ×1.2 makes it 6
                    // again; on another role 6 / 1.15 ≈ 5.22 becomes 6.
                    float dmg = c != null ? 6 : 4;
                    //onOutgoing multiplies by the role's mult; divide it out so the total stays 6
                    if (c != null) dmg /= BohemianRhapsody.roleMult(c);
                    Hit h = Hit.of(rt.p, e, dmg).stun(12).push(0.9).flags(1);
                    h.origin = rt.p.method_19538();
                    h.pushDir = rt.look();
                    // The role is ended only when Combat.hit reports the hit landed.
                    if (Combat.hit(h)) {
                        rt.soundAt(e.method_19538(), class_3417.field_14840, 1, 0.8f);
                        if (c != null) {
                            //the twist ends their role
                            free(rt, e, "PLOT TWIST");
                        }
                    }
                }
            }
            // The move runs while t is below 14.
            return t < TWIST_WINDUP + 9;
        }
    }

    /** Casting Call: throws a page that casts whoever it hits. */
    static final class CastingCall extends Move {
        CastingCall() {
            super("Casting Call", 140);
            resourceCost = 20;
            stamina = 6;
            info = "20 Ink, 6-tick windup: a page flies (1.6 blocks/tick, about 14 blocks): 1 dmg (guard softens it) and casts them in a role for 8 s (in any role they take +15% from you, Red Riding Hood +20%, and deal 15% less to you) by what they were doing as it landed (first match): guarding: THE TORTOISE; in the air (jumping, falling, knocked up): ICARUS (low jump, heavy fall); attacking (a move or a swing in the last 0.75 s): RED RIDING HOOD (glows); running or walking: PINOCCHIO (your hits pull them in); standing still or crouching: THE TORTOISE (-30% speed). The reason shows over them. A page on someone already cast re-casts them by what they're doing now (the time left never shrinks). The story sits in a book near them: 2 hits on it tear the page";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Checked here and again at the fire tick, since Ink can fall during the 6-tick
            // windup.
            if (rt.resource < 20) {
                BatchEUtil.refuse(rt, Slot.SIGNATURE, "Needs 20 Ink", 10);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(8);
            rt.windup(6);
            rt.sound(class_3417.field_17481, 1, 1.2f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                // If the Ink is gone by the fire tick, the move ends with no page.
                if (!rt.spendResource(20)) return false;
                State s = (State) rt.st();
                //the page's id is tracked so onDealtHit knows when it lands
                BatchEUtil.ImpactShot p = BatchEUtil.shot(rt, "br_papercut", 1f, 4);
                p.size(0.7f);
                // 9 ticks at 1.6 blocks per tick is about 14.4 blocks.
                p.life = 9;
                // Launched from 0.8 blocks ahead of the eyes along the flat look and 0.2 lower.
                class_243 from = rt.p.method_33571().method_1019(rt.flatLook().method_1021(0.8)).method_1031(0, -0.2, 0);
                Shots.fire(rt, p, from, rt.look(), PAGE_SPEED);
                s.pages.add(p);
                // Registering the id is what lets onDealtHit cast the mob it hits.
                s.pageIds.add(p.method_5628());
                rt.sound(class_3417.field_17481, 1.2f, 1.6f);
            }
            // Keeps the move alive through t = 9, a few ticks past the throw.
            return t < 10;
        }
    }

    /** Out of the Page: a character comes out of the page to hunt the foe you face. */
    static final class OutOfThePage extends Move {
        OutOfThePage() {
            super("Out of the Page", 120);
            resourceCost = 20;
            stamina = 6;
            info = "20 Ink: a character climbs out of the page and hunts the foe you face (14 blocks; cast ones first) for 5.5 s: someone in a role gets their story's own character, anyone else the one their actions fit (same rule as Casting Call). THE BIG BAD WOLF (for Red Riding Hood) bites for 3.5; THE PUPPET (Pinocchio) 2 and pulls them 3 blocks toward you on its strings; THE WAX WINGS (Icarus) 2, lift them, then the wax melts for 1 more; THE HARE (the Tortoise) 2.5 and roots them 0.6 s. It crouches 6 ticks before it strikes, then the victim is forced into that role (8 s). It's a real body: the first blow crumples it, a second tears it back into paper; so does tearing the book, a Resolve Burst, or running away. No one ahead: short cooldown, no Ink spent";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 20) {
                BatchEUtil.refuse(rt, Slot.SPECIAL_1, "Needs 20 Ink", 10);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Prefers a live cast within 14 blocks, inside a 45° cone (dot above ≈0.707) and in
            // sight; the first match in map iteration order wins.
            State s = (State) rt.st();
            //cast ones in front and in sight first, then anyone ahead
            class_1309 best = null;
            for (var e : s.cast.keySet()) if (castOf(rt, e) != null && e.method_5739(rt.p) <= 14) {
                class_243 to = e.method_33571().method_1020(rt.p.method_33571()).method_1029();
                if (to.method_1026(rt.look()) > Math.cos(Math.toRadians(45))
                        && Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) {
                    best = e;
                    break;
                }
            }
            // Otherwise it falls back to findTarget with 14 and 35.
            if (best == null) best = BatchEUtil.findTarget(rt, 14, 35);
            rt.anim(7);
            // With no target: a denial message, a 20-tick short cooldown and 6 recovery ticks, and
            // no Ink spent.
            if (best == null) {
                rt.deny("No one ahead to write in");
                BatchEUtil.shortCooldown(rt, Slot.SPECIAL_1, 20);
                rt.recover(6);
                return false;
            }
            if (!rt.spendResource(20)) return false;
            //someone in a role gets their story's character; anyone else the one their actions fit
            Cast c = castOf(rt, best);
            // A cast target gets its own role's character; anyone else gets the role roleFor picks
            // right now.
            spawnCharacter(rt, best, c != null ? c.role : roleFor(rt, best));
            rt.sound(class_3417.field_17481, 1.2f, 0.6f);
            return false;
        }
    }

    /** Turn the Page: after a warning, every cast within 16 blocks gets their role's beat:
     *  Tortoise root, Icarus drop, Red Hood bite, Pinocchio yank. */
    static final class TurnThePage extends Move {
        /**
         * Warning length in ticks before the beat fires.
         */
        static final int WINDUP = 8;

        TurnThePage() {
            super("Turn the Page", 100);
            resourceCost = 15;
            stamina = 6;
            info = "15 Ink. Everyone cast within 16 gets an 8-tick warning (light blows on you don't stop it; 12+ stun does), then their story's character steps out beside them and acts the role's beat: TORTOISE (the Hare) rooted 0.6 s; ICARUS (the wax wings) 2 dmg and slammed down if airborne (else 1); RED RIDING HOOD (the Wolf) bites, 2 dmg (2.4 with the mark); PINOCCHIO (the puppet) 1 dmg and pulled up to 3 blocks toward you. Nobody cast: short cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 15) {
                BatchEUtil.refuse(rt, Slot.SPECIAL_2, "Needs 15 Ink", 10);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The list of marks is fixed at start (live casts within 16) and kept in ActionData
            // for tick() and end().
            State s = (State) rt.st();
            List<class_1309> marks = new ArrayList<>();
            for (var e : s.cast.keySet())
                if (castOf(rt, e) != null && e.method_5739(rt.p) <= 16) marks.add(e);
            rt.anim(11);
            if (marks.isEmpty()) {
                rt.deny("Nobody is in the story");
                BatchEUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
                rt.recover(6);
                return false;
            }
            ActionData.reset(rt).obj = marks;
            rt.windup(WINDUP);
            rt.sound(class_3417.field_17481, 1.2f, 0.8f);
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean tick(StandRuntime rt, int t) {
            List<class_1309> marks = (List<class_1309>) ActionData.of(rt).obj;
            if (marks == null) return false;
            if (t < WINDUP) {
                //the warning before the page turns
                if (t % 3 == 1) for (var e : marks) Tags.show(e, K_CALL, "THE PAGE TURNS " + BatchEUtil.secs(WINDUP - t), -14006, 6);
                return true;
            } else if (t == WINDUP) {
                // Ink is taken on the beat, not at start; if it is short, the move ends with no
                // beat.
                if (!rt.spendResource(15)) return false;
                for (var e : marks) {
                    Tags.clear(e, K_CALL);
                    // Re-checks each mark, since a cast can expire or a mob die during the windup.
                    Cast c = castOf(rt, e);
                    if (c != null && e.method_5805()) turn(rt, e, c, Slot.SPECIAL_2);
                }
            }
            // Runs until t reaches 12.
            return t < WINDUP + 4;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            Object o = ActionData.of(rt).obj;
            // Clears the warning tags on any exit, including an interrupted windup.
            if (o instanceof List<?> l) for (var e : l) if (e instanceof class_1309 le) Tags.clear(le, K_CALL);
        }
    }

    /** Fourth Wall: a short counter window; the catch is handled in onIncoming. */
    static final class FourthWall extends Move {
        FourthWall() {
            super("Fourth Wall", 120);
            info = "10-tick window: the next hit (not binds/ultimates) deals half and little stun; an attacker within 4.5 is cast as RED RIDING HOOD for 4 s. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // The reset clears flag, which onIncoming sets on a catch; the window is 10 ticks.
            ActionData.reset(rt);
            ((State) rt.st()).touchUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_17481, 0.8f, 1);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // At t = 11 with nothing caught, the whiff adds 14 recovery and the move ends; a catch
            // ends it on the next tick with no penalty.
            if (t == 11 && !d.flag) rt.recover(14);
            return t <= 10 && !d.flag;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).touchUntil = 0;
        }
    }

    /** Margins: a dash in a flutter of pages. */
    static final class Margins extends Move {
        Margins() {
            super("Into the Margins", 70);
            stamina = 10;
            info = "Dash 5 blocks the way you look in a flutter of pages";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.motion(1, class_243.field_1353, 0.85, 6);
            rt.anim(20);
            rt.sound(class_3417.field_17481, 1, 1.5f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Pages flutter every other tick for the dash's 6 ticks.
            if (t % 2 == 0)
                rt.particles(class_2398.field_11215, rt.p.method_19538().method_1031(0, 0.3, 0), 4, 0.3, 0.3);
            return t < 6;
        }
    }

    /** Bohemian Rhapsody (ULTIMATE): everyone in sight is cast, then the story turns its own page
     *  on a timer, each beat acted by its own characters. */
    static final class Rhapsody extends Move {
        /**
         * Warning length; the user stays rooted the whole time.
         */
        static final int WINDUP = 14;

        Rhapsody() {
            super("Bohemian Rhapsody", 800);
            resourceCost = 60;
            info = "60 Ink, 14-tick windup (you stand still, pages swirl out; everyone within 14 is warned): everyone within 14 you can see takes 2 dmg and is cast for 10 s, each by what they were doing. The story turns its own page every 2.5 s (up to 3 beats, each warned, each acted by the role's character). The book takes 3 hits to tear";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) {
                BatchEUtil.refuse(rt, Slot.ULTIMATE, "Needs 60 Ink", 20);
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.windup(WINDUP);
            // kitRoot is re-set every tick and only cleared in end().
            rt.status().kitRoot = true;
            rt.sound(class_3417.field_15119, 1.5f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            rt.status().kitRoot = true;
            class_243 c = rt.p.method_19538();
            if (t < WINDUP) {
                // The swirl grows from radius 2 at t = 0 to 12.4 at t = 13; 14 points spaced π/7
                // apart make a full ring that turns 0.2 rad per tick.
                double r = 2 + t * 0.8;
                for (int i = 0; i < 14; i++) {
                    double a = i * Math.PI / 7 + t * 0.2;
                    rt.level().method_14199(class_2398.field_11215, c.field_1352 + Math.cos(a) * r, c.field_1351 + 1.2, c.field_1350 + Math.sin(a) * r, 2, 0.1, 0.4, 0.1, 0.3);
                }
                // Every 4 ticks, foes within 14 are warned with the time left.
                if (t % 4 == 0) {
                    for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, 14))
                        if (BatchEUtil.foe(rt.p, e))
                            Tags.show(e, K_CALL, "THE STORY BEGINS " + BatchEUtil.secs(WINDUP - t) + " - GET AWAY OR BREAK SIGHT", -3695361, 6);
                    rt.sound(class_3417.field_17481, 1.2f, 0.5f + t * 0.05f);
                }
                return true;
            } else if (t == WINDUP) {
                // Ink is taken on the cast tick; if it is short, nothing happens.
                if (!rt.spendResource(60)) return false;
                State s = (State) rt.st();
                // Opens the 200-tick page-turn window with the first turn 50 ticks out.
                s.ultUntil = rt.now() + ULT_ROLE_TICKS;
                s.nextTurn = rt.now() + 50;
                for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, c, 14)) {
                    if (!BatchEUtil.foe(rt.p, e)) continue;
                    Tags.clear(e, K_CALL);
                    // Foes out of sight only lose their warning tag; they are not hit or cast.
                    if (!Hitbox.los(rt.level(), rt.p.method_33571(), e.method_33571(), rt.p)) continue;
                    // The role is read before the hit, so any knock-up from the hit cannot turn
                    // the mob into Icarus.
                    int role = roleFor(rt, e);
                    Hit h = Hit.of(rt.p, e, 2f).stun(8).flags(80);
                    h.origin = c;
                    Combat.hit(h);
                    // Cast with ult set, so tick() includes this mob in the page-turn beats.
                    if (e.method_5805()) cast(rt, e, role, ULT_ROLE_TICKS, true, true);
                }
                rt.sound(class_3417.field_15119, 2f, 0.4f);
                rt.sound(class_3417.field_14703, 0.8f, 1.2f);
            }
            // Runs until t reaches 18, a few ticks past the cast.
            return t < WINDUP + 4;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            // Releases the root however the move ends.
            rt.status().kitRoot = false;
        }
    }

    /*********************************************************************************** AI */

    static Cast npcCast(Ctx c) {
        // The target's live cast, or null with no target or no live cast.
        return c.target == null ? null : castOf(c.rt, c.target);
    }

    /** Whether one of our characters is already hunting the target. */
    static boolean hunted(Ctx c) {
        // Ignores characters already torn.
        if (c.target == null) return false;
        for (Character ch : ((State) c.st()).chars) if (ch.prey == c.target && !ch.gone) return true;
        return false;
    }

    /** NPC plan: cast them, send their role's character, turn the page on its beat, and cash
     *  the role in with Plot Twist. */
    @Override
    public Playbook playbook() {
        // Ties each NPC option to the cast state: cast when uncast, send a character when cast and
        // not hunted, turn the page when the role's beat fits, and Plot Twist to end a role.
        return new Playbook(
                "Land a page to cast them in a role, send the role's character out of the page to hunt them (the Wolf for Red Riding Hood), cut at them while they deal with it, turn the page when the beat pays, and Plot Twist to cash a role in")
                .range(3.0)
                .mobility(0.5f)
                .opt(Opt.tap(Slot.JAB)
                        .range(0, 2.9))
                .opt(Opt.tap(Slot.HEAVY)
                        .range(0, 3.3)
                        .weight(3)
                        .after(Slot.JAB, 14))
                .opt(Opt.tap(Slot.HEAVY)
                        .range(0, 3.3)
                        .weight(5)
                        .when(c -> {
                            // Plot Twist on a cast target only when sinceLast() is over 20 and
                            // either target hp is below 0.4 or the cast has under 30 ticks left.
                            Cast k = npcCast(c);
                            return k != null && c.sinceLast() > 20 && (c.targetHp() < 0.4f
                                    || k.until - c.now < 30);
                        })
                        .note("plot twist cashes the role"))
                .opt(Opt.tap(Slot.SIGNATURE)
                        .range(0, 13)
                        .lead(1.6).weight(7)
                        .when(c -> npcCast(c) == null && c.meter() >= 20)
                        .note("casting call"))
                .opt(Opt.tap(Slot.SPECIAL_1)
                        .range(2.5, 13.5)
                        .weight(7)
                        .when(c -> npcCast(c) != null && !hunted(c))
                        .note("their story's character hunts them"))
                .opt(Opt.tap(Slot.SPECIAL_1)
                        .range(3, 13.5)
                        .weight(3)
                        .spacing(60)
                        .when(c -> npcCast(c) == null && !hunted(c) && c.meter() >= 45)
                        .note("a character forces a role"))
                .opt(Opt.tap(Slot.SPECIAL_2)
                        .range(0, 16)
                        .noLos().weight(6)
                        .when(c -> {
                            // Turn the Page only when the beat pays off: always for Red Riding
                            // Hood, Icarus only when airborne, Pinocchio when farther than 5 (so
                            // the pull counts), the Tortoise within 3.5.
                            Cast k = npcCast(c);
                            return k != null && (k.role == RED_HOOD
                                    || k.role == ICARUS && c.targetAirborne()
                                    || k.role == PINOCCHIO && c.dist > 5
                                    || k.role == TORTOISE && c.dist < 3.5);
                        })
                        .note("turn the page on its beat"))
                .opt(Opt.tap(Slot.DEFENSIVE)
                        .counter())
                .opt(Opt.tap(Slot.MOBILITY)
                        .range(7, 13)
                        .gapClose())
                .opt(Opt.tap(Slot.MOBILITY)
                        .escape())
                .opt(Opt.tap(Slot.ULTIMATE)
                        .range(0, 12)
                        .weight(9)
                        .when(c -> c.enemiesWithin(12) >= 2 || c.targetHp() < 0.65f));
    }
}
