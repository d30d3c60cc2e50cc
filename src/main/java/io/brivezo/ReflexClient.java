/*
 * Holds the mod's shared logger, identifiers and single ReflexScheduler instance, which all
 * callers reach through getScheduler; init logs the version details and the current config
 * summary.
 */
package io.brivezo;

import io.brivezo.config.ModConfig;

import net.fabricmc.api.ClientModInitializer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReflexClient implements ClientModInitializer {
    private static final ReflexScheduler SCHEDULER = new ReflexScheduler();

    public static final String MOD_ID = "reflex";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);
    public static final String VERSION = "1.1.6";
    public static final String MINECRAFT = "1.14.4";

    public static void init() {
        LOGGER.info("[Reflex] Initialized on MC {} | Version: {}", MINECRAFT, VERSION);
        LOGGER.info(ModConfig.INSTANCE.toLogString());
    }

    @Override
    public void onInitializeClient() {
        init();
    }

    public static ReflexScheduler getScheduler() {
        return SCHEDULER;
    }
}
