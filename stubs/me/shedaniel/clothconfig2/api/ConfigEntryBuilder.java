/*
 * Stand-in for Cloth Config's entry builder, which no registry here serves: starts a toggle or a
 * number field seeded with its current value.
 */
package me.shedaniel.clothconfig2.api;

public class ConfigEntryBuilder {
    public ConfigEntry<Boolean> startBooleanToggle(String label, boolean value) {
        return new ConfigEntry<>(label, value);
    }

    public ConfigEntry<Double> startDoubleField(String label, double value) {
        return new ConfigEntry<>(label, value);
    }
}
