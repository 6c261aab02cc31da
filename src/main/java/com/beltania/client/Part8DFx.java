/*
 * Keeps timers for cue kinds 900 to 909 aimed at the local player as absolute tick deadlines, and
 * draws overlays and queues Prompts text for whichever are still live. handle writes the state
 * from incoming cues, tick clears every timer while the world or player is missing, and render
 * reads the state each HUD frame. render also adds the own stand's contextual prompts from its HUD
 * flags. register must run once so that the kit-change reset, the tick and the render callbacks
 * get hooked.
 */
package com.beltania.client;

import com.beltania.net.Payloads;
import com.beltania.stand.Key;
import com.beltania.stand.Slot;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_9779;

/**
 * Part 8d status feedback: victim-side overlays and prompts for cues aimed at the local
 * player, plus contextual prompts for the player's own stand.
 *
 * Everything is hidden while the GUI is hidden, the camera is in a time stop or a dream
 * overlay is active.
 */
@Environment(EnvType.CLIENT)
final class Part8DFx {
    /**
     * All state and methods are static, so no instance is ever made.
     */
    private Part8DFx() {}

    /**
     * Clears only the inside-a-card timer. Every other timer keeps running across a kit change.
     */
    static void resetOwn() {
        insideUntil = -1; // own kit changed
    }

    /**
     * handle is not hooked here, so cue state changes only when some caller passes cues to it.
     */
    public static void register() {
        ClientState.onKitChange(Part8DFx::resetOwn);
        ClientTickEvents.END_CLIENT_TICK.register(Part8DFx::tick);
        HudRenderCallback.EVENT.register(Part8DFx::render);
    }

    // Victim-side state: absolute expiry ticks, -1 when inactive.
    private static int arrowedUntil = -1;   // arrows driving you
    /**
     * Cue magnitude. It is read only to choose between "AN ARROW" and "n ARROWS".
     */
    private static int arrows;
    /**
     * Drives a prompt only; it has no overlay.
     */
    private static int convergeUntil = -1;
    private static int cardedUntil = -1;    // a limb is in a card
    /**
     * 2 means arm, 3 means every limb, and any other value reads as a leg in victimPrompts.
     */
    private static int cardedKind;
    private static int insideUntil = -1;    // you're inside a card
    private static int marksUntil = -1;     // Q marks on you
    /**
     * Mark count, shown as n/4.
     */
    private static int marks;
    /**
     * The raw tk of the last 904 cue, used only for the fade countdown text. It does not count
     * down between cues.
     */
    private static int marksLeft;
    private static boolean markedAbove;     // the marker is above you
    private static int puppetUntil = -1;    // puppeted
    private static boolean swelling;        // marks swelling instead of strings
    private static int touchedUntil = -1;   // cold touch
    private static int frostUntil = -1;     // eyes freezing
    /**
     * Any positive count draws the vignette; 3 or more also adds the eyes-freezing prompt.
     */
    private static int frostStacks;
    private static int riderUntil = -1;
    /**
     * Cause code rounded from the cue's z. 0, 1, 4 and 5 get specific advice; anything else gets
     * generic text.
     */
    private static int riderCause;
    private static boolean ramming;
    private static int blizzardUntil = -1;
    /**
     * Starts at 1 and is only ever set from a positive tk, so the fade divisor in render is never
     * zero.
     */
    private static int blizzardLength = 1;

    // -------------------------------------------------------------------------
    // Cue handling

