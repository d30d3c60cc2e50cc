/*
 * Checks what the client entrypoint logs at start-up, and supplies captureLog, which MetricsTest
 * also uses.
 */
package io.brivezo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.brivezo.config.ModConfig;
import io.brivezo.example.ExampleHost;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.ClientModInitializer;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

class StartTest {
    /** Collects what ReflexClient.LOGGER writes from now on. */
    static List<String> captureLog() {
        List<String> lines = new CopyOnWriteArrayList<>();
        // Each call adds a new appender with its own name and never removes it, so every returned
        // list keeps collecting for the rest of the JVM.
        AbstractAppender appender = new AbstractAppender("capture" + System.nanoTime(), null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        ((Logger) ReflexClient.LOGGER).addAppender(appender);
        return lines;
    }

    @Test
    void clientEntrypointLogsVersionAndConfig() throws Exception {
        List<String> log = captureLog();
        ExampleHost.entrypoint("client", ClientModInitializer.class).onInitializeClient();
        // Exactly these two lines, in this order, must be logged, with the config line matching
        // INSTANCE's current values.
        assertEquals(Arrays.asList("[Reflex] Initialized on MC 1.14.4 | Version: 1.1.6", ModConfig.INSTANCE.toLogString()), log);
    }
}
