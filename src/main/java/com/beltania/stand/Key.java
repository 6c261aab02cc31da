/*
 * Enumerates the nine physical inputs, each carrying a default label string; VALUES holds one
 * shared copy of values().
 */
package com.beltania.stand;

/** Physical inputs with their default labels. */
public enum Key {
    JAB("LMB"), HEAVY("X"), SIGNATURE("Z"), GUARD("C"), SPECIAL_1("R"), SPECIAL_2("G"),
    MOBILITY("Alt"), ULTIMATE("H"), SUMMON("V");

    public static final Key[] VALUES = values();
    public final String defaultLabel;

    Key(String defaultLabel) { this.defaultLabel = defaultLabel; }
}
