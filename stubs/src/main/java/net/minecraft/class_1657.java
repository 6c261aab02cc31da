// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/player/PlayerEntity: a living entity with a profile, game mode and abilities, hunger, the attack
// cooldown, melee attacks and the player-versus-player team rule.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** entity/player/PlayerEntity */
public class class_1657 extends class_1309 {
    private static final class_2960 SPRINT_SPEED = class_2960.method_60656("sprinting");
    private final GameProfile profile;
    private final class_1656 abilities = new class_1656();
    protected class_1702 hungerManager = new class_1702();
    private class_1934 gameMode = class_1934.field_9215;
    private int permissionLevel;
    protected int lastAttackedTicks;
    private int shieldDisabledUntil;

    public final class_1723 field_7498 = new class_1723(); // playerScreenHandler
    public class_1703 field_7512; // currentScreenHandler

    public class_1657(class_1937 world, class_2338 pos, float yaw, GameProfile profile) {
        super(class_1299.PLAYER, world);
        this.profile = profile;
        this.field_7512 = field_7498;
        if (profile != null && profile.getId() != null) setUuid(profile.getId());
        method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, yaw, 0.0f);
        abilities.update(gameMode);
    }

    /** Stand-in: the player's default attributes. */
    public static class_5132.class_5133 createPlayerAttributes() {
        // Adds only attack damage, movement speed and attack speed; the game's player attributes
        // also include luck and the block and entity interaction ranges, among others.
        return method_26827()
                .add(class_5134.field_23721, 1.0)
                .add(class_5134.field_23719, 0.1)
                .add(class_5134.ATTACK_SPEED);
    }

    // ---------------------------------------------------------------- identity

    public GameProfile method_7334() { return profile; }

    @Override public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }
    @Override public String method_5820() { return profile.getName(); }

    public class_1656 method_31549() { return abilities; }
    public class_1702 method_7344() { return hungerManager; }

    /** Stand-in: the game mode (the server sets it, the client mirror copies it). */
    public class_1934 getGameMode() { return gameMode; }
    public void setGameModeInternal(class_1934 mode) {
        this.gameMode = mode;
        abilities.update(mode);
    }

    /**
     * In the game these two checks are abstract on the player and are answered by the client and
     * server player subclasses.
     */
    public boolean method_7337() { return gameMode == class_1934.field_9220; }
    @Override public boolean method_7325() { return gameMode == class_1934.field_9219; }

    /** Stand-in: the permission level (0 none, 2 commands, 4 owner). */
    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    @Override public boolean method_5687(int level) { return permissionLevel >= level; }

    // ---------------------------------------------------------------- size and movement

    @Override
    public float method_5751() { return (method_5715() ? 1.27f : 1.62f) * method_55693(); }

    @Override
    protected boolean isFlying() { return abilities.flying; }

    @Override
    protected float getOffGroundSpeed() {
        if (abilities.flying) return method_5624() ? abilities.flySpeed * 2.0f : abilities.flySpeed;
        return method_5624() ? 0.025999999f : 0.02f;
    }

    @Override
    public void method_5728(boolean sprinting) {
        super.method_5728(sprinting);
        class_1324 speed = method_5996(class_5134.field_23719);
        if (speed == null) return;
        speed.method_6200(SPRINT_SPEED);
        if (sprinting) speed.method_26835(new class_1322(SPRINT_SPEED, 0.3, class_1322.class_1323.field_6331));
    }

    @Override public boolean method_5810() { return !abilities.flying && !method_7325() && super.method_5810(); }

    @Override protected class_3419 soundCategory() { return class_3419.field_15248; }

    // ---------------------------------------------------------------- ticking

    @Override
    public void method_5773() {
        field_5960 = method_7325();
        if (method_7325()) method_24830(false);
        lastAttackedTicks++;
        super.method_5773();
        if (!method_37908().field_9236) hungerManager.update(this);
    }

    // ---------------------------------------------------------------- combat

    @Override
    public boolean isInvulnerableTo(class_1282 source) {
        if (super.isInvulnerableTo(source)) return true;
        if (abilities.field_7480 && !source.method_48789(class_8103.field_42242)) return true;
        return source.method_48789(class_8103.field_42250) && abilities.allowFlying && method_7337();
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (abilities.field_7480 && !source.method_48789(class_8103.field_42242)) return false;
        if (method_29504()) return false;
        // Unlike the game, no difficulty rescaling happens first. There, damage from
        // difficulty-scaled sources is zeroed on peaceful, halved plus one (at most the original)
        // on easy and raised by half on hard before this zero check.
        if (amount == 0.0f) return false;
        return super.method_5643(source, amount);
    }

    /** Whether this player may hurt the other: no team, other teams, or friendly fire on. */
    public boolean method_7256(class_1657 other) {
        class_268 mine = method_5781();
        class_268 theirs = other.method_5781();
        if (mine == null) return true;
        return !mine.method_1206(theirs) || mine.method_1205();
    }

    /** The attack cooldown: 0 just after a swing, 1 when fully charged. */
    public float method_7261(float baseTime) {
        float period = (float) (1.0 / attackSpeed() * 20.0);
        return Math.max(0.0f, Math.min(1.0f, (lastAttackedTicks + baseTime) / period));
    }

    private double attackSpeed() {
        class_1324 s = method_5996(class_5134.ATTACK_SPEED);
        return s == null ? 4.0 : Math.max(0.01, s.method_6194());
    }

    public void method_7350() { lastAttackedTicks = 0; }

    /** Shields go on cooldown for five seconds. */
    public void method_7284() {
        // This stub only records a tick and logs it; the game instead puts the shield item on a
        // 100-tick cooldown and stops its use.
        shieldDisabledUntil = field_6012 + 100;
        org.slf4j.LoggerFactory.getLogger("PlayerEntity").debug("{} shield disabled until {}", this, shieldDisabledUntil);
    }

    /** Stand-in: a melee hit on the target (the attack packet's path): damage scaled by the cooldown,
     *  a critical when falling, knockback, then the cooldown restarts. */
    public void attack(class_1297 target) {
        if (!target.method_5732()) return;
        float base = (float) (method_5996(class_5134.field_23721) == null ? 1.0 : method_45325(class_5134.field_23721));
        float cooldown = method_7261(0.5f);
        float dmg = base * (0.2f + cooldown * cooldown * 0.8f);
        boolean strong = cooldown > 0.9f;
        // The game's critical hit also requires that the player is not climbing, not blind and not
        // sprinting, and that the target is living; this stub checks none of these.
        boolean crit = strong && field_6017 > 0.0f && !method_24828() && !method_5799() && !method_5765();
        if (crit) dmg *= 1.5f;
        boolean hit = target.method_5643(method_48923().method_48802(this), dmg);
        method_7350();
        if (!hit) return;
        float kb = (method_5624() && strong) ? 1.0f : 0.0f;
        if (kb > 0 && target instanceof class_1309 living) {
            float r = method_36454() * ((float) Math.PI / 180f);
            living.takeKnockback(kb * 0.5f, Math.sin(r), -Math.cos(r));
            method_18799(method_18798().method_18805(0.6, 1.0, 0.6));
            method_5728(false);
        }
        setAttackingTarget(target);
        method_7344().addExhaustion(0.1f);
    }

    private void setAttackingTarget(class_1297 target) {
        if (target instanceof class_1309 l) l.setAttacker(this);
    }

    // ---------------------------------------------------------------- messages and sounds

    /** Shows a message in chat, or over the hotbar when overlay is set (the client player shows it;
     *  the server player sends it to its client). */
    public void method_7353(class_2561 message, boolean overlay) {
        org.slf4j.LoggerFactory.getLogger("PlayerEntity").debug("{} message{}: {}", method_5820(), overlay ? " (action bar)" : "", message.getString());
    }

    /** A sound only this player hears. */
    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {
        org.slf4j.LoggerFactory.getLogger("PlayerEntity").debug("sound to {}: {} ({}) v={} p={}", method_5820(), sound, category, volume, pitch);
    }

    // ---------------------------------------------------------------- NBT

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        // Only the food level and saturation are saved here; the game's hunger data also keeps the
        // tick timer and exhaustion.
        nbt.method_10569("foodLevel", hungerManager.method_7586());
        nbt.method_10548("foodSaturationLevel", hungerManager.getSaturationLevel());
        nbt.method_10569("playerGameType", gameMode.ordinal());
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_10545("foodLevel")) hungerManager.method_7580(nbt.method_10550("foodLevel"));
        if (nbt.method_10545("foodSaturationLevel")) hungerManager.method_7581(nbt.method_10583("foodSaturationLevel"));
        if (nbt.method_10545("playerGameType")) {
            int m = nbt.method_10550("playerGameType");
            if (m >= 0 && m < class_1934.values().length) setGameModeInternal(class_1934.values()[m]);
        }
    }
}
