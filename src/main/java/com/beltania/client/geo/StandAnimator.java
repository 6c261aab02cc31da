/*
 * Poses a stand model for one frame: pose clears it to rest, then hands off by RigFamily to one
 * rig routine. That routine layers motion driven by age, leg motion driven by moveSpeed, and for
 * the humanoid and beast rigs a pose chosen by the anim id. Every rotation and position write goes
 * through set or move, which add to the current value and skip bones the model lacks, so one
 * routine serves any model whose bones use these names. Scale is assigned directly instead.
 * Nothing is kept between calls, so the result depends only on the arguments.
 */
package com.beltania.client.geo;

import com.beltania.stand.RigFamily;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

/**
 * Mathematically animates stand bones from what is happening. Everything is a
 * pure function of entity age/speed and the current animation id. One-shots are
 * eased with a fast-out/slow-in curve over their duration.
 */
@Environment(EnvType.CLIENT)
public final class StandAnimator {

    private StandAnimator() {}

    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /**
     * Resets the model to rest and applies one animation frame.
     *
     * @param age       entity age in ticks (drives ambient motion)
     * @param animTime  ticks elapsed since the current one-shot started
     * @param moveSpeed horizontal speed, drives locomotion
     */
    public static void pose(GeoModel model, RigFamily rig, int anim, float age, float animTime, float moveSpeed) {
        // This must run first, because every writer below adds to the bone values. Without the
        // reset, the offsets from earlier frames would pile up.
        model.resetPose();
        switch (rig) {
            case HUMANOID -> humanoid(model, anim, age, animTime);
            case BEAST -> beast(model, anim, age, animTime, moveSpeed);
            // The crawler and object rigs ignore animTime, and swarm uses only age, so ids that
            // depend on one-shot timing have no effect on those rigs.
            case CRAWLER -> crawler(model, anim, age, moveSpeed);
            case OBJECT -> object(model, anim, age);
            case SWARM -> swarm(model, age);
            // A rig without a branch stays at the rest pose left by the reset.
            default -> { }
        }
    }

    // ---- additive bone writers -------------------------------------------

    private static void set(GeoModel m, String bone, float rx, float ry, float rz) {
        GeoModel.Bone b = m.bone(bone);
        // A bone the model lacks is ignored, so a rig can name bones that only some of its models
        // have.
        if (b == null) return;
        // Writes are additive, so an ambient offset and a pose offset on the same bone sum instead
        // of overwriting. Because of this, call order within a rig does not change rotations.
        b.rotX += rx;
        b.rotY += ry;
        b.rotZ += rz;
    }

    private static void move(GeoModel m, String bone, float x, float y, float z) {
        GeoModel.Bone b = m.bone(bone);
        if (b == null) return;
        b.posX += x;
        b.posY += y;
        b.posZ += z;
    }

    /** 0..1..0 envelope over {@code dur} ticks: fast rise, slow fall. */
    private static float strike(float animTime, float dur) {
        // This is the elapsed fraction, bounded to 0..1, so the curve stays 0 before the start and
        // after the end.
        float t = class_3532.method_15363(animTime / dur, 0f, 1f);
        // The envelope rises linearly to 1 over the first 35% of the duration and falls back to 0
        // over the remaining 65%. With dur 4 the peak is at 1.4 ticks; at animTime 2, t is 0.5 and
        // the result is 1 - 0.15/0.65, about 0.77.
        return t < 0.35f ? (t / 0.35f) : (1f - (t - 0.35f) / 0.65f);
    }

    // ---- rigs ------------------------------------------------------------

