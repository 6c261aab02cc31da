/*
 * Implements a card-themed stand kit whose per-runtime State holds a deck of up to three stored
 * shots, an optional pin on one target, the thrown trap card and timing fields shared by its eight
 * moves. The deck is filled by CardCatch and by the CardShield window in onIncoming, through store
 * and storeChair, and deal empties it oldest first. CardTrap's card calls pin when it lands, and
 * FoldTheCard later cashes that pin in through unpin. tick runs pinTick every tick to expire, move
 * and relabel the pin, while the hook overrides read and reset the same State. Moves keep per-use
 * data in ActionData, and ChairLegs, IntoTheCards and FullDeck pack their spawned props into d.obj
 * so that their end methods can discard them.
 */
package com.beltania.kits.part8;

import com.beltania.block.SceneDressing;
import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.entity.StandProjectileEntity;
import com.beltania.moves.ActionData;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Shots;
import com.beltania.net.Tags;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_2246;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_8113;

import org.joml.Vector3f;

public class SpaceTrucking extends StandKit {
    /**
     * Particle options for the two card colours; MAGENTA is spawned when cards are dealt, pinned,
     * folded or sprung, and WHITE when shots are caught, the shield opens or Full Deck cuts land.
     */
    static final class_2390 MAGENTA = new class_2390(new Vector3f(0.88f, 0.27f, 0.62f), 0.9f);
    static final class_2390 WHITE = new class_2390(new Vector3f(0.95f, 0.92f, 0.98f), 0.7f);
    /**
     * Key for the pin's movement slow, passed to both BatchDUtil.slow and BatchDUtil.unslow so
     * that the same modifier is added and taken off.
     */
    static final class_2960 SLOW_ID = BatchDUtil.id("space_trucking_leg");

    /**
     * Label keys for Tags: the pin text on the target, the sealed arm after a shield block, the
     * owner's deck count, the fold warning and the ultimate warning; each key is shown and cleared
     * on its own.
     */
    static final String K_PIN = "st_pin";
    static final String K_ARM = "st_arm";
    static final String K_DECK = "st_deck";
    static final String K_FOLD = "st_fold";
    static final String K_ALL = "st_all";

    /**
     * Costs are checked in canStart and in the playbook conditions, but spendResource runs only at
     * the tick where the move actually fires, so a move that fails earlier spends nothing.
     */
    static final float TRAP_COST = 20f;
    static final float FOLD_COST = 15f;
    static final float ULT_COST = 60f;
    /**
     * Cap on the deck; store returns false and storeChair does nothing once this many entries are
     * held.
     */
    static final int MAX_STORED = 3;
    /**
     * Pin timings in ticks: a root of PIN_ROOT, then slow until PIN_SLOW ticks after the root
     * ends, and the whole pin lapses PIN_LIFE ticks after it starts.
     */
    static final int PIN_ROOT = 16;
    static final int PIN_SLOW = 40;
    static final int PIN_LIFE = 80;
    /**
     * Tick at which CardCatch closes the deck and, if nothing was caught, stores a chair.
     */
    static final int CATCH_TICKS = 12;
    /**
     * Ticks IntoTheCards takes to cover its full distance; it also sizes the effect duration and
     * the invulnerability given at start.
     */
    static final int TRAVEL = 8;

    /**
     * Chooses the branch deal takes when an entry is dealt out.
     */
    enum Kind {CHAIR, STAND, VANILLA}

    /**
     * One deck entry; the defaults match the values deal hard-codes for a chair, STAND entries
     * copy clamped projectile stats, and VANILLA entries keep only the entity type and the saved
     * tag.
     */
    static final class Stored {
        final Kind kind;
        String visual = "st_chair";
        float damage = 3f;
        float size = 1f;
        int stun = 10;
        int flags;
        double push = 0.8;
        double lift;
        double gravity = 0.03;
        class_1299<?> type;
        class_2487 tag;

        Stored(Kind kind) {
            this.kind = kind;
        }
    }

    /**
     * Tick deadlines computed once at pin time; pinTick and unpin compare them against rt.now().
     */
    static final class Pin {
        final class_1309 target;
        final int startedAt;
        final int rootUntil;
        final int slowUntil;
        final int until;
        final StandProjectileEntity card;

        /**
         * Example: now = 100 and rooted = 16 give rootUntil 116, slowUntil 156 (116 + 40) and
         * until 180 (100 + 80), so the slow outlives the root by 40 ticks inside an 80-tick pin.
         */
        Pin(class_1309 target, int now, int rooted, StandProjectileEntity card) {
            this.target = target;
            startedAt = now;
            rootUntil = now + rooted;
            slowUntil = rootUntil + PIN_SLOW;
            until = now + PIN_LIFE;
            this.card = card;
        }
    }

    /**
     * Per-runtime kit state; jabAt and lastDeal start at -100, so the first jab starts a fresh
     * chain and the first deal is not held back by the 6-tick gap in followUp.
     */
    static final class State {
        final List<Stored> deck = new ArrayList<>();
        Pin pin;
        StandProjectileEntity trapCard;
        int jabStep;
        int jabAt = -100;
        int lastDeal = -100;
        int shieldUntil;
        boolean travelling;
        int armUntil;
    }

    /**
     * Sets the kit's display data and binds one move object to each of the eight slots; the moves
     * are stateless and keep their data in State or ActionData.
     */
    public SpaceTrucking() {
        super("space_trucking", "Space Trucking");
        rig = RigFamily.HUMANOID;
        palette = new int[]{13936170, 15591159, 13641788, 14697886, 9213680, 2236966};
        handProp = "st_deck";
        resourceName = "Cards";
        resourceColor = -2076752;
        resourceHow = "Cards fill as you fight: +4 for every chair leg (LMB) that lands, +6 for every shot that goes into the deck. A card on someone costs 20, Fold the Card 15, Full Deck 60.";
        extraName = "Stored";
        role = "Trickster / store and release";
        canonStats = "------";
        user = "Kaato Higashikata";
        part = 8;
        plan = "Put their shots in the deck and deal them back; hide a leg of theirs in a card, then fold it - and when they rush you, a chair's legs come up out of the floor.";

        set(Slot.JAB, new CardTurn());
        set(Slot.HEAVY, new ChairLegs());
        set(Slot.SIGNATURE, new CardTrap());
        set(Slot.SPECIAL_1, new CardCatch());
        set(Slot.SPECIAL_2, new FoldTheCard());
        set(Slot.DEFENSIVE, new CardShield());
        set(Slot.MOBILITY, new IntoTheCards());
        set(Slot.ULTIMATE, new FullDeck());
    }

