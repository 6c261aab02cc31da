package com.beltania.kits.styles;

import com.mojang.serialization.Codec;
import com.beltania.BeltaNia;
import com.beltania.net.Net;
import com.beltania.npc.NpcPlayer;
import com.beltania.stand.Kits;
import com.beltania.stand.StandKit;
import com.beltania.stand.StandManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;

/**
 * Learning Hamon: stand still in daylight under open sky, hold the breath key
 * and look up. After a steady gaze a training stage opens - a breathing
 * rhythm where each breath in (key held) and breath out (key released) is
 * judged against the server tick within the stage's window. Miss too many and
 * the session ends; pass all three stages and Hamon is learned. Replacing an
 * existing kit needs a further held confirmation.
 *
 * {@link #setBreath} feeds the breath key state; this class never reads the
 * key itself.
 */
public final class HamonTraining {

    /** Stages learned so far, 0-3. Copies on death. */
    public static final AttachmentType<Integer> STAGES = AttachmentRegistry
            .<Integer>builder().persistent(Codec.INT).copyOnDeath()
            .buildAndRegister(BeltaNia.id("hamon_training"));

    /** Ticks of steady gazing before training opens ... */
    public static final int GAZE_TICKS = 60;
    /** ... and ticks of holding to accept it and replace your current kit. */
    public static final int CONFIRM_TICKS = 60;
    /** Ticks the confirmation stays open. */
    public static final int CONFIRM_WINDOW = 120;
    /** The stages to pass before Hamon is learned. */
    public static final int STAGES_TO_LEARN = 3;
    /** Ticks from the session opening to the first breath. */
    public static final int LEAD_IN = 60;

    /**
     * One stage's tuning, all in server ticks. With the first stage (in 30, out 30, 5 breaths,
     * window 8) period is 60 and length is 60 + 300 + 8 + 2 = 370.
     */
    record Stage(String name, int breaths, int in, int out, int window,
                 int misses) {
        /** Ticks from one breath-in to the next. */
        int period() { return in + out; }
        /** The whole stage: lead-in, the breaths, trailing room. */
        int length() { return LEAD_IN + breaths * period() + window + 2; }
    }

    // Each stage: name, breaths, in and out ticks, timing window, misses allowed.
    static final Stage[] STAGE = {
        new Stage("The forced rhythm", 5, 30, 30, 8, 2),
        new Stage("The breathing mask", 8, 14, 12, 6, 2),
        new Stage("The overdrive breath", 4, 40, 16, 6, 1),
    };

    /**
     * Live state of one player's training run. downAt and upAt hold only the latest press and
     * release, so each breath is judged against the most recent edges seen.
     */
    static final class Session {
        final int stage;
        final int start;                      // now when the session opened
        final class_243 at;
        float health;
        boolean held;
        /**
         * -1000 sits far outside any window, so a breath with no press fails the timing check.
         */
        int downAt = -1000;                 // tick the key came down
        int upAt = -1000;                   // tick it came back up
        int good, missed, judged;

        Session(int stage, int start, class_243 at,
                float health, boolean held) {
            this.stage = stage; this.start = start; this.at = at;
            this.health = health; this.held = held;
        }
    }

    /**
     * Per-player state outside a session: gaze progress, last position for the stillness test, the
     * darkness notice and the confirmation hold.
     */
    static final class Watch {
        int gaze;
        class_243 last;
        int darkGaze;
        /**
         * -1 means no confirmation is open, because now is never negative.
         */
        int confirmUntil = -1;
        int confirmHeld;
    }

    /**
     * Keyed by player UUID. Entries for players who left are swept at the end of every tick.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, Watch> WATCH = new HashMap<>();

    /** Who is currently holding the breath key. */
    private static final Set<UUID> BREATH = new HashSet<>();
    /** Translation key of the breath key binding. */
    static final String BREATH_KEY = "key.beltania.hamon_breath";

    /**
     * Called with each key change. Without a release call a player stays marked as holding until
     * they leave the server.
     */
    public static void setBreath(class_3222 player, boolean down) {
        if (down) BREATH.add(player.method_5667());
        else BREATH.remove(player.method_5667());
    }

    static boolean breathing(class_3222 player) {
        return BREATH.contains(player.method_5667());
    }

    private HamonTraining() {}

