/*
 * Stand-in for the screen that Cloth Config builds, which no registry here serves. It does the
 * settings screen's work for whoever drives it: lists its categories and entries, saves them
 * unless an entry is out of range, and gives back the parent screen when closed. It draws nothing.
 */
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_437;

public class ClothConfigScreen extends class_437 {
    private final class_437 parent;
    private final String title;
    private final List<ConfigCategory> categories;
    private final Runnable savingRunnable;

    ClothConfigScreen(class_437 parent, String title, Collection<ConfigCategory> categories, Runnable savingRunnable) {
        this.parent = parent;
        this.title = title;
        this.categories = new ArrayList<>(categories);
        this.savingRunnable = savingRunnable;
    }

    public String getTitle() {
        return title;
    }

    public List<ConfigCategory> getCategories() {
        return categories;
    }

    /**
     * Hands every entry's value to its save consumer, then runs the saving runnable. Refuses, and
     * saves nothing, while any entry is out of range.
     */
    public boolean save() {
        for (ConfigCategory category : categories) {
            for (ConfigEntry<?> entry : category.getEntries()) {
                if (!entry.isInRange()) return false;
            }
        }
        for (ConfigCategory category : categories) {
            category.getEntries().forEach(ConfigEntry::save);
        }
        savingRunnable.run();
        return true;
    }

    public class_437 close() {
        return parent;
    }
}
