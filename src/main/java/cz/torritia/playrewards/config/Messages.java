package cz.torritia.playrewards.config;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;

/** The texts of messages.yml in MiniMessage; each placeholder key is written {@code <key>}. */
public final class Messages {

    private final YamlConfiguration yaml;

    public Messages(final YamlConfiguration yaml) {
        this.yaml = yaml;
    }

    public Component get(final String key) {
        return get(key, Map.of());
    }

    /** A key missing from the file shows as its own name, so the gap can be seen. */
    public Component get(final String key, final Map<String, Object> placeholders) {
        return render(yaml.getString(key, key), placeholders);
    }

    /** One component per line: a YAML list, or a text of several lines. */
    public List<Component> lines(final String key, final Map<String, Object> placeholders) {
        final Object value = yaml.get(key);
        final List<?> lines = value instanceof List<?> list ? list
                : value == null ? List.of() : String.valueOf(value).lines().toList();
        return lines.stream().map(line -> render(String.valueOf(line), placeholders)).toList();
    }

    private static Component render(final String text, final Map<String, Object> placeholders) {
        // A Component value keeps its own formatting; anything else is inserted as plain text, so a
        // player's name cannot inject tags.
        final TagResolver[] resolvers = placeholders.entrySet().stream()
                .map(entry -> entry.getValue() instanceof Component component
                        ? Placeholder.component(entry.getKey(), component)
                        : Placeholder.unparsed(entry.getKey(), String.valueOf(entry.getValue())))
                .toArray(TagResolver[]::new);
        return MiniMessage.miniMessage().deserialize(text, resolvers);
    }

}
