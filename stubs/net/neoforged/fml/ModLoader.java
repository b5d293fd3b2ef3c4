// Stand-in for the NeoForge mod loader (Minecraft/NeoForge cannot be had here); see README.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads the mod as the loader does: reads its modId from META-INF/neoforge.mods.toml, constructs
 * the @Mod class with a new mod bus, registers each @EventBusSubscriber class for this side, then
 * posts the registration events on the mod bus. Loading a second side in the same JVM (a test
 * that also plays the client) adds only that side's subscribers and events.
 */
public final class ModLoader {
    private static final String TOML = "META-INF/neoforge.mods.toml";
    private static final Set<Dist> LOADED_SIDES = EnumSet.noneOf(Dist.class);
    private static final Set<Class<?>> SUBSCRIBED = new HashSet<>();
    private static IEventBus modBus;

    private ModLoader() {
    }

    public static synchronized IEventBus load(Dist side) {
        if (!LOADED_SIDES.add(side)) return modBus;
        boolean first = modBus == null;
        try {
            ClassLoader loader = ModLoader.class.getClassLoader();
            URL toml = loader.getResource(TOML);
            if (toml == null) throw new IllegalStateException("No " + TOML + " on the classpath");
            String text;
            try (InputStream in = toml.openStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(text);
            if (!m.find()) throw new IllegalStateException("No modId in " + TOML);
            String modId = m.group(1);

            if (first) modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            Path root = Path.of(toml.toURI()).getParent().getParent();
            List<String> classNames;
            try (Stream<Path> files = Files.walk(root)) {
                // Class names with a '$' are dropped, so nested classes are never constructed or
                // subscribed here. NeoForge finds annotated nested subscriber classes as well.
                classNames = files.map(root::relativize).map(Path::toString)
                        .filter(n -> n.endsWith(".class") && !n.contains("$"))
                        .map(n -> n.substring(0, n.length() - 6).replace('/', '.').replace('\\', '.'))
                        .toList();
            }
            for (String name : classNames) {
                Class<?> cls = Class.forName(name, false, loader);
                Mod mod = cls.getAnnotation(Mod.class);
                if (first && mod != null && mod.value().equals(modId)) {
                    // The @Mod class must have a public constructor taking exactly an IEventBus.
                    // NeoForge also accepts constructors that ask for the mod container or the
                    // side.
                    cls.getConstructor(IEventBus.class).newInstance(modBus);
                }
            }
            for (String name : classNames) {
                Class<?> cls = Class.forName(name, false, loader);
                EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
                if (sub == null || !Arrays.asList(sub.value()).contains(side) || !SUBSCRIBED.add(cls)) continue;
                boolean modBusOnly = Arrays.stream(cls.getMethods())
                        .filter(method -> method.isAnnotationPresent(SubscribeEvent.class))
                        .map(Method::getParameterTypes)
                        .allMatch(p -> p.length == 1 && IModBusEvent.class.isAssignableFrom(p[0]));
                (modBusOnly ? modBus : NeoForge.EVENT_BUS).register(cls);
            }

            if (first) {
                RegisterEvent.postAll(modBus);
                modBus.post(new RegisterPayloadHandlersEvent());
            }
            if (side == Dist.CLIENT) {
                modBus.post(new RegisterMenuScreensEvent());
            }
            return modBus;
        } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the mod", e);
        }
    }
}
