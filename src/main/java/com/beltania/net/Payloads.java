/*
 * Declares every custom network payload as a record. Each record carries a TYPE built by id() from
 * a mod path and a CODEC built by class_9139.method_56438 from a writer and a reader, which must
 * handle the fields in the same order. TimeFieldSync converts a TimeField to and from a wire form,
 * flattening its two int maps into key/value arrays. Int constants in StandState, Motion and Cue
 * give meaning to the int fields those records carry. Each record's method_56479 hands back its
 * own TYPE.
 */
package com.beltania.net;

import com.beltania.BeltaNia;
import com.beltania.time.TimeField;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * All the mod's custom payloads, in one place.
 */
public final class Payloads {
    /**
     * Only holds nested records and the static id helper, so it is never instantiated.
     */
    private Payloads() {
    }

    /**
     * T is inferred from the field being assigned, so each TYPE gets the matching payload type.
     * The path goes through BeltaNia.id, and every call in this file uses a different path.
     */
    private static <T extends class_8710> class_8710.class_9154<T> id(String path) {
        return new class_8710.class_9154<>(BeltaNia.id(path));
    }

    /**
     * A full snapshot of a time field. Mover and grace maps travel as flat
     * key/value pair arrays.
     */
    public record TimeFieldSync(int id, int kind, int ownerId, double x, double y, double z, double radius,
            int ticksLeft, int age, int[] movers, int[] grace) implements class_8710 {
        public static final class_8710.class_9154<TimeFieldSync> TYPE = Payloads.id("time_field_sync");
        /**
         * The first argument writes an instance into the buffer and the second builds one back. A
         * change to write needs the same change in read, or every later field is misread.
         */
        public static final class_9139<class_9129, TimeFieldSync> CODEC =
                class_9139.method_56438(TimeFieldSync::write, TimeFieldSync::read);

        /**
         * Kind travels as its ordinal, so both sides must declare the TimeField.Kind constants in
         * the same order.
         */
        public static TimeFieldSync of(TimeField f) {
            return new TimeFieldSync(f.id, f.kind.ordinal(), f.ownerId, f.x, f.y, f.z, f.radius, f.ticksLeft, f.age,
                    pairs(f.moverUntil), pairs(f.graceUntil));
        }

        // Flattens the map into [key0, value0, key1, value1, ...].
        private static int[] pairs(Int2IntOpenHashMap map) {
            // Each entry takes two slots. For example, a map {5→100, 9→140} yields [5, 100, 9,
            // 140] or [9, 140, 5, 100], depending on hash iteration order; each key stays next to
            // its value either way.
            int[] out = new int[map.size() * 2];
            int i = 0;
            for (Int2IntMap.Entry e : map.int2IntEntrySet()) {
                out[i++] = e.getIntKey();
                out[i++] = e.getIntValue();
            }
            return out;
        }

        public TimeField toField() {
            // The ordinal is turned back into a constant by array index. A kind outside 0 to
            // values().length − 1 throws ArrayIndexOutOfBoundsException.
            TimeField f = new TimeField(id, TimeField.Kind.values()[kind], ownerId, x, y, z, radius, ticksLeft);
            // Age is not a constructor argument, so it is copied in after construction.
            f.age = age;
            // The i + 1 < length test reads only whole pairs. With an array of length 5, pairs
            // start at 0 and 2, and the lone value at index 4 is ignored instead of causing an
            // out-of-bounds read.
            for (int i = 0; i + 1 < movers.length; i += 2) {
                f.moverUntil.put(movers[i], movers[i + 1]);
            }
            for (int i = 0; i + 1 < grace.length; i += 2) {
                f.graceUntil.put(grace[i], grace[i + 1]);
            }
            return f;
        }

        /**
         * Wire order is id, kind, ownerId, four doubles, ticksLeft, age, then the two pair arrays.
         * read below consumes exactly this sequence.
         */
        private void write(class_9129 buf) {
            buf.method_10804(id);
            buf.method_10804(kind);
            buf.method_10804(ownerId);
            buf.method_52940(x);
            buf.method_52940(y);
            buf.method_52940(z);
            buf.method_52940(radius);
            buf.method_10804(ticksLeft);
            buf.method_10804(age);
            buf.method_10806(movers);
            buf.method_10806(grace);
        }

        private static TimeFieldSync read(class_9129 buf) {
            // Java evaluates constructor arguments left to right, so the buffer reads happen in
            // the same order the writer produced them.
            return new TimeFieldSync(buf.method_10816(), buf.method_10816(), buf.method_10816(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.method_10816(), buf.method_10816(),
                    buf.method_10787(), buf.method_10787());
        }

        /**
         * Returns the static TYPE, so the payload identifies itself by the id made from its path.
         * Every record in this file repeats this pattern with its own TYPE.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Removes the time field with the given id.
     */
    public record TimeFieldRemove(int id) implements class_8710 {
        public static final class_8710.class_9154<TimeFieldRemove> TYPE = Payloads.id("time_field_remove");
        /**
         * The only field is the id, written with method_10804 and read back with method_10816, the
         * int pair used throughout this file.
         */
        public static final class_9139<class_9129, TimeFieldRemove> CODEC =
                class_9139.method_56438((v, buf) -> buf.method_10804(v.id),
                        buf -> new TimeFieldRemove(buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Everything a Stand HUD needs for its own user.
     */
    public record StandState(
            // Key states.
            String standId, int flags,
            // Stamina + the generic resource meter.
            float stamina, float maxStamina, float resource, float resourceMax,
            // A kind-specific int about the resource.
            int extra,
            int hudFlags,
            int[] cooldownLeft, int[] cooldownTotal,
            // The ability currently running, or -1; sent offset by one.
            int action) implements class_8710 {
        /**
         * Each flag is a distinct power of two, so several combine with OR in the flags field. For
         * example, 5 means SUMMONED and GUARDING.
         */
        public static final int SUMMONED = 1;
        public static final int STUNNED = 2;
        public static final int GUARDING = 4;
        public static final int BURST_READY = 8;
        public static final int EXPOSED = 16;
        public static final int CLASH = 32;
        public static final int ROOTED = 64;
        public static final int RECHARGING = 128;

        /**
         * A blank stand id, zero stamina and resource out of 100, empty cooldown arrays and action
         * −1 stand for a user with no Stand state.
         */
        public static final StandState EMPTY =
                new StandState("", 0, 0f, 100f, 0f, 100f, 0, 0,
                        new int[0], new int[0], -1);

        public static final class_8710.class_9154<StandState> TYPE = Payloads.id("stand_state");
        public static final class_9139<class_9129, StandState> CODEC =
                class_9139.method_56438(StandState::write, StandState::read);

        /**
         * Tests for any overlapping bit. A mask such as STUNNED | ROOTED returns true when flags
         * is 64, even though STUNNED is clear.
         */
        public boolean has(int flag) {
            return (flags & flag) != 0;
        }

        private void write(class_9129 buf) {
            // The stand id is written with method_10814, which takes no length argument, and is
            // read back with method_19772.
            buf.method_10814(standId);
            buf.method_10804(flags);
            buf.method_52941(stamina);
            buf.method_52941(maxStamina);
            buf.method_52941(resource);
            buf.method_52941(resourceMax);
            buf.method_10804(extra);
            buf.method_10804(hudFlags);
            // The two cooldown arrays are written independently, and nothing here checks that
            // their lengths match.
            buf.method_10806(cooldownLeft);
            buf.method_10806(cooldownTotal);
            // Adding one turns the no-action value −1 into 0, so every written value is
            // non-negative. For example, action 3 goes out as 4, and read subtracts 1 to get 3
            // back.
            buf.method_10804(action + 1);
        }

        private static StandState read(class_9129 buf) {
            // The arguments mirror write field for field and are evaluated left to right, ending
            // with the action read minus one.
            return new StandState(buf.method_19772(), buf.method_10816(),
                    buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(),
                    buf.method_10816(), buf.method_10816(),
                    buf.method_10787(), buf.method_10787(), buf.method_10816() - 1);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Public state of a Stand user. Small and frequent.
     */
    public record PublicState(int entityId, String standId, float resourceFrac,
                               int extra, int heat,
                               int flags,
                               int hudFlags) implements class_8710 {

        public static final class_8710.class_9154<PublicState> TYPE = Payloads.id("public_state");
        /**
         * The writer sends fields in declaration order: entity id, stand id, resource fraction as
         * a float, then four ints. The reader rebuilds them in that same order.
         */
        public static final class_9139<class_9129, PublicState> CODEC =
                class_9139.method_56438((v, buf) -> {
                    buf.method_10804(v.entityId);
                    buf.method_10814(v.standId);
                    buf.method_52941(v.resourceFrac);
                    buf.method_10804(v.extra);
                    buf.method_10804(v.heat);
                    buf.method_10804(v.flags);
                    buf.method_10804(v.hudFlags);
                }, buf -> new PublicState(buf.method_10816(), buf.method_19772(),
                        buf.readFloat(), buf.method_10816(), buf.method_10816(),
                        buf.method_10816(), buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Forced motion for a player; the mode picks how x, y, z and speed are used.
     */
    public record Motion(int mode, double x, double y, double z,
                         double speed, int ticks) implements class_8710 {
        /**
         * The mode values are plain ints, and the codec passes any mode through without checking
         * it against these four.
         */
        public static final int STOP = 0;
        public static final int STEER = 1;
        public static final int GLIDE = 2;
        public static final int REEL = 3;

        public static final class_8710.class_9154<Motion> TYPE = Payloads.id("motion");
        /**
         * Four doubles sit between the mode and the tick count, and reading them in the wrong
         * order would swap the position and the speed.
         */
        public static final class_9139<class_9129, Motion> CODEC =
                class_9139.method_56438((v, buf) -> {
                    buf.method_10804(v.mode);
                    buf.method_52940(v.x);
                    buf.method_52940(v.y);
                    buf.method_52940(v.z);
                    buf.method_52940(v.speed);
                    buf.method_10804(v.ticks);
                }, buf -> new Motion(buf.method_10816(), buf.readDouble(),
                        buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * A batch of entity ids to reveal for a number of ticks.
     */
    public record Reveal(int[] ids, int ticks) implements class_8710 {
        public static final class_8710.class_9154<Reveal> TYPE = Payloads.id("reveal");
        /**
         * The id array goes first and the tick count second, so all ids in one batch share a
         * single duration.
         */
        public static final class_9139<class_9129, Reveal> CODEC =
                class_9139.method_56438((v, buf) -> {
                    buf.method_10806(v.ids);
                    buf.method_10804(v.ticks);
                }, buf -> new Reveal(buf.method_10787(), buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Inspected intel about an entity: its Stand and cooldowns.
     */
    public record Intel(int entityId, String standId, int[] cooldownLeft,
                        int ticks) implements class_8710 {
        public static final class_8710.class_9154<Intel> TYPE = Payloads.id("intel");
        /**
         * Only remaining cooldowns are sent, without the totals StandState carries.
         */
        public static final class_9139<class_9129, Intel> CODEC =
                class_9139.method_56438((v, buf) -> {
                    buf.method_10804(v.entityId);
                    buf.method_10814(v.standId);
                    buf.method_10806(v.cooldownLeft);
                    buf.method_10804(v.ticks);
                }, buf -> new Intel(buf.method_10816(), buf.method_19772(),
                        buf.method_10787(), buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * An NPC operation with a number and up to four string arguments.
     */
    public record NpcRequest(String op, int n, String a, String b, String c, String d) implements class_8710 {
        public static final class_8710.class_9154<NpcRequest> TYPE = Payloads.id("npc_request");
        /**
         * This codec works on class_2540 rather than class_9129. Strings go through method_10788
         * with a maximum length, and the reader passes the same maximum to method_10800: 16 for op
         * and 64 for each argument. The two caps must stay equal on both sides.
         */
        public static final class_9139<class_2540, NpcRequest> CODEC =
                class_9139.method_56438((v, buf) -> {
                    buf.method_10788(v.op, 16);
                    buf.method_10804(v.n);
                    buf.method_10788(v.a, 64);
                    buf.method_10788(v.b, 64);
                    buf.method_10788(v.c, 64);
                    buf.method_10788(v.d, 64);
                }, buf -> new NpcRequest(buf.method_10800(16), buf.method_10816(),
                        buf.method_10800(64), buf.method_10800(64),
                        buf.method_10800(64), buf.method_10800(64)));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * NPC roster lines plus the paused and undo states.
     */
    public record NpcRoster(boolean paused, boolean canUndo, List<String> lines) implements class_8710 {
        public static final class_8710.class_9154<NpcRoster> TYPE = Payloads.id("npc_roster");
        /**
         * The two booleans come first, then the line count, then each line.
         */
        public static final class_9139<class_2540, NpcRoster> CODEC =
                class_9139.method_56438((v, buf) -> {
                    buf.method_52964(v.paused);
                    buf.method_52964(v.canUndo);
                    // The count is written first because the list has no other terminator, and the
                    // reader loops exactly that many times.
                    buf.method_10804(v.lines.size());
                    for (String line : v.lines) {
                        // Each line is capped at 256, matching the cap the reader passes to
                        // method_10800.
                        buf.method_10788(line, 256);
                    }
                }, buf -> {
                    boolean paused = buf.readBoolean();
                    boolean undo = buf.readBoolean();
                    int n = buf.method_10816();
                    // The list is pre-sized to the count read from the buffer, so no resizing
                    // happens while the lines are added.
                    List<String> lines = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        lines.add(buf.method_10800(256));
                    }
                    return new NpcRoster(paused, undo, lines);
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Asks to equip the Stand with the given id.
     */
    public record EquipRequest(String standId) implements class_8710 {
        public static final class_8710.class_9154<EquipRequest> TYPE = Payloads.id("equip_request");
        /**
         * The stand id is capped at 64 on both sides. The same id in StandState is written with
         * method_10814, which takes no cap.
         */
        public static final class_9139<class_2540, EquipRequest> CODEC =
                class_9139.method_56438((v, buf) -> buf.method_10788(v.standId, 64),
                        buf -> new EquipRequest(buf.method_10800(64)));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries a single pressed or released state, and the boolean is the whole payload.
     */
    public record BreathInput(boolean pressed) implements class_8710 {
        public static final class_8710.class_9154<BreathInput> TYPE = Payloads.id("breath_input");
        public static final class_9139<class_2540, BreathInput> CODEC =
                class_9139.method_56438((v, buf) -> buf.method_52964(v.pressed),
                        buf -> new BreathInput(buf.readBoolean()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * The key is an int whose meaning is left to the receiver; pressed distinguishes a press from
     * a release.
     */
    public record StandInput(int key, boolean pressed) implements class_8710 {
        public static final class_8710.class_9154<StandInput> TYPE = Payloads.id("stand_input");
        public static final class_9139<class_2540, StandInput> CODEC =
                class_9139.method_56438((v, buf) -> {
                    buf.method_10804(v.key);
                    buf.method_52964(v.pressed);
                }, buf -> new StandInput(buf.method_10816(), buf.readBoolean()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Text floating over one entity under a key, for a number of ticks. The key
     * lets several tags on the same entity coexist; the same key overwrites.
     */
    public record Tag(int entityId, String key, String text, int color,
                      int ticks) implements class_8710 {
        public static final class_8710.class_9154<Tag> TYPE = Payloads.id("tag");
        /**
         * Tags.show and Tags.showTo build this payload with ticks clamped to at least 0.
         * Tags.clear sends empty text with 0 ticks under the same key, so the receiver replaces
         * that key's tag.
         */
        public static final class_9139<class_9129, Tag> CODEC =
                class_9139.method_56438((v, buf) -> {
                    buf.method_10804(v.entityId);
                    // The key is capped at 64 and the text at 128, matching the caps passed to
                    // method_10800 on read.
                    buf.method_10788(v.key, 64);
                    buf.method_10788(v.text, 128);
                    // The colour is written with method_53002 and read with readInt, and no
                    // clamping happens in between. An ARGB value with the alpha bits set, such as
                    // 0xFFFF5A5A, is negative as an int and comes back unchanged.
                    buf.method_53002(v.color);
                    buf.method_10804(v.ticks);
                }, buf -> new Tag(buf.method_10816(), buf.method_10800(64),
                        buf.method_10800(128), buf.readInt(), buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * A one-shot event: a kind, a position and an entity id.
     */
    public record Cue(int kind, double x, double y, double z,
                      int entityId) implements class_8710 {
        /**
         * Kind codes are not contiguous and fall into separate ranges. Every value declared in
         * this record is distinct, so a new kind needs a number none of them uses.
         */
        public static final int TIME_STOP_START = 0;
        public static final int TIME_STOP_END = 1;
        public static final int IMPACT = 2;
        public static final int GUARD_BREAK = 3;
        public static final int BOMB = 4;
        public static final int PHOTO = 5;
        public static final int STAR_STOP_START = 6;
        public static final int ZA_WARUDO_TOLL = 7;
        public static final int DREAM_START = 8;
        public static final int DREAM_END = 9;
        public static final int ERASE_START = 40;
        public static final int ERASE_END = 41;
        public static final int BTD_PLANT = 42;
        public static final int BTD_END = 43;
        public static final int BTD_REWIND = 44;
        public static final int BTD_BLAST = 45;
        public static final int EPITAPH_START = 46;
        public static final int EPITAPH_END = 47;
        public static final int EPITAPH_SEEN = 48;

        public static final class_8710.class_9154<Cue> TYPE = Payloads.id("cue");
        /**
         * Only the kind int, the three coordinates and the entity id are sent. Kinds that need no
         * position or entity still carry both.
         */
        public static final class_9139<class_9129, Cue> CODEC =
                class_9139.method_56438((v, buf) -> {
                    buf.method_10804(v.kind);
                    buf.method_52940(v.x);
                    buf.method_52940(v.y);
                    buf.method_52940(v.z);
                    buf.method_10804(v.entityId);
                }, buf -> new Cue(buf.method_10816(), buf.readDouble(),
                        buf.readDouble(), buf.readDouble(), buf.method_10816()));

        /**
         * These constants sit after CODEC, but only the kind int is serialized, so where a
         * constant is declared does not affect the wire format.
         */
        public static final int REQUIEM_START = 50;
        public static final int REQUIEM_END = 51;
        public static final int REQUIEM_RETURN = 52;
        // Weather Report.
        public static final int WR_STORM_START = 70;
        public static final int WR_STORM_END = 71;
        public static final int WR_SNAIL = 72;
        public static final int WR_BOLT = 73;
        public static final int BD_ROOM_IN = 74;
        public static final int BD_ROOM_OUT = 75;
        public static final int BD_OXYGEN = 76;
        /**
         * These codes (66 to 68) are declared after the 70s block but fall between the Heaven and
         * Weather Report ranges numerically, so both blocks must be checked before a code is
         * reused.
         */
        public static final int WEIGHTLESS_START = 66;
        public static final int WEIGHTLESS_END = 67;
        public static final int VACUUM = 68;
        /**
         * This group uses three-digit codes from 640 to 645, well outside the two-digit ranges of
         * the other kinds.
         */
        public static final int P6E_ROLE_START = 640;
        public static final int P6E_ROLE_END = 641;
        public static final int P6E_JAIL_START = 642;
        public static final int P6E_JAIL_END = 643;
        public static final int P6E_FROST = 644;
        public static final int P6E_HUNT = 645;
        public static final int MEMORY_START = 85;
        public static final int MEMORY_END = 86;
        public static final int MELT_START = 87;
        public static final int MELT_END = 88;
        public static final int DISC_TAKEN = 89;
        public static final int HEAVEN_CHARGE = 60;
        public static final int HEAVEN_START = 61;
        public static final int HEAVEN_END = 62;
        public static final int CM_GRAVITY = 63;
        public static final int CM_INSIDE_OUT = 64;

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
