// Stand-in for Fabric Loader, part: loader (Mixin bootstrap service).
package net.fabricmc.loader.impl.launch.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Names {@link StandInMixinService} to Mixin's service discovery. */
public final class StandInMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Stand-in Fabric Loader";
    }

    @Override
    public String getServiceClassName() {
        return StandInMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
