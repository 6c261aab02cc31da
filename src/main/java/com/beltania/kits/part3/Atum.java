/*
 * Implements a soul-reading stand kit: the three Ask moves freeze a yes/no prediction about the
 * nearest target into a Question stored in the per-runtime State. The kit tick then watches that
 * target through a grace period and a window, resolving with caughtLie or keptWord. onIncoming
 * resolves attack-based questions and runs the Already Read counter. Soul comes from landed hits
 * and resolutions and pays for Already Read and Soul Seal, whose ritual reads State.sealing and
 * the sealBroken flag that onIncoming sets. The NPC playbook reads the same State to choose
 * questions and spacing.
 */
package com.beltania.kits.part3;

import com.beltania.combat.Combat;
import com.beltania.combat.Hit;
import com.beltania.combat.Status;
import com.beltania.moves.ActionData;
import com.beltania.moves.ChainJab;
import com.beltania.moves.Hitbox;
import com.beltania.moves.Strike;
import com.beltania.net.Net;
import com.beltania.net.Tags;
import com.beltania.npc.Ctx;
import com.beltania.npc.Opt;
import com.beltania.npc.Playbook;
import com.beltania.stand.Move;
import com.beltania.stand.RigFamily;
import com.beltania.stand.Slot;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;
import com.beltania.stand.StandRuntime;

import java.util.List;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3417;

import org.joml.Vector3f;

/** Soul reader / mind games. Ask a target's soul what they'll do next (attack, run or
 *  guard), punish them for doing the opposite, or gain Soul when they keep their word.
 *  The Soul meter pays for Already Read and Soul Seal. */
public class Atum extends StandKit {

    /**
     * Shared particle effect built from a color vector and a scale; the read, grip, seal and
     * answer visuals all reuse it.
     */
    static final class_2390 AURA = new class_2390(new Vector3f(0.98f, 0.82f, 0.45f), 1.2f);

    /** Soul trail from the sealed target to the caster, then a mark above their head for the seal's length (capped at 120 ticks). */
    static void sealFx(StandRuntime rt, class_1309 tg, int ticks) {
        // The trail starts at 70% of the target's height and ends 1.2 above the caster's feet.
        class_243 from = tg.method_19538().method_1031(0, tg.method_17682() * 0.7, 0);
        class_243 to = rt.p.method_19538().method_1031(0, 1.2, 0);
        // The loop runs 13 times with fraction i/12, so both endpoints get a particle.
        for (int i = 0; i <= 12; i++) {
            class_243 p = from.method_35590(to, i / 12.0);
            rt.level().method_14199(AURA, p.field_1352, p.field_1351, p.field_1350, 1, 0.03, 0.03, 0.03, 0.0);
        }
        // Marks are scheduled every 5 ticks starting at 5 while d stays below min(ticks, 120). For
        // example, ticks = 100 gives d = 5..95, which is 19 marks, and ticks = 30 gives 5 marks.
        for (int d = 5; d < Math.min(ticks, 120); d += 5) {
            rt.schedule(d, () -> {
                // Each delayed mark checks again that the target is alive and still in the
                // caster's level, because the target may have died or moved by the time it runs.
                if (tg.method_5805() && tg.method_37908() == rt.level()) {
                    rt.level().method_14199(class_2398.field_22246, tg.method_23317(),
                            tg.method_23318() + tg.method_17682() + 0.25, tg.method_23321(), 1, 0.12, 0.05, 0.12, 0.005);
                }
            });
        }
    }

    static final class_2390 LIE = new class_2390(new Vector3f(0.90f, 0.15f, 0.20f), 1.4f);

    /**
     * Question kinds as plain ints; in the text helpers and switches, any value other than ATTACK
     * or RUN is treated as guard.
     */
    static final int ATTACK = 1, RUN = 2, GUARD = 3;
    /**
     * Both values are in ticks. A question ends GRACE + WINDOW = 66 ticks after it is asked, and
     * nothing the target does in the first 6 ticks counts.
     */
    static final int WINDOW = 60, GRACE = 6;
    /**
     * Keys under which labels are shown on and cleared from a target; clearing K_SOUL does not
     * touch a K_RESULT label.
     */
    static final String K_SOUL = "atum_soul", K_RESULT = "atum_result", K_SEAL = "atum_seal", K_SEALED = "atum_sealed";

    /**
     * One asked question, with its answer fixed when asked; end is start + 66.
     */
    static final class Question {
        final int kind;
        final boolean yes;            // true = "yes, they WILL do it" (don't do it and pay)
        final class_1309 target;
        final int start, end;
        final double startDist;
        /**
         * attacked is set by onIncoming and guarded by tick; both latch and never reset. resolved
         * stops every later check in tick and onIncoming.
         */
        boolean attacked, guarded, resolved;
        Question(int kind, boolean yes, class_1309 target, int start, double dist) {
            this.kind = kind;
            this.yes = yes;
            this.target = target;
            this.start = start;
            this.end = start + GRACE + WINDOW;
            this.startDist = dist;
        }
    }

    /**
     * Per-runtime state created by newState and read back by casting rt.st(); NPC helpers read the
     * same object through Ctx.
     */
    static final class State {
        Question q;                        // active/last question
        /**
         * Set by Ask.start to the question's end tick; tick refreshes the cooldown read only while
         * now is below it.
         */
        int readUntil;                     // read the target's cooldowns until here
        int lieMarkUntil;                  // they lied recently: punish them for...
        class_1309 lieMarked;              // ...hesitating: easy Soul Grip
        class_1309 sealing;                // Soul Seal ritual target
        boolean sealBroken;
    }

