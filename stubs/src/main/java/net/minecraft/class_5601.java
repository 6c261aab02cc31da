// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/render/entity/model/EntityModelLayer: only the members the project calls.
package net.minecraft;

/** client/render/entity/model/EntityModelLayer */
public class class_5601 {
}