    private static void humanoid(GeoModel m, int anim, float age, float t) {
        // ambient: bob and leg stance
        float bob = class_3532.method_15374(age * 0.1f) * 0.8f;
        // The whole model bobs by up to 0.8 units. Poses below that also move root add on top of
        // this.
        move(m, "root", 0, bob, 0);
        set(m, "left_leg", 0.25f, 0, -0.05f);
        set(m, "right_leg", 0.15f, 0, 0.05f);
        // gentle tail/scarf/cape/crest sway
        set(m, "tail", 0.2f + class_3532.method_15374(age * 0.15f) * 0.1f, 0, 0);
        set(m, "scarf", -0.35f - class_3532.method_15374(age * 0.18f) * 0.15f,
                class_3532.method_15374(age * 0.11f) * 0.1f, 0);
        set(m, "cape", -0.12f - class_3532.method_15374(age * 0.12f) * 0.06f, 0, 0);
        set(m, "crest", class_3532.method_15374(age * 0.2f) * 0.06f, 0, 0);
        set(m, "robe", class_3532.method_15374(age * 0.13f) * 0.05f, 0, 0);
        // Each tentacle gets a phase offset from i, so the four bones move out of step and the
        // motion travels along them.
        for (int i = 1; i <= 4; i++) // tentacles — undulating wave
            set(m, "tentacle" + i,
                    0.25f + class_3532.method_15374(age * 0.16f + i * 1.7f) * 0.25f, 0,
                    class_3532.method_15362(age * 0.13f + i) * 0.2f);
        // The flames use the same per-index phase offset at a much higher rate, which gives a
        // flicker instead of a sway.
        for (int i = 1; i <= 4; i++) // flames flicker
            set(m, "flame" + i,
                    class_3532.method_15374(age * 0.5f + i * 2f) * 0.15f, 0,
                    class_3532.method_15362(age * 0.45f + i) * 0.15f);

        // The anim id picks a pose layered over the ambient motion. Timed cases scale by t, while
        // cases 5 and 23 use age, so they keep cycling for as long as the id is held.
        switch (anim) {
            case 1, 2 -> {
                // Id 2 drives the right side and id 1 the left; the opposite arm is raised as a
                // guard.
                boolean right = anim == 2;
                // The arm reaches HALF_PI at 1.4 ticks. The forearm term -0.4*(1-s) is bent at
                // rest and straight at the peak.
                float s = strike(t, 4); // extend forward
                String arm = right ? "right_arm" : "left_arm";
                set(m, arm, HALF_PI * s, 0, 0);
                set(m, right ? "right_forearm" : "left_forearm", -0.4f * (1 - s), 0, 0);
                set(m, "body", 0, (right ? -0.35f : 0.35f) * s, 0); // torso twist
                set(m, right ? "left_arm" : "right_arm", 0.3f, 0, 0); // guard up
            }
            case 3 -> {
                // This is a linear ramp that holds at full after 6 ticks, so the wind-up stays in
                // place until the id changes.
                float s = class_3532.method_15363(t / 6f, 0f, 1f);
                set(m, "right_arm", -0.7f * s, 0, 0.2f * s);
                set(m, "body", 0, 0.6f * s, 0);
                set(m, "left_arm", 0.5f * s, 0, 0);
            }
            case 4 -> { // one big forward swing
                // With the 8-tick strike the peak comes at 2.8 ticks, when root has shifted 2
                // units along -Z.
                float s = strike(t, 8);
                set(m, "right_arm", 1.6493361f * s, 0, 0);
                set(m, "body", 0.15f * s, -0.5f * s, 0);
                move(m, "root", 0, 0, -2f * s); // dash in
            }
            case 5 -> { // alternating arm flurry
                float wave = class_3532.method_15374(age * 3.2f);
                // counter is a second wave, offset in phase from wave, that drives the other arm
                // so the two arms alternate.
                float counter = class_3532.method_15374(age * 3.2f + 3.1415927f);
                set(m, "right_arm", HALF_PI * (0.75f + 0.25f * wave), 0.1f * counter, 0);
                set(m, "left_arm", HALF_PI * (0.75f + 0.25f * counter), -0.1f * wave, 0);
                set(m, "body", 0.1f, 0.12f * wave, 0);
                // Only the positive half of each wave pushes an arm forward, so one arm thrusts
                // while the other sits at its base position.
                move(m, "right_arm", 0, 0, -1.5f * Math.max(0f, wave));
                move(m, "left_arm", 0, 0, -1.5f * Math.max(0f, counter));
            }
            case 6 -> {
                set(m, "right_arm", 1.335177f, 0, 0.55f);
                set(m, "left_arm", 1.335177f, 0, -0.55f);
                set(m, "head", 0.25f, 0, 0);
            }
            case 7 -> { // coil / draw back
                float c = class_3532.method_15363(t / 5f, 0f, 1f);
                set(m, "right_arm", 0.6f * c, 0, 1.0f * c);
                set(m, "left_arm", 0.6f * c, 0, -1.0f * c);
            }
            case 8 -> {
                // The arm sweeps from -1.4 at t 0 to -1.4 + 2.9707963, about 1.5708, after 6
                // ticks, while the body yaw goes from 0.4 to -0.4.
                float s = class_3532.method_15363(t / 6f, 0f, 1f);
                set(m, "right_arm", -1.4f + 2.9707963f * s, 0, 0);
                set(m, "body", 0, 0.4f - 0.8f * s, 0);
            }
            case 9 -> {
                set(m, "right_arm", HALF_PI, 0, 0);
                GeoModel.Bone h = m.bone("right_arm");
                // Scale is assigned, not added. It peaks at 1.3 at 3.5 ticks of the 10-tick strike
                // and returns to 1 afterwards.
                if (h != null) h.scale = 1f + strike(t, 10) * 0.3f;
            }
            case 10 -> {
                float s = class_3532.method_15363(t / 10f, 0f, 1f);
                set(m, "right_arm", 0.3f * s, 0, 1.35f * s);
                set(m, "left_arm", 0.3f * s, 0, -1.35f * s);
                set(m, "head", -0.35f * s, 0, 0);
                set(m, "body", -0.15f * s, 0, 0);
            }
            case 11 -> {
                float s = class_3532.method_15363(t / 4f, 0f, 1f);
                set(m, "right_arm", HALF_PI * s, 0, 0);
                set(m, "right_forearm", 0, 0, 0);
                set(m, "body", 0, -0.25f * s, 0);
                set(m, "left_arm", -0.2f * s, 0, -0.3f * s);
            }
            case 12 -> { // leg sweeps forward
                float s = strike(t, 7);
                set(m, "right_leg", -1.6f * s, 0, 0.2f * s);
                set(m, "left_leg", 0.2f * s, 0, 0);
                set(m, "body", 0.25f * s, 0, 0);
                move(m, "root", 0, 2f * s, -1f * s); // leap
                set(m, "right_arm", -0.4f * s, 0, 0.6f * s);
                set(m, "left_arm", -0.4f * s, 0, -0.6f * s);
            }
            case 13 -> {
                float s = strike(t, 5);
                set(m, "right_arm", HALF_PI * s, 0.15f * s, 0);
                set(m, "right_forearm", 0, 0, 0);
                set(m, "body", 0, -0.5f * s, 0);
                move(m, "root", 0, 0, -2.5f * s);
                set(m, "left_arm", -0.6f * s, 0, -0.5f * s); // guard pulls back
                set(m, "left_leg", -0.5f * s, 0, 0);
            }
            case 14 -> { // held, then sweeping across in the second half
                float p = class_3532.method_15363(t / 6f, 0f, 1f);
                // The first half holds the arm yaw at -1.2, and the second half sweeps it linearly
                // to 1.4. For t 4.5, p is 0.75 and s is -1.2 + 2.6*0.5 = 0.1; the body turns with
                // 40% of that yaw.
                float s = p < 0.5f ? -1.2f : -1.2f + 2.6f * (p - 0.5f) * 2f;
                set(m, "right_arm", 1.4137167f, s, 0);
                set(m, "body", 0, s * 0.4f, 0);
            }
            case 15 -> {
                set(m, "root", 0, t * 0.9f, 0);
                set(m, "right_arm", HALF_PI, 0, 0.3f);
                set(m, "left_arm", 0.62831855f, 0, -0.9f);
            }
            case 16 -> {
                set(m, "right_arm", 0.2f, 0, 0.8f);
                set(m, "left_arm", 0.2f, 0, -0.8f);
                set(m, "head", -0.45f, 0, 0);
                set(m, "body", -0.12f, 0, 0);
                GeoModel.Bone b = m.bone("body");
                // Body scale pulses with age around 1 by up to 5% for as long as this id is held.
                if (b != null) b.scale = 1f + 0.05f * class_3532.method_15374(age * 0.5f);
            }
            case 17 -> {
                // This 2-tick ramp is the shortest here, so the pose is reached almost at once.
                float s = class_3532.method_15363(t / 2f, 0, 1);
                set(m, "right_arm", 1.7278761f * s, -0.3f * s, 0);
                set(m, "left_arm", 0.9424779f * s, 0.3f * s, 0);
                set(m, "head", 0.1f, 0, 0);
            }
            case 18 -> {
                set(m, "right_arm", 0.3f, 0, 0.25f);
                set(m, "left_arm", 1.2f, 0.4f, 0);
                set(m, "body", 0, 0.3f, 0);
                set(m, "head", 0.1f, -0.3f, 0);
            }
            case 19 -> { // lean-in
                set(m, "body", 0.5f, 0, 0);
                set(m, "right_arm", -0.6f, 0, 0.2f);
                set(m, "left_arm", -0.6f, 0, -0.2f);
                move(m, "root", 0, -1f, 0);
            }
            case 20 -> {
                set(m, "body", 0.6f, 0, 0);
                set(m, "right_arm", -0.9f, 0, 0.3f);
                set(m, "left_arm", -0.9f, 0, -0.3f);
                set(m, "right_leg", 0.6f, 0, 0);
                set(m, "left_leg", -0.4f, 0, 0);
            }
            case 21 -> {
                set(m, "right_arm", -2.6f, 0, 0.4f);
                set(m, "left_arm", -2.6f, 0, -0.4f);
                move(m, "root", 0, -2f, 0);
            }
            case 22 -> {
                float s = class_3532.method_15363(t / 8f, 0, 1);
                set(m, "right_arm", 0.2f, 0, 1.4f * s);
                set(m, "left_arm", 0.2f, 0, -1.4f * s);
                set(m, "head", -0.3f * s, 0, 0);
                // The root lift depends only on s, so it changes during the 8-tick ramp and then
                // holds the value that s = 1 gives.
                move(m, "root", 0, class_3532.method_15374(s * 3.1415927f) * 2f, 0);
            }
            case 23 -> {
                // This is driven by age, not t, so the punch repeats for as long as id 23 lasts.
                // The arm is pushed forward only while wave is positive.
                float wave = class_3532.method_15374(age * 4f);
                set(m, "right_arm", HALF_PI * (0.9f + 0.1f * wave),
                        0.12f * class_3532.method_15374(age * 2.3f), 0);
                // perpetual forward punching motion
                move(m, "right_arm", 0, 0, -2f * Math.max(0f, wave));
                set(m, "left_arm", -0.5f, 0, -0.6f);
                set(m, "body", 0, -0.35f, 0);
            }
            case 25 -> {
                float s = class_3532.method_15363(t / 4f, 0, 1);
                set(m, "right_arm", 1.1f * s, 0, -0.2f * s);
                set(m, "right_forearm", -1.2f * s, 0, 0);
                set(m, "head", 0.5f * s, 0, 0.15f * s);
                set(m, "body", 0.35f * s, 0, 0);
                set(m, "left_arm", 0.2f, 0, -0.3f);
                move(m, "root", 0, -2f * s, 0);
            }
            // Every id without its own case lands here, including 0.
            default -> { // idle — gently swaying arm hang
                float sway = class_3532.method_15374(age * 0.08f) * 0.05f;
                set(m, "right_arm", -0.15f + sway, 0, 0.10f);
                set(m, "left_arm", -0.15f - sway, 0, -0.10f);
            }
        }
        // layered elements: aura throb, weapon/armor orbit
        GeoModel.Bone aura = m.bone("aura");
        // These layered bones are written after the switch, so they animate whatever the anim id
        // is.
        if (aura != null) aura.scale = 1f + class_3532.method_15374(age * 0.2f) * 0.04f;
        set(m, "weapon_orbit", 0.35f, age * 0.3f, 0);
        set(m, "armor_orbit", -0.35f, -age * 0.3f, 0); // rotates opposite
        // ripples pulse out of phase
        for (String r : new String[]{"ripple_right", "ripple_left"}) {
            GeoModel.Bone rp = m.bone(r);
            // The left ripple is offset in phase by 1.6, so the two pulses do not peak together;
            // each scale stays within 1 ± 0.08.
            if (rp != null) rp.scale = 1f + class_3532.method_15374(age * 0.45f + (r.endsWith("left") ? 1.6f : 0f)) * 0.08f;
        }
    }

