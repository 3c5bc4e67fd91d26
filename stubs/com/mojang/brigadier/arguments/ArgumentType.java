// Stand-in for Brigadier's ArgumentType: parses one typed word, or gives null when the word does not fit.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    T parse(String word);
}
