/*
 * Brackets class_310's render method, the game's frame, with ReflexScheduler's frame start at HEAD
 * and frame end at RETURN.
 */
package io.brivezo.mixin;

import io.brivezo.ReflexClient;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MinecraftClientMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void onRenderHead(CallbackInfo ci) {
        ReflexClient.getScheduler().onFrameStart();
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void onRenderReturn(CallbackInfo ci) {
        ReflexClient.getScheduler().onFrameEnd();
    }
}
