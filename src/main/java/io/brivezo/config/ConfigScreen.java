/*
 * Builds the settings screen with Cloth Config: one general category with five entries, each
 * seeded from ModConfig.INSTANCE and written back through its setter on save, after which
 * ModConfig.save persists the values. Labels and tooltips come from translation keys looked up
 * through raw. The built screen returns to the given parent screen when it closes.
 */
package io.brivezo.config;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_2585;
import net.minecraft.class_437;

/**
 * 配置界面；标签与 tooltip 取自翻译表。
 */
public class ConfigScreen {
    private static String raw(String key) {
        // Looks up the translation for key through class_1074.method_4662 with no format
        // arguments.
        return class_1074.method_4662(key, new Object[0]);
    }

    private static class_2561 text(String s) {
        return new class_2585(s);
    }

    private static String label(String key) {
        return raw(key);
    }

    public static class_437 create(class_437 parent) {
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(label("reflex.config.title"));

        // Runs when the user saves, persisting the values that the entries' save consumers have
        // just set.
        builder.setSavingRunnable(ModConfig::save);

        ConfigCategory generalCategory = builder.getOrCreateCategory(label("reflex.config.category.general"));
        ConfigEntryBuilder entryBuilder = builder.entryBuilder();

        // Reflex 开关
        generalCategory.addEntry(entryBuilder
                .startBooleanToggle(label("reflex.config.reflexEnabled"), ModConfig.INSTANCE.isReflexEnabled())
                .setDefaultValue(true)
                .setTooltip(raw("reflex.config.reflexEnabled.tooltip"))
                .setSaveConsumer(ModConfig.INSTANCE::setReflexEnabled)
                .build());

        // 时间线示意图
        generalCategory.addEntry(entryBuilder
                .startBooleanToggle(label("reflex.config.timelineDiagram"), ModConfig.INSTANCE.isTimelineDiagram())
                .setDefaultValue(true)
                .setTooltip(raw("reflex.config.timelineDiagram.tooltip"))
                .setSaveConsumer(ModConfig.INSTANCE::setTimelineDiagram)
                .build());

        // 延迟指标
        generalCategory.addEntry(entryBuilder
                .startBooleanToggle(label("reflex.config.showLatencyMetrics"), ModConfig.INSTANCE.isShowLatencyMetrics())
                .setDefaultValue(true)
                .setTooltip(raw("reflex.config.showLatencyMetrics.tooltip"))
                .setSaveConsumer(ModConfig.INSTANCE::setShowLatencyMetrics)
                .build());

        // 诊断日志 - 开发环境默认开启
        generalCategory.addEntry(entryBuilder
                .startBooleanToggle(label("reflex.config.enableDiagnosticLogging"), ModConfig.INSTANCE.isEnableDiagnosticLogging())
                .setDefaultValue(ModConfig.isDevEnvironment())
                .setTooltip(raw("reflex.config.enableDiagnosticLogging.tooltip"))
                .setSaveConsumer(ModConfig.INSTANCE::setEnableDiagnosticLogging)
                .build());

        // 手动 Sleep 偏移（毫秒）— 范围 [-5.0, 5.0]
        generalCategory.addEntry(entryBuilder
                .startDoubleField(label("reflex.config.manualSleepOffsetMs"), ModConfig.INSTANCE.getManualSleepOffsetMs())
                .setDefaultValue(0.0)
                .setMin(-5.0)
                .setMax(5.0)
                .setTooltip(raw("reflex.config.manualSleepOffsetMs.tooltip"))
                .setSaveConsumer(ModConfig.INSTANCE::setManualSleepOffsetMs)
                .build());

        return builder.build();
    }
}
