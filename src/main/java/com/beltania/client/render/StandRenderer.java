package com.beltania.client.render;

import com.beltania.client.DreamFx;
import com.beltania.client.WhiteTexture;
import com.beltania.client.geo.GeoModel;
import com.beltania.client.geo.GeoModels;
import com.beltania.client.geo.GeoRenderer;
import com.beltania.client.geo.StandAnimator;
import com.beltania.entity.StandEntity;
import com.beltania.stand.Anim;
import com.beltania.stand.Kits;
import com.beltania.stand.RigFamily;
import com.beltania.stand.StandKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_897;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public class StandRenderer extends class_897<StandEntity> {

    /** Per-player flags set while a stand is drawn held in the hand, aimed, or worn as a suit.
     *  {@link #tick} stamps the age they were set at so stale flags expire after two ticks. */
    @Environment(EnvType.CLIENT)
    public static final class Worn {
        int tick;
        public boolean held, aim, suit;
    }
    /**
     * Keyed by player entity id. Entries are removed only when worn() finds them stale.
     */
    private static final Map<Integer, Worn> WORN = new HashMap<>();

    public static Worn worn(class_1657 player) {
        Worn w = WORN.get(player.method_5628());
        if (w == null) return null;
        // An entry counts only if it was stamped 0 to 2 ticks ago. If the player's age went
        // backwards, the difference is negative, and the entry is dropped just like an expired
        // one.
        if (player.field_6012 - w.tick <= 2 && player.field_6012 >= w.tick) return w;
        WORN.remove(player.method_5628());
        return null;
    }

    private static void wear(class_1657 player, boolean held, boolean aim, boolean suit) {
        Worn w = WORN.computeIfAbsent(player.method_5628(), k -> new Worn());
        // Flags from an earlier tick are cleared first. Several draws in the same tick then OR
        // their flags together, and nothing from a previous tick leaks through.
        if (w.tick != player.field_6012) { w.held = false; w.aim = false; w.suit = false; }
        w.tick = player.field_6012;
        w.held |= held; w.aim |= aim; w.suit |= suit;
    }

    public StandRenderer(class_5617.class_5618 ctx) { super(ctx); this.field_4673 = 0.0F; }

    // Stands are never frustum-culled.
    @Override
    public boolean method_3933(StandEntity s, class_4604 c, double cx, double cy, double cz) {
        return true;
    }

    /**
     * Posing for stands that wrap their user: hides parts near the eye in first person and, for
     * suits, turns the head with the user's look and swings the limbs with the user's walk.
     */
    @Environment(EnvType.CLIENT)
    private record Wear(StandKit kit, class_1657 player, float partial, float bodyYaw, boolean firstPerson) {
        /** Radius in blocks around the eye within which body cubes are hidden in first person. */
        static final double NEAR_EYE = 0.5;
        void apply(GeoModel m, int anim) {
            GeoModel.Bone root = m.bone("root");
            // Wrapping stands are centred on the user, so any root motion from the animation is
            // cleared.
            if (root != null) root.posX = root.posY = root.posZ = root.rotX = root.rotY = root.rotZ = 0;
            GeoModel.Bone head = m.bone("head");
            if (firstPerson) {
                // Hide the head, and the cubes of bones that come near the eye at the current,
                // standing and sneaking eye heights.
                if (head != null) head.hidden = true;
                float eye = (float) (player.method_5751() + (player.method_18276() ? 0.2 : 0.0));
                // All three heights are checked, so switching between standing and sneaking does
                // not expose cubes that sit near only one of them.
                for (float y : new float[]{eye, 1.62F, 1.47F}) for (String name : nearEye(m, kit, y))
                    { GeoModel.Bone i = m.bone(name); if (i != null) i.cubesHidden = true; }
            }
            if (!kit.suit) return;                                                      // only suits follow look and walk
            float rel = class_3532.method_15393(class_3532.method_17821(partial, player.field_6259, player.field_6241) - bodyYaw); // look relative to body
            float pitch = class_3532.method_16439(partial, player.field_6004, player.method_36455());
            if (head != null) {
                // The look is wrapped to ±180° relative to the body, then clamped to ±75° before
                // turning the head.
                head.rotY += (float) Math.toRadians(-class_3532.method_15363(rel, -75.0F, 75.0F));
                head.rotX += (float) Math.toRadians(-pitch);
            }
            float p = player.field_42108.method_48572(partial);                         // walk position
            float s = Math.min(1.0F, player.field_42108.method_48570(partial));         // walk amount
            // Legs swing in opposite phase with 1.4 times the walk amount. Arms are opposite to
            // their leg.
            float swing = p * 0.6662F, amp = s;
            if (anim != 12) {                                                           // anim 12 keeps its own legs
                limb(m, "right_leg", -class_3532.method_15362(swing) * 1.4F * amp);
                limb(m, "left_leg", -class_3532.method_15362(swing + (float) Math.PI) * 1.4F * amp);
            }
            if (anim == 0) { // arms only swing while idle
                limb(m, "right_arm", -class_3532.method_15362(swing + (float) Math.PI) * amp);
                limb(m, "left_arm", -class_3532.method_15362(swing) * amp);
                limb(m, "right_forearm", 0); limb(m, "left_forearm", 0); limb(m, "body", 0);
            }
        }

        /** Names of non-limb bones with a cube within {@link #NEAR_EYE} of the eye at the given
         *  height. Cached per model instance and eye-height bucket. */
        private static final Map<GeoModel, Map<Integer, List<String>>> NEAR = new WeakHashMap<>();
        static List<String> nearEye(GeoModel model, StandKit kit, float eyeH) {
            // Eye heights are bucketed to 0.05 blocks. For example, 1.62 gives key 32 and 1.47
            // gives key 29.
            int key = Math.round(eyeH * 20F);
            // The cache is keyed only by model and height bucket. The list is built with the kit
            // and scale of the first call for that pair.
            return NEAR.computeIfAbsent(model, k -> new HashMap<>()).computeIfAbsent(key, k -> {
                List<String> out = new ArrayList<>();
                // Model space: cube coords are in unscaled pixel units.
                float sc = kit.modelScale <= 0 ? 1.0F : kit.modelScale;
                // This converts blocks to unscaled model pixels. At modelScale 1, an eye at 1.62
                // is at 25.92 px and the 0.5 radius is 8 px. At scale 2, they are 12.96 px and 4
                // px.
                double eye = eyeH / sc * 16.0, near = NEAR_EYE / sc * 16.0;
                for (GeoModel.Bone b : model.bones.values()) {
                    String n = b.name;
                    // Root, limbs, weapons and armor are never hidden by the eye test.
                    if (n.equals("root") || n.contains("arm") || n.contains("hand")
                            || n.contains("fist") || n.contains("leg")
                            || n.startsWith("weapon") || n.startsWith("armor")) continue;
                    for (GeoModel.Cube c : b.cubes) {
                        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, z0 = Float.MAX_VALUE;
                        float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
                        for (GeoModel.Quad q : c.quads) for (Vector3f v : q.pos()) {
                            x0 = Math.min(x0, v.x); y0 = Math.min(y0, v.y); z0 = Math.min(z0, v.z);
                            x1 = Math.max(x1, v.x); y1 = Math.max(y1, v.y); z1 = Math.max(z1, v.z);
                        }
                        // A cube with no quads leaves the min above the max, so it is skipped.
                        if (x0 > x1) continue;
                        // Distance from the eye point (0, eye, 0) to the cube's bounding box.
                        double dx = Math.max(Math.max(x0, -x1), 0), dz = Math.max(Math.max(z0, -z1), 0);
                        double dy = Math.max(Math.max(y0 - eye, eye - y1), 0);
                        // Once one cube is close enough, the bone is listed and its remaining
                        // cubes are skipped, so each name appears at most once.
                        if (dx * dx + dy * dy + dz * dz <= near * near) { out.add(n); break; }
                    }
                }
                return out;
            });
        }

        private static void limb(GeoModel m, String name, float rotX) {
            GeoModel.Bone b = m.bone(name);
            if (b != null) { b.rotX = rotX; b.rotY = 0; b.rotZ = 0; }
        }
    }

    @Override
    public void method_3936(StandEntity stand, float yaw, float partial, class_4587 pose,
                            class_4597 buffers, int light) {
        // Unknown kit, hidden variant or missing model: nothing is drawn, not even the inherited
        // render.
        StandKit kit = Kits.get(stand.standId());
        if (kit == null) return;
        int variant = stand.variant();
        // Variant bit 8: not drawn.
        if ((variant & 8) != 0) return;
        // Form mode: draw the kit's form model instead of the stand model.
        boolean formMode = (variant & 0x10) != 0 && kit.formModel != null;
        GeoModel model = formMode ? GeoModels.INSTANCE.formModel(kit) : GeoModels.INSTANCE.standModel(kit);
        if (model == null) return;

        class_1657 owner = stand.owner();
        boolean attachedRender = owner != null && !stand.isDetached();
        int anim = stand.anim();
        // Forward animations other than 20 count as aiming. This picks the hand pose and sets the
        // aim flag.
        boolean sideways = Anim.forward(anim) && anim != 20;
        float t = stand.field_6012 + partial;
        // Time since the current animation started, on the local clock.
        float ticks = stand.field_6012 - stand.animStartLocal() + partial;
        class_2960 tex = formMode ? GeoModels.INSTANCE.formTexture(kit) : GeoModels.INSTANCE.standTexture(kit);
        if (tex == null) tex = WhiteTexture.get();

        class_243 attachedOff = class_243.field_1353;
        // The stack starts at the stand's interpolated position. This offset is owner minus stand,
        // so translating by it moves the origin to the owner's feet.
        if (attachedRender) {
            double sx = class_3532.method_16436(partial, owner.field_6014, owner.method_23317())
                      - class_3532.method_16436(partial, stand.field_6014, stand.method_23317());
            double sy = class_3532.method_16436(partial, owner.field_6036, owner.method_23318())
                      - class_3532.method_16436(partial, stand.field_6036, stand.method_23318());
            double sz = class_3532.method_16436(partial, owner.field_5969, owner.method_23321())
                      - class_3532.method_16436(partial, stand.field_5969, stand.method_23321());
            attachedOff = new class_243(sx, sy, sz);
        }

        // Held stands: drawn in the owner's hand, offset by the kit's heldGrip [x, y, z, scale]
        // (offsets in pixels).
        if (attachedRender && kit.heldGrip != null && kit.heldGrip.length >= 4) {
            boolean fpHeld = ownFirstPerson(owner);
            StandRenderer.wear(owner, true, sideways, false);
            pose.method_22903();
            pose.method_22904(attachedOff.field_1352, attachedOff.field_1351, attachedOff.field_1350);
            toHand(pose, owner, partial, sideways);
            float hs = kit.heldGrip[3]; pose.method_22905(hs, hs, hs);
            // Pixels become blocks after scaling, with y and z negated. For example, {2, 4, 0,
            // 0.5} scales by 0.5, then moves (0.125, -0.25, 0) in scaled space.
            pose.method_46416(kit.heldGrip[0] / 16F, -kit.heldGrip[1] / 16F, -kit.heldGrip[2] / 16F);
            poseModel(model, kit, anim, t, ticks, 0F, variant, null);
            GeoModel.Bone hroot = model.bone("root");
            // Only the root position is cleared; the animated root rotation is kept.
            if (hroot != null) hroot.posX = hroot.posY = hroot.posZ = 0; // stays in the hand
            GeoRenderer.render(model, pose,
                    buffers.getBuffer(class_1921.method_23580(tex)),
                    light, class_4608.field_21444, fpHeld ? 0xD0FFFFFF : 0xF0FFFFFF);
            pose.method_22909();
            // The prop is drawn after the pop, so it does not inherit the grip scale.
            renderHandProp(kit, owner, attachedRender, sideways, attachedOff, partial, pose, buffers, light);
            // The held path still runs the inherited render before returning early.
            super.method_3936(stand, yaw, partial, pose, buffers, light);
            return;
        }

        float speed = 0F;
        double ehx = 0, ehy = 0, ehz = 0; // render offset from the entity
        Wear wear = null;
        float headYaw = stand.method_36454();
        float rotYaw = headYaw;
        if (owner != null) {
            headYaw = class_3532.method_17821(partial, owner.field_6259, owner.field_6241);
            rotYaw = headYaw;
            // This is the owner's horizontal distance moved since the previous tick, in blocks. It
            // feeds the animator as walk speed.
            speed = (float) Math.sqrt((owner.method_23317() - owner.field_6014) * (owner.method_23317() - owner.field_6014)
                                    + (owner.method_23321() - owner.field_5969) * (owner.method_23321() - owner.field_5969));
            if (attachedRender) {
                boolean fp = ownFirstPerson(owner);
                class_243 anchor = kit.wrapsUser ? class_243.field_1353 : StandEntity.standOffset(headYaw, anim);
                // Grounded anchors are flattened onto the ground and pushed 1.4 times further out
                // horizontally.
                if (kit.grounded) anchor = new class_243(anchor.field_1352 * 1.4, 0.0, anchor.field_1350 * 1.4);
                // This leaves y as max(y - 0.35, 0), so beast anchors drop by 0.35 and never go
                // below the owner's feet. For example, 0.5 becomes 0.15, and 0.2 or any negative y
                // becomes 0.
                if (kit.rig == RigFamily.BEAST) anchor = anchor.method_1023(0, Math.min(anchor.field_1351, 0.35), 0);
                if (kit.wrapsUser) {
                    // Follows the body yaw, or the head yaw for suits in forward animations.
                    float bodyYaw = class_3532.method_17821(partial, owner.field_6220, owner.field_6283);
                    rotYaw = kit.suit && Anim.forward(anim) ? headYaw : bodyYaw;
                    if (owner.method_18276()) anchor = anchor.method_1031(0.0, -0.2, 0.0); // lower while sneaking
                    wear = new Wear(kit, owner, partial, rotYaw, fp);
                    if (kit.suit) StandRenderer.wear(owner, false, false, true);
                } else if (!kit.grounded && fp && (Anim.forward(anim) || anim == 6)) {
                    // In the owner's first-person view, move flying stands forward and down along
                    // the look direction.
                    double rad = Math.toRadians(headYaw);
                    // (-sin, cos) of yaw is the horizontal look direction. The anchor moves 0.35
                    // blocks along it and 0.6 blocks down.
                    anchor = anchor.method_1031(-Math.sin(rad) * 0.35, -0.6, Math.cos(rad) * 0.35);
                }
                ehx = attachedOff.field_1352 + anchor.field_1352;
                ehy = attachedOff.field_1351 + anchor.field_1351;
                ehz = attachedOff.field_1350 + anchor.field_1350;
            }
        }

        class_4588 consumer = buffers.getBuffer(class_1921.method_23580(tex));

        pose.method_22903();
        pose.method_22904(ehx, ehy, ehz);
        pose.method_22907(class_7833.field_40716.rotationDegrees(180f - rotYaw));
        pose.method_22905(kit.modelScale, kit.modelScale, kit.modelScale);
        // Reaper owners get an enlarged stand.
        if (owner != null && DreamFx.isReaper(owner.method_5628())) pose.method_22905(1.8f, 1.8f, 1.8f);

        // The older copy (i=2) is drawn first, posed 4 ticks back, 0.7 blocks behind, with alpha
        // 32. The i=1 copy is 2 ticks back, 0.35 blocks behind, with alpha 64.
        if ((variant & 4) != 0) { // two translucent trailing afterimages
            for (int i = 2; i >= 1; i--) {
                poseModel(model, kit, anim, t - i * 2.0F, ticks - i * 2.0F, speed, variant, wear);
                pose.method_22903();
                pose.method_46416(class_3532.method_15374(t * 0.7F + i) * 0.12F * i, 0, 0.35F * i);
                GeoRenderer.render(model, pose, consumer, light, class_4608.field_21444,
                        (64 / i) << 24 | 0xDDE8FF);
                pose.method_22909();
            }
        }
        // The afterimages left the model posed at earlier times, so it is posed again at the
        // current time.
        poseModel(model, kit, anim, t, ticks, speed, variant, wear);
        if (kit.rig == RigFamily.SWARM && kit.grounded) {
            // Grounded swarm: swarmUnits copies spread around the anchor, each jittering and turning.
            for (int i = 0; i < kit.swarmUnits; i++) {
                pose.method_22903();
                // A step of about the golden angle spreads units without lining them up. Radius is
                // 0 for one unit and 0.45 for two. Otherwise it cycles 0.35, 0.57, 0.79, 1.01 with
                // i % 4.
                double th = i * 2.39996 + Math.sin(t * 0.08 + i) * 0.4;
                double rad = kit.swarmUnits <= 1 ? 0.0 : kit.swarmUnits <= 2 ? 0.45 : 0.35 + (i % 4) * 0.22;
                pose.method_22904(Math.cos(th) * rad, 0, Math.sin(th) * rad);
                float face = kit.swarmUnits <= 1
                        ? class_3532.method_15374(t * 0.05F) * 8.0F
                        : (float) Math.toDegrees(-th) + class_3532.method_15374(t * 0.5F + i) * 25.0F;
                pose.method_22907(class_7833.field_40716.rotationDegrees(face));
                GeoRenderer.render(model, pose, consumer, light, class_4608.field_21444, 0xF0FFFFFF);
                pose.method_22909();
            }
        } else if (kit.rig == RigFamily.SWARM && kit.swarmUnits <= 1) {
            // Single flying unit: hovers with a sine-driven bob.
            pose.method_22903();
            pose.method_46416(class_3532.method_15374(t * 0.9F) * 0.06F, 0.60F + class_3532.method_15374(t * 0.35F) * 0.12F, class_3532.method_15362(t * 0.7F) * 0.06F);
            GeoRenderer.render(model, pose, consumer, light, class_4608.field_21444, 0xF0FFFFFF);
            pose.method_22909();
        } else if (kit.rig == RigFamily.SWARM) {
            // Flying swarm: units evenly spaced on a circle of radius 0.8, bobbing.
            for (int i = 0; i < kit.swarmUnits; i++) {
                pose.method_22903();
                // Only two or more units reach this branch, so the division is by at least 2. The
                // ring turns 0.05 rad per tick.
                double th = (t * 0.05) + i * Math.PI * 2.0 / kit.swarmUnits;
                pose.method_22904(Math.cos(th) * 0.8, 0.60 + Math.sin(t * 0.2 + i) * 0.15, Math.sin(th) * 0.8);
                GeoRenderer.render(model, pose, consumer, light, class_4608.field_21444, 0xD8FFFFFF);
                pose.method_22909();
            }
        } else if (owner != null && ownFirstPerson(owner) && (!stand.isDetached()
                || stand.method_30950(partial).method_1022(field_4676.field_4686.method_19326()) < 3.0)) {
            // Owner's first-person view at close range: faint body, then a stronger arms-only pass.
            GeoRenderer.render(model, pose, consumer, light, class_4608.field_21444, 0x48FFFFFF);
            poseModel(model, kit, anim, t, ticks, speed, variant, wear);
            model.onlyShow(ARMS);
            GeoRenderer.render(model, pose, consumer, light, class_4608.field_21444, 0xB0FFFFFF);
            poseModel(model, kit, anim, t, ticks, speed, variant, wear); // re-pose so every bone shows again
        } else {
            GeoRenderer.render(model, pose, consumer, light, class_4608.field_21444, 0xD8FFFFFF);
        }
        // Form mode glow: a slightly enlarged, pulsing, full-bright pass; skipped in the owner's own
        // first-person view.
        boolean fpOwner = owner != null && ownFirstPerson(owner);
        if (formMode && !fpOwner) {
            // The model is posed again so the glow starts from a full pose, whatever passes ran
            // before it.
            poseModel(model, kit, anim, t, ticks, speed, variant, wear);
            pose.method_22903();
            float glow = 1.07F + class_3532.method_15374(t * 0.3F) * 0.025F;
            pose.method_46416(0f, -0.05f, 0f);
            pose.method_22905(glow, glow, glow);
            // Alpha pulses between 48 and 80.
            int a = (int) (48 + 32 * (0.5F + 0.5F * class_3532.method_15374(t * 0.3F)));
            GeoRenderer.render(model, pose, consumer,
                    15728880, class_4608.field_21444, (a << 24) | 0xFFE27A);
            pose.method_22909();
        }
        // Animations 5 and 23: three offset, time-shifted arms-only copies.
        if (anim == 5 || anim == 23) for (int i = 1; i <= 3; i++) {
            // Only the clock driving the animator's first time argument shifts, by 0.37 ticks per
            // copy. Copies sit at x -0.18, 0 and 0.18, and progressively further back.
            poseModel(model, kit, anim, t + i * 0.37F, ticks, speed, variant, wear);
            model.onlyShow(ARMS);
            pose.method_22903();
            pose.method_46416((i - 2) * 0.18F, (i % 2) * 0.08F, -0.05F * i);
            GeoRenderer.render(model, pose, consumer, light, class_4608.field_21444, 0x60FFFFFF);
            pose.method_22909();
        }
        // This pops the push made before the main model was drawn.
        pose.method_22909();
        renderHandProp(kit, owner, attachedRender, sideways, attachedOff, partial, pose, buffers, light);
        super.method_3936(stand, yaw, partial, pose, buffers, light);
    }

    /** Draws the kit's hand prop (a projectile model with its own texture) in the owner's hand,
     *  unless the owner holds an item in the main hand and is not aiming. */
    private static void renderHandProp(StandKit kit, class_1657 owner, boolean attachedRender, boolean sideways,
            class_243 attachedOff, float partial,
            class_4587 pose, class_4597 buffers, int light) {
        if (!attachedRender || kit.handProp == null || kit.handProp.isEmpty()) return;
        // When aiming, the prop is drawn even if the main hand holds an item.
        if (!sideways && !owner.method_6047().method_7960()) return; // the held item takes the hand
        GeoModel prop = GeoModels.INSTANCE.projectileModel(kit.handProp);
        if (prop == null) return;
        wear(owner, true, sideways, false);
        prop.resetPose();
        class_2960 ptex = GeoModels.INSTANCE.projectileTexture(kit.handProp);
        pose.method_22903();
        pose.method_22904(attachedOff.field_1352, attachedOff.field_1351, attachedOff.field_1350);
        toHand(pose, owner, partial, sideways);
        GeoRenderer.render(prop, pose, buffers.getBuffer(class_1921.method_23578(ptex)),
                light, class_4608.field_21444, 0xFFFFFFFF);
        pose.method_22909();
    }

    /** Moves the pose stack from the owner's feet to the owner's main hand: a view-model
     *  position in first person, the body's arm position otherwise. */
    private static void toHand(class_4587 pose, class_1657 owner, float partial, boolean sideways) {
        // The sign mirrors every side offset below by the owner's main arm.
        float side = owner.method_6068() == class_1306.field_6182 ? -1f : 1f;
        float bodyYaw = class_3532.method_17821(partial, owner.field_6220, owner.field_6283);
        float headYaw = class_3532.method_17821(partial, owner.field_5982, owner.method_36454());
        float pitch = class_3532.method_16439(partial, owner.field_6004, owner.method_36455());
        if (ownFirstPerson(owner)) {
            // Eye height, then turned with the view's yaw and pitch.
            pose.method_46416(0f, owner.method_5751(), 0f);
            pose.method_22907(class_7833.field_40716.rotationDegrees(180f - headYaw));
            pose.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
            // Aiming: closer to the centre; otherwise further out to the side and tilted.
            if (sideways) pose.method_22904(0.16 * side, -0.26, -0.58);
            else { pose.method_22904(0.36 * side, -0.36, -0.52);
                pose.method_22907(class_7833.field_40714.rotationDegrees(8f)); }
        } else {
            // Shoulder pivot in body space.
            pose.method_22904(0, owner.method_18276() ? 1.05 : 1.29, 0);
            pose.method_22907(class_7833.field_40716.rotationDegrees(180f - bodyYaw));
            pose.method_22904(0.31 * side, 0, 0);
            if (sideways) {
                // Aiming: the arm follows the head's look relative to the body.
                float rel = class_3532.method_15393(class_3532.method_17821(partial,
                        owner.field_6259, owner.field_6241) - bodyYaw);
                // The 17° inward turn and the 6° extra pitch are undone after the reach. The hand
                // ends 0.58 blocks along the aimed arm, facing the aim.
                pose.method_22907(class_7833.field_40716.rotationDegrees(-rel + 17f * side));
                pose.method_22907(class_7833.field_40714.rotationDegrees(-pitch - 6f));
                pose.method_22904(0, 0, -0.58);
                pose.method_22907(class_7833.field_40714.rotationDegrees(6f));
                pose.method_22907(class_7833.field_40716.rotationDegrees(-17f * side));
            } else {
                // Resting: the arm swings with the walk cycle, then down to the hand.
                float swing = owner.field_42108.method_48572(partial);       // walk position
                float swingAmp = owner.field_42108.method_48570(partial);    // walk strength
                float phase = side > 0 ? (float) Math.PI : 0f;
                // At rest the arm tilts 0.314 rad. Walking adds a swing of half the walk strength,
                // opposite in phase on the two sides.
                float sag = 0.31415927F - class_3532.method_15362(swing * 0.6662F + phase) * swingAmp * 0.5F;
                pose.method_22907(class_7833.field_40714.rotation(sag));
                pose.method_22904(0, -0.6, 0);
            }
        }
    }

    /**
     * The animator runs first. Prefix hiding and Wear then override its result, which is why every
     * pass calls this again before drawing.
     */
    private static void poseModel(GeoModel model, StandKit kit, int anim, float ageTicks, float localAgeTicks, float walkSpeed, int variant, Wear wear) {
        StandAnimator.pose(model, kit.rig, anim, ageTicks, localAgeTicks, walkSpeed);
        if ((variant & 1) != 0) model.hidePrefix("armor");
        if ((variant & 2) != 0) model.hidePrefix("weapon");
        if (wear != null) {
            wear.apply(model, anim);
        } else if (kit.grounded && anim == 0) {
            // Grounded kits stay on the ground while idle.
            GeoModel.Bone root = model.bone("root");
            // Only the height is pinned; x, z and rotations stay animated.
            if (root != null) root.posY = 0;
        }
    }

    @Override
    public class_2960 method_3931(StandEntity stand) {
        StandKit kit = Kits.get(stand.standId());
        return kit == null ? WhiteTexture.get() : GeoModels.INSTANCE.standTexture(kit);
    }

    /** Bones shown in the arms-only passes (everything else hidden). */
    private static final Set<String> ARMS = Set.of("right_arm", "left_arm", "weapon", "front_left_leg", "front_right_leg");

    /** True only when the local camera is in first person and viewing from this player. */
    private static boolean ownFirstPerson(class_1657 owner) {
        class_310 mc = class_310.method_1551();
        return mc.field_1690.method_31044().method_31034() && mc.method_1560() == owner;
    }
}
