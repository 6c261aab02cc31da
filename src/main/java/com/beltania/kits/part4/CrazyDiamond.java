/*
 * Runs one stand's kit: fixed moves, per-player state, per-tick upkeep, hit hooks and an AI
 * playbook for the player or NPC it drives. Hits and some moves leave shards (small display blocks
 * on the floor that remember a spot to return to) and pieces (marks on a creature that was hit).
 * Restore! turns every shard and piece into a flyer, and tickFlyers moves flyers each tick and
 * strikes the first creature in their way. All runtime data lives in one State reached through
 * rt.st(), and tick is the only place where expiry, redirects, the pebble burst and the bind
 * release happen. onRemove undoes every display block, tag and timer the moves set.
 */
package com.beltania.kits.part4;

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
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_8113;

import org.joml.Vector3f;

/**
 * Crazy Diamond: breaks things into shards and keeps pieces of the people it hits, then restores
 * everything at once so the shards and pieces fly home through whoever stands in the way.
 */
public class CrazyDiamond extends StandKit {

    /**
     * Dust colours: PINK marks pieces, the bind and healing, CYAN marks shards, flyers and
     * redirects.
     */
    static final class_2390 PINK = new class_2390(new Vector3f(0.95F, 0.55F, 0.82F), 1.0F);
    static final class_2390 CYAN = new class_2390(new Vector3f(0.5F, 0.9F, 1.0F), 0.8F);
    /**
     * Caps on live shards and held pieces; at each cap the oldest entry is evicted first.
     */
    static final int MAX_SHARDS = 8;
    static final int MAX_PIECES = 3;
    /**
     * Lifetimes in the same tick units as rt.now(): 240 for a shard, 400 for a piece.
     */
    static final int SHARD_LIFE = 240;
    static final int PIECE_LIFE = 400;
    static final float RESTORE_CAP = 3.5F;
    /**
     * Keys for the floating labels shown through Tags; each key lets one label be replaced or
     * cleared without touching the others.
     */
    static final String K_PIECE = "cd_piece";
    static final String K_FUSED = "cd_fused";
    static final String K_RUSH = "cd_rush";
    static final String K_FIXED = "cd_fixed";
    static final String K_ROCK = "cd_rock";
    static final String K_DORA = "cd_dora";

    public CrazyDiamond() {
        super("crazy_diamond", "Crazy Diamond");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xD98CC0, 0x3A4E9C, 0xE6E8F0, 0x7FE0FF};
        resourceName = "Mend";
        resourceColor = 0xFFFF8FCF;
        extraName = "Pieces";
        // Player-facing help text; the numbers in it match onDealtHit, the resourceCost and
        // canStart checks, and the spendResource calls below.
        resourceHow = "Mend fills from landing blows (+4 per punch, +3 per shard or piece that hits) and slowly over time. Spend it on Restoration Bind (25), fixing a teammate (20) and the DORARARARA! rush (60). Crazy Diamond can never fix you.";
        role = "Restorer / rushdown";
        canonStats = "AADBBC";
        user = "Josuke Higashikata";
        part = 4;
        plan = "Break everything around them into shards, then fix it all at once - the pieces fly home straight through whoever stands in the way.";

