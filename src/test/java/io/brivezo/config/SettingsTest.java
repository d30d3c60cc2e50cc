/*
 * Drives the settings screen from the `modmenu` entrypoint through ExampleHost, and checks that
 * saving writes reflex.json and load reads it back, that one out-of-range value blocks the whole
 * save, that a missing or malformed file gives defaults, and that no text is left as a raw key.
 * The tests write the real file in the loader's config folder, so they share it.
 */
package io.brivezo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.brivezo.example.ExampleHost;
import me.shedaniel.clothconfig2.api.ClothConfigScreen;
import me.shedaniel.clothconfig2.api.ConfigEntry;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1074;

import org.junit.jupiter.api.Test;

class SettingsTest {
    /**
     * Same path that ModConfig.file resolves.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("reflex.json");

    private static ConfigEntry<?> entry(ClothConfigScreen screen, String name) {
        // Entries are found by their translated label, built from the key reflex.config.<name>.
        return ExampleHost.entry(screen, class_1074.method_4662("reflex.config." + name));
    }

    @Test
    void savedValuesAreReadBackFromTheFile() throws Exception {
        ClothConfigScreen screen = ExampleHost.openSettings(null);
        entry(screen, "timelineDiagram").setValue(false);
        entry(screen, "manualSleepOffsetMs").setValue(-2.5);
        assertTrue(screen.save());
        // A fresh load reads the file rather than INSTANCE, so it checks what was actually
        // written.
        ModConfig read = ModConfig.load();
        assertFalse(read.isTimelineDiagram());
        assertEquals(-2.5, read.getManualSleepOffsetMs());
        // A setting left untouched on the screen keeps its value through the save.
        assertTrue(read.isReflexEnabled());
    }

    @Test
    void outOfRangeOffsetIsNotSaved() throws Exception {
        // Saving first makes the file exist and fixes the content it must still have afterwards.
        ModConfig.save();
        String saved = new String(Files.readAllBytes(FILE));
        ClothConfigScreen screen = ExampleHost.openSettings(null);
        entry(screen, "showLatencyMetrics").setValue(false);
        entry(screen, "manualSleepOffsetMs").setValue(7.5);
        assertFalse(screen.save());
        assertEquals(saved, new String(Files.readAllBytes(FILE)));
        // The stub screen checks every entry's range before any save consumer runs, so even the
        // valid change never reaches INSTANCE.
        assertTrue(ModConfig.INSTANCE.isShowLatencyMetrics());
    }

    @Test
    void missingOrUnreadableFileGivesDefaults() throws Exception {
        // null stands for no file at all, the other value for malformed JSON.
        for (String content : new String[] {null, "{not json"}) {
            Files.deleteIfExists(FILE);
            if (content != null) Files.write(FILE, content.getBytes());
            ModConfig read = ModConfig.load();
            // Compared with a fresh ModConfig, since the logging default depends on the
            // environment.
            assertEquals(new ModConfig().toLogString(), read.toLogString());
            assertTrue(read.isReflexEnabled() && read.isShowLatencyMetrics() && read.getManualSleepOffsetMs() == 0.0);
        }
    }

    @Test
    void everyLabelAndTooltipIsTranslated() throws Exception {
        ClothConfigScreen screen = ExampleHost.openSettings(null);
        // A missing translation shows up as its raw key, which starts with "reflex.".
        assertFalse(screen.getTitle().startsWith("reflex."));
        screen.getCategories().forEach(category -> {
            assertFalse(category.getName().startsWith("reflex."));
            category.getEntries().forEach(e -> assertFalse(e.getLabel().startsWith("reflex.") || e.getTooltip().startsWith("reflex.")));
        });
    }
}
