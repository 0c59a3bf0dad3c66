/*
 * Checks duration formatting and parsing in TimeFormat, and how PluginConfig.parse reads a Bukkit
 * YamlConfiguration, reporting problems to a warning sink that each test collects into a list. An
 * empty config must equal PluginConfig.DEFAULT and the bundled config.yml must parse silently. Bad
 * values must warn and keep their defaults while the valid values beside them still apply.
 */
package cz.torritia.playrewards.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void timeFormatAndParse() {
        assertEquals("0s", TimeFormat.format(0));
        assertEquals("1h 30m", TimeFormat.format(5400));
        // 90061 s is 86400 + 3600 + 60 + 1, one of each unit, while 5400 s leaves out its zero
        // seconds and days.
        assertEquals("1d 1h 1m 1s", TimeFormat.format(90061));
        // Parsing takes units with or without spaces between them, and upper-case unit letters as
        // in 2D.
        assertEquals(Duration.ofMinutes(90), TimeFormat.parse("1h30m"));
        assertEquals(Duration.ofMinutes(90), TimeFormat.parse("1h 30m"));
        assertEquals(Duration.ofDays(2), TimeFormat.parse("2D"));
        // Each must give null: empty text, a number with no unit, an unknown unit, a unit with no
        // number, units out of order, a count too big for a long, and 999999999999999 days, whose
        // seconds pass the long range.
        for (String unreadable : List.of("", "90", "1x", "m", "30m1h", "99999999999999999999d", "999999999999999d")) {
            assertNull(TimeFormat.parse(unreadable), unreadable);
        }
    }

    @Test
    void theBundledAndAnEmptyConfigParseWithoutWarnings() {
        List<String> warnings = new ArrayList<>();
        assertEquals(PluginConfig.DEFAULT, PluginConfig.parse(new YamlConfiguration(), warnings::add));
        PluginConfig bundled = PluginConfig.parse(YamlConfiguration.loadConfiguration(new InputStreamReader(
                ConfigTest.class.getResourceAsStream("/config.yml"))), warnings::add);
        // Both parses fed the same list, so an empty list proves neither warned.
        assertEquals(List.of(), warnings);
        assertEquals(2, bundled.milestones().size());
        assertEquals("<white>8 bread", bundled.dailyRewards().get(0).description());
    }

    @Test
    void invalidValuesWarnAndKeepTheirDefaults() throws Exception {
        var yaml = new YamlConfiguration();
        yaml.load(new StringReader("""
                storage:
                  type: Mongo
                  mysql: {url: jdbc:mysql://db/mc, username: mc, password: secret}
                timezone: Mars/Base
                save-interval: often
                afk-timeout: 2m
                count-afk: true
                milestones:
                  - {id: a, commands: [x]}
                  - {id: b, after: 1h, commands: [y]}
                daily-rewards:
                  - {description: one}
                """));
        List<String> warnings = new ArrayList<>();
        PluginConfig config = PluginConfig.parse(yaml, warnings::add);
        assertEquals(4, warnings.size(), warnings.toString());
        assertEquals("Mongo", config.storageType());
        assertFalse(config.mysql().toString().contains("secret"));
        assertEquals(PluginConfig.DEFAULT.timezone(), config.timezone());
        assertEquals(PluginConfig.DEFAULT.saveInterval(), config.saveInterval());
        assertEquals(Duration.ofMinutes(2), config.afkTimeout());
        assertEquals(List.of(new PluginConfig.Milestone("b", Duration.ofHours(1), List.of("y"))), config.milestones());
        assertEquals(PluginConfig.DEFAULT.dailyRewards(), config.dailyRewards());
    }
}
