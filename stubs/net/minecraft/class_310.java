/*
 * Stand-in for the game's client (class_310); the game is not rebuilt here. Its render method is
 * the game's frame reduced to clearing the window and swapping its buffers.
 */
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11C;

public class class_310 {
    private final long window;

    public class_310(long window) {
        this.window = window;
    }

    public void render(boolean tick) {
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }
}
