/*
 * Stand-in for ModMenu's API, which no registry here serves: a mod's `modmenu` entrypoint hands
 * ModMenu the factory that builds its settings screen over a parent screen.
 */
package io.github.prospector.modmenu.api;

import java.util.function.Function;

import net.minecraft.class_437;

public interface ModMenuApi {
    Function<class_437, ? extends class_437> getConfigScreenFactory();
}
