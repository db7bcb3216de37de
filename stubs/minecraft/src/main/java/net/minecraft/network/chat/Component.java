// Stand-in for Minecraft's net.minecraft.network.chat.Component: literal and translated text.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

/**
 * This is a final class here, whereas Minecraft's Component is an interface whose factories return
 * MutableComponent.
 */
public final class Component {
    private final String text;
    private final boolean translate;

    private Component(String text, boolean translate) {
        this.text = text;
        this.translate = translate;
    }

    public static Component literal(String text) {
        return new Component(text, false);
    }

    public static Component translatable(String key) {
        return new Component(key, true);
    }

    public String getString() {
        return translate ? Language.getOrDefault(text) : text;
    }

    @Override
    public String toString() { return getString(); }
}
