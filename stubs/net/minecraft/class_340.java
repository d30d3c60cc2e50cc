/*
 * Stand-in for the game's F3 debug screen (class_340); the game is not rebuilt here.
 * getSystemInformation builds the right-hand column's lines from this JVM and the current GL
 * context, as the game does.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11C;

public class class_340 {
    public List<String> getSystemInformation() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory(), total = rt.totalMemory(), used = total - rt.freeMemory();
        List<String> lines = new ArrayList<>();
        lines.add(String.format("Java: %s %sbit", System.getProperty("java.version"), System.getProperty("sun.arch.data.model")));
        lines.add(String.format("Mem: % 2d%% %03d/%03dMB", used * 100 / max, used >> 20, max >> 20));
        lines.add(String.format("Allocated: % 2d%% %03dMB", total * 100 / max, total >> 20));
        lines.add("");
        lines.add("CPU: " + rt.availableProcessors() + "x " + System.getProperty("os.arch"));
        lines.add("");
        lines.add(GL11C.glGetString(GL11C.GL_VENDOR));
        lines.add(GL11C.glGetString(GL11C.GL_RENDERER));
        lines.add(GL11C.glGetString(GL11C.GL_VERSION));
        return lines;
    }
}