    /**
     * Server tick counter owned by this class. It moves only in tick, so every stored tick in
     * Session, Watch and PLAN is on this clock.
     */
    private static int now;

    /** Forces class loading so the attachment registers. */
    public static void init() {}

    /**
     * A player with no attachment yet counts as 0 stages.
     */
    public static int stages(class_3222 player) {
        Integer v = player.getAttached(STAGES);
        return v == null ? 0 : v;
    }

    /** True once three stages are learned. */
    public static boolean knows(class_3222 player) {
        return stages(player) >= STAGES_TO_LEARN;
    }

    public static boolean inSession(class_3222 player) {
        return SESSIONS.containsKey(player.method_5667());
    }

    /**
     * Whether now falls in a breath-in of the player's session, for the HUD's
     * cue. Always true outside a session.
     */
    public static boolean idealBreath(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        if (session == null) return true;
        Stage config = STAGE[session.stage];
        // t counts from the first breath-in. The +1 below tests the tick about to happen, so the
        // cue leads by one tick.
        int t = now - session.start - LEAD_IN;
        if (t < -1) return false;
        // floorDiv keeps i negative before the first beat. Plain division would round -1/60 to 0
        // and show a cue too early.
        int i = Math.floorDiv(t + 1, config.period());
        if (i < 0 || i >= config.breaths()) return false;
        int into = t + 1 - i * config.period();
        return into < config.in();
    }

    /** Drive gaze recognition, session timing and breath-judging. Server tick. */
    public static void tick(MinecraftServer server) {
        // Advanced before any player is handled, so all of one tick's work sees the same now.
        now++;
        for (class_3222 player : server.method_3760().method_14571()) {
            // NPCs and spectators are skipped. Their leftover state is still swept below once they
            // are gone.
            if (player instanceof NpcPlayer || player.method_7325()) continue;
            try {
                tickOne(player);
            } catch (RuntimeException e) {
                // One player's corrupt training state must not stop everyone
                // else's sessions, and a silent drop here would be unfindable.
                end(player);
                // The session is already ended, so a bad state cannot throw again on every later
                // tick.
                BeltaNia.LOGGER.warn(
                        "Hamon training failed for {}", player.method_5820(), e);
            }
        }
        // Sweeps state for disconnected players. Without it a returning player would resume a
        // stale session against a moved clock.
        SESSIONS.keySet().removeIf(
                id -> server.method_3760().method_14602(id) == null);
        PLAN.keySet().removeIf(
                id -> server.method_3760().method_14602(id) == null);
        WATCH.keySet().removeIf(
                id -> server.method_3760().method_14602(id) == null);
        BREATH.removeIf(id -> server.method_3760().method_14602(id) == null);
    }

