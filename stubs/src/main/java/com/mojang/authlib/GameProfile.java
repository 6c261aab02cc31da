// Stand-in for authlib: a player's profile (skeleton, to be filled).
package com.mojang.authlib;

public class GameProfile {
}
