// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/PlayerEntityRenderer: players with their skin, arm poses and name tag.
package net.minecraft;

/** client/render/entity/PlayerEntityRenderer */
public class class_1007 extends net.minecraft.class_922<net.minecraft.class_742, net.minecraft.class_591<net.minecraft.class_742>> {

    class_1007(net.minecraft.class_5617.class_5618 ctx, boolean slim) {
        super(ctx, new net.minecraft.class_591<>(ctx.method_32167(slim ? net.minecraft.class_5602.field_27581 : net.minecraft.class_5602.field_27577), slim), 0.5f);
    }

    @Override
    public void method_4054(net.minecraft.class_742 player, float yaw, float tickDelta, net.minecraft.class_4587 matrices, net.minecraft.class_4597 consumers, int light) {
        method_4218(player);
        super.method_4054(player, yaw, tickDelta, matrices, consumers, light);
    }

    @Override
    protected boolean method_4055(net.minecraft.class_742 player) {
        return false; // the player's name goes through method_4213 below
    }

    @Override
    public void method_3936(net.minecraft.class_742 player, float yaw, float tickDelta, net.minecraft.class_4587 matrices, net.minecraft.class_4597 consumers, int light) {
        method_4054(player, yaw, tickDelta, matrices, consumers, light);
        if (super.method_4055(player)) {
            method_4213(player, net.minecraft.class_2561.method_43470(player.method_7334().getName()), matrices, consumers, light, tickDelta);
        }
    }

    /** getArmPose: an item in the hand raises the arm a little, an empty hand hangs. */
    private static net.minecraft.class_572.class_573 method_4210(net.minecraft.class_742 player, net.minecraft.class_1268 hand) {
        if (hand != net.minecraft.class_1268.field_5808) return net.minecraft.class_572.class_573.field_3409; // the off hand holds nothing here
        return player.method_6047().method_7960() ? net.minecraft.class_572.class_573.field_3409 : net.minecraft.class_572.class_573.field_3410;
    }

    /** renderLabelIfPresent */
    protected void method_4213(net.minecraft.class_742 player, net.minecraft.class_2561 text, net.minecraft.class_4587 matrices, net.minecraft.class_4597 consumers, int light, float tickDelta) {
        renderLabel(player, text, matrices, consumers, light);
    }

    /** getTexture (player): the skin texture. */
    public net.minecraft.class_2960 method_4216(net.minecraft.class_742 player) {
        return player.method_52814().comp_1626();
    }

    @Override
    public net.minecraft.class_2960 method_3931(net.minecraft.class_742 player) {
        return method_4216(player);
    }

    /** setModelPose: visibility of the parts and both arm poses, every frame. */
    private void method_4218(net.minecraft.class_742 player) {
        net.minecraft.class_591<net.minecraft.class_742> model = method_4038();
        if (player.method_7325()) {
            model.method_2805(false);
            model.field_3398.field_3665 = true;
            model.field_3394.field_3665 = true;
            return;
        }
        model.method_2805(true);
        net.minecraft.class_572.class_573 main = method_4210(player, net.minecraft.class_1268.field_5808);
        model.rightArmPose = main;
        // Unlike the game, which poses each arm from the item in its hand and the player's main
        // arm, this stub always leaves the left arm hanging.
        model.leftArmPose = net.minecraft.class_572.class_573.field_3409;
    }
}
