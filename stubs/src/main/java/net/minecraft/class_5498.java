// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/option/Perspective: first person, third person behind, third person in front.
package net.minecraft;

/** client/option/Perspective */
public enum class_5498 {
    field_26664(true, false), // FIRST_PERSON
    field_26665(false, false), // THIRD_PERSON_BACK
    field_26666(false, true); // THIRD_PERSON_FRONT

    private final boolean firstPerson;
    private final boolean frontView;

    class_5498(boolean firstPerson, boolean frontView) {
        this.firstPerson = firstPerson;
        this.frontView = frontView;
    }

    /** isFirstPerson */
    public boolean method_31034() {
        return firstPerson;
    }

    class_5498 next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