    static void tickOne(class_3222 player) {
        // While a session runs, gaze and confirmation handling are skipped.
        Session session = SESSIONS.get(player.method_5667());
        if (session != null) {
            session(player, session);
            return;
        }
        Watch watch = WATCH.computeIfAbsent(player.method_5667(), u -> new Watch());

        class_243 pos = player.method_19538();
        // The first sample counts as still. Only horizontal movement is measured, so jumping or
        // falling does not break stillness.
        boolean still = watch.last == null
                || horiz(pos.method_1020(watch.last)) < 0.03;
        watch.last = pos;

        // The confirmation window takes priority over gazing, so holding the key here never starts
        // a new stage.
        if (watch.confirmUntil >= now) {
            // Taking up Hamon needs real intent: keep holding the breath key.
            // Letting go keeps Hamon saved for later.
            if (breathing(player) && player.method_5805()) {
                watch.confirmHeld++;
                // Progress goes out once a second rather than every tick.
                if (watch.confirmHeld % 20 == 0) {
                    cue(player, StyleCues.TRAIN_GAZE, watch.confirmHeld,
                            CONFIRM_TICKS, 1.0);
                }
                if (watch.confirmHeld >= CONFIRM_TICKS) {
                    watch.confirmUntil = -1;
                    takeUp(player);
                }
            } else if (watch.confirmHeld > 0) {
                watch.confirmUntil = -1;
                cue(player, StyleCues.TRAIN_GAZE, 0, CONFIRM_TICKS, 1.0);
                tell(player, "Hamon is yours to take up any time: stand still, "
                        + "hold {BREATH} and look at the sky in daylight for 3 s, "
                        + "then keep holding it 3 s more.", class_124.field_1065);
            }
            return;
        }

        // The pose: alive, holding the breath key, standing still and looking
        // steeply up.
        boolean pose = player.method_5805() && breathing(player) && still
                && player.method_36455() <= -60f;
        // Pitch -60 or less means looking at least 60 degrees above the horizon.
        boolean gazing = pose && daylight(player);
        if (pose && !gazing) {
            // The pose is right and only the sun is missing: say so once.
            if (++watch.darkGaze == 40) {
                tell(player,
                        "Hamon training needs the sun: daylight, with open sky straight above you.",
                        class_124.field_1054);
            }
        } else {
            watch.darkGaze = 0;
        }
        if (!gazing) {
            // The reset cue goes out only if progress was shown, so idle players are not spammed.
            if (watch.gaze > 0) {
                cue(player, StyleCues.TRAIN_GAZE, 0, GAZE_TICKS, 0.0);
            }
            watch.gaze = 0;
            return;
        }

        StandKit cur = StandManager.kit(player);
        // Someone already using learned Hamon gets nothing from gazing.
        if (knows(player) && cur != null && cur.id.equals("hamon")) return;

        watch.gaze++;
        // Report progress every 5 ticks once the gaze has lasted 10.
        if (watch.gaze >= 10 && watch.gaze % 5 == 0) {
            cue(player, StyleCues.TRAIN_GAZE, watch.gaze, GAZE_TICKS, 0.0);
        }
        if (watch.gaze < GAZE_TICKS) return;
        // Reset so the same gaze cannot trigger twice in a row.
        watch.gaze = 0;
        cue(player, StyleCues.TRAIN_GAZE, 0, GAZE_TICKS, 0.0);

        if (knows(player)) {
            if (cur == null) {
                takeUp(player);
            } else {
                // Hamon can be learned first and replace the current kit when
                // you decide.
                watch.confirmUntil = now + CONFIRM_WINDOW;
                watch.confirmHeld = 0;
                tell(player, "Keep holding {BREATH} 3 s more to take up Hamon. "
                        + "It replaces your "
                        + (cur.style ? "fighting style" : "stand") + ", "
                        + cur.name + ".", class_124.field_1065);
            }
        } else {
            // Opens at the next unlearned stage. start clamps the index, so an out-of-range stored
            // count stays valid.
            start(player, stages(player));
        }
    }

    static double horiz(class_243 delta) {
        return Math.sqrt(delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350);
    }

    /** Daylight, with open sky above the block over the player's eyes. */
    static boolean daylight(class_3222 player) {
        class_3218 level = player.method_51469();
        // Needs a dimension with skylight and no ceiling.
        if (!level.method_8597().comp_642() || level.method_8597().comp_643()) {
            return false;
        }
        // Time of day in a 24000-tick day. Ticks 12301 to 23799 count as night.
        long t = level.method_8532() % 24000L;
        if (t > 12300 && t < 23800) return false;
        // Sky access is checked at the block above the eyes.
        return level.method_8311(
                class_2338.method_49638(player.method_33571()).method_10084());
    }

    static void start(class_3222 player, int stage) {
        stage = Math.max(0, Math.min(STAGE.length - 1, stage));
        Stage config = STAGE[stage];
        Session session = new Session(stage, now, player.method_19538(),
                player.method_6032(), breathing(player));
        // Already holding when the session opens: count it as pressed on the
        // first beat.
        if (session.held) session.downAt = now + LEAD_IN;
        SESSIONS.put(player.method_5667(), session);
        cue(player, StyleCues.TRAIN_START, stage + 1, config.breaths(),
                config.misses());
        // Every in and out beat is queued now. session() sends each cue CUE_LEAD ticks early.
        for (int i = 0; i < config.breaths(); i++) {
            int in = LEAD_IN + i * config.period();
            schedule(player, session, in, 0, config.window());
            schedule(player, session, in + config.in(), 1, config.window());
        }
        tell(player, "Hamon training " + (stage + 1) + "/" + STAGES_TO_LEARN
                + ": " + config.name() + ". Stand still. "
                + "Hold {BREATH} when a gold ring closes (breathe in), "
                + "let go when a blue ring closes (breathe out). The rule stays on screen.",
                class_124.field_1054);
        player.method_37908().method_43128(null, player.method_23317(), player.method_23318(),
                player.method_23321(), class_3417.field_14703, class_3419.field_15248,
                0.6f, 1.6f);
    }