    /**
     * Sets display data and binds moves to slots; the three Ask instances share one class and
     * differ only by kind.
     */
    public Atum() {
        super("atum", "Atum");
        rig = RigFamily.HUMANOID;
        palette = new int[]{0xC4C8D2, 0xE8B4C8, 0xE0407A, 0xFF4A4A};
        resourceName = "Soul";
        resourceColor = 0xFFFFD27A;
        resourceHow = "Soul fills from reading people and +3 per landed hit: a caught lie +30, an answer they kept +10/+15, a soul grip on someone caught off guard +20. Spend 15 on Already Read, 60+ on Soul Seal.";
        role = "Soul reader / mind games";
        canonStats = "DCDBDD";
        user = "Telence T. D'Arby";
        part = 3;
        plan = "Ask their soul what they'll do next - attack, run or guard - then punish them the moment they do the opposite, and seal whoever stops fighting back.";
        set(Slot.JAB, new ChainJab("Atum Jab", 3, 4,
                Strike.of(1.45f).reach(3.0).stun(5).push(0.3),
                Strike.of(1.45f).reach(3.0).stun(5).push(0.3),
                Strike.of(2.0f).reach(3.0).stun(9).push(0.9))
                .info("3 punches (1.45, 1.45, 2.0)"));
        set(Slot.HEAVY, new SoulGrip());
        set(Slot.SIGNATURE, new Ask(ATTACK));
        set(Slot.SPECIAL_1, new Ask(RUN));
        set(Slot.SPECIAL_2, new Ask(GUARD));
        set(Slot.DEFENSIVE, new AlreadyRead());
        set(Slot.MOBILITY, new SteamJet());
        set(Slot.ULTIMATE, new SoulSeal());
    }

    @Override public Object newState() {
        return new State();
    }

    /**
     * Starting at 30 Soul makes Already Read (15) usable at once, while Soul Seal (60) must be
     * earned.
     */
    @Override public float startResource() {
        return 30f;
    }

    /**
     * Returns 1 only while a question is open, that is, asked and not yet resolved.
     */
    @Override public int hudFlags(StandRuntime rt) {
        State s = (State) rt.st();
        return s.q != null && !s.q.resolved ? 1 : 0;
    }

    static String question(int kind) {
        return kind == ATTACK ? "Will you attack me?" : kind == RUN ? "Will you run?" : "Will you guard?";
    }

    static String answer(int kind, boolean yes) {
        return (yes ? "WILL " : "WON'T ") + (kind == ATTACK ? "ATTACK" : kind == RUN ? "RUN" : "GUARD");
    }

    /** Show the soul's answer above the target, with the seconds left. */
    static void showSoul(StandRuntime rt, Question q) {
        // Seconds left, rounded up, with a floor of 0 after the end. For example, 45 ticks left
        // gives (45+19)/20 = 3 and 40 ticks gives 2.
        int sec = Math.max(0, (q.end - rt.now() + 19) / 20);
        // The label lasts 15 ticks, and tick calls this every 10 ticks, so the label never lapses
        // while the question is open.
        Tags.show(q.target, K_SOUL, "SOUL SAYS: " + answer(q.kind, q.yes) + " " + sec + "s",
                q.yes ? 0xFF7CFF7C : 0xFFFF5A5A, 15);
    }

    static boolean guarding(class_1309 e) {
        StandRuntime ort = BatchFUtil.runtime(e);
        // && binds tighter than ||, so this is (stand runtime present and guarding) or the
        // entity's own check.
        return ort != null && ort.guarding || e.method_6039();
    }

    /** The soul's answer, judged from the target's recent actions, closing speed,
     *  distance and guarding. */
    static boolean soulAnswer(StandRuntime rt, int kind, class_1309 t) {
        // The answer is computed, not random: it comes from the target's present state when the
        // question is asked.
        StandRuntime ort = BatchFUtil.runtime(t);
        int now = rt.now();
        class_243 toMe = rt.p.method_19538().method_1020(t.method_19538());
        // Y is zeroed so distance and closing speed are horizontal only.
        toMe = new class_243(toMe.field_1352, 0, toMe.field_1350);
        double dist = toMe.method_1033();
        class_243 mv = BatchFUtil.motion(t);
        // Closing speed is the motion projected on the unit vector toward the caster. Moving 0.2
        // per tick straight at the caster gives 0.2, and straight away gives -0.2. Near-zero
        // distance yields 0 to avoid dividing by zero.
        double closing = dist < 0.001 ? 0 : mv.method_1026(toMe.method_1021(1 / dist));
        return switch (kind) {
            case ATTACK -> {
                // Stand users count as aggressive if they dealt a hit in the last 40 ticks or have
                // any action running. Others count if method_6052 is non-null and field_6012 minus
                // method_6083 is under 40.
                boolean aggressive = ort != null
                        ? now - ort.lastHitDealt < 40 || ort.action != null
                        : t.method_6052() != null && t.field_6012 - t.method_6083() < 40;
                // Any target within 4 blocks reads YES, so asking a close target about attacking
                // almost always predicts an attack.
                yield aggressive || closing > 0.05 || dist < 4;
            }
            case RUN -> closing < -0.05 || dist > 10;    // retreating or far away
            // YES if guarding now, or if a stand user's guard ended within the last 30 ticks.
            default -> guarding(t) || ort != null && now - ort.lastGuardEnd < 30;
        };
    }

