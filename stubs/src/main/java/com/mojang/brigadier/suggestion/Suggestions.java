// Stand-in for Brigadier's API, written from the plug-in's own calls; not Brigadier's code.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for the word being typed. */
public record Suggestions(List<String> texts) {}