    /** Beats not yet cued, as {tick, 0=in 1=out, window}. */
    private static final Map<UUID, List<int[]>> PLAN = new HashMap<>();

    static void schedule(class_3222 player, Session session, int at,
                         int kind, int window) {
        // Stored as absolute ticks. For the first stage the first beats are start+60 (in) and
        // start+90 (out).
        PLAN.computeIfAbsent(player.method_5667(), u -> new ArrayList<>())
                .add(new int[] {session.start + at, kind, window});
    }

    /** One tick of a live training session. */
    static void session(class_3222 player, Session session) {
        Stage config = STAGE[session.stage];
        float hearts = player.method_6032();

        // The beats we have not yet told the client to draw.
        List<int[]> plan = PLAN.get(player.method_5667());
        if (plan != null) {
            Iterator<int[]> it = plan.iterator();
            while (it.hasNext()) {
                int[] c = it.next();
                // Cues whose time has already passed still go out, with 0 ticks left.
                if (c[0] - CUE_LEAD <= now) {
                    cue(player, StyleCues.TRAIN_BEAT, c[1],
                            Math.max(0, c[0] - now), c[2]);
                    it.remove();
                }
            }
        }

        // Dying, stepping away or taking damage ends the session.
        if (!player.method_5805()
                || horiz(player.method_19538().method_1020(session.at)) > 1.5
                || hearts < session.health - 0.01f) {
            // An empty reason, used for death, ends the session without a chat message.
            fail(player, session, !player.method_5805() ? ""
                    : horiz(player.method_19538().method_1020(session.at)) > 1.5
                            ? "You moved - stand still while you train."
                            : "You were hurt - the rhythm broke.");
            return;
        }

        // Healing raises the baseline, so regaining health and then losing some is not counted as
        // damage.
        session.health = Math.max(session.health, hearts);

        // Record when the key went down and when it came back up.
        boolean held = breathing(player);
        if (held && !session.held) session.downAt = now;
        // Releasing during the lead-in clears the press made before the first beat.
        if (!held && session.held && session.judged == 0
                && now < session.start + LEAD_IN) {
            // Let go during the lead-in - nothing has scored yet, so forget
            // the earlier press.
            session.downAt = -1000;
        }
        if (!held && session.held) session.upAt = now;
        session.held = held;

        // While holding, trace a gold ring around the feet.
        if (held && now % 4 == 0) {
            class_243 feet = player.method_19538();
            double angle = now * 0.3;
            player.method_51469().method_14199(GOLD,
                    feet.field_1352 + Math.cos(angle) * 0.8, feet.field_1351 + 0.1,
                    feet.field_1350 + Math.sin(angle) * 0.8, 1, 0, 0, 0, 0);
        }

        // Score every breath whose close-window has fully elapsed.
        int t = now - session.start - LEAD_IN;
        // A while loop, so every breath that became due in one tick is scored.
        while (session.judged < config.breaths()) {
            int in = session.judged * config.period();
            int out = in + config.in();
            // A breath is judged only once its release window has fully passed. For the first
            // stage, breath 0 is judged when t > 30 + 8.
            if (t <= out + config.window()) break;
            int downT = session.downAt - session.start - LEAD_IN;
            int upT = session.upAt - session.start - LEAD_IN;
            // The press and the release must each land within the window of their beat, and the
            // press must come first.
            boolean ok = Math.abs(downT - in) <= config.window()
                    && Math.abs(upT - out) <= config.window()
                    && upT > downT;
            session.judged++;
            if (ok) {
                session.good++;
                player.method_37908().method_43128(null, player.method_23317(), player.method_23318(),
                        player.method_23321(), class_3417.field_14793.comp_349(),
                        class_3419.field_15248, 0.6f, 0.8f + session.good * 0.1f);
            } else {
                session.missed++;
                player.method_37908().method_43128(null, player.method_23317(), player.method_23318(),
                        player.method_23321(), class_3417.field_14624.comp_349(),
                        class_3419.field_15248, 0.6f, 0.6f);
            }
            cue(player, StyleCues.TRAIN_SCORE, session.good, session.missed,
                    config.breaths() - config.misses());
            // Checked after each breath, so the session fails the moment the allowed misses are
            // exceeded.
            if (session.missed > config.misses()) {
                fail(player, session, "Too many breaths out of rhythm.");
                return;
            }
        }

        if (session.judged >= config.breaths()) {
            pass(player, session);
        }
    }

