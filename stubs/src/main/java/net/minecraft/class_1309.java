// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: entities.
// entity/LivingEntity: health through attributes, the single damage entry with the hurt cooldown, death,
// status effects that tick, knockback, walking physics, jumping, swinging, hands and equipment.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

/** entity/LivingEntity */
public class class_1309 extends class_1297 implements class_9460 {
    private static final class_2940<Float> HEALTH = class_2945.method_12791(class_1309.class, class_2943.field_13320);
    private static final class_2940<Integer> EFFECT_COLOR = class_2945.method_12791(class_1309.class, class_2943.field_13327);
    private static final class_2960 SPRINT_ID = class_2960.method_60656("sprinting");

    private Map<class_6880<class_1320>, class_1324> attributes;
    private final Map<class_6880<class_1291>, class_1293> effects = new LinkedHashMap<>();
    private boolean effectsChanged = true;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private class_1799 mainHand = class_1799.field_8037, offHand = class_1799.field_8037;
    private float absorption;
    private float lastDamageTaken;
    private class_1282 lastDamageSource;
    private long lastDamageTime;
    private class_1309 attacker;
    private int lastAttackedTime;
    private class_1309 attacking;
    private int lastAttackTime;
    protected class_1657 attackingPlayer;
    protected int playerHitTimer;
    protected boolean dead;
    /** Stand-in: ticks since death (the body goes after 20, players wait for their respawn). */
    public int deathTime;
    protected boolean jumping;
    private int jumpingCooldown;
    public int maxHurtTime;
    public float upwardSpeed;

    public float field_6212; // sidewaysSpeed
    public float field_6220; // prevBodyYaw
    public int field_6235; // hurtTime
    public float field_6241; // headYaw
    public float field_6250; // forwardSpeed
    public boolean field_6252; // handSwinging
    public float field_6259; // prevHeadYaw
    public int field_6279; // handSwingTicks
    public float field_6283; // bodyYaw
    public class_8080 field_42108 = new class_8080(); // limbAnimator

