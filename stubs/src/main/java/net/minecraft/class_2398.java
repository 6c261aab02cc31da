// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: worlds, blocks, items and server.
// particle/ParticleTypes: the game's particle types, registered in Registries.PARTICLE_TYPE
// (types whose readable name is not known to the stand-in are called particle_NNNNN).
package net.minecraft;

/** particle/ParticleTypes */
public class class_2398 {
    public static final class_2400 field_11201 = simple("particle_11201");
    public static final class_2400 field_11202 = simple("particle_11202");
    public static final class_2400 field_11203 = simple("particle_11203");
    public static final class_2400 field_11204 = simple("particle_11204");
    public static final class_2400 field_11205 = simple("particle_11205");
    public static final class_2396<class_2388> field_11206 = register("falling_dust", new class_2396<>());
    public static final class_2400 field_11207 = simple("particle_11207");
    public static final class_2400 field_11208 = simple("particle_11208");
    public static final class_2400 field_11209 = simple("particle_11209");
    public static final class_2400 field_11211 = simple("particle_11211");
    public static final class_2400 field_11214 = simple("particle_11214");
    public static final class_2400 field_11215 = simple("particle_11215");
    public static final class_2396<class_2388> field_11217 = register("block", new class_2396<>());
    public static final class_2396<class_2392> field_11218 = register("item", new class_2396<>());
    public static final class_2400 field_11219 = simple("particle_11219");
    public static final class_2400 field_11220 = simple("particle_11220");
    public static final class_2400 field_11221 = simple("particle_11221");
    public static final class_2400 field_11224 = simple("particle_11224");
    public static final class_2400 field_11227 = simple("particle_11227");
    public static final class_2400 field_11230 = simple("particle_11230");
    public static final class_2400 field_11231 = simple("particle_11231");
    public static final class_2400 field_11232 = simple("particle_11232");
    public static final class_2400 field_11233 = simple("particle_11233");
    public static final class_2400 field_11236 = simple("particle_11236");
    public static final class_2400 field_11237 = simple("particle_11237");
    public static final class_2400 field_11239 = simple("particle_11239");
    public static final class_2400 field_11240 = simple("particle_11240");
    public static final class_2400 field_11241 = simple("particle_11241");
    public static final class_2400 field_11244 = simple("particle_11244");
    public static final class_2400 field_11246 = simple("particle_11246");
    public static final class_2400 field_11247 = simple("particle_11247");
    public static final class_2400 field_11248 = simple("particle_11248");
    public static final class_2400 field_11251 = simple("particle_11251");
    public static final class_2400 field_17430 = simple("particle_17430");
    public static final class_2400 field_17741 = simple("particle_17741");
    public static final class_2400 field_17909 = simple("particle_17909");
    public static final class_2400 field_18306 = simple("particle_18306");
    public static final class_2400 field_20534 = simple("particle_20534");
    public static final class_2400 field_20535 = simple("particle_20535");
    public static final class_2400 field_20536 = simple("particle_20536");
    public static final class_2400 field_22246 = simple("particle_22246");
    public static final class_2400 field_22247 = simple("particle_22247");
    public static final class_2400 field_22248 = simple("particle_22248");
    public static final class_2400 field_22446 = simple("particle_22446");
    public static final class_2400 field_23114 = simple("particle_23114");
    public static final class_2400 field_23190 = simple("particle_23190");
    public static final class_2400 field_23956 = simple("particle_23956");
    public static final class_2400 field_27783 = simple("particle_27783");
    public static final class_2400 field_28013 = simple("particle_28013");
    public static final class_2400 field_28802 = simple("particle_28802");
    public static final class_2400 field_28803 = simple("particle_28803");
    public static final class_2400 field_29642 = simple("particle_29642");
    public static final class_2400 field_29643 = simple("particle_29643");
    public static final class_2400 field_29644 = simple("particle_29644");
    public static final class_2400 field_38908 = simple("particle_38908");
    public static final class_2400 field_46911 = simple("particle_46911");
    public static final class_2400 field_47494 = simple("particle_47494");
    public static final class_2400 field_49139 = simple("particle_49139");
    /** DUST, the type of every DustParticleEffect. */
    static final class_2396<class_2390> DUST = register("dust", new class_2396<>());

    /**
     * Takes no alwaysShow flag, unlike the game's SimpleParticleType registration, so no type made
     * here carries one.
     */
    private static class_2400 simple(String name) { return register(name, new class_2400()); }

    /**
     * Only sets the type's id from the name and returns it. The game's ParticleTypes.register also
     * adds the type to Registries.PARTICLE_TYPE, but this stub adds nothing, so a lookup there
     * finds none of these types.
     */
    private static <T extends class_2396<?>> T register(String name, T type) {
        type.id = class_2960.method_60656(name);
        return type;
    }
}
