/*
 * Stand-in for the game's screen base class (class_437); the game is not rebuilt here. It holds
 * nothing: the mod only hands screens on.
 */
package net.minecraft;

public abstract class class_437 {
}
