// Stand-in for Minecraft's MutableComponent. toString() is the console form: text without formatting codes,
// each click event's command in brackets after its text.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key) {
        this.text = text;
        this.key = key;
    }

    private String contents() {
        return key != null ? Language.getOrDefault(key) : text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents());
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key).setStyle(style);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(contents().replaceAll("§.", ""));
        if (style.getClickEvent() instanceof ClickEvent.RunCommand(String command)) out.append("(").append(command).append(")");
        if (style.getClickEvent() instanceof ClickEvent.SuggestCommand(String command)) out.append("(").append(command).append(")");
        siblings.forEach(out::append);
        return out.toString();
    }
}
