// Stand-in for Fabric Loader, part: loader (the Mixin service for the game class loader).
package net.fabricmc.loader.impl.launch.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

import net.fabricmc.loader.impl.launch.GameClassLoader;
import net.fabricmc.loader.impl.launch.Launch;

/**
 * Tells Mixin how to find classes and class bytes of the game: classes come from the launcher's
 * {@link GameClassLoader}, bytes straight from the class path. Registered through
 * META-INF/services/org.spongepowered.asm.service.IMixinService; valid only once the launcher
 * made its game class loader.
 */
public final class StandInMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker {
    private volatile IMixinTransformerFactory transformerFactory;

    @Override
    public String getName() {
        return "Stand-in Fabric Loader";
    }

    @Override
    public boolean isValid() {
        return Launch.gameLoader() != null;
    }

    @Override
    public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_8;
    }

    @Override
    public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_22;
    }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) transformerFactory = factory;
        super.offer(internal);
    }

    /** The transformer, made by the factory Mixin offered while it bootstrapped. */
    public IMixinTransformer createTransformer() {
        if (transformerFactory == null) throw new IllegalStateException("Mixin offered no transformer factory");
        return transformerFactory.createTransformer();
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault");
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return Launch.gameLoader().getResourceAsStream(name);
    }

    // ---- IClassProvider ----

    @Override
    @Deprecated
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, Launch.gameLoader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, Launch.gameLoader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, StandInMixinService.class.getClassLoader());
    }

    // ---- IClassBytecodeProvider ----

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        // there are no other transformers, so the bytes on the class path are the input of Mixin
        byte[] bytes = Launch.gameLoader().getRawClassBytes(name);
        if (bytes == null) throw new ClassNotFoundException(name.replace('/', '.'));
        // Mixin only reads the shape of JDK classes; a newer runtime's class files are read as Java 21 ones
        // so this ASM can parse them.
        int major = ((bytes[6] & 0xFF) << 8) | (bytes[7] & 0xFF);
        // Fabric's Knot Mixin service gives ASM the class bytes as read. The major version sits
        // big-endian in bytes 6 and 7: a Java 23 class file has 0 and 67 there and is rewritten to
        // 0 and 65, the value of Opcodes.V21. The clone leaves the array from getRawClassBytes
        // untouched, and game classes keep their version.
        if (major > Opcodes.V21 && !GameClassLoader.isGameClass(name.replace('/', '.'))) {
            bytes = bytes.clone();
            bytes[6] = 0;
            bytes[7] = (byte) Opcodes.V21;
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    // ---- IClassTracker ----

    @Override
    public void registerInvalidClass(String className) {
        Launch.registerInvalidClass(className);
    }

    @Override
    public boolean isClassLoaded(String className) {
        return Launch.isClassLoaded(className);
    }

    @Override
    public String getClassRestrictions(String className) {
        return "";
    }
}
