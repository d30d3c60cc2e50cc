/*
 * Stand-in for the game's text interface (class_2561); the game is not rebuilt here.
 */
package net.minecraft;

public interface class_2561 {
}
