/*
 * Stand-in for the game's literal text (class_2585); the game is not rebuilt here.
 */
package net.minecraft;

public class class_2585 implements class_2561 {
    private final String text;

    public class_2585(String text) {
        this.text = text;
    }
}
