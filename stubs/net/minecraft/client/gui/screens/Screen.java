// Stand-in for Minecraft's Screen (stubs/): a titled screen that draws its title.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component f_96539_;
    protected final Font f_96547_ = new Font();
    /**
     * Fixed size here; Minecraft sets width and height from the window on init.
     */
    public int f_96543_ = 854;
    public int f_96544_ = 480;

    protected Screen(Component title) {
        f_96539_ = title;
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280137_(f_96547_, f_96539_.getString(), f_96543_ / 2, 15, 0xFFFFFF);
    }
}
