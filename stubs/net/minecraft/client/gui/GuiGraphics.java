// Stand-in for Minecraft's renderer (stubs/): each text it is asked to draw goes to standard output.
package net.minecraft.client.gui;

public class GuiGraphics {
    public void m_280137_(Font font, String text, int x, int y, int color) {
        System.out.println("[screen] " + text);
    }
}
