/*
 * The host's part, and no more, since the game cannot run here: calls the `client` entrypoint of
 * fabric.mod.json as the loader does, opens a hidden GL 3.3 window and renders frames (class_310)
 * with the handlers of reflex.mixins.json's mixins run around them as woven code would, each found
 * by its @Inject, then prints the F3 system information and the settings screen of the `modmenu`
 * entrypoint. Usage: ExampleHost [frames] [setting=value ...]; the settings are entered on the
 * screen, which is then saved.
 */
package io.brivezo.example;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.prospector.modmenu.api.ModMenuApi;
import me.shedaniel.clothconfig2.api.ClothConfigScreen;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntry;

import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1074;
import net.minecraft.class_310;
import net.minecraft.class_340;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class ExampleHost {
    private static final Gson GSON = new Gson();
    // Each mixin class listed in reflex.mixins.json, with the object its handlers run on.
    private static final Map<Class<?>, Object> MIXINS = new LinkedHashMap<>();
    private static class_310 client;

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        int frames = args.length > 0 ? Integer.parseInt(args[0]) : 5;
        start();
        for (int i = 0; i < frames; i++) renderFrame();

        out.println("== F3 system information after " + frames + " frames");
        systemInformation().forEach(out::println);

        class_437 parent = new class_437() { };
        ClothConfigScreen screen = openSettings(parent);
        out.println("== " + screen.getTitle());
        for (ConfigCategory category : screen.getCategories()) {
            out.println("[" + category.getName() + "]");
            for (ConfigEntry<?> e : category.getEntries()) {
                out.println("  " + e.getLabel() + " = " + e.getValue() + " (default " + e.getDefaultValue() + ") - " + e.getTooltip());
            }
        }
        if (args.length > 1) {
            for (String setting : Arrays.copyOfRange(args, 1, args.length)) {
                String[] kv = setting.split("=", 2);
                ConfigEntry<?> entry = entry(screen, class_1074.method_4662("reflex.config." + kv[0]));
                entry.setValue(entry.getDefaultValue() instanceof Boolean ? (Object) Boolean.valueOf(kv[1]) : Double.valueOf(kv[1]));
                out.println("set " + entry.getLabel() + " = " + entry.getValue());
            }
            out.println(screen.save() ? "saved" : "refused: a value is out of range, nothing saved");
        }
        out.println("closed, back to parent screen: " + (screen.close() == parent));
        GLFW.glfwTerminate();
    }

    /** Loads the mod and its mixins and opens the game's window; once per JVM. */
    public static synchronized void start() throws Exception {
        if (client != null) return;
        entrypoint("client", ClientModInitializer.class).onInitializeClient();
        JsonObject config = json("/" + json("/fabric.mod.json").getAsJsonArray("mixins").get(0).getAsString());
        for (JsonElement name : config.getAsJsonArray("client")) {
            Class<?> mixin = Class.forName(config.get("package").getAsString() + "." + name.getAsString());
            MIXINS.put(mixin, instance(mixin));
        }
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start: no display (run under xvfb-run)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(854, 480, "Minecraft 1.14.4", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("No GL 3.3 core context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        client = new class_310(window);
    }

    /** One frame of the game, with the frame mixin's handlers woven around it. */
    public static void renderFrame() throws Exception {
        inject("render", "HEAD", null);
        client.render(true);
        inject("render", "RETURN", null);
    }

    /** class_340's system information as the woven method returns it. */
    @SuppressWarnings("unchecked")
    public static List<String> systemInformation() throws Exception {
        return (List<String>) inject("getSystemInformation", "RETURN", new class_340().getSystemInformation());
    }

    public static ClothConfigScreen openSettings(class_437 parent) throws Exception {
        return (ClothConfigScreen) entrypoint("modmenu", ModMenuApi.class).getConfigScreenFactory().apply(parent);
    }

    public static ConfigEntry<?> entry(ClothConfigScreen screen, String label) {
        return screen.getCategories().stream().flatMap(c -> c.getEntries().stream())
                .filter(e -> e.getLabel().equals(label)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No setting " + label));
    }

    public static <T> T entrypoint(String name, Class<T> type) throws Exception {
        String className = json("/fabric.mod.json").getAsJsonObject("entrypoints").getAsJsonArray(name).get(0).getAsString();
        return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
    }

    private static JsonObject json(String path) throws Exception {
        try (InputStreamReader in = new InputStreamReader(ExampleHost.class.getResourceAsStream(path), StandardCharsets.UTF_8)) {
            return GSON.fromJson(in, JsonObject.class);
        }
    }

    /**
     * Calls each handler injected at point of method, in the mixins' listed order, with a callback
     * info as Mixin builds one; gives back the return value the handlers leave.
     */
    private static Object inject(String method, String point, Object returnValue) throws Exception {
        for (Map.Entry<Class<?>, Object> mixin : MIXINS.entrySet()) {
            for (Method handler : mixin.getKey().getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject == null || !Arrays.asList(inject.method()).contains(method)
                        || Arrays.stream(inject.at()).map(At::value).noneMatch(point::equals)) continue;
                handler.setAccessible(true);
                if (handler.getParameterTypes()[0] == CallbackInfoReturnable.class) {
                    CallbackInfoReturnable<Object> cir = new CallbackInfoReturnable<>(method, inject.cancellable(), returnValue);
                    handler.invoke(mixin.getValue(), cir);
                    returnValue = cir.getReturnValue();
                } else {
                    handler.invoke(mixin.getValue(), new CallbackInfo(method, inject.cancellable()));
                }
            }
        }
        return returnValue;
    }

    /** An instance of a bare subclass of the (abstract) mixin class, standing in for its target. */
    private static Object instance(Class<?> mixin) throws Exception {
        String superName = mixin.getName().replace('.', '/');
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, superName + "$Target", null, superName, null);
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        cw.visitEnd();
        return MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(cw.toByteArray())
                .getDeclaredConstructor().newInstance();
    }
}
