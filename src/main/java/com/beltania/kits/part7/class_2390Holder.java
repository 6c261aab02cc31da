package com.beltania.kits.part7;

/**
 * The declared type of {@code TatooYou.Brother.unused}, a field that is always null: no code
 * creates or reads one, so the type has no members.
 */
final class class_2390Holder {
    /**
     * Private and never called, so no instance exists.
     */
    private class_2390Holder() {}
}