    private static void beast(GeoModel m, int anim, float age, float t, float speed) {
        // This sets walking strength. Speed 0.05 gives 0.3, any speed from about 0.167 upward
        // gives the full 1, and at speed 0 the legs stay still.
        float gait = Math.min(1f, speed * 6f);
        // Diagonal legs share a sign below, so front-left moves with back-right and front-right
        // with back-left.
        float walk = class_3532.method_15374(age * 0.6f) * 0.6f * gait;
        set(m, "front_left_leg", walk, 0, 0);
        set(m, "back_right_leg", walk, 0, 0);
        set(m, "front_right_leg", -walk, 0, 0);
        set(m, "back_left_leg", -walk, 0, 0);
        set(m, "tail", 0.3f, class_3532.method_15374(age * 0.2f) * 0.3f, 0);
        set(m, "wing_left", 0, 0, -0.3f + class_3532.method_15374(age * 0.15f) * 0.15f);
        set(m, "wing_right", 0, 0, 0.3f - class_3532.method_15374(age * 0.15f) * 0.15f);
        move(m, "body", 0, class_3532.method_15374(age * 0.1f) * 0.4f, 0); // breathing
        switch (anim) {
            case 1, 2, 4 -> { // lunge paw swipe
                // Id 4 gets a slower 8-tick lunge and ids 1 and 2 a 4-tick one. At the peak root
                // is 4 units forward along -Z, and id 1 swipes with the left paw while the others
                // use the right.
                float s = strike(t, anim == 4 ? 8f : 4f);
                move(m, "root", 0, 0, -4f * s);
                set(m, "head", 0.3f * s, 0, 0);
                set(m, "jaw", 0.6f * s, 0, 0);
                set(m, anim == 1 ? "front_left_leg" : "front_right_leg", -1f * s, 0, 0);
            }
            case 3 -> {
                move(m, "root", 0, -1f, 2f);
                set(m, "head", -0.3f, 0, 0);
            }
            case 5 -> { // multi claw swipe
                float wave = class_3532.method_15374(age * 3f);
                set(m, "front_left_leg", -0.9f - 0.4f * wave, 0, 0);
                set(m, "front_right_leg", -0.9f + 0.4f * wave, 0, 0);
                set(m, "jaw", 0.4f + 0.2f * wave, 0, 0);
                move(m, "root", 0, 1f, -2f);
            }
            case 6 -> {
                move(m, "root", 0, -1f, 0);
                set(m, "head", 0.4f, 0, 0);
            }
            case 7, 10 -> { // head raised, jaw open
                set(m, "head", -0.5f, 0, 0);
                set(m, "jaw", 0.5f, 0, 0);
                move(m, "root", 0, 2f, 0);
            }
            case 19, 20 -> {
                set(m, "head", 0.4f, 0, 0);
                move(m, "root", 0, -1f, -3f);
                set(m, "front_left_leg", -0.8f, 0, 0);
                set(m, "front_right_leg", -0.8f, 0, 0);
                set(m, "back_left_leg", 0.8f, 0, 0);
                set(m, "back_right_leg", 0.8f, 0, 0);
            }
            case 21 -> { // wings spread, lifted
                move(m, "root", 0, 4f, 0);
                set(m, "body", -0.6f, 0, 0);
                set(m, "wing_left", 0, 0, -1.2f);
                set(m, "wing_right", 0, 0, 1.2f);
            }
            // This also covers id 0: the head drifts slowly on two separate rates.
            default -> set(m, "head", class_3532.method_15374(age * 0.05f) * 0.1f, class_3532.method_15374(age * 0.03f) * 0.2f, 0);
        }
    }

