// Stand-in for Minecraft's Font (stubs/): the stand-in renderer draws plain text.
package net.minecraft.client.gui;

public class Font {
}