    /** Handles cue kinds 900-909; returns {@code false} for any other kind. */
    static boolean handle(Payloads.Cue p) {
        class_310 mc = class_310.method_1551();
        int now = ClientState.ticks;
        // x carries a duration in ticks and y a magnitude, both rounded; e.g. x=39.6 gives tk=40,
        // so with now=1000 the deadline is 1040.
        int tk = (int) Math.round(p.x());
        int mag = (int) Math.round(p.y());
        switch (p.kind()) {
            case 900 -> {
                // The common pattern is that a non-positive tk clears the timer to -1 and
                // otherwise sets a deadline. render tests until >= now, so with now=100 and tk=20
                // the effect shows on ticks 100 through 120, which is 21 ticks.
                arrowedUntil = tk <= 0 ? -1 : now + tk;
                arrows = mag;
            }
            case 901 -> convergeUntil = tk <= 0 ? -1 : now + tk;
            case 902 -> {
                cardedUntil = tk <= 0 ? -1 : now + tk;
                cardedKind = mag;
                if (tk > 0) {
                    // Only a positive duration flashes, so a clearing cue stays silent.
                    Cues.flash(4, 0xF2ECFA, 70);
                }
            }
            case 903 -> insideUntil = tk <= 0 ? -1 : now + tk;
            case 904 -> {
                // tk here is the marks' remaining life, not the display window. The prompt lasts
                // only 15 ticks past this cue, so it stays up only while further 904 cues keep
                // arriving.
                marksUntil = tk <= 0 ? -1 : now + 15;
                marks = mag;
                marksLeft = tk;
                // A z above 0.5 counts as true.
                markedAbove = p.z() > 0.5;
            }
            case 905 -> {
                puppetUntil = tk <= 0 ? -1 : now + tk;
                // mag 1 means swelling. Swelling suppresses the strings overlay and this sound,
                // and it switches the prompt text.
                swelling = mag == 1;
                if (tk > 0 && !swelling && mc.field_1724 != null) {
                    mc.field_1724.method_5783(class_3417.field_21074, 0.8f, 0.6f);
                }
            }
            case 906 -> touchedUntil = tk <= 0 ? -1 : now + tk;
            case 907 -> {
                frostUntil = tk <= 0 ? -1 : now + tk;
                frostStacks = mag;
            }
            case 908 -> {
                if (tk <= 0) {
                    riderUntil = -1;
                } else {
                    // riderUntil < now holds both when the timer is cleared (-1) and when it has
                    // expired. A refresh during an active rider therefore replays nothing, while
                    // ramming and cause still update.
                    if (riderUntil < now && mc.field_1724 != null) { // onset only
                        mc.field_1724.method_5783(class_3417.field_15134, 0.6f, 0.7f);
                    }
                    riderUntil = now + tk;
                    ramming = mag == 1;
                    riderCause = (int) Math.round(p.z());
                }
            }
            case 909 -> {
                if (tk <= 0) {
                    blizzardUntil = -1;
                } else {
                    // The length is stored with the deadline so that render's fade ratio uses this
                    // blizzard's own duration. With tk=100, halfway through, the ratio is 0.5.
                    blizzardLength = tk;
                    blizzardUntil = now + tk;
                    Cues.flash(8, 0xEAF6FF, 110);
                }
            }
            // Other kinds leave all state untouched and report false.
            default -> { return false; }
        }
        return true;
    }

    private static void resetState() {
        // Counts and flags are left as they are. Every reader checks its timer first, and the next
        // cue of the same kind overwrites them.
        puppetUntil = marksUntil = insideUntil = cardedUntil = convergeUntil = arrowedUntil = blizzardUntil = riderUntil = frostUntil = touchedUntil = -1;
    }

