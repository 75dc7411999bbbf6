// Stand-in for Minecraft's Player (stubs/).
package net.minecraft.world.entity.player;

public class Player {
}