    /** Particles on the target showing the answer: a ring for YES, a rising column for NO. */
    static void showAnswer(StandRuntime rt, class_1309 t, boolean yes) {
        double x = t.method_23317(), y = t.method_23318(), z = t.method_23321();
        if (yes) {
            // a ring around the target
            for (int i = 0; i < 16; i++) {
                // 16 steps of pi/8 cover the full circle at radius 0.9.
                double a = i * Math.PI / 8;
                rt.level().method_14199(AURA, x + Math.cos(a) * 0.9, y + t.method_17682() + 0.2, z + Math.sin(a) * 0.9, 2, 0.05, 0.3, 0.05, 0.02);
            }
            rt.level().method_14199(class_2398.field_22246, x, y + t.method_17682() + 0.4, z, 12, 0.6, 0.2, 0.6, 0.03);
        } else {
            // a column rising above the target
            for (int i = 0; i < 12; i++) {
                // 12 particles spaced 0.18 apart make a column about 2 blocks tall.
                rt.level().method_14199(AURA, x, y + t.method_17682() + 0.2 + i * 0.18, z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /** Resolve: a caught lie. +30 Soul, and the target stays lie-marked for 60 ticks. */
    static void caughtLie(StandRuntime rt, Question q, String how, String tag) {
        // Marking the question resolved first makes the tick and onIncoming checks skip it from
        // here on, so one question is never paid twice.
        q.resolved = true;
        State s = (State) rt.st();
        class_1309 t = q.target;
        // The lie mark is read by SoulGrip and npcOffGuard. A new lie overwrites an older mark,
        // whichever target it was on.
        s.lieMarked = t;
        s.lieMarkUntil = rt.now() + 60;
        rt.addResource(30);
        rt.deny("A lie! " + how);
        Tags.clear(t, K_SOUL);
        Tags.show(t, K_RESULT, "LIE! " + tag, 0xFFFF5A5A, 60);
        rt.soundAt(t.method_19538(), class_3417.field_15008, 1.0f, 0.6f);
        rt.soundAt(t.method_19538(), class_3417.field_23060.comp_349(), 1.5f, 0.8f);
        rt.level().method_14199(LIE, t.method_23317(), t.method_23318() + 1.0, t.method_23321(),
                25, 0.4, 0.6, 0.4, 0.05);
    }

    /** Resolve: they kept their word. */
    static void keptWord(StandRuntime rt, Question q, float soul) {
        // Like caughtLie, this resolves the question; the amount differs by caller, with 10 at the
        // window's end and 15 for an attack that was predicted.
        q.resolved = true;
        rt.addResource(soul);
        rt.sound(class_3417.field_14627, 0.6f, 1.4f);
        Tags.clear(q.target, K_SOUL);
        Tags.show(q.target, K_RESULT, "TRUTH +" + Math.round(soul) + " SOUL", 0xFFFFC94A, 30);
        rt.soundAt(q.target.method_19538(), class_3417.field_26980, 1.0f, 1.8f);
    }

    /** A punish hit, credited to the slot of the move that asked the question. */
    static Hit punish(StandRuntime rt, class_1309 t, float dmg, int stun) {
        State s = (State) rt.st();
        Hit h = Hit.of(rt.p, t, dmg).stun(stun).flags(144);
        // The credited slot follows the current question's kind (ATTACK to SIGNATURE, RUN to
        // SPECIAL_1, otherwise SPECIAL_2), matching the constructor's bindings. With no question,
        // no slot is set.
        if (s.q != null) {
            h.slot(s.q.kind == ATTACK ? Slot.SIGNATURE : s.q.kind == RUN ? Slot.SPECIAL_1 : Slot.SPECIAL_2);
        }
        // The hit's origin is placed at the target itself rather than at the caster.
        h.origin = t.method_19538();
        Combat.hit(h);
        return h;
    }

    @Override
    public void onDealtHit(StandRuntime rt, Hit hit) {
        // +3 Soul per hit unless it was blocked or carries flag bit 4096.
        if (!hit.blocked && !hit.has(4096)) {
            rt.addResource(3);
        }
    }

    @Override
    public void tick(StandRuntime rt) {
        State s = (State) rt.st();
        int now = rt.now();
        Question q = s.q;
        if (q != null) {
            class_1309 t = q.target;
            // A target that is missing, removed, dead or in another level ends the question with
            // no Soul and no punishment, clearing its label first.
            if (t == null || t.method_31481() || !t.method_5805() || t.method_37908() != rt.p.method_37908()) {
                if (t != null) {
                    Tags.clear(t, K_SOUL);
                }
                s.q = null;
            } else {
                if (!q.resolved) {
                    // keep showing the soul's answer, and the target's cooldowns
                    // while the read lasts
                    if (now % 10 == 0) {
                        showSoul(rt, q);
                    }
                    // The read follows the K_SOUL label refresh rate of 10 ticks and stops once
                    // readUntil passes, even if the question is still open.
                    if (now < s.readUntil && now % 10 == 0) {
                        BatchFUtil.intel(rt, t, s.readUntil - now);
                        Net.reveal(rt.p, List.of(t), 12);
                    }
                    if (now % 8 == 0) {
                        // an aura above them: wide for YES, a thin column for NO
                        if (q.yes) {
                            rt.level().method_14199(AURA, t.method_23317(), t.method_23318() + t.method_17682() + 0.3,
                                    t.method_23321(), 3, 0.5, 0.15, 0.5, 0.01);
                        } else {
                            rt.level().method_14199(AURA, t.method_23317(), t.method_23318() + t.method_17682() + 0.3,
                                    t.method_23321(), 3, 0.03, 0.5, 0.03, 0.0);
                        }
                    }

                    // Reactions count only after the grace period, so a target already moving or
                    // guarding when asked is not caught at once.
                    boolean live = now >= q.start + GRACE;
                    double dist = t.method_5739(rt.p);
                    // guarded latches: one live tick of guarding is enough for the rest of the
                    // window.
                    if (live && guarding(t)) {
                        q.guarded = true;
                    }

                    switch (q.kind) {
                        case RUN -> {
                            // A RUN/YES question is caught on any live tick within 3 blocks. The
                            // push direction is target minus caster, so the target is shoved away.
                            if (live && q.yes && dist < 3.0) {
                                caughtLie(rt, q, "You came closer.", "CAME CLOSER");
                                punish(rt, t, 2.0f, 14);
                                Combat.push(t, t.method_19538().method_1020(rt.p.method_19538()), 2.0, 0.2);
                            } else if (live && !q.yes && (dist > q.startDist + 4.0 || dist > 14.0) && dist <= 24.0) {
                                // the soul said they won't run, and they opened the distance
                                caughtLie(rt, q, "You ran.", "YOU RAN");
                                // The distance rule fires past startDist + 4 or past 14, whichever
                                // comes first: a start at 5 fires past 9, and a start at 12 fires
                                // past 14. Beyond 24 nothing fires, so a target who runs far
                                // enough slips the check.
                                punish(rt, t, 1.0f, 6);
                                // This push runs caster minus target, pulling the runner back
                                // toward the caster.
                                Combat.push(t, rt.p.method_19538().method_1020(t.method_19538()), 4.0, 0.25);
                                Status.of(t).root(now, 20);
                            }
                        }
                        case GUARD -> {
                            // Only GUARD/NO is judged per tick; GUARD/YES is judged at the
                            // window's end or by onIncoming.
                            if (live && !q.yes && q.guarded) {
                                // the soul said they wouldn't guard, and they did:
                                // punished through the guard
                                caughtLie(rt, q, "You guarded.", "YOU GUARDED");
                                punish(rt, t, 1.5f, 0);
                                Combat.stagger(t, 10);
                            }
                        }
                        // ATTACK questions are judged in onIncoming or at the window's end, never
                        // here.
                        default -> {
                        }
                    }

                    if (!q.resolved && now >= q.end) {
                        // did says whether the target did the asked thing: ATTACK uses the
                        // attacked latch and GUARD uses the guarded latch. RUN needs no check
                        // because its lies were already caught per tick.
                        boolean did = switch (q.kind) {
                            case ATTACK -> q.attacked;
                            case RUN -> true;               // not caught above: kept
                            default -> q.guarded;
                        };
                        // A RUN question reaching its end unresolved always pays 10 Soul, whatever
                        // the answer was.
                        if (q.kind == RUN) {
                            keptWord(rt, q, 10);
                        } else if (did == q.yes) {
                            // A match pays 10. For example, GUARD/YES with guarded set, or
                            // GUARD/NO without it, is kept.
                            keptWord(rt, q, 10);
                        } else if (dist <= 24.0) {
                            // what they did doesn't match the soul's answer
                            if (q.kind == ATTACK) {
                                // Reached when the attacked latch disagrees with the answer, such
                                // as ATTACK/YES with no qualifying hit during the window.
                                caughtLie(rt, q, "You never attacked.", "NO ATTACK");
                                punish(rt, t, 1.5f, 8);
                                Status.of(t).root(now, 25);
                            } else {
                                caughtLie(rt, q, "You never guarded.", "NO GUARD");
                                // Stand users lose 30 stamina; other targets instead receive a
                                // 40-tick effect at amplifier 1.
                                StandRuntime ort = BatchFUtil.runtime(t);
                                if (ort != null) {
                                    ort.drainStamina(30);
                                } else {
                                    t.method_6092(new class_1293(class_1294.field_5909, 40, 1));
                                }
                                punish(rt, t, 1.0f, 10);
                            }
                        } else
                            // too far away: the question just ends
                        {
                            // Beyond 24 blocks, a mismatch ends the question with neither Soul nor
                            // punishment.
                            q.resolved = true;
                            Tags.clear(t, K_SOUL);
                        }
                    }
                } else if (now > q.end + 20) {
                    // A resolved question is kept until 20 ticks past its end, then dropped.
                    s.q = null;
                }
            }
        }
        // The lie mark expires on its own timer, independent of any question.
        if (s.lieMarked != null && now >= s.lieMarkUntil) {
            s.lieMarked = null;
        }
    }

    @Override
    public void onRemove(StandRuntime rt) {
        // Clears every label this kit placed and drops all held targets, so nothing stays shown
        // once the kit is removed.
        State s = (State) rt.st();
        if (s.q != null && s.q.target != null) {
            Tags.clear(s.q.target, K_SOUL);
            Tags.clear(s.q.target, K_RESULT);
        }
        if (s.lieMarked != null) {
            Tags.clear(s.lieMarked, K_RESULT);
        }
        if (s.sealing != null) {
            Tags.clear(s.sealing, K_SEAL);
        }
        s.q = null;
        s.lieMarked = null;
        s.sealing = null;
    }

    // ---- defensive: Already Read ----

    @Override
    public boolean onIncoming(StandRuntime rt, Hit hit) {
        State s = (State) rt.st();
        int now = rt.now();
        class_1309 attacker = hit.attacker;

        // the seal target hitting us refuses the seal
        if (s.sealing != null && attacker == s.sealing) {
            s.sealBroken = true;
        }

        // ActionData exists only while Already Read is the running action; its flag makes only the
        // first qualifying hit get read.
        ActionData ad = rt.action instanceof AlreadyRead ? ActionData.of(rt) : null;
        // The read applies only within 10 ticks of the action's start, and never to hits flagged
        // 32 or 64.
        if (ad != null && !ad.flag && now - rt.actionStart <= 10
                && !hit.has(32) && !hit.has(64)) {
            // READ IT
            ad.flag = true;
            // For example, a 4-damage hit with 12 stun becomes 2 damage with 4 stun.
            hit.damage *= 0.5f;
            // a read hit keeps little stun
            hit.stun = Math.min(hit.stun, 4);
            rt.sound(class_3417.field_14879, 0.7f, 1.6f);
            rt.particles(AURA, rt.p.method_19538().method_1019(rt.flatLook().method_1021(1.2)).method_1031(0, 1.0, 0), 15, 0.3, 0.05);
            if (attacker != null) {
                StandRuntime art = BatchFUtil.runtime(attacker);
                // A direct melee hit from the attacker's own current move (not guard or
                // defensive) gets that move sealed.
                boolean known = art != null && art.action != null && art.actionSlot != null
                        && hit.has(1) && hit.via == attacker
                        && art.actionSlot != Slot.GUARD && art.actionSlot != Slot.DEFENSIVE;
                if (known) {
                    Slot used = art.actionSlot;
                    String move = art.action.name.toUpperCase();
                    // The move name is cut to 18 characters and trimmed so the label stays short.
                    if (move.length() > 18) {
                        move = move.substring(0, 18).trim();
                    }
                    // The attacker's used slot is sealed for 120 ticks. A positive return is used
                    // as the label's lifetime, and zero falls back to the ALREADY READ label.
                    int sealed = BatchFUtil.sealSlots(art, 120, used);
                    if (sealed > 0) {
                        Tags.show(attacker, K_SEALED, move + " SEALED", 0xFFC79CFF, sealed);
                    } else {
                        Tags.show(attacker, K_RESULT, "ALREADY READ", 0xFFC79CFF, 30);
                    }
                } else {
                    Tags.show(attacker, K_RESULT, "ALREADY READ", 0xFFC79CFF, 30);
                }
                // show the attacker's cooldowns, then stun them next tick
                if (art != null) {
                    BatchFUtil.intel(rt, attacker, 60);
                }
                class_1309 who = attacker;
                // The stun lands one tick later, through the scheduler, and only if the attacker
                // is still alive by then.
                rt.schedule(1, () -> {
                    if (who.method_5805()) {
                        Status.of(who).stun(rt.now(), 8);
                    }
                });
                // The +10 Soul is paid only when the read hit has an attacker.
                rt.addResource(10);
            }
            return false;
        }

        // the question's target hit us
        Question q = s.q;
        // Only hits from the asked target after the grace period count; a hit from anyone else
        // leaves the question untouched.
        if (q != null && !q.resolved && attacker != null && attacker == q.target
                && now >= q.start + GRACE) {
            // attacked latches for every kind, but only ATTACK reads it at the window's end.
            q.attacked = true;
            // A hit flagged 64 sets the latch but resolves nothing here.
            if (q.kind == ATTACK && !hit.has(64)) {
                if (q.yes) {
                    // the soul said they would: they kept their word
                    keptWord(rt, q, 15);
                    rt.deny("I knew you would.");
                    rt.particles(AURA, rt.p.method_19538()
                            .method_1019(rt.flatLook().method_1021(1.2)).method_1031(0, 1.0, 0), 12, 0.3, 0.05);
                    rt.sound(class_3417.field_14879, 0.6f, 1.8f);
                    return !hit.has(32);
                }
                // the soul said they wouldn't, and they swung anyway
                caughtLie(rt, q, "You attacked.", "YOU ATTACKED");
                // The punish hit is delayed one tick and dropped if the attacker has died by then.
                rt.schedule(1, () -> {
                    if (attacker.method_5805()) {
                        punish(rt, attacker, 2.0f, 16);
                    }
                });
                return !hit.has(32);
            }
            // GUARD/YES is broken at once by attacking. GUARD/NO falls through, since attacking
            // does not contradict it.
            if (q.kind == GUARD && q.yes) {
                // the soul said they'd guard, and they attacked instead
                caughtLie(rt, q, "You attacked instead of guarding.", "YOU ATTACKED");
                rt.schedule(1, () -> {
                    if (attacker.method_5805()) {
                        punish(rt, attacker, 1.5f, 14);
                    }
                });
                return false;
            }
        }
        return false;
    }

    // ---- Moves ----

    /** Ask a question. */
    static final class Ask extends Move {
        final int kind;

        Ask(int kind) {
            super(kind == ATTACK ? "Will You Attack?" : kind == RUN ? "Will You Run?" : "Will You Guard?", 150);
            this.kind = kind;
            stamina = 6;
            info = switch (kind) {
                case ATTACK ->
                        "Read a target within 16: soul says YES/NO, you see their cooldowns 3 s. 3 s window: YES and they attack: hit negated, +15 Soul; NO but they attack: hit negated, 2 dmg + 16 stun. YES but no attack: 1.5 dmg, 8 stun + 25 root";
                case RUN ->
                        "Read a target within 16 (cooldowns 3 s). YES (will run) but come within 3 blocks: 2 dmg, 14 stun, shoved off. NO (won't run) but get 4+ blocks further (or 14 away): 1 dmg, 6 stun, yanked 4 back, 20 root";
                default ->
                        "Read a target within 16 (cooldowns 3 s). NO (won't guard) but guard: 1.5 dmg through guard + 10-tick stagger. YES but never guard: 1 dmg, 10 stun, -30 stamina; attacking instead: 1.5 dmg + 14 stun";
            };
        }

        @Override public boolean start(StandRuntime rt) {
            // The range of 16 matches the info text; the second argument is passed through as
            // given.
            class_1309 t = BatchFUtil.findTarget(rt, 16, 35);
            if (t == null) {
                rt.deny("No soul to read");
                // A failed read still sets a 20-tick cooldown on the slot and 8 ticks of recovery.
                rt.setCooldown(rt.actionSlot, 20);
                rt.recover(8);
                return false;
            }
            State s = (State) rt.st();
            // A new question replaces the old one. Only an unresolved old question still has a
            // K_SOUL label, because resolving already cleared it.
            if (s.q != null && s.q.target != null && !s.q.resolved) {
                Tags.clear(s.q.target, K_SOUL);
            }
            // The answer is fixed now and never recomputed during the window.
            boolean yes = soulAnswer(rt, kind, t);
            s.q = new Question(kind, yes, t, rt.now(), t.method_5739(rt.p));
            showSoul(rt, s.q);
            // cooldowns stay readable for the whole question
            s.readUntil = rt.now() + GRACE + WINDOW;
            // show the answer on the target
            showAnswer(rt, t, yes);
            BatchFUtil.intel(rt, t, GRACE + WINDOW);
            Net.reveal(rt.p, List.of(t), GRACE + WINDOW);
            rt.deny(question(kind) + " - their soul: " + (yes ? "YES" : "NO"));
            rt.anim(11);
            rt.sound(class_3417.field_26980, 1.2f, yes ? 1.5f : 0.7f);
            rt.soundAt(t.method_19538(), class_3417.field_26980, 1.2f, yes ? 1.5f : 0.7f);
            // The move ends immediately; from here the question is driven by the kit's tick and
            // onIncoming.
            return false;
        }
    }

    static final class SoulGrip extends Move {
        SoulGrip() {
            super("Soul Grip", 90);
            stamina = 10;
            info = "7-tick windup, 3.5 blocks: 3 dmg + 10 stun, +8 Soul. Off guard (winding up, recovering, stunned or just caught lying): 4.5 dmg + 20 stun, +20 Soul";
        }

        @Override public boolean start(StandRuntime rt) {
            rt.anim(3);
            // Windup of 7 ticks; tick strikes on the same tick, t == 7.
            rt.windup(7);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            if (t == 7) {
                rt.anim(9);
                // The hit is the first entity along the look ray, up to 3.5 blocks out with a 0.6
                // width.
                class_1309 e = Hitbox.first(rt.level(), rt.p, rt.origin(), rt.look(), 3.5, 0.6);
                if (e == null) {
                    // A whiff adds 12 ticks of recovery; the move still runs until t reaches 14.
                    rt.recover(12);
                    return t < 14;
                }
                State s = (State) rt.st();
                StandRuntime ort = BatchFUtil.runtime(e);
                int now = rt.now();
                // Off guard means one of: a stand user in a punishable state, any stunned target,
                // or this kit's current lie-marked target before its mark expires.
                boolean offGuard = ort != null && ort.punishable()
                        || Status.of(e).stunned(now)
                        || (s.lieMarked == e && now < s.lieMarkUntil);     // just caught lying
                Hit h = Hit.of(rt.p, e, offGuard ? 4.5f : 3.0f).stun(offGuard ? 20 : 10).push(0.6).flags(1);
                // Soul is paid only if the hit lands unblocked: 20 when off guard, 8 otherwise.
                if (Combat.hit(h) && !h.blocked) {
                    rt.addResource(offGuard ? 20 : 8);
                    rt.level().method_14199(Atum.AURA, e.method_23317(), e.method_23318() + 1.2, e.method_23321(),
                            offGuard ? 25 : 10, 0.3, 0.4, 0.3, 0.05);
                    if (offGuard) {
                        rt.soundAt(e.method_19538(), class_3417.field_23060.comp_349(), 1.5f, 1.0f);
                        rt.deny("Caught your soul off guard!");
                    }
                }
            }
            return t < 14;
        }
    }

    static final class AlreadyRead extends Move {
        AlreadyRead() {
            super("Already Read", 120);
            resourceCost = 15;
            info = "15 Soul: 10-tick read. The next hit (not binds/ultimates) deals half damage with little stun; its attacker is stunned 8 and, if it was a direct melee move, that move is sealed up to 6 s. Whiff = 14 ticks recovery";
        }

        @Override public boolean canStart(StandRuntime rt) {
            // canStart checks the Soul and start spends it, so a denied start costs nothing.
            if (rt.resource < 15) {
                rt.deny("Needs 15 Soul");
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            rt.spendResource(15);
            // The read flag is reset at the start of each use; without this, a flag left set by
            // the previous use would block onIncoming from reading any hit.
            ActionData.reset(rt);
            rt.anim(6);
            rt.sound(class_3417.field_43154, 1.0f, 1.6f);
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            ActionData d = ActionData.of(rt);
            // With no read by tick 11, the whiff adds 14 ticks of recovery.
            if (t == 11 && !d.flag) {
                rt.recover(14);
            }
            // The move runs through tick 10. After a read it continues while t is below 14.
            return t <= 10 || (d.flag && t < 14);
        }
    }

    static final class SteamJet extends Move {
        SteamJet() {
            super("Steam Jet", 70);
            stamina = 10;
            info = "Jet 6 blocks back (or in your move direction) leaving steam: enemies within 2.5 of the start are blinded 1 s";
        }

        @Override public boolean start(StandRuntime rt) {
            class_243 mv = new class_243(rt.moveVec.field_1352, 0, rt.moveVec.field_1350);
            // The jet follows horizontal move input when its squared length exceeds 1e-3,
            // otherwise it goes straight back from the look direction.
            class_243 dir = mv.method_1027() > 1e-3 ? mv.method_1029() : rt.flatLook().method_1021(-1);
            class_243 at = rt.p.method_19538();
            // Launch speed is 1.2 horizontal with a 0.25 upward lift.
            rt.velocity(new class_243(dir.field_1352 * 1.2, 0.25, dir.field_1350 * 1.2));
            rt.level().method_14199(class_2398.field_11204, at.field_1352, at.field_1351 + 0.6, at.field_1350,
                    25, 0.8, 0.5, 0.8, 0.02);
            rt.soundAt(at, class_3417.field_15102, 1.0f, 0.6f);
            // at was taken before the launch, so the blinding sphere is centered 1 block above the
            // starting point.
            for (class_1309 e : Hitbox.sphere(rt.level(), rt.p, at.method_1031(0, 1.0, 0), 2.5)) {
                e.method_6092(new class_1293(class_1294.field_5919, 20, 0));             // BLINDNESS
            }
            return false;
        }
    }

    // ---- Ultimate: Soul Seal ----

    static final class SoulSeal extends Move {
        SoulSeal() {
            super("Soul Seal", 800);
            resourceCost = 60;
            info = "60+ Soul: 24-tick ritual on a target within 10 (you stand still). They refuse by hitting you, breaking line of sight or getting 12 blocks away. Sealed: 4 + up to 6 (by missing HP) dmg, 30 stun, stand sealed 5 s; spends all Soul. Refused: -30 Soul, 10 stun";
        }

        @Override public boolean canStart(StandRuntime rt) {
            if (rt.resource < 60) {
                rt.deny("Needs 60 Soul");
                return false;
            }
            return true;
        }

        @Override public boolean start(StandRuntime rt) {
            State s = (State) rt.st();
            // The target must be within 10 blocks. sealing and sealBroken are reset even when no
            // target is found, so a stale refusal cannot carry over.
            class_1309 t = BatchFUtil.findTarget(rt, 10, 30);
            s.sealing = t;
            s.sealBroken = false;
            if (t == null) {
                rt.deny("No soul to seal");
                rt.recover(15);
                // A failed cast sets a 100-tick cooldown on the ultimate and adds 15 ticks of
                // recovery.
                rt.setCooldown(Slot.ULTIMATE, 100);
                return false;
            }
            rt.anim(7);
            rt.windup(24);
            rt.sound(class_3417.field_14908, 1.5f, 0.6f);
            rt.deny("Do you admit defeat?");
            // The label lives 6 ticks and is refreshed every 2 ticks by tick, so it counts down
            // smoothly.
            showSeal(t, 24);
            BatchFUtil.tell(t, "Hit " + rt.p.method_5477().getString() + ", break line of sight or get 12 blocks away to refuse!");
            return true;
        }

        @Override public boolean tick(StandRuntime rt, int t) {
            State s = (State) rt.st();
            class_1309 tg = s.sealing;
            if (tg == null) {
                return false;
            }
            // The root is set on every ritual tick and cleared by end, which runs on every exit
            // path.
            rt.status().kitRoot = true;                                     // caster stands still during the ritual
            // The ritual is refused if the target dies, gets more than 12 blocks away, or loses
            // line of sight between eye positions. sealBroken is set by onIncoming when the target
            // hits the caster.
            boolean gone = !tg.method_5805() || tg.method_5739(rt.p) > 12
                    || !Hitbox.los(rt.level(), rt.p.method_33571(), tg.method_33571(), rt.p);
            if (gone || s.sealBroken) {
                // REFUSED: the caster pays for the attempt
                rt.resource = Math.max(0, rt.resource - 30);
                Status.of(rt.p).stun(rt.now(), 10);
                rt.deny("The soul refused.");
                Tags.clear(tg, K_SEAL);
                Tags.show(tg, K_RESULT, "REFUSED", 0xFF7CFF7C, 30);
                rt.sound(class_3417.field_15081, 1.0f, 1.2f);
                return false;
            }
            if (t < 24) {
                if (t % 2 == 0) {
                    showSeal(tg, 24 - t);
                }
                // the seal spirals in, tightening
                double r = 1.6 - t * 0.04;
                for (int i = 0; i < 10; i++) {
                    double a = i * Math.PI / 5 + t * 0.25;
                    // Ten points are spaced pi/5 apart and rotate 0.25 radians per tick; their
                    // height cycles through six levels from 0.1 to 1.6.
                    rt.level().method_14199(Atum.AURA, tg.method_23317() + Math.cos(a) * r,
                            tg.method_23318() + 0.1 + (t % 6) * 0.3, tg.method_23321() + Math.sin(a) * r, 1, 0, 0, 0, 0);
                }
                if (t % 6 == 0) {
                    // The sound plays every 6 ticks and its pitch rises with t; at t = 18 it is
                    // 0.5 + 0.54 = 1.04.
                    rt.soundAt(tg.method_19538(), class_3417.field_26980, 1.0f, 0.5f + t * 0.03f);
                }
                return true;
            }
            // SEALED
            float missing = 1f - tg.method_6032() / Math.max(1f, tg.method_6063());
            float dmg = Math.min(10f, 4f + 6f * missing);
            Hit h = Hit.of(rt.p, tg, dmg).stun(30).flags(80);
            h.origin = tg.method_19538();
            if (Combat.hit(h)) {
                // All Soul is spent only if the hit lands.
                rt.resource = 0;
                StandRuntime ort = BatchFUtil.runtime(tg);
                int sealed = 0;
                if (ort != null) {
                    // All eight move slots are sealed for 100 ticks. A summoned stand is dismissed
                    // only if at least one slot was actually sealed.
                    sealed = BatchFUtil.sealSlots(ort, 100, Slot.JAB, Slot.HEAVY, Slot.SIGNATURE,
                            Slot.SPECIAL_1, Slot.SPECIAL_2, Slot.ULTIMATE, Slot.DEFENSIVE, Slot.MOBILITY);
                    if (sealed > 0 && ort.summoned) {
                        StandManager.desummon(ort);                       // sealed stand is dismissed
                    }
                }
                Tags.clear(tg, K_SEAL);
                // Both the label and the trail marks last at least 30 ticks, even when nothing was
                // sealed.
                Tags.show(tg, K_RESULT, sealed > 0 ? "SEALED: STAND LOCKED" : "SEALED", 0xFFFF5A5A, Math.max(30, sealed));
                tg.method_6092(new class_1293(class_1294.field_5909, 40, 1));
                rt.level().method_14199(class_2398.field_23114, tg.method_23317(), tg.method_23318() + 1.0,
                        tg.method_23321(), 30, 0.4, 0.6, 0.4, 0.05);
                rt.soundAt(tg.method_19538(), class_3417.field_23060.comp_349(), 2.0f, 0.5f);
                // soul trail to the caster and a mark over the target while sealed
                Atum.sealFx(rt, tg, Math.max(30, sealed));
                rt.deny("Sealed in a doll.");
            }
            // Sealed or not, the move ends here; end then clears the root and the seal label.
            return false;
        }

        static void showSeal(class_1309 tg, int ticksLeft) {
            // The countdown shows whole seconds, then (ticksLeft % 20) / 2 as tenths: 24 ticks
            // shows "1.2s" and 13 ticks shows "0.6s".
            Tags.show(tg, K_SEAL, "DO YOU ADMIT DEFEAT? " + ticksLeft / 20 + "." + (ticksLeft % 20) / 2 + "s",
                    0xFFC79CFF, 6);
        }

        /**
         * end runs the same cleanup whether or not the ritual was interrupted.
         */
        @Override public void end(StandRuntime rt, boolean interrupted) {
            rt.status().kitRoot = false;
            State s = (State) rt.st();
            if (s.sealing != null) {
                Tags.clear(s.sealing, K_SEAL);
            }
            s.sealing = null;
        }
    }

    // ---- NPC brain ----

    @Override
    public Playbook playbook() {
        // The options key off State through npcFree, npcAsked and npcOffGuard, so the NPC asks
        // only when no question is open. It spends Already Read only when no live ATTACK/YES
        // question would already pay for being hit.
        return new Playbook("Soul reader: ask the question whose answer it can make a lie - 'Will you run?' "
                + "on a retreating target then walk into them, 'Will you guard?' on an open one then pressure "
                + "until they guard, 'Will you attack?' on a rusher so the first blow is slipped; Soul Grip "
                + "everyone caught lying or off guard, Already Read seals the move that hits it, Soul Seal on a "
                + "stunned, hurt target")
                .range(3.2).mobility(0.6f)
                .opt(Opt.tap(Slot.DEFENSIVE).counter().when(c -> c.incomingMelee() && c.meter() >= 15f && !npcAsked(c, ATTACK, true))
                        .note("already read"))
                .opt(Opt.tap(Slot.JAB).range(0, 3.0).weight(2))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.5).weight(7).when(Atum::npcOffGuard)
                        .note("soul grip, off guard"))
                .opt(Opt.tap(Slot.HEAVY).range(0, 3.5).weight(2).after(Slot.JAB, 12)
                        .when(c -> !c.ready(Slot.JAB)))                            // chain-out poke
                .opt(Opt.tap(Slot.SPECIAL_1).range(3, 15).weight(4).when(c -> npcFree(c)
                        && (c.targetFleeing() || c.dist > 10)).note("will you run? (yes)"))
                .opt(Opt.tap(Slot.SPECIAL_2).range(0, 6.0).weight(3).when(c -> npcFree(c)
                        && !c.targetGuarding() && c.dist <= 5).note("will you guard? (no)"))
                .opt(Opt.tap(Slot.SIGNATURE).range(3.5, 12).weight(3).when(c -> npcFree(c) && c.closing())
                        .note("will you attack? (yes)"))
                .opt(Opt.tap(Slot.MOBILITY).escape()).opt(Opt.tap(Slot.ULTIMATE).range(0, 9)
                        .weight(12).when(c -> c.meter() >= 60f && (c.targetLockedFor(24)
                                || (c.targetStunned() && c.targetHp() < 0.6f))))
                .custom(Atum::npcRead);
    }

    /**
     * Free means no question, or only a resolved one still within its 20-tick linger.
     */
    static boolean npcFree(Ctx c) {
        Question q = ((State) c.st()).q;
        return q == null || q.resolved;
    }

    /**
     * True only for an open question on the NPC's current target with the given kind and answer,
     * once the grace period has passed.
     */
    static boolean npcAsked(Ctx c, int kind, boolean yes) {
        Question q = ((State) c.st()).q;
        return q != null && !q.resolved && q.target == c.target && q.kind == kind
                && q.yes == yes && c.now >= q.start + GRACE;
    }

    /**
     * The same lie-mark test that SoulGrip uses; busy or stunned targets also count.
     */
    static boolean npcOffGuard(Ctx c) {
        State s = (State) c.st();
        return c.targetBusy() || c.targetStunned()
                || (s.lieMarked == c.target && c.now < s.lieMarkUntil);
    }

    /** Move to where the soul's answer becomes a lie: close in after "will run",
     *  stay at mid range after "won't guard" or "won't attack". */
    private static boolean npcRead(Ctx c) {
        // After RUN/YES the NPC asks for a closer band, since coming within 3 blocks turns that
        // answer into a lie.
        if (npcAsked(c, RUN, true)) {
            c.wantRange(0, 2, 12);
        } else if (npcAsked(c, GUARD, false) || npcAsked(c, ATTACK, false)) {
            c.wantRange(1.5, 3, 12);
        }
        // Never returns true; it only adjusts the range the NPC wants.
        return false;
    }

}