    /**
     * Each runtime gets its own State, and every static helper below casts rt.st() back to it.
     */
    @Override
    public Object newState() {
        return new State();
    }

    /**
     * Deck size for outside callers; extra returns the same number for the HUD.
     */
    public static int stored(StandRuntime rt) {
        return ((State) rt.st()).deck.size();
    }

    /**
     * True only when a pin exists and its target is this same entity object, compared by
     * reference.
     */
    public static boolean pinned(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        return s.pin != null && s.pin.target == e;
    }

    /**
     * Catches a projectile into the deck: a StandProjectileEntity is copied stat by stat, any
     * other projectile is saved as a type plus tag, the catcher gains 6 resource, and the original
     * gets method_31472 called on it.
     */
    static boolean store(StandRuntime rt, class_1676 p) {
        State s = (State) rt.st();
        // A full deck, or method_31481 reporting true, returns false with nothing changed;
        // onIncoming then calls method_31472 on the shot itself.
        if (s.deck.size() >= MAX_STORED || p.method_31481()) return false;
        Stored st;
        // Stand shots are clamped on the way in, so a 9-damage, 20-stun shot comes back out as 5
        // damage and 16 stun, and gravity is capped at 0.06.
        if (p instanceof StandProjectileEntity sp) {
            st = new Stored(Kind.STAND);
            st.visual = sp.visual();
            st.damage = Math.min(5f, sp.damage);
            st.stun = Math.min(16, sp.stun);
            st.push = sp.push;
            st.lift = sp.lift;
            // Bits 0x50 of the caught shot's flags are cleared before storing; every other flag
            // bit is kept.
            st.flags = sp.flags & ~0x50;
            st.gravity = Math.min(0.06, sp.gravity);
            st.size = sp.size();
        } else {
            st = new Stored(Kind.VANILLA);
            st.type = p.method_5864();
            class_2487 tag = p.method_5647(new class_2487());
            tag.method_10551("UUID");
            st.tag = tag;
        }
        // New entries are appended and deal removes index 0, so the deck works first in, first
        // out.
        s.deck.add(st);
        rt.addResource(6f);
        class_243 at = p.method_19538();
        rt.level().method_14199(WHITE, at.field_1352, at.field_1351, at.field_1350, 8,
                0.15, 0.15, 0.15, 0.02);
        rt.soundAt(at, class_3417.field_17481, 1.2f, 1.6f);
        p.method_31472();
        return true;
    }