    public class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        attributes = new LinkedHashMap<>();
        class_5132 defaults = class_5132.forType(type);
        if (defaults == null) defaults = builtinDefaults(type);
        for (Map.Entry<class_6880<class_1320>, Double> e : defaults.bases.entrySet()) {
            class_1324 inst = new class_1324(e.getKey(), this::onAttributeChanged);
            inst.method_6192(e.getValue());
            attributes.put(e.getKey(), inst);
        }
        method_6033(method_6063());
        field_6283 = field_6220 = method_36454();
        calculateDimensions();
    }

    private static class_5132 builtinDefaults(class_1299<?> type) {
        if (type == class_1299.PLAYER) return class_1657.createPlayerAttributes().build();
        if (type == class_1299.field_6051 || type == class_1299.field_6071) return class_1642.createZombieAttributes().build();
        return method_26827().build();
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(HEALTH, 1.0f);
        builder.method_56912(EFFECT_COLOR, 0);
    }

    // ---------------------------------------------------------------- attributes

    public static class_5132.class_5133 method_26827() {
        return new class_5132.class_5133()
                .add(class_5134.field_23716)
                .add(class_5134.KNOCKBACK_RESISTANCE)
                .add(class_5134.field_23719)
                .add(class_5134.ARMOR)
                .add(class_5134.field_47760)
                .add(class_5134.field_49078)
                .add(class_5134.field_23728);
    }

    public class_1324 method_5996(class_6880<class_1320> attribute) {
        return attributes == null ? null : attributes.get(attribute);
    }

    public double method_45325(class_6880<class_1320> attribute) {
        class_1324 inst = method_5996(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return inst.method_6194();
    }

    /** Stand-in: every attribute instance (respawn copy, client mirror). */
    public Collection<class_1324> getAttributeInstances() { return attributes.values(); }

    private void onAttributeChanged() {
        if (attributes == null) return;
        // health above a lowered maximum is cut; size follows the scale
        float max = method_6063();
        if (getHealthRaw() > max) method_6033(max);
        calculateDimensions();
    }

    public float method_55693() {
        class_1324 s = method_5996(class_5134.field_47760);
        return s == null ? 1.0f : (float) s.method_6194();
    }

    @Override public float method_17681() { return super.method_17681() * method_55693(); }
    @Override public float method_17682() { return super.method_17682() * method_55693(); }

    /**
     * Step height here is fixed at 0.6 times the scale; the game reads the step-height attribute
     * instead.
     */
    @Override
    protected float getStepHeight() { return 0.6f * method_55693(); }

    // ---------------------------------------------------------------- health

    public float method_6032() { return getHealthRaw(); }
    private float getHealthRaw() { return field_6011.method_12789(HEALTH); }

    public void method_6033(float health) {
        field_6011.method_12778(HEALTH, Math.max(0.0f, Math.min(method_6063(), health)));
    }

    public float method_6063() {
        class_1324 m = method_5996(class_5134.field_23716);
        return m == null ? 20.0f : (float) m.method_6194();
    }

    public void method_6025(float amount) {
        float h = method_6032();
        if (h > 0.0f) method_6033(h + amount);
    }

    public float method_6067() { return absorption; }
    private void setAbsorptionAmount(float amount) { absorption = Math.max(0, amount); }

    public boolean method_29504() { return method_6032() <= 0.0f; }

    @Override public boolean method_5805() { return !method_31481() && method_6032() > 0.0f; }

    @Override public boolean method_5863() { return !method_31481(); }
    @Override public boolean method_5810() { return method_5805() && !method_7325() && !method_6101(); }

    /**
     * Each of these three is fixed at false in this stub, unlike the game, which reports climbing
     * on ladders and vines, blocking with a shield, and using a held item.
     */
    public boolean method_6101() { return false; }
    public boolean method_6039() { return false; }
    public boolean method_6115() { return false; }

    // ---------------------------------------------------------------- damage

    /** kill: a living entity dies through the damage path (generic kill), so it gets its death. */
    @Override
    public void method_5768() { method_5643(method_48923().method_51847(), Float.MAX_VALUE); }

    /** The single entry for every hurt: checks, ALLOW_DAMAGE, the hurt cooldown, armour and effects,
     *  knockback from the attacker, death. */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (method_37908().field_9236) return false;
        if (method_29504()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        boolean fresh;
        if (field_6008 > 10.0f && !source.isIn("bypasses_cooldown")) {
            if (amount <= lastDamageTaken) return false;
            applyDamage(source, amount - lastDamageTaken);
            lastDamageTaken = amount;
            fresh = false;
        } else {
            lastDamageTaken = amount;
            field_6008 = 20;
            applyDamage(source, amount);
            maxHurtTime = 10;
            field_6235 = maxHurtTime;
            fresh = true;
        }
        class_1297 by = source.method_5529();
        if (by instanceof class_1309 living && by != this) {
            setAttacker(living);
            living.lastAttackTime = living.field_6012;
            living.attacking = this;
        }
        if (by instanceof class_1657 p) {
            playerHitTimer = 100;
            attackingPlayer = p;
        }
        if (fresh) {
            field_6037 = true;
            class_243 from = source.method_5526() != null ? source.method_5526().method_19538() : source.getPosition();
            if (from != null && !source.isIn("no_knockback")) {
                double dx = from.field_1352 - method_23317(), dz = from.field_1350 - method_23321();
                while (dx * dx + dz * dz < 1.0E-5) {
                    dx = (Math.random() - Math.random()) * 0.01;
                    dz = (Math.random() - Math.random()) * 0.01;
                }
                takeKnockback(0.4f, dx, dz);
            }
        }
        // Death follows at once here; the game first tries a totem of undying held in either hand,
        // which this stub never does.
        if (method_29504()) {
            method_6078(source);
        }
        lastDamageSource = source;
        lastDamageTime = method_37908().method_8510();
        return true;
    }

    /** Armour, resistance and absorption, then the health loss. */
    protected void applyDamage(class_1282 source, float amount) {
        if (isInvulnerableTo(source)) return;
        if (!source.isIn("bypasses_armor")) {
            double armor = method_5996(class_5134.ARMOR) == null ? 0 : method_45325(class_5134.ARMOR);
            // Armour toughness is ignored: the game divides the damage by 2 + toughness / 4, and
            // this stub always divides by 2. Enchantment protection is not applied either.
            float g = (float) Math.max(armor - amount / 2.0f, armor * 0.2f);
            amount = amount * (1.0f - Math.min(20.0f, g) / 25.0f);
        }
        class_1293 res = method_6112(class_1294.field_5907);
        if (res != null && !source.isIn("bypasses_resistance")) {
            int level = (res.getAmplifier() + 1) * 5;
            amount = Math.max(amount * (25 - level) / 25.0f, 0.0f);
        }
        if (amount <= 0) return;
        float afterAbsorb = Math.max(amount - absorption, 0.0f);
        setAbsorptionAmount(absorption - (amount - afterAbsorb));
        if (afterAbsorb != 0.0f) {
            method_6033(method_6032() - afterAbsorb);
        }
    }

    /** Pushes away from the point (x, z is the direction towards the attacker). */
    public void takeKnockback(double strength, double x, double z) {
        // Unlike the game, there is no random nudge for a zero direction here, so a call with x =
        // z = 0 divides by a zero length.
        class_1324 res = method_5996(class_5134.KNOCKBACK_RESISTANCE);
        strength *= 1.0 - (res == null ? 0 : res.method_6194());
        if (strength <= 0.0) return;
        field_6037 = true;
        class_243 v = method_18798();
        double len = Math.sqrt(x * x + z * z);
        double nx = x / len * strength, nz = z / len * strength;
        method_18800(v.field_1352 / 2.0 - nx, method_24828() ? Math.min(0.4, v.field_1351 / 2.0 + strength) : v.field_1351, v.field_1350 / 2.0 - nz);
    }

    /** Hits the target with the attack-damage attribute and knocks it back (mobs). */
    public boolean tryAttack(class_1297 target) {
        class_1324 dmgAttr = method_5996(class_5134.field_23721);
        float dmg = dmgAttr == null ? 0.0f : (float) dmgAttr.method_6194();
        // The game's mob attack also adds enchantment damage. Its extra knockback comes only from
        // a positive attack-knockback value, while this stub always adds a push of 0.4.
        boolean hit = target.method_5643(method_48923().method_48812(this), dmg);
        if (hit) {
            if (target instanceof class_1309 t) {
                double yawRad = Math.toRadians(method_36454());
                t.takeKnockback(0.4, Math.sin(yawRad), -Math.cos(yawRad));
            }
            lastAttackTime = field_6012;
            attacking = target instanceof class_1309 t ? t : attacking;
        }
        return hit;
    }

    public void method_6078(class_1282 source) {
        if (method_31481() || dead) return;
        // Only the flag, a log line and AFTER_DEATH happen here; the game also drops loot and
        // experience and sends the death status to clients.
        dead = true;
        org.slf4j.LoggerFactory.getLogger("LivingEntity").debug("{} died: {}", this, source);
        if (!method_37908().field_9236) {
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
    }

    public class_1282 method_6081() {
        if (lastDamageSource != null && method_37908().method_8510() - lastDamageTime > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    public class_1309 method_6065() { return attacker; }
    public int method_6117() { return lastAttackedTime; }
    public class_1309 method_6052() { return attacking; }
    public int method_6083() { return lastAttackTime; }

    /** Stand-in: records who last hurt this entity. */
    public void setAttacker(class_1309 attacker) {
        this.attacker = attacker;
        this.lastAttackedTime = field_6012;
    }

    // ---------------------------------------------------------------- status effects

    public Collection<class_1293> method_6026() { return effects.values(); }
    public boolean method_6059(class_6880<class_1291> effect) { return effect != null && effects.containsKey(effect); }
    public class_1293 method_6112(class_6880<class_1291> effect) { return effect == null ? null : effects.get(effect); }

    public boolean method_6092(class_1293 effect) {
        // The game also refuses effects the entity cannot have (canHaveStatusEffect); this stub
        // adds any effect.
        if (method_37908() != null && method_37908().field_9236) return false;
        class_1293 old = effects.get(effect.method_5579());
        if (old == null) {
            effects.put(effect.method_5579(), new class_1293(effect));
            effect.method_5579().comp_349().applyModifiers(this, effect.getAmplifier());
            effectsChanged = true;
            return true;
        }
        if (old.upgrade(effect)) {
            effect.method_5579().comp_349().applyModifiers(this, old.getAmplifier());
            effectsChanged = true;
            return true;
        }
        return false;
    }

    public boolean method_6016(class_6880<class_1291> effect) {
        class_1293 old = effects.remove(effect);
        if (old == null) return false;
        effect.comp_349().removeModifiers(this);
        effectsChanged = true;
        return true;
    }

    private void tickStatusEffects() {
        if (!method_37908().field_9236) {
            for (class_1293 inst : new ArrayList<>(effects.values())) {
                if (!inst.tick()) method_6016(inst.method_5579());
                else applyEffectTick(inst);
            }
        }
        if (effectsChanged) {
            if (!method_37908().field_9236) {
                method_6027();
                updateGlowing();
            }
            effectsChanged = false;
        }
    }

    /**
     * Only this one effect does anything per tick in the stub; in the game each effect runs its
     * own update, so poison, regeneration and the rest act too.
     */
    private void applyEffectTick(class_1293 inst) {
        class_6880<class_1291> t = inst.method_5579();
        if (t == class_1294.field_5903 && this instanceof class_1657 p) p.method_7344().addExhaustion(0.005f * (inst.getAmplifier() + 1));
    }

    protected void method_6027() {
        if (effects.isEmpty()) {
            field_6011.method_12778(EFFECT_COLOR, 0);
            method_5648(false);
        } else {
            // The stub stores one colour, that of the last shown effect in insertion order; the
            // game shows particles for every shown effect.
            int color = 0;
            for (class_1293 e : effects.values()) if (e.method_5581()) color = e.method_5579().comp_349().color();
            field_6011.method_12778(EFFECT_COLOR, color);
            method_5648(method_6059(class_1294.field_5905));
        }
    }

    @Override
    protected boolean hasGlowingEffect() { return method_6059(class_1294.field_5912); }

    // ---------------------------------------------------------------- hands and equipment

    public class_1799 method_5998(class_1268 hand) { return hand == class_1268.field_5810 ? offHand : mainHand; }

    public void method_6122(class_1268 hand, class_1799 stack) {
        if (stack == null) stack = class_1799.field_8037;
        if (hand == class_1268.field_5810) offHand = stack; else mainHand = stack;
    }

    public class_1799 method_6047() { return method_5998(class_1268.field_5808); }

    @Override
    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack == null ? class_1799.field_8037 : stack); }

    public Iterable<class_1799> method_5661() {
        List<class_1799> out = new ArrayList<>();
        for (class_1304 s : class_1304.values()) out.add(method_6118(s));
        return out;
    }

    /**
     * The main arm is fixed to RIGHT here; in the game mobs can be left-handed and players choose
     * their arm.
     */
    public class_1306 method_6068() { return class_1306.field_6183; }

    public void method_6104(class_1268 hand) { method_23667(hand, false); }

    public void method_23667(class_1268 hand, boolean fromServerPlayer) {
        // fromServerPlayer is ignored and nothing is sent; on a server the game also sends the
        // swing animation to nearby players.
        if (!field_6252 || field_6279 >= getHandSwingDuration() / 2 || field_6279 < 0) {
            field_6279 = -1;
            field_6252 = true;
        }
    }

    /**
     * The duration is fixed at 6 ticks; the game shortens it with haste and lengthens it with
     * mining fatigue.
     */
    private int getHandSwingDuration() { return 6; }

    private void tickHandSwing() {
        if (field_6252) {
            field_6279++;
            if (field_6279 >= getHandSwingDuration()) {
                field_6279 = 0;
                field_6252 = false;
            }
        } else {
            field_6279 = 0;
        }
    }

    // ---------------------------------------------------------------- rotation

    @Override public float method_5791() { return field_6241; }
    @Override public void method_5847(float headYaw) { field_6241 = headYaw; }
    @Override public void method_5636(float bodyYaw) { field_6283 = bodyYaw; }

    // ---------------------------------------------------------------- sight

    public boolean method_6057(class_1297 entity) {
        if (entity.method_37908() != method_37908()) return false;
        class_243 from = method_33571();
        class_243 to = entity.method_33571();
        if (to.method_1022(from) > 128.0) return false;
        class_3965 hit = method_37908().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
        return hit == null || hit.method_17783() == class_239.class_240.field_1333;
    }

    // ---------------------------------------------------------------- ticking

    @Override
    public void method_5773() {
        super.method_5773();
        if (!method_37908().field_9236) {
            // nothing held is used in the stand-in
        }
        tickMovement();
        float dx = (float) (method_23317() - field_6014), dz = (float) (method_23321() - field_5969);
        float moved = dx * dx + dz * dz;
        if (moved > 0.0025f && !(this instanceof class_1657)) {
            float target = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0f;
            field_6283 = turnTowards(field_6283, target, 30f);
        }
        if (Math.abs(wrap(method_36454() - field_6283)) > 50f) field_6283 = turnTowards(field_6283, method_36454(), 10f);
        if (this instanceof class_1657) field_6283 = turnTowards(field_6283, method_36454(), 45f);
        tickHandSwing();
        field_42108.update((float) Math.sqrt(moved) * 4.0f, 0.4f);
    }

    private static float wrap(float deg) {
        float f = deg % 360.0f;
        if (f >= 180.0f) f -= 360.0f;
        if (f < -180.0f) f += 360.0f;
        return f;
    }

    private static float turnTowards(float from, float to, float max) {
        float d = wrap(to - from);
        return from + Math.max(-max, Math.min(max, d));
    }

    @Override
    public void method_5670() {
        field_6220 = field_6283;
        field_6259 = field_6241;
        super.method_5670();
        if (method_5805() && !method_37908().field_9236) {
            boolean eyesInWater = method_5799() && method_37908().method_8316(class_2338.method_49637(method_23317(), method_23320(), method_23321())).method_15767(class_3486.field_15517);
            if (eyesInWater && !canBreatheInWater()) {
                method_5855(getAir() - 1);
                if (getAir() == -20) {
                    method_5855(0);
                    method_5643(method_48923().drown(), 2.0f);
                }
            } else if (getAir() < method_5748()) {
                method_5855(Math.min(getAir() + 4, method_5748()));
            }
        }
        if (field_6235 > 0) field_6235--;
        if (field_6008 > 0 && !(this instanceof class_3222)) field_6008--;
        if (method_29504() && method_37908() != null) updatePostDeath();
        if (playerHitTimer > 0) playerHitTimer--; else attackingPlayer = null;
        if (attacker != null && (!attacker.method_5805() || field_6012 - lastAttackedTime > 100)) attacker = null;
        tickStatusEffects();
    }

    protected boolean canBreatheInWater() { return false; }

    @Override
    protected void tickInVoid() { method_5643(method_48923().outOfWorld(), 4.0f); }

    protected void updatePostDeath() {
        deathTime++;
        if (deathTime >= 20 && !method_37908().field_9236 && !method_31481() && !(this instanceof class_1657)) {
            method_5650(class_5529.field_26998);
        }
    }

    public void method_6100(boolean jumping) { this.jumping = jumping; }

    /** Whether this side moves the entity itself (the server; a client moves only its own player). */
    protected boolean isLogicalSideForUpdatingMovement() { return !method_37908().field_9236; }

    /** No movement of its own while dead. */
    protected boolean isImmobile() { return method_29504(); }

    /** The AI step of mobs. */
    protected void tickNewAi() {}

    protected void tickMovement() {
        if (jumpingCooldown > 0) jumpingCooldown--;
        class_243 v = method_18798();
        double vx = Math.abs(v.field_1352) < 0.003 ? 0 : v.field_1352;
        double vy = Math.abs(v.field_1351) < 0.003 ? 0 : v.field_1351;
        double vz = Math.abs(v.field_1350) < 0.003 ? 0 : v.field_1350;
        method_18800(vx, vy, vz);
        if (isImmobile()) {
            jumping = false;
            field_6212 = 0;
            field_6250 = 0;
        } else if (!method_37908().field_9236) {
            tickNewAi();
        }
        if (jumping && !isImmobile()) {
            if (method_5799() && !method_24828()) {
                method_18799(method_18798().method_1031(0, 0.04, 0));
            } else if (method_24828() && jumpingCooldown == 0) {
                method_6043();
                jumpingCooldown = 10;
            }
        } else {
            jumpingCooldown = 0;
        }
        field_6212 *= 0.98f;
        field_6250 *= 0.98f;
        if (isLogicalSideForUpdatingMovement()) {
            travel(new class_243(field_6212, upwardSpeed, field_6250));
        }
        if (!method_37908().field_9236) tickCramming();
    }

    /**
     * The game's maxEntityCramming rule, which hurts crowded entities, is not applied here; only
     * the pushing is.
     */
    private void tickCramming() {
        if (!method_5810()) return;
        List<class_1297> near = method_37908().method_8333(this, method_5829(), e -> e.method_5810() && !e.method_7325());
        for (class_1297 e : near) method_6087(e);
    }

    protected void method_6087(class_1297 entity) {
        pushAwayFrom(entity);
    }

    private void pushAwayFrom(class_1297 other) {
        if (other.field_5960 || this.field_5960) return;
        double dx = other.method_23317() - method_23317();
        double dz = other.method_23321() - method_23321();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx /= d;
        dz /= d;
        double e = Math.min(1.0, 1.0 / d);
        dx *= e * 0.05;
        dz *= e * 0.05;
        if (method_5685().isEmpty() && method_5810()) addVelocity(-dx, 0, -dz);
        if (other.method_5685().isEmpty() && other.method_5810()) other.addVelocity(dx, 0, dz);
    }

    /** Jumps with the jump-strength attribute; sprinting adds a push forward. */
    public void method_6043() {
        // The game adds jump boost and the block's jump-velocity factor to this strength; the stub
        // uses the attribute alone.
        class_1324 js = method_5996(class_5134.field_23728);
        float jump = js == null ? 0.42f : (float) js.method_6194();
        if (jump <= 1.0E-5f) return;
        class_243 v = method_18798();
        method_18800(v.field_1352, Math.max(jump, v.field_1351), v.field_1350);
        if (method_5624()) {
            float r = method_36454() * ((float) Math.PI / 180f);
            addVelocity(-Math.sin(r) * 0.2, 0.0, Math.cos(r) * 0.2);
        }
        field_6037 = true;
    }

    /** Stand-in: the walking speed (the movement-speed attribute). */
    public float getMovementSpeed() {
        class_1324 s = method_5996(class_5134.field_23719);
        return s == null ? 0.1f : (float) s.method_6194();
    }

    /** Air control of this entity. */
    protected float getOffGroundSpeed() { return 0.02f; }

    @Override
    protected double method_7490() {
        class_1324 g = method_5996(class_5134.field_49078);
        return g == null ? 0.08 : g.method_6194();
    }

    @Override
    protected double getFinalGravity() {
        if (method_5740()) return 0.0;
        double g = method_7490();
        if (method_18798().field_1351 <= 0.0 && method_6059(class_1294.field_5906)) g = Math.min(g, 0.01);
        return g;
    }

    /** Walking, swimming and falling: input turned by the yaw, then the move, then drag and gravity. */
    public void travel(class_243 input) {
        double g = getFinalGravity();
        if (method_18798().field_1351 <= 0.0 && method_6059(class_1294.field_5906) || method_6059(class_1294.field_5902)) field_6017 = 0.0f;
        if (method_5799() && !isFlying()) {
            float drag = method_5624() ? 0.9f : 0.8f;
            if (method_6059(class_1294.field_5900)) drag = 0.96f;
            updateVelocity(0.02f, input);
            method_5784(class_1313.field_6308, method_18798());
            class_243 v = method_18798();
            method_18800(v.field_1352 * drag, v.field_1351 * 0.8 - g / 16.0, v.field_1350 * drag);
        } else if (method_5771() && !isFlying()) {
            updateVelocity(0.02f, input);
            method_5784(class_1313.field_6308, method_18798());
            class_243 v = method_18798();
            method_18800(v.field_1352 * 0.5, v.field_1351 * 0.5 - g / 4.0, v.field_1350 * 0.5);
        } else {
            // Slipperiness is fixed at 0.6 on any ground; the game reads the block under the feet,
            // so ice and slime behave no differently here.
            float slip = method_24828() ? 0.6f : 1.0f;
            float f = slip * 0.91f;
            float speed = method_24828() ? getMovementSpeed() * (0.21600002f / (slip * slip * slip)) : getOffGroundSpeed();
            updateVelocity(speed, input);
            method_5784(class_1313.field_6308, method_18798());
            class_243 v = method_18798();
            double y = v.field_1351;
            class_1293 lev = method_6112(class_1294.field_5902);
            if (lev != null) {
                y += (0.05 * (lev.getAmplifier() + 1) - y) * 0.2;
            } else if (!isFlying()) {
                y -= g;
            }
            method_18800(v.field_1352 * f, isFlying() ? y * 0.6 : y * 0.98, v.field_1350 * f);
        }
    }

    /** Stand-in: creative flight (players). */
    protected boolean isFlying() { return false; }

    private void updateVelocity(float speed, class_243 input) {
        double len = input.method_1027();
        if (len < 1.0E-7) return;
        class_243 in = len > 1.0 ? input.method_1029() : input;
        in = in.method_1021(speed);
        float sin = (float) Math.sin(method_36454() * ((float) Math.PI / 180f));
        float cos = (float) Math.cos(method_36454() * ((float) Math.PI / 180f));
        addVelocity(in.field_1352 * cos - in.field_1350 * sin, in.field_1351, in.field_1350 * cos + in.field_1352 * sin);
    }

    @Override
    public boolean method_5747(float fallDistance, float damageMultiplier, class_1282 source) {
        // The safe distance is fixed at 3 blocks; the game reads the safe-fall-distance and
        // fall-damage-multiplier attributes.
        float safe = 3.0f;
        int dmg = (int) Math.ceil((fallDistance - safe) * damageMultiplier);
        if (dmg > 0) {
            method_5643(source, dmg);
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- NBT

    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10548("Health", method_6032());
        nbt.method_10548("AbsorptionAmount", absorption);
        nbt.method_10569("HurtTime", field_6235);
        nbt.method_10569("DeathTime", deathTime);
        nbt.method_10548("BodyYaw", field_6283);
        // Status effects are not written at all, unlike the game, which saves the active effects.
        // Attributes go under "Attr." plus their translation key, not the game's attribute list.
        for (class_1324 inst : attributes.values()) {
            nbt.method_10549("Attr." + attributeName(inst), inst.method_6201());
        }
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        for (class_1324 inst : attributes.values()) {
            String k = "Attr." + attributeName(inst);
            if (nbt.method_10545(k)) inst.method_6192(nbt.method_10574(k));
        }
        if (nbt.method_10545("Health")) method_6033(nbt.method_10583("Health"));
        setAbsorptionAmount(nbt.method_10583("AbsorptionAmount"));
        field_6235 = nbt.method_10550("HurtTime");
        deathTime = nbt.method_10550("DeathTime");
        if (nbt.method_10545("BodyYaw")) field_6283 = nbt.method_10583("BodyYaw");
    }

    private static String attributeName(class_1324 inst) { return inst.getAttribute().comp_349().getTranslationKey(); }
}