    static void tick(class_310 mc) {
        // This runs each tick, so while the world or player is absent all timers are cleared again
        // and none carry into the next world.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            resetState();
        }
    }

    static void render(class_332 g, class_9779 delta) {
        class_310 mc = class_310.method_1551();
        // Returning here also skips Prompts.add, so prompts vanish along with the overlays.
        if (mc.field_1724 == null || mc.field_1690.field_1842 || ClientTime.cameraInStop() || DreamFx.active()) {
            return;
        }
        int w = g.method_51421(), h = g.method_51443();
        int now = ClientState.ticks;
        float partial = delta.method_60637(false);
        // Adding the partial tick lets the chevrons, strings and flakes move smoothly between
        // ticks.
        float t = now + partial;

        // Draw order matters: the blizzard veil goes first, so frost, chevrons, card frames and
        // strings paint on top of it.
        if (blizzardUntil >= now) {
            // Fades out linearly over the blizzard's length.
            blizzard(g, w, h, t, class_3532.method_15363((blizzardUntil - now - partial) / blizzardLength, 0f, 1f));
        }
        if (frostUntil >= now && frostStacks > 0) {
            frost(g, w, h, frostStacks);
        }
        if (arrowedUntil >= now) {
            chevrons(g, w, h, t);
        }
        if (cardedUntil >= now) {
            cardCorners(g, w, h);
        }
        if (insideUntil >= now) {
            cardBorder(g, w, h);
        }
        // Swelling shows its prompt without the strings.
        if (puppetUntil >= now && !swelling) {
            strings(g, w, h, t);
        }
        victimPrompts(now, partial);
        // The readout needs both a stand and own.has(1).
        if (ClientState.hasStand() && ClientState.own.has(1)) {
            readout(ClientState.own.standId());
        }
    }

    // -------------------------------------------------------------------------
    // Prompts

    private static String key(Key k) {
        return "[" + Keybinds.label(k) + "]";
    }

    private static String secs(int ticks) {
        // Converts ticks to seconds at 20 per second and clamps negatives to 0, so 30 ticks gives
        // "1.5s". Locale.ROOT keeps the decimal point a dot in any locale.
        return String.format(Locale.ROOT, "%.1fs", Math.max(0, ticks) / 20f);
    }

    /** Everything that can happen TO you. */
    private static void victimPrompts(int now, float partial) {
        final int red = 0xFF9CFFA8, bg = 0x80102010;
        if (convergeUntil >= now) {
            Prompts.add("ARROWS CONVERGING ON YOU - GET 7 BLOCKS AWAY OR GUARD", red, 81, bg);
        }
        if (arrowedUntil >= now) {
            String n = arrows > 1 ? arrows + " ARROWS" : "AN ARROW";
            Prompts.add(n + " DRIVING YOU " + secs(arrowedUntil - now) + " - GUARD (C) OR BURST " + key(Key.MOBILITY), red, 80, bg);
        }
        if (cardedUntil >= now) {
            String s = switch (cardedKind) {
                case 2 -> "ARM IN A CARD - YOUR JAB IS SEALED " + secs(cardedUntil - now);
                case 3 -> "EVERY LIMB IN A CARD " + secs(cardedUntil - now) + " - BURST " + key(Key.MOBILITY);
                default -> "LEG IN A CARD " + secs(cardedUntil - now) + " - BURST " + key(Key.MOBILITY);
            };
            Prompts.add(s, 0xFFFFB8E0, 80, 0x80301020);
        }
        // While puppeted, the marks prompt is suppressed even if marks are live.
        if (puppetUntil >= now) {
            if (swelling) {
                Prompts.add("YOUR MARKS ARE SWELLING - GET OUT FROM UNDER THEM", 0xFFFF7A7A, 81, 0x80300000);
            } else {
                Prompts.add("PUPPETED " + secs(puppetUntil - now) + " - BURST " + key(Key.MOBILITY)
                        + " OR KNOCK THEM OFF THEIR PERCH", 0xFFFF7A7A, 81, 0x80300000);
            }
        } else if (marksUntil >= now && marks > 0) {
            String s = markedAbove
                    ? "Q MARKS " + marks + "/4 - THEY'RE ABOVE YOU: GET OUT FROM UNDER"
                    : "Q MARKS " + marks + "/4 - THEY FADE IN " + secs(marksLeft)
                        + " (BREAK SIGHT TO LOSE THEM)";
            // The numeric argument is 79 when the marker is above and 22 otherwise.
            Prompts.add(s, 0xFFFF9A9A, markedAbove ? 79 : 22, 0x80300000);
        }
        // Blizzard, rider and cold touch are exclusive, in that priority. The ram warning is an
        // extra prompt shown only alongside the rider.
        if (blizzardUntil >= now) {
            Prompts.add("BLIZZARD - GUARD THE RAM, DODGE THE SHARDS, OR HIT ITS USER", 0xFFDFF4FF, 82, 0x80203040);
        } else if (riderUntil >= now) {
            String how = switch (riderCause) {
                case 0 -> "HIT THE OPEN PEN TO CAP IT";
                case 1 -> "CLOSE THE DOOR";
                case 4 -> "HIT THE OPEN NOTEBOOK TO SHUT IT";
                case 5 -> "HIT THE OPEN PHONE TO SHUT IT";
                default -> "CLOSE WHAT YOU OPENED";
            };
            if (ramming) {
                Prompts.add("RAM INCOMING - STEP ASIDE OR GUARD", 0xFFFF8A8A, 81, 0x80203040);
            }
            Prompts.add("THE RIDER IS HERE - " + how, 0xFFBFE8FF, 80, 0x80203040);
        } else if (touchedUntil >= now) {
            Prompts.add("COLD TOUCH " + secs(touchedUntil - now) + ": OPENING ANYTHING BRINGS THE RIDER", 0xFFBFE8FF, 21);
        }
        // Independent of the chain above, this needs at least 3 stacks, whereas the vignette needs
        // only 1.
        if (frostUntil >= now && frostStacks >= 3) {
            Prompts.add("EYES FREEZING - GET AWAY FROM THE RIDER", 0xFFDFF4FF, 23);
        }
    }

    /** Contextual prompts for the own stand, driven by its HUD flags. */
    private static void readout(String id) {
        Payloads.StandState s = ClientState.own;
        // The bit meanings of hudFlags differ per stand id, as decoded in each case below.
        int f = s.hudFlags();
        switch (id) {
            case "awaking_iii_leaves" -> {
                // Bits 2 and 3 hold an arrow count from 0 to 3, bit 0 marks held and bit 1 offers
                // the turn. For example, f=0b1001 gives n=2 with held set.
                int n = (f >> 2) & 0x3;
                boolean held = (f & 1) != 0;
                if (held) {
                    Prompts.add(key(Key.SIGNATURE) + " ADD ARROW (" + n + "/3 ON THEM) - 10 VECTOR",
                            0xFF9CFFA8, 50);
                } else if (n > 0) {
                    Prompts.add(n + "/3 ARROWS ON THEM", 0xFF9CFFA8, 20);
                }
                if ((f & 2) != 0) {
                    Prompts.add(key(Key.SPECIAL_1) + " TURN THE ARROW THE WAY YOU FACE", 0xFF9CFFA8, 49);
                }
            }
            case "space_trucking" -> {
                if ((f & 4) != 0) {
                    Prompts.add("INSIDE A CARD", 0xFFFFB8E0, 50);
                }
                if ((f & 1) != 0) {
                    Prompts.add(key(Key.SPECIAL_1) + " DEAL OUT (" + s.extra() + " IN THE DECK)",
                            0xFFFFB8E0, 50);
                }
                if ((f & 2) != 0) {
                    Prompts.add(key(Key.SPECIAL_2) + " FOLD THE CARD ON THEM", 0xFFFFB8E0, 49);
                }
            }
            case "fun_fun_fun" -> {
                // The ultimate prompt needs at least 2 marks, 60 resource and the ultimate off cooldown.
                int marks = s.extra();
                // The 0.01 margin lets a float resource of 59.995 still pass.
                boolean rush = marks >= 2 && s.resource() + 0.01f >= 60f
                        && ClientState.cooldownLeft[Slot.ULTIMATE.ordinal()] <= 0;
                // Bit 1 wins over bit 0, and the rush prompt is never added together with "ON YOUR
                // STRINGS".
                if ((f & 2) != 0) {
                    Prompts.add("ON YOUR STRINGS", 0xFFFF9A9A, 50);
                } else if ((f & 1) != 0) {
                    Prompts.add("ABOVE THEM - " + key(Key.SPECIAL_1) + " PULL THE STRINGS", 0xFFFF9A9A, 50);
                    if (rush) {
                        Prompts.add(key(Key.ULTIMATE) + " FUN FUN FUN (" + marks + " MARKS)", 0xFFFF5A5A, 51);
                    }
                } else if (marks > 0) {
                    Prompts.add("MARKS " + marks + "/4 - " + key(Key.SPECIAL_1)
                            + " JERK THE STRINGS, OR GET ABOVE THEM (" + key(Key.MOBILITY) + " LONG LEGS)",
                            0xFFFF9A9A, 21);
                    if (rush) {
                        Prompts.add(key(Key.ULTIMATE) + " FUN FUN FUN (" + marks + " MARKS)", 0xFFFF5A5A, 51);
                    }
                }
            }
            case "born_this_way" -> {
                // Only the first set bit among 0, 1 and 2 produces a prompt.
                if ((f & 1) != 0) {
                    Prompts.add("THE RIDER IS OUT - " + key(Key.HEAVY) + " RAM NOW  "
                            + key(Key.SPECIAL_2) + " FREEZING WIND", 0xFFBFE8FF, 50);
                } else if ((f & 2) != 0) {
                    Prompts.add("IT LIES OPEN - IT RIDES FOR ANYONE TOUCHED INSIDE THE SNOW RING",
                            0xFFBFE8FF, 21);
                } else if ((f & 4) != 0) {
                    Prompts.add("TOUCHED - " + key(Key.SPECIAL_1) + " TOSS IT OPEN AT THEIR FEET",
                            0xFFBFE8FF, 21);
                }
            }
            // An unlisted stand gets no readout.
            default -> { }
        }
    }

    // -------------------------------------------------------------------------
    // Overlays

    /** Drifting side chevrons. */
    private static void chevrons(class_332 g, int w, int h, float t) {
        int col = 0x9050D060;
        for (int side = 0; side < 2; side++) {
            int x = side == 0 ? 10 : w - 10;
            for (int i = 0; i < 6; i++) {
                // Six chevrons per side sit h/6 apart and fall 3 px per tick, wrapping at h. With
                // h=240 the offsets are 0, 40, …, 200, and at t=10 the first is at y=30.
                int y = (int) ((t * 3 + i * (h / 6f)) % h);
                for (int k = 0; k < 5; k++) {
                    // For k from 0 to 4, 2x2 blocks step outward and down from an apex at (x, y),
                    // forming an upward-pointing chevron.
                    g.method_25294(x - k, y + k, x - k + 2, y + k + 2, col);
                    g.method_25294(x + k, y + k, x + k + 2, y + k + 2, col);
                }
            }
        }
    }

    /** White L-brackets in the screen corners, each with a red accent. */
    private static void cardCorners(class_332 g, int w, int h) {
        int white = 0xB0000000 | 0xF4EEFA, red = 0xB0D0283C;
        int[][] corners = {{0, 0, 1, 1}, {w, 0, -1, 1}, {0, h, 1, -1}, {w, h, -1, -1}};
        for (int[] c : corners) { // {x0, y0, dx, dy}: the stripe walks inward from the corner
            int x0 = c[0], y0 = c[1], dx = c[2], dy = c[3];
            // min and max put the smaller coordinate first whichever way the corner points. For
            // the top-right corner with w=320, the horizontal bar spans x from 286 to 320 and y
            // from 0 to 6.
            g.method_25294(Math.min(x0, x0 + dx * 34), Math.min(y0, y0 + dy * 6),
                   Math.max(x0, x0 + dx * 34), Math.max(y0, y0 + dy * 6), white);
            g.method_25294(Math.min(x0, x0 + dx * 6), Math.min(y0, y0 + dy * 34),
                   Math.max(x0, x0 + dx * 6), Math.max(y0, y0 + dy * 34), white);
            // Red accent near each corner.
            int px = x0 + dx * 12, py = y0 + dy * 12;
            // For the top-right corner with w=320, px=308, so the accent covers x 303 to 308 and y
            // 12 to 17.
            g.method_25294(Math.min(px, px + dx * 5), Math.min(py, py + dy * 5),
                   Math.max(px, px + dx * 5), Math.max(py, py + dy * 5), red);
        }
    }

    /** Full-screen 8px white border ("your world is inside a card"). */
    private static void cardBorder(class_332 g, int w, int h) {
        int white = 0xC0F4EEFA, red = 0xC0D0283C;
        g.method_25294(0, 0, w, 8, white);
        g.method_25294(0, h - 8, w, h, white);
        g.method_25294(0, 0, 8, h, white);
        g.method_25294(w - 8, 0, w, h, white);
        // A red keyline just inside the bars.
        g.method_25294(10, 10, w - 10, 11, red);
        g.method_25294(10, h - 11, w - 10, h - 10, red);
        g.method_25294(10, 10, 11, h - 10, red);
        g.method_25294(w - 11, 10, w - 10, h - 10, red);
    }

    /** Four swaying strands from the top of the screen. */
    private static void strings(class_332 g, int w, int h, float t) {
        for (int i = 0; i < 4; i++) {
            // Strands sit at fifths of the width, so w=320 gives x0 of 64, 128, 192 and 256. Each
            // is drawn as 1x2 segments down to a third of the height.
            int x0 = w / 5 * (i + 1);
            int len = h / 3;
            for (int y = 0; y < len; y += 2) {
                // The sine sways each segment by up to 6 px, phased by strand index and depth so
                // the strand curves instead of sliding as one piece.
                int x = x0 + (int) (Math.sin(t * 0.15 + i + y * 0.03) * 6);
                g.method_25294(x, y, x + 1, y + 2, 0xB0B3122B);
            }
        }
    }

    /** Frost vignette - thicker and stronger with more stacks. */
    private static void frost(class_332 g, int w, int h, int stacks) {
        // With stacks=3, thick is 24 and alpha is 120. Rings every 2 px fade linearly inward; the
        // ring at i=22 gets alpha 10.
        int thick = 6 + stacks * 6;
        int alpha = 48 + stacks * 24;
        for (int i = 0; i < thick; i += 2) {
            int a = (int) (alpha * (1f - i / (float) thick));
            int col = (a << 24) | 0xDFF4FF;
            g.method_25294(i, i, w - i, i + 2, col);
            g.method_25294(i, h - i - 2, w - i, h - i, col);
            g.method_25294(i, i, i + 2, h - i, col);
            g.method_25294(w - i - 2, i, w - i, h - i, col);
        }
    }

    /**
     * The ultimate's window: a white veil with drifting flakes, both scaled by
     * {@code ramp} (1 at the start, fading to 0 as the blizzard ends).
     */
    private static void blizzard(class_332 g, int w, int h, float t, float ramp) {
        // Whiteout veil.
        int veil = (int) (72f * ramp);
        // The veil is at most alpha 72 at ramp 1 and disappears when ramp reaches 0.
        g.method_25294(0, 0, w, h, (veil << 24) | 0xEAF6FF);
        // Flakes: deterministic streaks falling across the veil.
        int flakes = 60;
        for (int i = 0; i < flakes; i++) {
            // The seed depends only on the index, so each flake keeps the same path every frame.
            int seed = i * 7919;
            // x drifts 6 to 10 px per tick by index and wraps at w; with i=1 and w=320 it starts
            // at 239.
            float x = ((seed % w) + t * (6 + i % 5)) % w;
            // y starts from a different slice of the same seed and falls 2 to 4 px per tick,
            // wrapping at h.
            float y = (((seed / 13) % h) + t * (2 + i % 3)) % h;
            int alpha = (int) (192f * ramp);
            g.method_25294((int) x, (int) y, (int) x + 2, (int) y + 2, (alpha << 24) | 0xFFFFFF);
        }
    }
}