    /**
     * Used by CardCatch when nothing was caught; a full deck drops the chair without any signal.
     */
    static void storeChair(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.deck.size() < MAX_STORED) s.deck.add(new Stored(Kind.CHAIR));
    }

    /**
     * Fires the oldest entry from just in front of the eyes along the look direction; an empty
     * deck returns before any sound or particle is made.
     */
    static void deal(StandRuntime rt) {
        State s = (State) rt.st();
        if (s.deck.isEmpty()) return;
        Stored st = s.deck.remove(0);
        // Spawn point is the eye position moved 0.9 along the look vector and dropped 0.2, so the
        // shot starts clear of the player's own box.
        class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.9)).method_1031(0, -0.2, 0);
        class_243 dir = rt.look();
        class_3218 level = rt.level();
        switch (st.kind) {
            case CHAIR -> {
                // Chairs ignore their Stored fields and use fixed stats: 3 damage, 10 stun, push
                // 0.8, gravity 0.03 and a 30-tick life.
                StandProjectileEntity p = Shots.projectile(rt, "st_chair", 3f, 10);
                p.push = 0.8;
                p.gravity = 0.03;
                p.life = 30;
                // The direction is nudged up by 0.08 before firing at speed 1.2, lifting the arc a
                // little to offset the chair's gravity.
                Shots.fire(rt, p, from, dir.method_1031(0, 0.08, 0), 1.2);
            }
            case STAND -> {
                StandProjectileEntity p = Shots.projectile(rt, st.visual, st.damage, st.stun);
                p.push = st.push;
                p.lift = st.lift;
                p.flags(st.flags);
                p.gravity = st.gravity;
                p.life = 30;
                // Size is set only when it differs from 1, leaving default-sized shots untouched.
                if (st.size != 1f) p.size(st.size);
                Shots.fire(rt, p, from, dir, 1.5);
            }
            case VANILLA -> {
                // A null type, or a null result from method_5883, spawns nothing, but the
                // particles and sounds below still play.
                class_1297 e = st.type == null ? null : st.type.method_5883(level);
                if (e != null) {
                    // Any RuntimeException from loading the saved tag is swallowed, so the entity
                    // is still placed and launched with whatever state it reached.
                    try {
                        e.method_5651(st.tag);
                    } catch (RuntimeException ignored) {
                    }
                    e.method_5814(from.field_1352, from.field_1351, from.field_1350);
                    e.method_18799(dir.method_1021(1.6));
                    // Projectiles get the dealer as owner via method_7432 before method_8649 adds
                    // them to the level.
                    if (e instanceof class_1676 pr) pr.method_7432(rt.p);
                    level.method_8649(e);
                }
            }
        }
        level.method_14199(MAGENTA, from.field_1352, from.field_1351, from.field_1350, 10,
                0.2, 0.2, 0.2, 0.03);
        rt.sound(class_3417.field_17481, 1.2f, 0.9f);
        rt.sound(class_3417.field_14581.comp_349(), 0.8f, 1.3f);
    }

    /**
     * Pins one target at a time: any earlier pin is undone first, then the target is rooted for
     * PIN_ROOT, slowed by 0.15 under SLOW_ID, labelled, and marked with a floor card prop at its
     * feet.
     */
    static void pin(StandRuntime rt, class_1309 e) {
        State s = (State) rt.st();
        unpin(rt, null);
        int now = rt.now();
        Status.of(e).root(now, PIN_ROOT);
        StandProjectileEntity card = BatchDUtil.prop(rt, "st_floor",
                e.method_19538().method_1031(0, 0.02, 0), rt.flatLook(), 1f);
        s.pin = new Pin(e, now, PIN_ROOT, card);
        BatchDUtil.slow(e, SLOW_ID, -0.15);
        Tags.show(e, K_PIN, "LEG IN A CARD", -30008, 15);
        BatchDUtil.cue(e, 902, 16.0, 1.0, 0.0, rt.p.method_5628());
        rt.soundAt(e.method_19538(), class_3417.field_17482, 1.2f, 1.2f);
        rt.level().method_14199(MAGENTA, e.method_23317(), e.method_23318() + 0.3, e.method_23321(),
                14, 0.3, 0.2, 0.3, 0.03);
    }

    /**
     * Ends the current pin; s.pin is cleared before the cleanup, so later unpin calls in the same
     * tick return at once.
     */
    static void unpin(StandRuntime rt, String why) {
        State s = (State) rt.st();
        Pin p = s.pin;
        if (p == null) return;
        s.pin = null;
        BatchDUtil.discard(p.card);
        class_1309 e = p.target;
        // The card prop is discarded even when the target is gone; the slow, root, label and cue
        // cleanup runs only on a target for which method_31481 is false.
        if (e != null && !e.method_31481()) {
            BatchDUtil.unslow(e, SLOW_ID);
            Status st = Status.of(e);
            // Cuts the root short only when it is still running and ends no later than this pin's
            // root. With rootUntil 116 at now = 110 it becomes 110, but a longer root from another
            // source ending at 140 is left alone.
            if (st.rootUntil > rt.now() && st.rootUntil <= p.rootUntil) st.rootUntil = rt.now();
            // A non-null reason replaces the label for 20 ticks; null clears it straight away.
            if (why != null) Tags.show(e, K_PIN, why, -986896, 20);
            else Tags.clear(e, K_PIN);
            BatchDUtil.cue(e, 902, 0.0, 0.0, 0.0, rt.p.method_5628());
        }
    }

    /**
     * Per-tick upkeep of the pin, run from tick.
     */
    static void pinTick(StandRuntime rt, State s, int now) {
        Pin p = s.pin;
        if (p == null) return;
        class_1309 e = p.target;
        // The pin ends quietly when the target dies, changes level, moves more than 32 blocks from
        // the owner, or the pin reaches its until tick.
        if (!BatchDUtil.live(e) || e.method_37908() != rt.level() || e.method_5739(rt.p) > 32f || now >= p.until) {
            unpin(rt, null);
            return;
        }
        // Any burst recorded at or after the pin's start frees the target, with a visible reason.
        if (Status.of(e).lastBurstAt >= p.startedAt) {
            unpin(rt, "BURST OUT OF THE CARD");
            return;
        }
        // Called on every tick after slowUntil, not only once; the key keeps the repeated call
        // aimed at the same modifier.
        if (now >= p.slowUntil) BatchDUtil.unslow(e, SLOW_ID);
        BatchDUtil.place(p.card, e.method_19538().method_1031(0, 0.02, 0), null);
        // The label is refreshed every 10 ticks; after the root it counts down, for example now =
        // 130 and until = 180 pass 50 remaining ticks to wholeSecs.
        if (now % 10 == 0) {
            String text = now < p.rootUntil
                    ? "LEG IN A CARD"
                    : "CARD ON THEM " + BatchDUtil.wholeSecs(p.until - now) + "s";
            Tags.show(e, K_PIN, text, -30008, 15);
        }
    }

    /**
     * Runs pin upkeep first, then drops stale references and refreshes the owner's own deck label.
     */
    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        pinTick(rt, s, now);
        // Forgets the trap card once method_31481 reports true, so onDealtHit cannot match a card
        // that is gone.
        if (s.trapCard != null && s.trapCard.method_31481()) s.trapCard = null;
        // The deck count is shown only to the owner, every 10 ticks, while the stand is summoned
        // and the deck holds something.
        if (now % 10 == 0 && !s.deck.isEmpty() && rt.summoned) {
            Tags.showTo(rt.p, rt.p, K_DECK, s.deck.size() + " IN THE DECK", -30008, 15);
        }
    }

    @Override
    public int extra(StandRuntime rt) {
        return ((State) rt.st()).deck.size();
    }

    /**
     * Bitmask for the HUD: 1 means a card can be dealt, 2 means a pin is active, 4 means the user
     * is travelling inside a card.
     */
    @Override
    public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        int f = 0;
        // Bit 1 stays off while CardCatch is the running action, so its label stays "Card Catch"
        // during the catch window.
        if (!s.deck.isEmpty() && !(rt.action instanceof CardCatch)) f |= 1;
        if (s.pin != null) f |= 2;
        if (s.travelling) f |= 4;
        return f;
    }

    /**
     * Variant 8 is reported only while travelling.
     */
    @Override
    public int variant(StandRuntime rt) {
        return ((State) rt.st()).travelling ? 8 : 0;
    }

    /**
     * Hidden while inside a card; the null check covers a runtime whose state was never created.
     */
    @Override
    public boolean hiddenByAbility(StandRuntime rt) {
        State s = (State) rt.st();
        return s != null && s.travelling;
    }

    /**
     * Two effects of hits dealt by this kit's projectiles: the trap card pins its target, and
     * chair-leg jabs refill resource.
     */
    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        if (!(hit.via instanceof StandProjectileEntity sp)) return;
        State s = (State) rt.st();
        // The trap card is matched by identity and its reference cleared whether or not it pins,
        // so one card can pin at most once; blocked hits and targets for which method_5805 is
        // false are not pinned.
        if (sp == s.trapCard) {
            s.trapCard = null;
            if (!hit.blocked && hit.target != null && hit.target.method_5805()) pin(rt, hit.target);
            return;
        }
        // Each landed "st_leg" hit gives 4 resource unless the hit carries flag 64.
        if ("st_leg".equals(sp.visual()) && !hit.has(64)) rt.addResource(4f);
    }

    /**
     * Absorbs one incoming hit while CardShield runs and its window is open; hits with flags 32,
     * 64 or 4096 are never touched.
     */
    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        if (!(rt.action instanceof CardShield) || now >= s.shieldUntil
                || hit.has(32) || hit.has(64) || hit.has(4096)) {
            return false;
        }
        // Zeroing shieldUntil spends the window on this hit, and the ActionData flag tells
        // CardShield.tick that something connected.
        s.shieldUntil = 0;
        ActionData.of(rt).flag = true;
        // Projectile hits flagged 2 go into the deck; if the deck refuses, the shot still gets
        // method_31472, and this branch returns true where the others return false.
        if (hit.has(2) && hit.via instanceof class_1676 p) {
            if (!store(rt, p)) p.method_31472();
            rt.sound(class_3417.field_17481, 1.4f, 1.2f);
            return true;
        }
        // Other hits are halved and let through; if the attacker is alive, is not the user and is
        // within 5 blocks, its arm is sealed.
        hit.damage *= 0.5f;
        rt.sound(class_3417.field_17482, 1.2f, 1.4f);
        class_1309 foe = hit.attacker;
        if (foe != null && foe != rt.p && foe.method_5805() && foe.method_5739(rt.p) < 5f) {
            StandRuntime foeRt = BatchDUtil.runtime(foe);
            // sealTicks draws up to 20 ticks from the attacker's shared seal budget; a result of 0
            // means nothing is sealed and no label is shown.
            int seal = Status.of(foe).sealTicks(now, 20);
            if (seal > 0) {
                // The jab cooldown is only ever raised to the seal length, never shortened, and
                // only when the attacker has a stand runtime.
                if (foeRt != null && foeRt.cooldownLeft(Slot.JAB) < seal) foeRt.setCooldown(Slot.JAB, seal);
                Tags.show(foe, K_ARM, "ARM IN A CARD", -30008, seal);
                BatchDUtil.cue(foe, 902, seal, 2.0, 0.0, rt.p.method_5628());
                rt.level().method_14199(MAGENTA, foe.method_23317(), foe.method_23318() + 1.2, foe.method_23321(),
                        10, 0.3, 0.3, 0.3, 0.03);
            }
        }
        return false;
    }

    /**
     * A vanilla action while travelling ends the card ride early with thrown = false, so no stun
     * is applied.
     */
    @Override
    public void onVanillaAction(StandRuntime rt) {
        State s = (State) rt.st();
        if (s != null && s.travelling && rt.action instanceof IntoTheCards) {
            IntoTheCards.out(rt, ActionData.of(rt), false);
        }
    }

    /**
     * Tears down everything this kit placed: pin, trap card, deck, shield window and any active
     * card ride.
     */
    @Override
    public void onRemove(StandRuntime rt) {
        State s = (State) rt.st();
        if (s == null) return;
        unpin(rt, null);
        BatchDUtil.discard(s.trapCard);
        s.trapCard = null;
        s.deck.clear();
        s.shieldUntil = 0;
        // Repeats out()'s state reset without its particles or cue, and takes the effect off only
        // when method_14239 is false.
        if (s.travelling) {
            s.travelling = false;
            rt.status().kitRoot = false;
            if (!rt.p.method_14239()) rt.p.method_6016(class_1294.field_5905);
        }
        if (!rt.p.method_14239()) Tags.clear(rt.p, K_DECK);
    }

    /**
     * Empties the deck when the first special slot is prepared.
     */
    @Override
    public void smokePrepare(StandRuntime rt, Slot slot) {
        if (slot == Slot.SPECIAL_1) ((State) rt.st()).deck.clear();
    }

    /**
     * Bot plan; the conditions read State directly, so they rely on the same pin and deck fields
     * the moves use.
     */
    @Override
    public Playbook playbook() {
        return new Playbook("Turn cards for chair legs from mid range; catch their shots and deal them back; card a leg, then fold it; chair legs under anyone who rushes in; Full Deck on a pinned or hurt target")
                .range(5).keepAway(2.5).mobility(0.6f)
                .opt(Opt.tap(Slot.JAB).range(0, 6.5).weight(2f))
                .opt(Opt.tap(Slot.HEAVY).range(1.5, 6).feet().weight(3f)
                        .when(c -> c.closing() || c.targetLockedFor(8)).note("chair legs"))
                .opt(Opt.tap(Slot.SIGNATURE).range(3, 15).lead(1.4).weight(5f)
                        .when(c -> ((State) c.st()).pin == null && c.meter() >= TRAP_COST)
                        .note("leg in a card"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 20).noLos().weight(6f)
                        .when(c -> {
                            // Fold is picked only when the pin is on the bot's current target and
                            // the meter covers the fold cost.
                            State s = (State) c.st();
                            return s.pin != null && s.pin.target == c.target && c.meter() >= FOLD_COST;
                        }).note("fold"))
                .opt(Opt.tap(Slot.SPECIAL_1).range(0, 16).weight(5f)
                        .when(c -> ((State) c.st()).deck.isEmpty() && c.incomingProjectile()).note("catch"))
                .opt(Opt.tap(Slot.DEFENSIVE).counter()
                        .when(c -> c.incomingMelee() || c.incomingProjectile()))
                .opt(Opt.tap(Slot.MOBILITY).range(0, 3).escape())
                .opt(Opt.tap(Slot.MOBILITY).range(10, 18).gapClose())
                .opt(Opt.tap(Slot.ULTIMATE).range(0, 6).weight(10f)
                        .when(c -> c.meter() >= ULT_COST
                                && (c.targetStunned() || c.targetHp() < 0.55f || ((State) c.st()).pin != null))
                        .note("full deck"))
                .custom(c -> {
                    // Deals when the deck has cards, the target is in sight between 2.5 and 14
                    // blocks, and more than 8 ticks have passed since the last deal, which is
                    // wider than followUp's own 6-tick gap.
                    State s = (State) c.st();
                    if (!s.deck.isEmpty() && c.los && c.dist > 2.5 && c.dist < 14
                            && c.now - s.lastDeal > 8) {
                        c.lookAtTarget();
                        c.followUp(Slot.SPECIAL_1);
                        return true;
                    }
                    // Opens the catch only when the deck is empty, the slot is ready, the target
                    // is beyond 8 blocks and the bot is not threatened, so an idle catch at range
                    // stocks a chair.
                    if (s.deck.isEmpty() && c.ready(Slot.SPECIAL_1) && c.dist > 8 && !c.threatened()) {
                        c.tap(Slot.SPECIAL_1);
                        return true;
                    }
                    return false;
                });
    }

    /**
     * A three-step jab chain indexed by jabStep; DMG, STUN and NEXT hold the values for steps 0, 1
     * and 2.
     */
    static final class CardTurn extends Move {
        static final float[] DMG = {0.7f, 0.7f, 0.9f};
        static final int[] STUN = {2, 2, 4};
        static final int[] NEXT = {10, 10, 32};

        CardTurn() {
            super("Card Turn", 0);
            info = "Turn a card over and the chair leg hidden in it flies out (1.7 blocks a tick, about 7 blocks), 3 in a row: 0.7 / 0.7 / 0.9 dmg (the first two flinch 2 ticks with no push; the third 4 stun), then a short rest (+4 Cards a hit)";
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            int now = rt.now();
            // A gap of more than 20 ticks restarts the chain. Jabs at 100 and 110 leave jabStep at
            // 2, but a third jab at 135 fires step 0 instead.
            if (now - s.jabAt > 20) s.jabStep = 0;
            int i = s.jabStep % 3;
            // Example: step i = 2 fires 0.9 damage, 4 stun, push 0.3 and a 32-tick cooldown, and
            // sets jabStep back to 0.
            s.jabStep = (i + 1) % 3;
            s.jabAt = now;
            StandProjectileEntity p = Shots.projectile(rt, "st_leg", DMG[i], STUN[i]);
            // A 4-tick life at speed 1.7 gives the stated reach of about 6.8 blocks.
            p.life = 4;
            p.push = i == 2 ? 0.3 : 0;
            class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.25, 0);
            Shots.fire(rt, p, from, rt.look(), 1.7);
            rt.setCooldown(Slot.JAB, NEXT[i]);
            rt.anim(i == 2 ? 8 : i == 0 ? 1 : 2);
            rt.sound(class_3417.field_17481, 0.9f, 1.6f + i * 0.1f);
            rt.sound(class_3417.field_14808, 0.7f, 1.3f + i * 0.1f);
            // Returns false; everything this move does happens inside start.
            return false;
        }
    }

    /**
     * Telegraphed floor strike: a card appears at start, legs burst up at t = 8, they rise until t
     * = 10, and the action ends at t = 20.
     */
    static final class ChairLegs extends Move {
        ChairLegs() {
            super("Chair Legs", 110);
            stamina = 10f;
            info = "A card flips onto the floor where you aim (6 blocks; 3 ahead if you aim at nothing). 8 ticks later a chair's four legs stab up out of it: 2.6 dmg, 10 stun and a pop up into the air to anyone within 1.6";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Aims at the floor up to 6 blocks away, or 3 ahead when nothing is aimed at; a point
            // more than 6 blocks away horizontally is replaced by the floor 6 blocks along the
            // flat look.
            class_243 at = BatchDUtil.aimFloor(rt, 6, 3);
            class_243 flat = at.method_1020(rt.p.method_19538());
            if (new class_243(flat.field_1352, 0, flat.field_1350).method_1033() > 6) {
                at = BatchDUtil.floor(rt.level(), rt.p.method_19538().method_1019(rt.flatLook().method_1021(6)));
            }
            d.point = at;
            // d.obj holds just the floor card until t = 8, when it is repacked together with the
            // legs.
            d.obj = BatchDUtil.prop(rt, "st_floor", at.method_1031(0, 0.02, 0), rt.flatLook(), 1f);
            rt.anim(8);
            rt.windup(8);
            rt.soundAt(at, class_3417.field_17482, 1f, 1.4f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_3218 level = rt.level();
            class_243 at = d.point;
            if (at == null) return false;
            // Before t = 8 only telegraph particles are spawned, on even ticks.
            if (t < 8) {
                if (t % 2 == 0) {
                    level.method_14199(MAGENTA, at.field_1352, at.field_1351 + 0.1, at.field_1350, 3,
                            0.3, 0.02, 0.3, 0.01);
                }
                return true;
            }
            if (t == 8) {
                List<class_8113> legs = new ArrayList<>();
                // The four legs sit on a square at ±0.3 on x and z: i = 0 is (-0.3, -0.3), i = 1
                // (0.3, -0.3), i = 2 (-0.3, 0.3) and i = 3 (0.3, 0.3), each also shifted by -0.5
                // and started 0.6 below the point.
                for (int i = 0; i < 4; i++) {
                    double ox = i % 2 == 0 ? -0.3 : 0.3;
                    double oz = i < 2 ? -0.3 : 0.3;
                    class_8113 leg = BatchDUtil.piece(level, class_2246.field_10132.method_9564(),
                            new class_243(at.field_1352 + ox - 0.5, at.field_1351 - 0.6,
                                    at.field_1350 + oz - 0.5), 1f, 1.2f, 1f, 0f);
                    // A null piece is skipped, so fewer than four legs can be stored without
                    // breaking the rise loop.
                    if (leg != null) legs.add(leg);
                }
                // From here d.obj is {floor card, leg list}; end and the rise loop depend on this
                // exact layout.
                d.obj = new Object[]{d.obj, legs};
                // One hit of 2.6 damage per enemy inside a 1.6 sphere centred 0.6 above the point;
                // entities BatchDUtil.enemy rejects are skipped.
                for (class_1309 e : Hitbox.sphere(level, rt.p, at.method_1031(0, 0.6, 0), 1.6)) {
                    if (!BatchDUtil.enemy(rt, e)) continue;
                    Hit h = Hit.of(rt.p, e, 2.6f).stun(10).push(0.4, 0.5)
                            .flags(2048);
                    h.origin = at;
                    Combat.hit(BatchDUtil.safe(h));
                }
                level.method_14199(class_2398.field_11205, at.field_1352, at.field_1351 + 0.8,
                        at.field_1350, 14, 0.4, 0.4, 0.4, 0.2);
                rt.soundAt(at, class_3417.field_15215, 1.2f, 0.8f);
                rt.soundAt(at, class_3417.field_14840, 1f, 0.9f);
                rt.anim(11);
            }
            // Legs climb 0.35 a tick: at t = 9 they sit at the point's y minus 0.25, at t = 10 at
            // plus 0.10, and then stay there.
            if (t > 8 && t <= 10 && d.obj instanceof Object[] parts) {
                for (class_8113 leg : (List<class_8113>) parts[1]) {
                    class_243 p = leg.method_19538();
                    BatchDUtil.move(leg, new class_243(p.field_1352, at.field_1351 - 0.6 + (t - 8) * 0.35, p.field_1350));
                }
            }
            return t < 20;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ActionData d = ActionData.of(rt);
            if (d.obj instanceof Object[] parts) {
                BatchDUtil.discard((class_1297) parts[0]);
                SceneDressing.remove((List<class_8113>) parts[1]);
            } else if (d.obj instanceof class_1297 e) {
                BatchDUtil.discard(e);
            }
            d.obj = null;
        }
    }

    /**
     * Trap throw: resource is checked in canStart, but spent only when the card leaves at t = 4;
     * the action ends at t = 10.
     */
    static final class CardTrap extends Move {
        CardTrap() {
            super("Card Trap", 100);
            stamina = 6f;
            resourceCost = TRAP_COST;
            info = "20 Cards. Throw a big card (1.4 blocks a tick, about 17 blocks): 1 dmg, and one of their legs goes into it - rooted 16 ticks, then 15% slower for 2 s. The card stays on them for 4 s (Fold the Card). Resolve Burst gets them out";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < TRAP_COST) {
                rt.deny("Needs " + (int) TRAP_COST + " Cards");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            rt.anim(8);
            rt.windup(4);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            if (t == 4) {
                // If the meter fell during the windup the spend fails and the move ends with no
                // card thrown.
                if (!rt.spendResource(TRAP_COST)) return false;
                State s = (State) rt.st();
                StandProjectileEntity p = Shots.projectile(rt, "st_card", 1f, 4);
                // A 12-tick life at speed 1.4 gives the stated range of about 17 blocks (16.8).
                p.life = 12;
                p.size(1.8f);
                class_243 from = rt.p.method_33571().method_1019(rt.look().method_1021(0.8)).method_1031(0, -0.25, 0);
                Shots.fire(rt, p, from, rt.look(), 1.4);
                // Kept so onDealtHit can tell this card's hit from any other shot.
                s.trapCard = p;
                rt.sound(class_3417.field_17481, 1.2f, 0.8f);
            }
            return t < 10;
        }
    }

    /**
     * With an empty deck this is a 12-tick catch window; with cards in the deck the slot deals
     * them through followUp instead.
     */
    static final class CardCatch extends Move {
        CardCatch() {
            super("Card Catch", 100);
            stamina = 6f;
            info = "With an empty deck: open it for 12 ticks - enemy shots within 3.5 go in (up to 3, +6 Cards each); if nothing came, a chair goes in instead. With something in the deck, R deals it out the way you face (free): a shot flies as it was thrown at you (5 dmg at most), a chair hits for 3 dmg, 10 stun";
        }

        /**
         * Returns false when the deck is empty or a catch is already running; within 6 ticks of
         * the last deal it returns true without dealing, so the press is used up and nothing is
         * fired.
         */
        @Override
        public boolean followUp(StandRuntime rt) {
            State s = (State) rt.st();
            if (s.deck.isEmpty() || rt.action instanceof CardCatch) return false;
            int now = rt.now();
            if (now - s.lastDeal < 6) return true;
            s.lastDeal = now;
            rt.anim(8);
            deal(rt);
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Counts catches in this window only, so a chair is added just when this window caught
            // nothing.
            d.count = 0;
            rt.anim(17);
            rt.sound(class_3417.field_17481, 1f, 1f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_3218 level = rt.level();
            class_243 centre = rt.p.method_19538().method_1031(0, 1.1, 0);
            // Every tick scans enemy projectiles within 3.5 of a point 1.1 above the feet; store
            // stops accepting them once the deck reaches three.
            for (class_1676 p : Shots.enemyProjectiles(level, rt.p, centre, 3.5)) {
                if (store(rt, p)) d.count++;
            }
            if (t % 2 == 0) {
                class_243 front = centre.method_1019(rt.flatLook().method_1021(1.2));
                level.method_14199(WHITE, front.field_1352, front.field_1351, front.field_1350, 3,
                        0.4, 0.3, 0.4, 0.01);
            }
            // At t = CATCH_TICKS the window closes; a chair goes in only when d.count is 0, and
            // storeChair still respects the cap.
            if (t == CATCH_TICKS) {
                if (d.count == 0) {
                    storeChair(rt);
                    rt.sound(class_3417.field_14718, 1f, 1.2f);
                }
                rt.sound(class_3417.field_17482, 1f, 1f);
                return false;
            }
            return true;
        }

        @Override
        public String label(int hudFlags) {
            // Shows "Deal Out" whenever HUD bit 1 is set, that is, when the deck has a card and no
            // catch is running.
            return (hudFlags & 1) != 0 ? "Deal Out" : name;
        }

        @Override
        public float hudCost(int hudFlags, int extra) {
            // Reported as free because dealing spends no resource.
            return 0;
        }
    }

    /**
     * Detonates an active pin: checks it at start, warns for 6 ticks, re-checks and spends at t =
     * 6, and ends at t = 12.
     */
    static final class FoldTheCard extends Move {
        FoldTheCard() {
            super("Fold the Card", 140);
            stamina = 6f;
            resourceCost = FOLD_COST;
            info = "15 Cards. Someone carrying your card (within 20 blocks): it glows for 6 ticks (FOLDING over them), then folds - 3.5 dmg, 10 stun, and the card comes off. No card on anyone: nothing spent, 1 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < FOLD_COST) {
                rt.deny("Needs " + (int) FOLD_COST + " Cards");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            ActionData d = ActionData.reset(rt);
            // No live pinned target within 20 blocks: nothing is spent, the user recovers for 6
            // ticks and the slot gets a 20-tick cooldown.
            if (s.pin == null || !BatchDUtil.live(s.pin.target) || s.pin.target.method_5739(rt.p) > 20f) {
                rt.deny("No card on anyone");
                rt.recover(6);
                BatchDUtil.shortCooldown(rt, Slot.SPECIAL_2, 20);
                return false;
            }
            d.target = s.pin.target;
            Tags.show(d.target, K_FOLD, "FOLDING", -42406, 8);
            rt.anim(11);
            rt.windup(6);
            rt.sound(class_3417.field_17481, 1.4f, 0.6f);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            class_1309 e = d.target;
            if (t < 6) {
                if (e != null && e.method_5805()) {
                    rt.level().method_14199(MAGENTA, e.method_23317(), e.method_23318() + 0.4,
                            e.method_23321(), 4, 0.3, 0.2, 0.3, 0.01);
                }
                return true;
            }
            // The pin may have ended during the warning, so it must still be on the same target
            // and the spend must succeed; otherwise the warning is cleared and nothing is hit.
            if (t == 6) {
                if (s.pin == null || s.pin.target != e || !BatchDUtil.live(e)
                        || !rt.spendResource(FOLD_COST)) {
                    if (e != null) Tags.clear(e, K_FOLD);
                    rt.recover(6);
                    return false;
                }
                Hit h = Hit.of(rt.p, e, 3.5f).stun(10).flags(2048);
                h.origin = e.method_19538();
                Combat.hit(h);
                rt.level().method_14199(MAGENTA, e.method_23317(), e.method_23318() + 0.6,
                        e.method_23321(), 20, 0.3, 0.4, 0.3, 0.08);
                rt.level().method_14199(class_2398.field_11209, e.method_23317(), e.method_23318() + 1,
                        e.method_23321(), 4, 0.3, 0.3, 0.3, 0.1);
                rt.soundAt(e.method_19538(), class_3417.field_17482, 1.6f, 0.5f);
                rt.soundAt(e.method_19538(), class_3417.field_15016, 1f, 0.8f);
                Tags.clear(e, K_FOLD);
                // The fold consumes the pin; unpin removes the floor card and slow and shows
                // "FOLDED".
                unpin(rt, "FOLDED");
            }
            return t < 12;
        }
    }

    /**
     * Block window: onIncoming does the absorbing, and this move only opens the window and times
     * the recovery.
     */
    static final class CardShield extends Move {
        CardShield() {
            super("Card Shield", 120);
            info = "10-tick window: the next hit (not binds, ultimates or damage over time) - a shot goes into the deck instead of into you (nothing gets through; +6 Cards if there's room); a blow is halved and the attacker's arm goes into a card: their jab is sealed up to 1 s (shared seal budget). Whiff = 14 recovery";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData.reset(rt);
            State s = (State) rt.st();
            // The window covers ticks now to now + 9, since onIncoming requires now < shieldUntil.
            s.shieldUntil = rt.now() + 10;
            rt.anim(6);
            rt.sound(class_3417.field_17481, 1f, 1.8f);
            class_243 f = rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.3));
            rt.level().method_14199(WHITE, f.field_1352, f.field_1351 + 1, f.field_1350, 10,
                    0.4, 0.5, 0.1, 0.01);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // A whiff is decided at t = 11: no absorbed hit means 14 ticks of recovery, and the
            // action ends that tick.
            if (t == 11 && !d.flag) rt.recover(14);
            // A hit keeps the action alive to t = 12 and it ends at t = 13; a whiff ends at t =
            // 11.
            return t <= 10 || (d.flag && t < 13);
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            ((State) rt.st()).shieldUntil = 0;
        }
    }

    /**
     * Floor travel inside a card: the user follows the card from start to a safe end point over
     * TRAVEL ticks, protected by invulnerability and a hurtbox that ends the ride when struck.
     */
    static final class IntoTheCards extends Move {
        IntoTheCards() {
            super("Into the Cards", 90);
            stamina = 10f;
            info = "You go into a card that skims up to 7 blocks the way you face along the floor (never over a drop) in 8 ticks, and you step out where it stops. Inside you can't be hit; a blow on the card throws you out early, stunned for 10 ticks";
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            class_3218 level = rt.level();
            class_243 dir = rt.flatLook();
            // The run is cut to the distance safeDistance allows along the flat look, at most 7,
            // and d.dir stores the whole displacement rather than a unit vector.
            double far = BatchDUtil.safeDistance(level, rt.p.method_19538(), dir, 7);
            d.point = rt.p.method_19538();
            d.dir = dir.method_1021(far);
            StandProjectileEntity card = BatchDUtil.prop(rt, "st_floor",
                    d.point.method_1031(0, 0.02, 0), dir, 1f);
            // Any hit on the card's hurtbox by a non-teammate sets the flag, and the next tick
            // throws the user out.
            BatchDUtil.Body box = BatchDUtil.hurtbox(rt, d.point, 0.5f, (by, tags) -> {
                if (!BatchDUtil.teammate(rt.p, by)) ActionData.of(rt).flag = true;
            });
            d.obj = new Object[]{card, box};
            State s = (State) rt.st();
            s.travelling = true;
            // The effect lasts TRAVEL + 6 = 14 ticks, longer than the ride, and out() takes it off
            // early.
            rt.p.method_6092(new class_1293(class_1294.field_5905, TRAVEL + 6, 0, false, false, false));
            // Invulnerability runs at least to now + 10 here, and each tick extends it to now + 2
            // while riding.
            Status.of(rt.p).iframeUntil = Math.max(Status.of(rt.p).iframeUntil, rt.now() + TRAVEL + 2);
            BatchDUtil.cue(rt.p, 903, 8.0, 0.0, 0.0, rt.p.method_5628());
            rt.sound(class_3417.field_17481, 1.2f, 1.3f);
            level.method_14199(MAGENTA, d.point.field_1352, d.point.field_1351 + 0.6, d.point.field_1350,
                    16, 0.3, 0.5, 0.3, 0.03);
            return true;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            State s = (State) rt.st();
            if (!s.travelling || !(d.obj instanceof Object[] parts)) return false;
            // Position is a fraction of the run: with a 7-block run at t = 4 the card sits 3.5
            // blocks out, and from t = 8 on the fraction stays at 1; the 0.6 lift lets the floor
            // lookup find ground just below.
            class_243 at = BatchDUtil.floor(rt.level(), d.point.method_1019(
                    d.dir.method_1021(Math.min(1, t / (double) TRAVEL))).method_1031(0, 0.6, 0));
            BatchDUtil.place((StandProjectileEntity) parts[0], at.method_1031(0, 0.02, 0), d.dir);
            BatchDUtil.place((BatchDUtil.Body) parts[1], at);
            rt.status().kitRoot = true;
            Status.of(rt.p).iframeUntil = Math.max(Status.of(rt.p).iframeUntil, rt.now() + 2);
            // The user is teleported only when more than 0.2 blocks from the card (a squared
            // distance above 0.04), avoiding a move on every tick.
            if (rt.p.method_19538().method_1025(at) > 0.04) BatchDUtil.teleport(rt.p, at);
            if (d.flag) {
                out(rt, d, true);
                return false;
            }
            if (t >= TRAVEL) {
                out(rt, d, false);
                return false;
            }
            return true;
        }

        /**
         * Ends the ride once; the travelling check lets tick, end, onVanillaAction and onRemove
         * all call it safely in any order.
         */
        static void out(StandRuntime rt, ActionData d, boolean thrown) {
            State s = (State) rt.st();
            if (!s.travelling) return;
            s.travelling = false;
            rt.status().kitRoot = false;
            rt.p.method_6016(class_1294.field_5905);
            BatchDUtil.cue(rt.p, 903, 0.0, 0.0, 0.0, rt.p.method_5628());
            class_243 at = rt.p.method_19538();
            if (d.obj instanceof Object[] parts) {
                BatchDUtil.discard((class_1297) parts[0]);
                BatchDUtil.discard((class_1297) parts[1]);
                // The step-out point is read from the card prop, which is where the particles and
                // sounds play.
                at = ((class_1297) parts[0]).method_19538();
            }
            d.obj = null;
            rt.level().method_14199(MAGENTA, at.field_1352, at.field_1351 + 0.8, at.field_1350,
                    16, 0.3, 0.6, 0.3, 0.04);
            rt.soundAt(at, class_3417.field_17482, 1f, 1.2f);
            if (thrown) {
                // A forced exit stuns the user for 10 ticks.
                Status.of(rt.p).stun(rt.now(), 10);
                rt.soundAt(at, class_3417.field_15115, 0.8f, 1.2f);
            }
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            out(rt, ActionData.of(rt), false);
        }
    }

    /**
     * Ultimate: a 12-tick telegraph with four orbiting cards, a range, sight and cost check at t =
     * 12, five cuts from t = 15 to 27, a final crush at t = 30, and the end at t = 34.
     */
    static final class FullDeck extends Move {
        FullDeck() {
            super("Full Deck", 800);
            stamina = 10f;
            resourceCost = ULT_COST;
            info = "60 Cards. 12-tick telegraph (cards circle the one you face within 6; EVERY LIMB over them): every limb goes into a card - rooted up to 2.5 s (shared seal budget; Resolve Burst gets them out) - five cards cut them for 1 dmg each, then the deck crushes them: 4 dmg, 14 stun. 9 max. Leave 7.5 blocks during the telegraph to escape. Nobody there: no Cards spent, 5 s cooldown";
        }

        @Override
        public boolean canStart(StandRuntime rt) {
            if (rt.resource < ULT_COST) {
                rt.deny("Needs " + (int) ULT_COST + " Cards");
                return false;
            }
            return true;
        }

        @Override
        public boolean start(StandRuntime rt) {
            ActionData d = ActionData.reset(rt);
            // Takes a target within 6 blocks; with none, the move ends at once with 12 recovery
            // and a 100-tick cooldown, and nothing is spent.
            d.target = BatchDUtil.findTarget(rt, 6, 40);
            rt.anim(7);
            rt.windup(12);
            if (d.target == null) {
                rt.recover(12);
                BatchDUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                rt.deny("Nobody close enough to deal in");
                return false;
            }
            List<StandProjectileEntity> cards = new ArrayList<>();
            // Four card props are spawned at the target's position and placed around it from the
            // first tick.
            for (int i = 0; i < 4; i++) {
                cards.add(BatchDUtil.prop(rt, "st_card", d.target.method_19538(), rt.flatLook(), 1.6f));
            }
            d.obj = cards;
            Tags.show(d.target, K_ALL, "EVERY LIMB", -42406, 14);
            rt.sound(class_3417.field_17481, 1.5f, 0.5f);
            return true;
        }

        static boolean reach(StandRuntime rt, class_1309 e, double r) {
            // Null-safe: a null or dead target is always out of reach.
            return e != null && e.method_5805() && e.method_5739(rt.p) <= r;
        }

        @Override
        public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            class_1309 e = d.target;
            class_3218 level = rt.level();
            if (e != null && e.method_5805() && d.obj instanceof List<?> list) {
                int i = 0;
                for (StandProjectileEntity c : (List<StandProjectileEntity>) list) {
                    // Cards sit a quarter turn apart at radius 1.2 and rotate 0.35 radians a tick;
                    // even cards float at 0.5 and odd ones at 1.3.
                    double angle = i * (Math.PI / 2) + t * 0.35;
                    BatchDUtil.place(c, e.method_19538().method_1031(
                            Math.cos(angle) * 1.2, 0.5 + (i % 2) * 0.8, Math.sin(angle) * 1.2), null);
                    i++;
                }
            }
            if (t < 12) return true;
            if (t == 12) {
                // The target escapes if it is beyond 7.5 blocks or out of sight at t = 12; a
                // failed spend also lands here, so the cost is paid only once the hit is certain.
                if (!reach(rt, e, 7.5)
                        || !Hitbox.los(level, rt.p.method_33571(), e.method_5829().method_1005(), rt.p)
                        || !rt.spendResource(ULT_COST)) {
                    if (e != null) Tags.clear(e, K_ALL);
                    rt.recover(12);
                    BatchDUtil.shortCooldown(rt, Slot.ULTIMATE, 100);
                    return false;
                }
                // The root draws up to 50 ticks from the target's shared seal budget; at 0 no root
                // is applied, but the cuts and crush still run.
                int dur = Status.of(e).sealTicks(rt.now(), 50);
                if (dur > 0) {
                    Status.of(e).root(rt.now(), dur);
                    BatchDUtil.cue(e, 902, dur, 3.0, 0.0, rt.p.method_5628());
                }
                // The label lasts at least 20 ticks, even when the seal budget was empty.
                Tags.show(e, K_ALL, "EVERY LIMB IN A CARD", -42406, Math.max(20, dur));
                rt.anim(5);
                rt.barraging = true;
            }
            // Cuts fall on t = 15, 18, 21, 24 and 27, five hits, each only while the target is
            // alive within 8 blocks.
            if (t >= 15 && t <= 27 && t % 3 == 0) {
                if (reach(rt, e, 8)) {
                    Hit h = Hit.of(rt.p, e, 1f).stun(6)
                            .flags(2112);
                    h.origin = e.method_19538();
                    Combat.hit(h);
                    level.method_14199(WHITE, e.method_23317(), e.method_23318() + 1, e.method_23321(),
                            6, 0.4, 0.5, 0.4, 0.05);
                }
                // Pitch alternates with t % 6: t = 15 gives 1.5 and t = 18 gives 1.2.
                rt.sound(class_3417.field_17481, 1f, 1.2f + (t % 6) * 0.1f);
            }
            // The crush ends the barrage, removes the orbiting cards and clears the label, leaving
            // end little to do on a normal finish.
            if (t == 30) {
                rt.barraging = false;
                if (reach(rt, e, 8)) {
                    Hit h = Hit.of(rt.p, e, 4f).stun(14)
                            .flags(2112);
                    h.origin = e.method_19538();
                    Combat.hit(h);
                    level.method_14199(MAGENTA, e.method_23317(), e.method_23318() + 1,
                            e.method_23321(), 30, 0.4, 0.6, 0.4, 0.15);
                }
                rt.soundAt(e != null ? e.method_19538() : rt.p.method_19538(), class_3417.field_17482, 1.6f, 0.4f);
                clearCards(d);
                if (e != null) Tags.clear(e, K_ALL);
            }
            return t < 34;
        }

        /**
         * Discards every orbiting card and nulls d.obj, so a second call does nothing.
         */
        static void clearCards(ActionData d) {
            if (d.obj instanceof List<?> list) {
                for (StandProjectileEntity c : (List<StandProjectileEntity>) list) BatchDUtil.discard(c);
            }
            d.obj = null;
        }

        @Override
        public void end(StandRuntime rt, boolean interrupted) {
            rt.barraging = false;
            ActionData d = ActionData.of(rt);
            clearCards(d);
            if (d.target != null && interrupted) Tags.clear(d.target, K_ALL);
        }
    }
}