        set(Slot.JAB, new ChainJab("Dorarara", 3, 4,
                Strike.of(1.5F).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1.3F),
                Strike.of(1.5F).reach(3.0).stun(6).push(0.3).sound(class_3417.field_14840, 1.2F),
                Strike.of(2.0F).reach(3.0).stun(10).push(1.0).sound(class_3417.field_14999, 1.0F))
                .info("3 fast punches, 1.5 / 1.5 / 2.0 dmg, 3 reach (+4 Mend each)"));
        set(Slot.HEAVY, new ShatterPunch());
        set(Slot.SIGNATURE, new Restore());
        set(Slot.SPECIAL_1, new RestorationBind());
        set(Slot.SPECIAL_2, new PebbleOrFix());
        set(Slot.DEFENSIVE, new ReturnToSender());
        set(Slot.MOBILITY, new HitchARide());
        set(Slot.ULTIMATE, new DoraRush());
    }

    // ---- state ----

    static final class State {
        /**
         * Live shards in creation order, so index 0 is always the oldest and is evicted first.
         */
        final List<Shard> shards = new ArrayList<>();
        final List<Piece> pieces = new ArrayList<>();
        final List<Flyer> flyers = new ArrayList<>();
        /** Damage each target has taken from the current Restore!, for the per-target cap. */
        final Map<Integer, Float> restoreDmg = new HashMap<>();
        /**
         * Creatures that carried a PIECE label after the last labelPieces call, kept so labels can
         * be cleared once their pieces are gone.
         */
        final Set<class_1309> pieceTagged = new java.util.HashSet<>();
        /**
         * The creature held by Restoration Bind and the tick its hold ends; tick releases it early
         * if it dies or its root runs out.
         */
        class_1309 fused;
        int fusedUntil;
        /**
         * Feet position of the bind target when the crate was built; endFuse shatters the crate
         * into shards there.
         */
        class_243 crateAt;
        final List<class_8113> crate = new ArrayList<>();
        /**
         * The pebble in flight, the feet position it was thrown from (where its shards return) and
         * its last seen position, where its shards appear once it is gone.
         */
        StandProjectileEntity stone;
        class_243 stoneFrom, stoneLast;
        /**
         * Tick until which Return to Sender redirects projectiles; onIncoming and end both set it
         * to 0.
         */
        int returnUntil;
        /**
         * Refreshed every 5 ticks in tick; read by hudFlags and by the AI to switch Pebble Shot
         * into a teammate fix.
         */
        boolean allyInFront;
        /** DORARARARA!: who's being rushed and the rock they get fixed into. */
        class_1309 rushTarget;
        /**
         * Tick until which variant() reports 4; clear() cuts it to at most 2 ticks ahead.
         */
        int rushUntil;
        /**
         * Display blocks of the rock from the rush's last blow, the tick tick() crumbles them, and
         * where they stand.
         */
        final List<class_8113> rock = new ArrayList<>();
        int rockUntil;
        class_243 rockAt;
    }

    /**
     * One broken-off chip: a display block at pos that Restore! sends back to origin. look is the
     * block state used for its display and particles, and until is its expiry tick. The display
     * becomes null once drop removes it.
     */
    static final class Shard {
        class_8113 display;
        final class_243 pos, origin;
        final class_2680 look;
        final int until;

        Shard(class_8113 display, class_243 pos, class_243 origin, class_2680 look, int until) {
            this.display = display;
            this.pos = pos;
            this.origin = origin;
            this.look = look;
            this.until = until;
        }
    }

    /**
     * One piece of a creature, valid until its expiry tick; the same owner may hold several.
     */
    static final class Piece {
        final class_1309 owner;
        final int until;

        Piece(class_1309 owner, int until) {
            this.owner = owner;
            this.until = until;
        }
    }

    /**
     * Something in flight after Restore!. A shard flyer has dest set and homing null; a piece
     * flyer has homing set to the owner it chases and dest null. ttl is the number of steps left,
     * and hit records entity ids already struck so a flyer never damages the same body twice.
     */
    static final class Flyer {
        class_243 pos;
        final class_243 dest;
        final class_1309 homing;
        final double speed;
        int ttl;
        final float dmg;
        final int stun, flags;
        final boolean piece;
        final class_2680 look;
        final Set<Integer> hit = new HashSet<>();

        Flyer(class_243 pos, class_243 dest, class_1309 homing, double speed, int ttl, float dmg, int stun, int flags,
              boolean piece, class_2680 look) {
            this.pos = pos;
            this.dest = dest;
            this.homing = homing;
            this.speed = speed;
            this.ttl = ttl;
            this.dmg = dmg;
            this.stun = stun;
            this.flags = flags;
            this.piece = piece;
            this.look = look;
        }
    }

    /**
     * Each runtime gets its own State, so shards, pieces and timers are never shared between
     * players.
     */
    @Override
    public Object newState() {
        return new State();
    }

    /**
     * Mend a fresh runtime starts with; enough for Restoration Bind (25) or a fix (20), but not
     * for the rush (60).
     */
    @Override
    public float startResource() {
        return 30;
    }

    /**
     * Picks the block state a shard copies. It reads the block 0.2 below the point. If that state
     * fails either test on it, a fixed fallback state is used, so the result is never null.
     */
    static class_2680 lookAt(class_3218 level, class_243 p) {
        class_2338 below = class_2338.method_49637(p.field_1352, p.field_1351 - 0.2, p.field_1350);
        class_2680 s = level.method_8320(below);
        return !s.method_26215() && s.method_26227().method_15769()
                ? s : class_2246.field_10445.method_9564();
    }

    // ---- shared shard machinery (also used by Shatter Punch, the crate and the pebble) ----

    /** Break {@code n} shards off {@code around}; Restore! later sends them back to {@code origin}. */
    static void makeShards(StandRuntime rt, class_243 origin, class_243 around, int n, class_243 bias) {
        // Shards are spread evenly around around: with n = 3 the base angles are 120 degrees
        // apart, each jittered by up to 0.3 radians. Distance from centre is 1.0 to 2.4 blocks,
        // and bias shifts the whole ring. Every shard stores origin, not its own spot, as its way
        // home.
        State s = rt.st();
        class_3218 level = rt.level();
        double base = rt.p.method_59922().method_43058() * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            double a = base + (i * Math.PI * 2 / n) + (rt.p.method_59922().method_43058() - 0.5) * 0.6;
            double dist = 1.0 + rt.p.method_59922().method_43058() * 1.4;
            double x = around.field_1352 + Math.cos(a) * dist + bias.field_1352;
            double z = around.field_1350 + Math.sin(a) * dist + bias.field_1350;
            // snap to the floor instead of spawning floating blocks
            double y = SceneDressing.floorY(level, x, around.field_1351 + 0.5, z);
            // When no floor is found, floorY yields NaN and the shard sits at around's height
            // instead.
            if (Double.isNaN(y)) y = around.field_1351;
            class_243 land = new class_243(x, y, z);
            class_2680 look = lookAt(level, land.method_1031(0, 0.1, 0));
            while (s.shards.size() >= MAX_SHARDS) drop(s.shards.remove(0));
            // Once the list holds MAX_SHARDS, the loop just above drops the oldest shard and its
            // display before this one is added. The display is a 0.3 cube offset by 0.15 so it is
            // centred on x and z, with a random yaw of up to 90.
            class_8113 d = SceneDressing.block(level, look,
                    new class_243(x - 0.15, y, z - 0.15), 0.3F, 0.3F, 0.3F,
                    (float) (rt.p.method_59922().method_43058() * 90));
            s.shards.add(new Shard(d, land, origin, look, rt.now() + SHARD_LIFE));
            level.method_14199(new class_2388(class_2398.field_11217, look), x, y + 0.2, z, 6, 0.15, 0.15, 0.15, 0.05);
        }
        rt.soundAt(around, class_3417.field_15026, 1.0F, 0.8F);
    }

    /**
     * Removes a shard's display block and nulls it, so a second call on the same shard does
     * nothing.
     */
    static void drop(Shard sh) {
        if (sh.display != null) {
            List<class_8113> one = new ArrayList<>();
            one.add(sh.display);
            SceneDressing.remove(one);
            sh.display = null;
        }
    }

    /**
     * Dead or null creatures give no piece. At MAX_PIECES the oldest piece is dropped first, so a
     * fourth hit on anyone pushes out the earliest piece, even one of a different owner. Labels
     * are rebuilt at once so the count shown matches.
     */
    static void takePiece(StandRuntime rt, class_1309 e) {
        State s = rt.st();
        if (e == null || !e.method_5805()) return;
        while (s.pieces.size() >= MAX_PIECES) s.pieces.remove(0);
        s.pieces.add(new Piece(e, rt.now() + PIECE_LIFE));
        labelPieces(rt, s);
        rt.level().method_14199(PINK, e.method_23317(), e.method_23318() + 1.0, e.method_23321(), 10, 0.3, 0.4, 0.3, 0.02);
    }

    /**
     * Linear count by identity; with at most MAX_PIECES entries this stays cheap.
     */
    static int piecesOf(State s, class_1309 e) {
        int n = 0;
        for (Piece p : s.pieces) {
            if (p.owner == e) n++;
        }
        return n;
    }

    /**
     * Shows "PIECE MISSING" on every current owner, with xN when one owner holds more than one. It
     * then clears the label on anyone tagged last time who no longer holds a piece. pieceTagged
     * becomes the new owner set, so the next call only clears what this one showed.
     */
    static void labelPieces(StandRuntime rt, State s) {
        Set<class_1309> now = new java.util.HashSet<>();
        for (Piece p : s.pieces) now.add(p.owner);
        for (class_1309 e : now) {
            int n = piecesOf(s, e);
            Tags.show(e, K_PIECE, n > 1 ? "PIECE MISSING x" + n : "PIECE MISSING", 0xFFFF8AC8, 15);
        }
        for (class_1309 e : s.pieceTagged) {
            if (!now.contains(e)) Tags.clear(e, K_PIECE);
        }
        s.pieceTagged.clear();
        s.pieceTagged.addAll(now);
    }

    /**
     * A point one block ahead along the flat facing and 1.1 up from the feet; piece flyers start
     * here and the rush windup sparkles here.
     */
    static class_243 hand(StandRuntime rt) {
        return rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.0)).method_1031(0, 1.1, 0);
    }

    /** Fly every shard home and every piece you hold back to its owner. Returns how many flew. */
    static int restoreAll(StandRuntime rt) {
        // The per-target cap restarts with each Restore!, so damage from an earlier Restore! never
        // counts against this one.
        State s = rt.st();
        s.restoreDmg.clear(); // fresh slate for the per-target cap
        int n = 0;
        for (Shard sh : s.shards) {
            drop(sh);
            // Every shard loses its display. Shards more than 24 blocks from the player vanish
            // without flying, and still count as spent because the list is cleared below.
            if (sh.pos.method_1022(rt.p.method_19538()) > 24) continue;
            class_243 from = sh.pos.method_1031(0, 0.6, 0);
            class_243 to = sh.origin.method_1031(0, 0.6, 0);
            // Steps needed at speed 1.1 plus two spare. A 5-block trip gives ceil(4.55) + 2 = 7,
            // and tickFlyers lets a flyer move once for each step of ttl.
            int ttl = (int) Math.ceil(from.method_1022(to) / 1.1) + 2;
            s.flyers.add(new Flyer(from, to, null, 1.1, ttl, 1.5F, 6, 0x2, false, sh.look));
            n++;
        }
        s.shards.clear();
        for (Piece p : s.pieces) {
            // Pieces whose owner is dead, in another level, or over 28 blocks away are skipped;
            // they are still cleared below, so they are lost.
            if (!p.owner.method_5805() || p.owner.method_37908() != rt.p.method_37908()
                    || p.owner.method_5739(rt.p) > 28) continue;
            // A piece flies from hand(rt) toward its owner's centre at 0.95 a tick for at most 40
            // steps. It uses a fixed block state for its particles.
            s.flyers.add(new Flyer(hand(rt), null, p.owner, 0.95, 40, 2.0F, 8, 0x2, true,
                    class_2246.field_10434.method_9564()));
            n++;
        }
        s.pieces.clear();
        // With pieces now empty, this clears every PIECE label.
        labelPieces(rt, s);
        return n;
    }

    // ---- extra-bar / hud ----

    @Override
    public int extra(StandRuntime rt) {
        // Value for the extra "Pieces" bar: shards plus pieces, so at most MAX_SHARDS + MAX_PIECES
        // = 11.
        State s = rt.st();
        return s.shards.size() + s.pieces.size();
    }

    @Override
    public int hudFlags(StandRuntime rt) {
        // Bit 1 tells Restore's label there is something to fix; bit 2 tells Pebble Shot's label
        // that a teammate is in front.
        State s = rt.st();
        int f = 0;
        if (!s.shards.isEmpty() || !s.pieces.isEmpty()) f |= 1;
        if (s.allyInFront) f |= 2;
        return f;
    }

    @Override
    public int variant(StandRuntime rt) {
        // variant 4 while DORARARARA! runs
        return rt.now() < rt.<State>st().rushUntil ? 4 : 0;
    }

    // ---- hooks ----

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // Hits carrying flag 64 give no Mend; the rush's blows use flags 193, which include 64. A
        // hit with flag 1 gives 4 and any other gives 3, so Shatter Punch gives 4 and Restore
        // flyers (flags 0x2) give 3.
        if (hit.has(64)) return;
        rt.addResource(hit.has(1) ? 4 : 3);
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = rt.st();
        int now = rt.now();
        class_3218 level = rt.level();
        // Passive regen: 0.05 a tick is 1 Mend per 20 ticks.
        rt.addResource(0.05F);

        // Sampled only every 5 ticks, so the HUD label and the AI can lag a teammate's movement by
        // up to 4 ticks.
        if (now % 5 == 0) s.allyInFront = BatchAUtil.teammateInFront(rt, 4.5, 30) != null;

        // shard sparkle + decay
        var it = s.shards.iterator();
        while (it.hasNext()) {
            Shard sh = it.next();
            // An expired shard bursts into particles of its own block and its display is removed
            // before it leaves the list.
            if (now >= sh.until) {
                level.method_14199(new class_2388(class_2398.field_11217, sh.look),
                        sh.pos.field_1352, sh.pos.field_1351 + 0.15, sh.pos.field_1350, 6, 0.1, 0.1, 0.1, 0.02);
                drop(sh);
                it.remove();
            } else if ((now + sh.until) % 20 == 0) {
                // Adding each shard's own expiry tick to now staggers the sparkles, so shards made
                // at different ticks flash on different ticks, each once per 20 ticks.
                level.method_14199(CYAN, sh.pos.field_1352, sh.pos.field_1351 + 0.35, sh.pos.field_1350, 1, 0.05, 0.05, 0.05, 0);
            }
        }
        // Pieces end on expiry or when their owner is no longer alive; labels are rebuilt then,
        // and at least every 10 ticks so they do not lapse.
        boolean changed = s.pieces.removeIf(p -> now >= p.until || !p.owner.method_5805());
        if (changed || (now % 10 == 0)) labelPieces(rt, s);

        // flyers (shards and pieces flying home)
        if (!s.flyers.isEmpty()) tickFlyers(rt, s);

        // the rock crumbles when its time is up
        if (!s.rock.isEmpty() && now >= s.rockUntil) breakRock(rt, s, true);

        // pebble burst when the stone stops
        if (s.stone != null) {
            // A stone reporting another owner id is forgotten with no burst. Once the stone is
            // gone, 3 shards appear at its last position seen in this loop and return to where it
            // was thrown from.
            StandProjectileEntity st = s.stone;
            if (st.ownerId() != rt.p.method_5628()) s.stone = null;
            else if (st.method_31481()) {
                class_243 at = s.stoneLast != null ? s.stoneLast : st.method_19538();
                makeShards(rt, s.stoneFrom, at, 3, class_243.field_1353);
                s.stone = null;
            } else {
                // Updated each tick while the stone flies, so the burst uses where it last was and
                // not where a removed entity reports.
                s.stoneLast = st.method_19538();
            }
        }

        // fused label upkeep + release
        if (s.fused != null) {
            // The bind ends, and the crate shatters, when the target dies, its time is up, it has
            // no Status, or its root has already run out.
            class_1309 e = s.fused;
            Status st = Status.peek(e);
            boolean free = !e.method_5805() || now >= s.fusedUntil || st == null || st.rootUntil <= now;
            if (free) endFuse(rt, true);
            else if ((s.fusedUntil - now) % 10 == 0) {
                // Relabelled on every tenth remaining tick; the label lasts at most 15 and never
                // past the bind's end.
                Tags.show(e, K_FUSED, "FUSED " + BatchAUtil.secs(s.fusedUntil - now), 0xFFFF8AC8,
                        Math.min(15, s.fusedUntil - now));
            }
        }

        // return to sender — redirect inbound projectiles
        if (now < s.returnUntil && rt.action instanceof ReturnToSender) {
            // Only while the window is open and Return to Sender is the current action. Every
            // enemy projectile within 2.8 of the user's box centre is turned around, so several
            // can be returned in one tick.
            for (class_1676 pr : Shots.enemyProjectiles(level, rt.p, rt.p.method_5829().method_1005(), 2.8)) {
                class_243 dir;
                // The projectile aims at its living owner's box centre; with no living owner it
                // reverses its own velocity.
                if (pr.method_24921() instanceof class_1309 o && o.method_5805()) {
                    dir = o.method_5829().method_1005().method_1020(pr.method_19538());
                } else {
                    dir = pr.method_18798().method_1021(-1);
                }
                // A near-zero direction, such as a stopped projectile with no owner, falls back to
                // the user's look.
                if (dir.method_1027() < 1e-4) dir = rt.look();
                Shots.redirect(pr, rt.p, dir, 1.2);
                // Flag marks the move as successful so its tick skips the whiff recovery; each
                // returned projectile also gives 8 Mend.
                ActionData.of(rt).flag = true;
                rt.addResource(8);
                level.method_14199(CYAN, pr.method_23317(), pr.method_23318(), pr.method_23321(), 10, 0.2, 0.2, 0.2, 0.05);
                rt.soundAt(pr.method_19538(), class_3417.field_26980, 1.2F, 1.2F);
            }
        }
    }

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        // Hits with flags 32, 64 or 4096 are not affected. The first other hit in the window
        // closes it, so only one hit is halved per use. A hit with flag 1 whose attacker is within
        // 6 blocks also gives up a piece.
        State s = rt.st();
        if (rt.action instanceof ReturnToSender && rt.now() < s.returnUntil
                && !hit.has(32) && !hit.has(64) && !hit.has(4096)) {
            s.returnUntil = 0;
            ActionData.of(rt).flag = true;
            hit.damage *= 0.5F;
            rt.sound(class_3417.field_26982, 1.2F, 0.8F);
            class_1309 a = hit.attacker;
            if (a != null && a != rt.p && hit.has(1) && a.method_5739(rt.p) < 6) {
                takePiece(rt, a);
                rt.deny("Got a piece of you!");
            }
            // Both branches return false; Return to Sender changes the hit only by halving its
            // damage.
            return false;
        }
        return false;
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Tears down everything the kit put in the world: shard displays, labels, flyers, crate,
        // rock, and the pebble and window timers.
        State s = rt.st();
        for (Shard sh : s.shards) drop(sh);
        s.shards.clear();
        for (class_1309 e : s.pieceTagged) Tags.clear(e, K_PIECE);
        s.pieceTagged.clear();
        s.pieces.clear();
        s.flyers.clear();
        // Cuts the bind target's root short to now so it is not left held after its crate is
        // removed.
        if (s.fused != null) {
            Status st = Status.peek(s.fused);
            if (st != null && st.rootUntil > rt.now()) st.rootUntil = rt.now();
        }
        endFuse(rt, false);
        if (s.rushTarget != null) Tags.clear(s.rushTarget, K_RUSH);
        s.rushTarget = null;
        breakRock(rt, s, false);
        s.rushUntil = 0;
        s.stone = null;
        s.returnUntil = 0;
    }

    // =========================================================================
    // flyer flight (shared) — Restore! shards & pieces
    // =========================================================================

    private static void tickFlyers(StandRuntime rt, State s) {
        // Iterates over a copy because flyers are removed mid-loop; the contains check skips any
        // flyer already removed this tick.
        class_3218 level = rt.level();
        for (Flyer f : new ArrayList<>(s.flyers)) {
            if (!s.flyers.contains(f)) continue;
            // A piece flyer's goal is its owner's centre, re-read each tick; it becomes null if
            // the owner dies or leaves this level, which ends the flyer.
            class_243 goal = f.homing != null
                    ? (f.homing.method_5805() && f.homing.method_37908() == level ? f.homing.method_5829().method_1005() : null)
                    : f.dest;
            // ttl is checked before it is decremented, so a flyer with ttl 7 makes 7 moves and is
            // removed on the eighth tick.
            if (goal == null || f.ttl-- <= 0) {
                level.method_14199(new class_2388(class_2398.field_11217, f.look),
                        f.pos.field_1352, f.pos.field_1351, f.pos.field_1350, 5, 0.1, 0.1, 0.1, 0.05);
                s.flyers.remove(f);
                continue;
            }
            class_243 to = goal.method_1020(f.pos);
            double len = to.method_1033();
            // Already on the goal: it arrives without moving or hitting.
            if (len < 1e-4) {
                arrive(rt, f);
                s.flyers.remove(f);
                continue;
            }
            class_243 dir = to.method_1021(1.0 / len);
            // The step never overshoots the goal, so the last move lands exactly on it.
            double step = Math.min(f.speed, len);
            class_243 wall = Hitbox.blockHit(level, f.pos, dir, step, rt.p);
            // A wall ends the flyer only when the wall point is more than 1 block from the goal; a
            // shard heading home to a floor spot is not stopped by that floor.
            if (wall != null && wall.method_1022(goal) > 1.0) {
                level.method_14199(new class_2388(class_2398.field_11217, f.look),
                        wall.field_1352, wall.field_1351, wall.field_1350, 8, 0.1, 0.1, 0.1, 0.05);
                rt.soundAt(wall, class_3417.field_14658, 0.8F, 1.4F);
                s.flyers.remove(f);
                continue;
            }
            boolean done = false;
            // The capsule is 0.45 wide along this tick's step. A piece ignores everyone but its
            // owner; a shard takes the first non-teammate it has not hit before.
            for (class_1309 e : Hitbox.capsule(level, rt.p, f.pos, dir, step, 0.45)) {
                if (f.piece && f.homing != null && e != f.homing) continue;
                if (BatchAUtil.teammate(rt, e) || !f.hit.add(e.method_5628())) continue;
                // From here on the flyer is spent: whether the hit lands, is capped to zero or
                // fails, it is removed after this move.
                done = true;
                // one Restore! can't dump its whole load into a single body: at most 3.5 per
                // target per Restore!, the rest just thuds
                float done0 = s.restoreDmg.getOrDefault(e.method_5628(), 0F);
                // Damage is limited by what the target already took this Restore!. The limit is
                // 3.5, or 10 when flag 0x40 is set, and both flyer kinds made in restoreAll use
                // 0x2. Three 1.5 shards on one body deal 1.5, 1.5, then 0.5; a fourth deals
                // nothing and just thuds.
                float dmg = Math.min(f.dmg, Math.max(0, ((f.flags & 0x40) != 0 ? 10F : 3.5F) - done0));
                if (dmg <= 0) break;
                Hit h = Hit.of(rt.p, e, dmg).stun(f.stun).push(0.5)
                        .dir(dir).flags(f.flags);
                h.origin = f.pos;
                // Damage is recorded only when Combat.hit reports success, so a failed hit does
                // not use up the target's cap.
                if (Combat.hit(h)) {
                    s.restoreDmg.put(e.method_5628(), done0 + dmg);
                    level.method_14199(f.piece ? PINK : CYAN, e.method_23317(), e.method_23318() + 1, e.method_23321(), 8, 0.3, 0.4, 0.3, 0.02);
                }
                break;
            }
            // The flyer moves even on the tick it hits, so its trail particles show at the impact.
            f.pos = f.pos.method_1019(dir.method_1021(step));
            level.method_14199(new class_2388(class_2398.field_11217, f.look),
                    f.pos.field_1352, f.pos.field_1351, f.pos.field_1350, 2, 0.05, 0.05, 0.05, 0);
            level.method_14199(f.piece ? PINK : CYAN, f.pos.field_1352, f.pos.field_1351, f.pos.field_1350, 1, 0.02, 0.02, 0.02, 0);
            if (done) {
                s.flyers.remove(f);
                continue;
            }
            // len <= speed means this step covered the rest of the way, so it arrives now.
            if (len <= f.speed) {
                arrive(rt, f);
                s.flyers.remove(f);
            }
        }
    }

    /**
     * Only shard flyers show an arrival effect.
     */
    private static void arrive(StandRuntime rt, Flyer f) {
        if (f.homing != null) return; // homing pieces have no arrival effect
        rt.level().method_14199(CYAN, f.pos.field_1352, f.pos.field_1351, f.pos.field_1350, 6, 0.15, 0.15, 0.15, 0.01);
        rt.soundAt(f.pos, class_3417.field_26940, 0.7F, 1.4F);
    }

    /** Restoration Bind's rebuilt crate. */
    static void buildCrate(StandRuntime rt, class_1309 e) {
        // Any earlier crate is removed first, so each runtime shows at most one.
        State s = rt.st();
        class_3218 level = rt.level();
        clearCrate(s);
        class_243 c = e.method_19538();
        s.crateAt = c;
        class_2680 plank = class_2246.field_10161.method_9564();
        // Four plank panels 1.5 long, 0.1 thick and 1.3 tall form a ring around the target's feet,
        // two along x and two along z.
        float h = 1.3F;
        add(s, SceneDressing.block(level, plank, new class_243(c.field_1352 - 0.75, c.field_1351, c.field_1350 - 0.85), 1.5F, h, 0.1F, 0));
        add(s, SceneDressing.block(level, plank, new class_243(c.field_1352 - 0.75, c.field_1351, c.field_1350 + 0.75), 1.5F, h, 0.1F, 0));
        add(s, SceneDressing.block(level, plank, new class_243(c.field_1352 - 0.85, c.field_1351, c.field_1350 - 0.75), 0.1F, h, 1.5F, 0));
        add(s, SceneDressing.block(level, plank, new class_243(c.field_1352 + 0.75, c.field_1351, c.field_1350 - 0.75), 0.1F, h, 1.5F, 0));
        rt.soundAt(c, class_3417.field_14718, 1.2F, 0.7F);
    }

    private static void add(State s, class_8113 d) {
        if (d != null) s.crate.add(d);
    }

    /**
     * Removes the crate's display blocks; the crate list itself stays as it is.
     */
    static void clearCrate(State s) {
        SceneDressing.remove(s.crate);
    }

    /** Release the bound target and, if asked, shatter the crate into shards. */
    static void endFuse(StandRuntime rt, boolean shatter) {
        // The label is cleared while fused still points at the target, and the shards use crateAt
        // before both are nulled, so this order matters.
        State s = rt.st();
        if (s.fused != null) Tags.clear(s.fused, K_FUSED);
        clearCrate(s);
        if (shatter && s.crateAt != null) makeShards(rt, s.crateAt, s.crateAt, 3, class_243.field_1353);
        s.fused = null;
        s.crateAt = null;
    }

    // =========================================================================
    // MOVES
    // =========================================================================

    /** HEAVY — Shatter Punch: breaks off shards and keeps a piece of whoever it hits. */
    static final class ShatterPunch extends Move {
        /**
         * The 80 passed to super is kept as given; the rest sets the cost and help text.
         */
        ShatterPunch() {
            super("Shatter Punch", 80);
            stamina = 10;
            info = "6-tick windup, 3.2 reach: 3.5 dmg, 14 stun, 2-block knockback (never off a ledge). On a person: keeps a piece of them and 2 shards break off where they stood. On a wall or floor: 3 shards. Whiff = 14 recovery";
        }

        /**
         * The hit resolves on tick 6, after the windup, and the move ends when tick returns false
         * at 14.
         */
        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(6);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 6) {
                rt.anim(4);
                class_243 from = rt.origin();
                // Only the first creature along a 3.2-block ray 0.7 wide is hit.
                class_1309 e = Hitbox.first(rt.level(), rt.p, from, rt.look(), 3.2, 0.7);
                if (e != null) {
                    class_243 at = e.method_19538();
                    // d runs from the user's feet to the target's; it sets the knockback and hit
                    // direction and, flattened, pushes the shards 0.8 blocks away from the user.
                    class_243 d = e.method_19538().method_1020(rt.p.method_19538());
                    // Knockback is whatever safePush returns for a 2-block shove, not a fixed 2.0.
                    // Flag 1 makes onDealtHit give 4 Mend.
                    Hit h = Hit.of(rt.p, e, 3.5F).stun(14)
                            .push(BatchAUtil.safePush(e, d, 2.0), 0.2)
                            .dir(d).flags(1);
                    if (Combat.hit(h)) {
                        // A guarded punch takes no piece and breaks 1 shard instead of 2; the
                        // shards return to where the target stood.
                        if (!h.blocked) takePiece(rt, e);
                        makeShards(rt, at, at, h.blocked ? 1 : 2,
                                new class_243(d.field_1352, 0, d.field_1350).method_1029().method_1021(0.8));
                        rt.soundAt(at, class_3417.field_14999, 1.2F, 0.7F);
                    }
                } else {
                    // On a miss the wall ray reaches 3.6, a little past the 3.2 body reach. Shards
                    // appear 0.3 back from the hit point toward the user and return there.
                    class_243 wall = Hitbox.blockHit(rt.level(), from, rt.look(), 3.6, rt.p);
                    if (wall != null) {
                        class_243 back = wall.method_1020(rt.look().method_1021(0.3));
                        makeShards(rt, back, back, 3, class_243.field_1353);
                    } else {
                        rt.soundAt(from.method_1019(rt.look().method_1021(3)), class_3417.field_14706, 0.8F, 1.2F);
                    }
                    // Any miss, wall or open air, costs 14 recovery.
                    rt.recover(14);
                }
            }
            return t < 14;
        }
    }

    /** SIGNATURE — Restore!: every shard and piece flies home in one gesture. */
    static final class Restore extends Move {
        /**
         * The 90 passed to super is kept as given; a Restore! with nothing to fix sets its own 20
         * cooldown.
         */
        Restore() {
            super("Restore!", 90);
            stamina = 6;
            info = "4-tick gesture: every shard (24 blocks) flies back to the spot it broke from and every piece you hold flies home to its owner. Each shard hits the first person it passes through (1.5 dmg, 6 stun), each piece hits its owner (2 dmg, 8 stun); at most 3.5 dmg to one person per Restore. Walls stop them; guard blocks them";
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(7);
            rt.sound(class_3417.field_43154, 1.5F, 1.2F);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Everything flies on tick 4 of the gesture; the move ends at tick 7.
            if (t == 4) {
                int n = restoreAll(rt);
                // With nothing to fly the move is refused, with 6 recovery and a 20 cooldown on
                // SIGNATURE.
                if (n == 0) {
                    rt.deny("Nothing broken to fix");
                    rt.recover(6);
                    rt.setCooldown(Slot.SIGNATURE, 20);
                } else {
                    rt.sound(class_3417.field_26942, 1.5F, 0.8F);
                }
            }
            return t < 7;
        }

        /**
         * Reads bit 1 of hudFlags so the button says whether anything is there to restore.
         */
        @Override
        public String label(int hudFlags) {
            return (hudFlags & 1) != 0 ? "Restore!" : "Restore (nothing)";
        }
    }

    /** SPECIAL_1 — block-rebuild restraint: a crate around them, fused shards into the root. */
    static final class RestorationBind extends Move {
        /**
         * The move is refused below 25 Mend, and the Mend is spent only when a target is found on
         * tick 8.
         */
        RestorationBind() {
            super("Restoration Bind", 140);
            stamina = 8;
            resourceCost = 25;
            info = "25 Mend, 8-tick windup, 3.5 reach: 2 dmg and a crate is rebuilt around them: rooted 1.2 s, +0.4 s for every one of your shards within 3.5 (they fuse in; max 2 s). Resolve Burst breaks out. When it ends the crate shatters into 3 shards. Whiff = 14 recovery";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Only a pre-check; tick spends the Mend later, and if spending fails there the bind
            // whiffs.
            if (rt.resource < 25) {
                rt.deny("Restoration Bind needs 25 Mend");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(3);
            rt.windup(8);
            rt.sound(class_3417.field_14808, 1.0F, 0.6F);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            // Pink dust in front of the user on even windup ticks.
            if (t < 8 && t % 2 == 0) {
                rt.level().method_14199(PINK, rt.p.method_23317() + rt.flatLook().field_1352 * 1.4, rt.p.method_23318() + 1.1,
                        rt.p.method_23321() + rt.flatLook().field_1350 * 1.4, 3, 0.2, 0.2, 0.2, 0);
            }
            if (t == 8) {
                rt.anim(4);
                // No target within 3.5, or no Mend left to spend, counts as a whiff with 14
                // recovery. A hit that does not land costs 10.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.5, 0.7);
                if (e == null || !rt.spendResource(25)) { rt.recover(14); return t < 14; }
                Hit h = Hit.of(rt.p, e, 2.0F).stun(10).flags(33);
                if (!Combat.hit(h)) { rt.recover(10); return t < 14; }

                State s = rt.st();
                // A new bind on someone else frees the old target with no shatter.
                if (s.fused != null && s.fused != e) endFuse(rt, false);
                int fusedIn = 0;
                var it = s.shards.iterator();
                // Up to two of the user's shards within 3.5 blocks of the target are used up to
                // lengthen the hold.
                while (it.hasNext() && fusedIn < 2) {
                    Shard sh = it.next();
                    if (sh.pos.method_1022(e.method_19538()) > 3.5) continue;
                    rt.level().method_14199(new class_2388(class_2398.field_11217, sh.look),
                            sh.pos.field_1352, sh.pos.field_1351 + 0.3, sh.pos.field_1350, 8, 0.1, 0.1, 0.1, 0.05);
                    drop(sh);
                    it.remove();
                    fusedIn++;
                }
                // 24 ticks plus 8 per fused shard: 0 shards give 24, and 2 shards give 40, the
                // most possible.
                int dur = 24 + 8 * fusedIn;
                // The hold is a root in Status. tick ends the bind as soon as that root runs out,
                // even before fusedUntil.
                Status.of(e).root(rt.now(), dur);
                s.fused = e;
                s.fusedUntil = rt.now() + dur;
                buildCrate(rt, e);
                Tags.show(e, K_FUSED, "FUSED " + BatchAUtil.secs(dur), 0xFFFF8AC8, 15);
                BatchAUtil.tell(e, "Fused into a crate! (Burst: Alt)");
            }
            return t < 14;
        }
    }

    /** SPECIAL_2 — stones that become shards; a teammate in front gets FIXED instead. */
    static final class PebbleOrFix extends Move {
        /**
         * The 90 passed to super is kept as given; the same slot throws a pebble or fixes a
         * teammate, chosen again when it starts.
         */
        PebbleOrFix() {
            super("Pebble Shot", 90);
            stamina = 6;
            info = "Flick a stone (16 blocks, 1.5 dmg, 6 stun). Wherever it stops it bursts into 3 shards that remember the spot you threw from - Restore! sends them back there. Facing a teammate within 4.5: fix them instead (20 Mend, 5 HP over 1 s; never yourself)";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            // Refused only when a teammate is in front and Mend is short; with no teammate there
            // the pebble needs no Mend.
            if (BatchAUtil.teammateInFront(rt, 4.5, 30) != null && rt.resource < 20) {
                rt.deny("Fixing a teammate needs 20 Mend");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = rt.st();
            // The teammate is looked up again here rather than read from allyInFront, which can be
            // up to 4 ticks old.
            class_1309 ally = BatchAUtil.teammateInFront(rt, 4.5, 30);
            // If spending fails here the move falls through and throws a pebble instead.
            if (ally != null && rt.spendResource(20)) {
                rt.anim(9);
                rt.sound(class_3417.field_26980, 1.5F, 1.0F);
                for (int i = 1; i <= 5; i++) {
                    // Five heals of 1, at 4, 8, 12, 16 and 20 ticks; each is skipped if the
                    // teammate has died by then.
                    rt.schedule(i * 4, () -> {
                        if (ally.method_5805()) {
                            Status.heal(ally, 1);
                            rt.level().method_14199(PINK, ally.method_23317(), ally.method_23318() + 1, ally.method_23321(), 6, 0.3, 0.4, 0.3, 0.01);
                        }
                    });
                }
                Tags.show(ally, K_FIXED, "FIXED +5", 0xFFFF8AC8, 25);
                // Returning false ends the fix at once; the heals run on the schedule alone.
                return false;
            }
            rt.anim(8);
            StandProjectileEntity p = Shots.projectile(rt, "cd_pebble", 1.5F, 6);
            // life 8 limits the pebble's flight; tick makes its shards once it is gone.
            p.life = 8;
            p.size(0.8F);
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.2, 0);
            Shots.fire(rt, p, from, rt.look(), 2.0);
            // Only the newest pebble is tracked, so a second throw replaces the first and the
            // first gets no shards.
            s.stone = p;
            s.stoneLast = from;
            // The thrower's feet, not the launch point, become the shards' way home.
            s.stoneFrom = rt.p.method_19538();
            rt.sound(class_3417.field_14600, 1.0F, 1.6F);
            return true;
        }

        /**
         * The throw lasts 6 ticks.
         */
        @Override
        public boolean tick(StandRuntime rt, int t) {
            return t < 6;
        }

        /**
         * Reads bit 2 of hudFlags so the button shows the fix when a teammate is in front.
         */
        @Override
        public String label(int hudFlags) {
            return (hudFlags & 2) != 0 ? "Fix (Teammate)" : name;
        }
    }

    /** DEFENSIVE — Return to Sender. */
    static final class ReturnToSender extends Move {
        /**
         * The 110 passed to super is kept as given.
         */
        ReturnToSender() {
            super("Return to Sender", 110);
            info = "10-tick window: projectiles reaching you fly back at whoever fired them (+8 Mend); any other hit (not binds or ultimates) is halved, and a melee attacker loses a piece to you. Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            // Clears the success flag so an earlier use cannot mark this one as successful.
            ActionData.reset(rt);
            // Opens a 10-tick window that tick and onIncoming read.
            rt.<State>st().returnUntil = rt.now() + 10;
            rt.anim(17);
            rt.sound(class_3417.field_26941, 1.2F, 1.2F);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // On tick 11 with no projectile returned and no hit halved, the user pays 14 recovery.
            if (t == 11 && !d.flag) rt.recover(14);
            // Runs through tick 10; a successful use runs to tick 13 with no recovery.
            return t <= 10 || (d.flag && t < 14);
        }

        /**
         * Closes the window however the move ends, so no later action can still redirect
         * projectiles.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            rt.<State>st().returnUntil = 0;
        }
    }

    /** MOBILITY — fling yourself at the block you look at. */
    static final class HitchARide extends Move {
        /**
         * The 70 passed to super is kept as given.
         */
        HitchARide() {
            super("Hitch a Ride", 70);
            stamina = 8;
            info = "Chip a block you look at (14 blocks) and ride the chip as it restores itself: you're flung to that block. Nothing in reach: a 4-block dash";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Fall damage is held off for at least 40 ticks; an existing later guard is kept.
            Status self = Status.of(rt.p);
            self.noFallUntil = Math.max(self.noFallUntil, rt.now() + 40);
            class_3965 r = Hitbox.blockRay(rt.level(), rt.p.method_33571(), rt.look(), 14, rt.p);
            rt.anim(20);
            // No block within 14, or one nearer than 2 blocks to the eyes, gives a plain flat dash
            // at 0.95 with a 0.25 hop.
            if (r.method_17783() == class_239.class_240.field_1333 || r.method_17784().method_1022(rt.p.method_33571()) < 2) {
                // no ride available — plain dash
                class_243 f = rt.flatLook();
                rt.velocity(new class_243(f.field_1352 * 0.95, 0.25, f.field_1350 * 0.95));
                rt.sound(class_3417.field_14706, 0.8F, 1.4F);
                return true;
            }
            class_243 point = r.method_17784();
            class_2680 look = rt.level().method_8320(r.method_17777());
            // a ballistic arc onto the point
            class_243 to = point.method_1020(rt.p.method_19538().method_1031(0, 1, 0));
            // Aims from one block above the feet to the hit point.
            double dist = to.method_1033();
            // Speed grows with distance and is capped: 10 blocks give 0.6 + 0.8 = 1.4, and 14
            // blocks give 1.72, held to 1.7.
            class_243 v = to.method_1029().method_1021(Math.min(1.7, 0.6 + dist * 0.08));
            // Vertical speed gets 0.3 extra and is at least 0.3, so the flight always arcs upward
            // first.
            rt.velocity(new class_243(v.field_1352, Math.max(0.3, v.field_1351 + 0.3), v.field_1350));
            rt.level().method_14199(new class_2388(class_2398.field_11217, look),
                    point.field_1352, point.field_1351, point.field_1350, 12, 0.2, 0.2, 0.2, 0.05);
            rt.soundAt(point, class_3417.field_15026, 1.0F, 1.2F);
            // The point and block state are kept for tick's chip trail; a dash leaves point null,
            // so no trail is drawn.
            d.point = point;
            d.obj = look;
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // On even ticks chip particles move from the user toward the point, reaching it at
            // tick 8.
            if (d.point != null && d.obj instanceof class_2680 look && t % 2 == 0) {
                class_243 at = rt.p.method_19538().method_1031(0, 0.6, 0).method_35590(d.point, Math.min(1, t / 8.0));
                rt.level().method_14199(new class_2388(class_2398.field_11217, look),
                        at.field_1352, at.field_1351, at.field_1350, 2, 0.05, 0.05, 0.05, 0);
            }
            // Reset on every tick of the move, along with the noFall guard set in start.
            rt.p.field_6017 = 0;
            return t < 8;
        }
    }

    /**
     * ULTIMATE — DORARARARA!: a lunge at the target, a barrage of blows, and a restoring
     * last blow that fixes them into a rock for a moment.
     */
    static final class DoraRush extends Move {
        /**
         * Timing in ticks: 8 windup, up to 5 lunge ticks, then 8 blows 2 ticks apart.
         */
        static final int WINDUP = 8;
        static final int LUNGE_TICKS = 5;
        static final int BLOWS = 8;
        static final int BLOW_EVERY = 2;
        /**
         * REACH picks the target; CONTACT is the distance at which the lunge stops and the barrage
         * begins.
         */
        static final double REACH = 6.5;
        static final double CONTACT = 2.4;
        static final float BLOW_DMG = 0.35F;
        static final float LAST_DMG = 1.2F;

        /**
         * The 800 passed to super is kept as given; a refusal for lack of a target sets a 20
         * cooldown.
         */
        DoraRush() {
            super("DORARARARA!", 800);
            resourceCost = 60;
            info = "60 Mend, on the enemy you face within 6.5: 8-tick wind-up, a lunge of up to 5 blocks, then 8 DORA blows (0.35 dmg each, they hold them) and a restoring last blow (1.2 dmg, 16 stun) that fixes them into a rock for a moment: 4 dmg in all. The first blow they guard ends the barrage; a lunge that reaches nobody is a whiff (16 ticks recovery). Nobody in reach: refused, 1 s cooldown";
        }

        /**
         * Only checks Mend; start spends it once a target is found.
         */
        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) { rt.deny("DORARARARA! needs 60 Mend"); return false; }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // A refusal for lack of a target costs no Mend, because the target is found before
            // spending.
            d.target = BatchAUtil.findTarget(rt, REACH, 30);
            if (d.target == null) {
                rt.deny("Nobody in reach to rush (" + REACH + " blocks)");
                rt.setCooldown(Slot.ULTIMATE, 20);
                return false;
            }
            State s = rt.st();
            rt.spendResource(60);
            s.rushTarget = d.target;
            // 8 + 5 + 8 * 2 + 4 = 33 ticks of variant 4; clear() cuts this short on any ending.
            s.rushUntil = rt.now() + WINDUP + LUNGE_TICKS + BLOWS * BLOW_EVERY + 4;
            Tags.show(d.target, K_RUSH, "DORARARARA!", 0xFFFF5A5A, 12);
            // The user's own label gets 29, longer than the target's 12, since clear(false) leaves
            // it up after the last blow.
            Tags.show(rt.p, K_DORA, "DORARARARA!", 0xFFFF8AC8, 29);
            rt.anim(3);
            rt.windup(WINDUP);
            rt.sound(class_3417.field_43154, 2.0F, 0.6F);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = rt.st();
            class_1309 e = d.target;
            class_3218 level = rt.level();
            // Windup ticks only sparkle at the hand.
            if (t < WINDUP) {
                if (t % 2 == 0) {
                    class_243 h = hand(rt);
                    level.method_14199(PINK, h.field_1352, h.field_1351, h.field_1350, 4, 0.15, 0.15, 0.15, 0);
                }
                return true;
            }
            // flag stays false during the lunge and turns true on contact. A dead or missing
            // target while lunging is a whiff.
            if (!d.flag) {
                if (e == null || !e.method_5805()) return whiff(rt, d);
                if (t == WINDUP) {
                    rt.anim(20);
                    rt.sound(class_3417.field_14706, 1.6F, 0.7F);
                }
                // Already within 2.4 means no step is taken and the barrage starts at once.
                if (rt.p.method_5739(e) <= CONTACT) {
                    d.flag = true;
                    d.firedAt = t;
                    rt.anim(5);
                    return true;
                }
                // No contact by tick 13 is a whiff with 16 recovery.
                if (t >= WINDUP + LUNGE_TICKS) return whiff(rt, d);
                class_243 to = e.method_19538().method_1020(rt.p.method_19538());
                class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
                // Steps up to 1.1 a tick along the flat line, stopping 2.0 blocks short. From 4
                // blocks away it steps 1.1; from 2.04 it steps 0.04, which is under 0.05, so it
                // does not move.
                double step = Math.min(1.1, flat.method_1033() - 2.0);
                if (step > 0.05) {
                    class_243 next = rt.p.method_19538().method_1019(flat.method_1029().method_1021(step));
                    // The user's box must be clear at the next spot and the ground there must pass
                    // safeGround; if either fails the lunge whiffs rather than moving.
                    if (!level.method_8587(rt.p, rt.p.method_5829().method_989(
                            next.field_1352 - rt.p.method_23317(), next.field_1351 - rt.p.method_23318(), next.field_1350 - rt.p.method_23321()))
                            || !BatchEUtil.safeGround(level, next)) {
                        return whiff(rt, d);
                    }
                    BatchEUtil.place(rt.p, next);
                    level.method_14199(class_2398.field_11204, next.field_1352, next.field_1351 + 0.2, next.field_1350, 2, 0.2, 0.05, 0.2, 0.01);
                }
                // Contact is checked again after the step, so the barrage can start on the same
                // tick.
                if (rt.p.method_5739(e) <= CONTACT) {
                    d.flag = true;
                    d.firedAt = t;
                    rt.anim(5);
                }
                return true;
            }

            // k counts from the contact tick. Blows fall on k = 0, 2, ..., 14 and the last blow on
            // k = 16.
            int k = t - d.firedAt;
            // After the last blow the move holds until k reaches 24 + count2; count2 is set to 0,
            // so it ends at k = 24.
            if (d.fired) return k < 24 + d.count2;
            // A target that dies or is more than 4 blocks away ends the barrage with 10 recovery.
            if (e == null || !e.method_5805() || rt.p.method_5739(e) > 4.0) return endBarrage(rt, d, 10);
            // Odd k ticks do nothing.
            if (k % BLOW_EVERY != 0) return true;
            if (k < BLOWS * BLOW_EVERY) {
                class_243 ctr = e.method_5829().method_1005();
                level.method_14199(class_2398.field_11205, ctr.field_1352, ctr.field_1351, ctr.field_1350, 6, 0.35, 0.35, 0.35, 0.25);
                level.method_14199(PINK, ctr.field_1352, ctr.field_1351, ctr.field_1350, 3, 0.3, 0.3, 0.3, 0);
                rt.sound(class_3417.field_14840, 1.4F, 1.0F + k * 0.04F);
                // Flags 193 include 64, so these blows give no Mend. 8 blows of 0.35 deal 2.8, and
                // with the 1.2 last blow the total is 4.0.
                Hit h = Hit.of(rt.p, e, BLOW_DMG).stun(6).push(0.05)
                        .flags(193);
                h.origin = rt.p.method_33571();
                // A hit that fails or is guarded ends the barrage with 12 recovery and no last
                // blow.
                if (!Combat.hit(h) || h.blocked) return endBarrage(rt, d, 12);
                return true;
            }
            if (k == BLOWS * BLOW_EVERY) {
                rt.anim(4);
                // The rock appears only if the last blow lands unguarded; either way the barrage
                // is over.
                Hit h = Hit.of(rt.p, e, LAST_DMG).stun(16).push(1.2)
                        .flags(193);
                h.origin = rt.p.method_33571();
                rt.sound(class_3417.field_14999, 2.0F, 0.7F);
                // the last blow connects, then Crazy Diamond FIXES them into a rock
                if (Combat.hit(h) && !h.blocked) restorationBurst(rt, e);
                // Marks the barrage finished and clears the rush target, keeping the user's
                // DORARARARA! label.
                d.fired = true;
                d.count2 = 0;
                clear(rt, s, false);
            }
            return true;
        }

        /**
         * Ends an interrupted barrage: sound, recovery, and clear() with the user's label dropped;
         * returning false ends the move.
         */
        private boolean endBarrage(StandRuntime rt, ActionData d, int recovery) {
            rt.sound(class_3417.field_15150, 1.2F, 0.8F);
            rt.recover(recovery);
            clear(rt, rt.<State>st(), true);
            return false;
        }

        /**
         * Ends a lunge that reached nobody, with 16 recovery.
         */
        private boolean whiff(StandRuntime rt, ActionData d) {
            rt.deny("The rush found nobody");
            rt.recover(16);
            clear(rt, rt.<State>st(), true);
            return false;
        }

        /**
         * Clears the target's label and reference. variant() drops 4 within 2 ticks, and the
         * user's label goes only when dropLabel is true.
         */
        private static void clear(StandRuntime rt, State s, boolean dropLabel) {
            if (s.rushTarget != null) Tags.clear(s.rushTarget, K_RUSH);
            s.rushTarget = null;
            s.rushUntil = Math.min(s.rushUntil, rt.now() + 2);
            if (dropLabel) Tags.clear(rt.p, K_DORA);
        }

        /**
         * Any ending goes through clear(). The user's label is dropped only when interrupted, and
         * an interrupted rush also zeroes motion.
         */
        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            clear(rt, rt.<State>st(), interrupted);
            if (interrupted) rt.motion(0, class_243.field_1353, 0.0, 0);
        }
    }

    // ---- the restoring last blow ----

    /** Item particles for the fixing burst. */
    static final class_2392 DIAMOND =
            new class_2392(class_2398.field_11218, new class_1799(class_1802.field_8477));

    /** Last-blow effect: stone rings close in, then the target is shown fixed into a rock for a moment. */
    static void restorationBurst(StandRuntime rt, class_1309 e) {
        // c and h are read once, so the closing rings stay where the target stood when the last
        // blow landed even if it is knocked away.
        State s = rt.st();
        class_3218 level = rt.level();
        class_243 c = e.method_19538();
        double h = e.method_17682();
        class_2388 stone = new class_2388(class_2398.field_11217, class_2246.field_10340.method_9564());
        // stone rings close in around them
        for (int k = 0; k < 3; k++) {
            // Three rings at ticks 0, 2 and 4 with radii 2.6, 1.7 and 0.8. Each has 12 points 30
            // degrees apart, and its heights cycle through three levels up the target's height.
            double r = 2.6 - k * 0.9;
            rt.schedule(k * 2, () -> {
                for (int i = 0; i < 12; i++) {
                    double a = i * Math.PI / 6.0;
                    level.method_14199(stone, c.field_1352 + Math.cos(a) * r,
                            c.field_1351 + 0.3 + (i % 3) * h * 0.35, c.field_1350 + Math.sin(a) * r, 2, 0.05, 0.05, 0.05, 0);
                }
            });
        }
        // the rock forms around them: body, cap, side chunk
        rt.schedule(5, () -> {
            // Five ticks later the rock forms only if the target is alive, at its position at that
            // tick.
            if (!e.method_5805()) return;
            // Any earlier rock is removed without crumbling, so at most one rock exists per
            // runtime.
            breakRock(rt, s, false); // only one rock at a time
            class_243 at = e.method_19538();
            // Width is the target's width plus 0.35. The body fills 70% of its height, the
            // capstone sits on top at 80% width, and a smaller chunk juts out at the side.
            float w = e.method_17681() + 0.35F;
            float hh = e.method_17682();
            s.rock.add(SceneDressing.block(level, class_2246.field_10340.method_9564(),
                    new class_243(at.field_1352 - w / 2, at.field_1351, at.field_1350 - w / 2), w, hh * 0.7F, w, 12)); // body
            s.rock.add(SceneDressing.block(level, class_2246.field_10445.method_9564(),
                    new class_243(at.field_1352 - w * 0.4, at.field_1351 + hh * 0.7F, at.field_1350 - w * 0.4), w * 0.8F, hh * 0.38F, w * 0.8F, -20)); // capstone
            s.rock.add(SceneDressing.block(level, class_2246.field_9989.method_9564(),
                    new class_243(at.field_1352 + w * 0.1, at.field_1351 + hh * 0.2F, at.field_1350 - w * 0.62), w * 0.45F, hh * 0.3F, w * 0.3F, 8)); // side chunk
            s.rockAt = at;
            // tick() crumbles the rock 14 ticks after it forms; the label lasts the same 14.
            s.rockUntil = rt.now() + 14;
            Tags.show(e, K_ROCK, "FIXED INTO A ROCK", 0xFFFF8AC8, 14);
            // the fixing burst
            class_243 m = at.method_1031(0, hh * 0.55, 0);
            // 24 diamond-item particles in a ring 15 degrees apart, plus two rings of 10 at radii
            // 1.5 and 2.2.
            for (int i = 0; i < 24; i++) {
                double a = i * Math.PI / 12.0;
                level.method_14199(DIAMOND, m.field_1352, m.field_1351, m.field_1350, 0, Math.cos(a), 0.15, Math.sin(a), 0.55);
            }
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI / 5.0;
                level.method_14199(class_2398.field_11201, m.field_1352 + Math.cos(a) * 1.5,
                        m.field_1351 + 0.4, m.field_1350 + Math.sin(a) * 1.5, 1, 0, 0, 0, 0);
                level.method_14199(CYAN, m.field_1352 + Math.cos(a) * 2.2, m.field_1351, m.field_1350 + Math.sin(a) * 2.2,
                        3, 0.1, 0.1, 0.1, 0);
            }
            level.method_14199(class_2398.field_17909, m.field_1352, m.field_1351, m.field_1350, 1, 0, 0, 0, 0);
            rt.soundAt(m, class_3417.field_14931, 2.5F, 1.2F);
            rt.soundAt(m, class_3417.field_26979, 3.0F, 0.6F);
            rt.soundAt(m, class_3417.field_14833, 1.5F, 0.5F);
        });
        // a second ring of particles around the rock
        rt.schedule(9, () -> {
            // Runs only if the rock still stands; a rock removed by onRemove or a newer rock's
            // build has nulled or replaced rockAt.
            if (s.rockAt == null) return;
            class_243 m = s.rockAt.method_1031(0, 1.0, 0);
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI / 5.0 + 0.3;
                level.method_14199(class_2398.field_11201,
                        m.field_1352 + Math.cos(a) * 3.0, m.field_1351 + 0.2, m.field_1350 + Math.sin(a) * 3.0, 1, 0, 0, 0, 0);
            }
        });
    }

    /** Remove the rock, crumbling it with particles and sound if asked. */
    static void breakRock(StandRuntime rt, State s, boolean crumble) {
        // Empty rock list: nothing to remove, and rockAt is left as is.
        if (s.rock.isEmpty()) return;
        // The crumble effect also needs rockAt; onRemove and a newer rock pass false and remove it
        // silently.
        if (crumble && s.rockAt != null) {
            class_243 m = s.rockAt.method_1031(0, 0.9, 0);
            rt.level().method_14199(new class_2388(class_2398.field_11217,
                            class_2246.field_10340.method_9564()),
                    m.field_1352, m.field_1351, m.field_1350, 30, 0.4, 0.6, 0.4, 0.1);
            rt.soundAt(m, class_3417.field_15026, 1.6F, 0.8F);
        }
        SceneDressing.remove(s.rock);
        s.rock.clear();
        s.rockAt = null;
    }

    // =========================================================================
    // AI — the rebuilder: tag, bind, pebble, rush the hurt
    // =========================================================================

    /** Would Restore! hit the target: a piece of theirs in range, or a shard's way home passing them? */
    static boolean restorePays(Ctx c) {
        // Used by the AI to decide when Restore! is worth it. It mirrors restoreAll's ranges: a
        // piece of the target counts within 28, and shards more than 24 blocks from the user are
        // ignored.
        State s = c.st();
        if (piecesOf(s, c.target) > 0 && c.target.method_5739(c.me) <= 28) {
            return true;
        }
        class_243 t = c.target.method_19538();
        class_243 me = c.me.method_19538();
        for (Shard sh : s.shards) {
            if (sh.pos.method_1022(me) > 24) continue;
            // A shard is considered only if the target's height is within 1.6 of either end of the
            // shard's way home.
            if (Math.abs(t.field_1351 - sh.pos.field_1351) > 1.6 && Math.abs(t.field_1351 - sh.origin.field_1351) > 1.6) continue;
            // Projects the target onto the flat segment from the shard to its origin, clamped to
            // the ends. A zero-length path uses the shard's own spot.
            double abx = sh.origin.field_1352 - sh.pos.field_1352, abz = sh.origin.field_1350 - sh.pos.field_1350;
            double l2 = abx * abx + abz * abz;
            double k = l2 < 1e-6 ? 0 : Math.max(0, Math.min(1,
                    ((t.field_1352 - sh.pos.field_1352) * abx + (t.field_1350 - sh.pos.field_1350) * abz) / l2));
            // Example: shard at x 0, z 0 with origin at x 4, z 0 and target at x 2, z 0.5. Then k
            // = 8 / 16 = 0.5, the nearest point is x 2, z 0, and the squared gap is 0.25, under
            // 0.7225, so it pays.
            double px = sh.pos.field_1352 + abx * k - t.field_1352, pz = sh.pos.field_1350 + abz * k - t.field_1350;
            if (px * px + pz * pz < 0.85 * 0.85) return true;
        }
        return false;
    }

    /**
     * AI options for this kit. Higher weights are favoured, and each when clause gates its option
     * on the current context. Pebble Shot has two options: a leading throw at 5 to 15 blocks when
     * no teammate is in front, and a support fix within 4.3 when Mend is at least 20. The rush is
     * offered within 6, a little under its 6.5 reach.
     */
    @Override
    public Playbook playbook() {
        return new Playbook("Rush in: Dorarara into Shatter Punch to keep a piece of them and break shards off, pebbles"
                + " at runners, and Restore! the moment a piece or a shard's way home runs through them; bind guarders in a"
                + " crate, fix hurt teammates, return their shots, and DORARARARA! on anyone in reach who is hurt or held")
                .range(2.6).mobility(0.6F)
                .opt(Opt.tap(Slot.JAB).range(0, 3).weight(2))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(3).after(Slot.JAB, 12))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.2).weight(2).when(c -> c.targetBusy() || c.targetLocked()))
                .opt(Opt.tap(Slot.SIGNATURE).range(0, 26).noLos().weight(7).when(c -> restorePays(c)))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 3.4).weight(5).when(c -> c.targetGuarding() || (c.targetBusy() && !c.targetStunned())))
                .opt(Opt.tap(Slot.SPECIAL_2).range(5, 15).lead(2).weight(2).when(c -> !c.<State>st().allyInFront))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 4.3).support().weight(4).when(c -> c.meter() >= 20))
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> true))
                .opt(Opt.tap(Slot.MOBILITY).gapClose())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 6).weight(10).when(c -> c.targetHp() < 0.5F || c.targetLocked() || c.targetBusy() || !c.targetGuarding()));
    }
}
