/*
 * Pairs each puppet model family with a string id and two fixed bone-name lists: bones the rig
 * requires and bones it may also drive. The lists come from List.of, so they are immutable and
 * cannot hold null entries.
 */
package com.beltania.stand;

import java.util.List;

/** Which runtime puppet model a kit's stand uses, plus the puppet bones it can drive. */
public enum RigFamily {
    HUMANOID("humanoid", List.of("root", "body", "head", "left_arm", "right_arm"),
            List.of("left_forearm", "right_forearm", "left_leg", "right_leg", "tail", "aura",
                    "scarf", "cape", "crest", "robe", "tentacle1", "tentacle2", "tentacle3",
                    "tentacle4", "flame1", "flame2", "flame3", "flame4",
                    "weapon (hidden while disarmed)", "armor_* (hidden with armor off)")),
    CRAWLER("crawler", List.of("root", "body", "core"),
            List.of("head", "front_left", "front_right", "mid_left", "mid_right", "back_left",
                    "back_right", "tread_left", "tread_right", "antenna")),
    OBJECT("object", List.of("root", "core"),
            List.of("ring", "spin", "glow", "vine1", "vine2", "vine3", "vine4", "vine5", "vine6",
                    "stalk1", "stalk2", "stalk3", "stalk4", "prop1", "prop2", "prop3", "prop4")),
    /**
     * Only a single unit bone is listed; StandKit's swarmUnits gives the unit count for this
     * family.
     */
    SWARM("swarm", List.of("root", "unit"), List.of("wing_left", "wing_right")),
    BEAST("beast", List.of("root", "body", "head"),
            List.of("front_left_leg", "front_right_leg", "back_left_leg", "back_right_leg",
                    "tail", "jaw", "wing_left", "wing_right"));

    /**
     * Lower-case identifier, matching the constant's name in every family shown.
     */
    public final String id;
    /**
     * In every family this list starts with root.
     */
    public final List<String> requiredBones;
    public final List<String> optionalBones;

    RigFamily(String id, List<String> requiredBones, List<String> optionalBones) {
        this.id = id;
        this.requiredBones = requiredBones;
        this.optionalBones = optionalBones;
    }
}
