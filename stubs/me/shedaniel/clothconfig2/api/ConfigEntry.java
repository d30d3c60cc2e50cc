/*
 * Stand-in for Cloth Config's entries and their builders, which no registry here serves: one
 * class is both the builder that ConfigEntryBuilder starts and the entry it builds. The entry
 * holds the value being edited, its default, an optional [min, max] range and the consumer that
 * receives the value on save.
 */
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;

public class ConfigEntry<T extends Comparable<T>> {
    private final String label;
    private T value;
    private T defaultValue;
    private T min;
    private T max;
    private String tooltip;
    private Consumer<T> saveConsumer = v -> { };

    ConfigEntry(String label, T value) {
        this.label = label;
        this.value = value;
        this.defaultValue = value;
    }

    public ConfigEntry<T> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public ConfigEntry<T> setMin(T min) {
        this.min = min;
        return this;
    }

    public ConfigEntry<T> setMax(T max) {
        this.max = max;
        return this;
    }

    public ConfigEntry<T> setTooltip(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public ConfigEntry<T> setSaveConsumer(Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return this;
    }

    public ConfigEntry<T> build() {
        return this;
    }

    public String getLabel() {
        return label;
    }

    public String getTooltip() {
        return tooltip;
    }

    public T getValue() {
        return value;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /** What the player enters; of the entry's type. */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        this.value = (T) value;
    }

    public void resetToDefault() {
        value = defaultValue;
    }

    public boolean isInRange() {
        return (min == null || value.compareTo(min) >= 0) && (max == null || value.compareTo(max) <= 0);
    }

    void save() {
        saveConsumer.accept(value);
    }
}