    private static void crawler(GeoModel m, int anim, float age, float speed) {
        // The +0.2 keeps a slow crawl even at rest. Speed 0 runs the gait at 0.2 of full rate, and
        // any speed of 0.1 or more runs it at full rate.
        float w = age * 0.8f * Math.min(1f, speed * 8f + 0.2f);
        // The legs form two alternating groups of three: front-left, mid-right and back-left
        // against the other three.
        float step = class_3532.method_15374(w) * 0.5f;
        set(m, "front_left", step, 0, 0);
        set(m, "mid_right", step, 0, 0);
        set(m, "back_left", step, 0, 0);
        set(m, "front_right", -step, 0, 0);
        set(m, "mid_left", -step, 0, 0);
        set(m, "back_right", -step, 0, 0);
        set(m, "tread_left", w, 0, 0);
        set(m, "tread_right", w, 0, 0);
        set(m, "antenna", class_3532.method_15374(age * 0.3f) * 0.2f, 0, 0);
        // w also serves directly as the tread angle, so the treads turn on and the angle keeps
        // growing with age.
        GeoModel.Bone core = m.bone("core");
        if (core != null) core.scale = 1f + class_3532.method_15374(age * 0.4f) * 0.05f;
    }

    private static void object(GeoModel m, int anim, float age) {
        // Any nonzero anim id speeds up the spin, vines and props by 3.5 times.
        float spin = anim == 0 ? 1f : 3.5f;
        set(m, "spin", 0, age * 0.15f * spin, 0);
        for (int i = 1; i <= 6; i++) { // vines writhe
            GeoModel.Bone v = m.bone("vine" + i);
            // This loop writes bone fields itself rather than through set, so it has to skip
            // missing vines on its own.
            if (v == null) continue;
            v.rotX += class_3532.method_15374(age * 0.12f * spin + i * 1.3f) * 0.25f;
            v.rotZ += class_3532.method_15362(age * 0.1f * spin + i) * 0.2f;
            // Ids 8 and 9 enlarge each vine that is present to a scale of 1.25.
            if (anim == 9 || anim == 8)
                v.scale = 1.25f; // lash out
        }
        set(m, "ring", age * 0.08f, 0, age * 0.05f);
        // props spin in alternating directions, stalks sway
        for (int i = 1; i <= 4; i++) {
            set(m, "prop" + i, 0, age * (0.9f + i * 0.07f) * spin * (i % 2 == 0 ? -1 : 1), 0);
            set(m, "stalk" + i, class_3532.method_15374(age * 0.09f + i * 1.7f) * 0.06f, 0,
                    class_3532.method_15362(age * 0.11f + i) * 0.05f);
        }
        move(m, "root", 0, class_3532.method_15374(age * 0.1f) * 1f, 0); // levitate
        // The glow bone pulses with age, by up to 8% around a scale of 1.
        GeoModel.Bone g = m.bone("glow");
        if (g != null) g.scale = 1f + class_3532.method_15374(age * 0.3f) * 0.08f;
    }

    /**
     * Only the two wing bones move, mirrored through opposite signs on the same oscillation.
     */
    private static void swarm(GeoModel m, float age) {
        set(m, "wing_left", 0, 0, class_3532.method_15374(age * 2f) * 0.6f);
        set(m, "wing_right", 0, 0, -class_3532.method_15374(age * 2f) * 0.6f);
    }
}
