/*
 * The mod's `modmenu` entrypoint: ModMenu opens the settings screen through it.
 */
package io.brivezo.config;

import io.github.prospector.modmenu.api.ModMenuApi;

import java.util.function.Function;

import net.minecraft.class_437;

public class ModMenuIntegration implements ModMenuApi {
    @Override
    public Function<class_437, ? extends class_437> getConfigScreenFactory() {
        return ConfigScreen::create;
    }
}
