/*
 * Adds the lines from ReflexMetrics to the end of the list returned by class_340's
 * getSystemInformation. It does so only while the config flag is on, and the original list is
 * returned unchanged otherwise.
 */
package io.brivezo.mixin;

import io.brivezo.ReflexMetrics;
import io.brivezo.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_340;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_340.class)
public abstract class DebugOverlayMixin {
    
    @Inject(method = "getSystemInformation", at = @At("RETURN"), cancellable = true)
    private void onSystemInformation(CallbackInfoReturnable<List<String>> cir) {
        // The flag is read on every call, so toggling it takes effect the next time the
        // information is built.
        if (ModConfig.INSTANCE.isShowLatencyMetrics()) {
            // The metrics go into a copy rather than into the returned list itself, which may not
            // accept additions.
            List<String> lines = new ArrayList<>(cir.getReturnValue());
            lines.addAll(ReflexMetrics.getInstance().getMetricsLines());
            cir.setReturnValue(lines);
        }
    }
}