    /** Drops the session and its pending beats. */
    static void end(class_3222 player) {
        SESSIONS.remove(player.method_5667());
        PLAN.remove(player.method_5667());
    }

    static void fail(class_3222 player, Session session, String why) {
        end(player);
        cue(player, StyleCues.TRAIN_END, 0, stages(player), 0);
        if (!why.isEmpty()) {
            tell(player, "Training broken: " + why + " Gaze at the sky again "
                    + "to retry stage " + (session.stage + 1) + ".", class_124.field_1061);
        }
        player.method_37908().method_43128(null, player.method_23317(), player.method_23318(),
                player.method_23321(), class_3417.field_15205,
                class_3419.field_15248, 0.6f, 1.0f);
    }

    static void pass(class_3222 player, Session session) {
        end(player);
        // Never lowers the stored count, even after replaying an earlier stage.
        int done = Math.max(stages(player), session.stage + 1);
        player.setAttached(STAGES, done);

        // Burst of gold around the player.
        class_243 feet = player.method_19538();
        player.method_51469().method_14199(GOLD, feet.field_1352, feet.field_1351 + 1.0, feet.field_1350,
                30, 0.6, 0.6, 0.6, 0.05);

        if (done < STAGES_TO_LEARN) {
            cue(player, StyleCues.TRAIN_END, 1, done, 0);
            tell(player, "Stage " + done + "/" + STAGES_TO_LEARN + " passed! "
                    + "Gaze at the sky again for the next one: "
                    + STAGE[done].name() + ".", class_124.field_1065);
            player.method_37908().method_43128(null, player.method_23317(), player.method_23318(),
                    player.method_23321(), class_3417.field_14709,
                    class_3419.field_15248, 0.6f, 1.4f);
            return;
        }

        // Learned. Offer rather than force when a kit is already in use.
        StandKit cur = StandManager.kit(player);
        if (cur == null) {
            cue(player, StyleCues.TRAIN_END, 2, done, 0);
            takeUp(player);
        } else if (!cur.id.equals("hamon")) {
            cue(player, StyleCues.TRAIN_END, 3, done, 0);
            // Replacing the current kit needs the held confirmation.
            Watch watch = WATCH.computeIfAbsent(player.method_5667(),
                    u -> new Watch());
            watch.confirmUntil = now + CONFIRM_WINDOW;
            watch.confirmHeld = 0;
            tell(player, "You've learned Hamon! Keep holding {BREATH} 3 s more "
                    + "to take it up - it replaces your "
                    + (cur.style ? "fighting style" : "stand") + ", "
                    + cur.name + ". Or let go and keep it for later.",
                    class_124.field_1065);
        }
    }

    static void takeUp(class_3222 player) {
        StandKit hamon = Kits.get("hamon");
        // Nothing happens if the hamon kit is not registered.
        if (hamon == null) return;
        StandManager.setStand(player, hamon);
        tell(player, "You breathe Hamon! Press V to ready it; K opens the Codex.",
                class_124.field_1054);
        player.method_37908().method_43128(null, player.method_23317(), player.method_23318(),
                player.method_23321(), class_3417.field_14931, class_3419.field_15248,
                0.5f, 1.6f);
    }

    // Gold dust for the breathing ring and the pass burst.
    static final class_2390 GOLD =
            new class_2390(new Vector3f(1.0f, 0.84f, 0.25f), 0.8f);

    /** Ticks ahead of a beat that its cue is sent to the client. */
    static final int CUE_LEAD = 20;

    static void cue(class_3222 player, int kind, double a, double b, double c) {
        // Nothing to send to a disconnected player.
        if (!player.method_14239()) Net.cue(player, kind, a, b, c, -1);
    }

    static void tell(class_3222 player, String msg, class_124 color) {
        class_5250 text = class_2561.method_43473();
        // Swap each {BREATH} for the name of the bound breath key.
        String[] parts = msg.split("\\{BREATH}", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                text.method_10852(class_2561.method_43472(BREATH_KEY)
                        .method_27692(class_124.field_1067));
            }
            text.method_10852(class_2561.method_43470(parts[i]));
        }
        player.method_7353(text.method_27692(color), false);
    }
}
