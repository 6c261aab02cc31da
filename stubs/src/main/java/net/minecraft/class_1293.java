// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/effect/StatusEffectInstance: an effect with a duration that ticks down and an amplifier.
package net.minecraft;

/** entity/effect/StatusEffectInstance */
public class class_1293 {
    private final class_6880<class_1291> type;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean showParticles;
    private boolean showIcon;

    public class_1293(class_6880<class_1291> type, int duration) { this(type, duration, 0); }

    public class_1293(class_6880<class_1291> type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true);
    }

    public class_1293(class_6880<class_1291> type, int duration, int amplifier, boolean ambient, boolean showParticles) {
        this(type, duration, amplifier, ambient, showParticles, showParticles);
    }

    public class_1293(class_6880<class_1291> type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient;
        this.showParticles = showParticles;
        this.showIcon = showIcon;
    }

    /** Stand-in: a copy. */
    public class_1293(class_1293 other) {
        this(other.type, other.duration, other.amplifier, other.ambient, other.showParticles, other.showIcon);
    }

    public class_6880<class_1291> method_5579() { return type; }
    public int method_5584() { return duration; }
    public boolean method_5581() { return showParticles; }
    /** Stand-in: the amplifier (level - 1). */
    public int getAmplifier() { return amplifier; }
    private boolean isInfinite() { return duration == -1; }

    /** Counts one tick down; false once it has run out. */
    boolean tick() {
        // Only counts the duration down; the game's update also applies the effect every tick,
        // which this stub leaves out.
        if (isInfinite()) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    /** Takes over a new instance of the same effect when it is stronger or lasts longer. */
    boolean upgrade(class_1293 that) {
        boolean changed = false;
        // A stronger effect here simply replaces the weaker one, whereas the game keeps a
        // longer-lasting weaker one hidden and falls back to it when the stronger ends.
        if (that.amplifier > amplifier) {
            amplifier = that.amplifier;
            duration = that.duration;
            changed = true;
        } else if (that.amplifier == amplifier && (that.isInfinite() || !isInfinite() && that.duration > duration)) {
            duration = that.duration;
            changed = true;
        }
        if (that.ambient != ambient) { ambient = that.ambient; changed = true; }
        if (that.showParticles != showParticles) { showParticles = that.showParticles; changed = true; }
        if (that.showIcon != showIcon) { showIcon = that.showIcon; changed = true; }
        return changed;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1293 s && s.type.equals(type) && s.duration == duration && s.amplifier == amplifier
                && s.ambient == ambient && s.showParticles == showParticles && s.showIcon == showIcon;
    }

    @Override public int hashCode() { return java.util.Objects.hash(type, duration, amplifier, ambient); }

    @Override public String toString() {
        return type.comp_349() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + duration;
    }
}
