/*
 * Stand-in for Cloth Config's category, which no registry here serves: a named list of entries.
 */
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

public class ConfigCategory {
    private final String name;
    private final List<ConfigEntry<?>> entries = new ArrayList<>();

    ConfigCategory(String name) {
        this.name = name;
    }

    public ConfigCategory addEntry(ConfigEntry<?> entry) {
        entries.add(entry);
        return this;
    }

    public String getName() {
        return name;
    }

    public List<ConfigEntry<?>> getEntries() {
        return entries;
    }
}
