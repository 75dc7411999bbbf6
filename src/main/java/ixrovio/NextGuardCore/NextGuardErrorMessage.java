/*
 * Screen shown when the game does not match the server's distribution. It reads the validity code
 * and missing-mod count from nextguard_activeclient on every render, so it shows their latest
 * values. It lists the code with its meaning, adds the missing count only when nonzero, and asks
 * for a restart.
 */
package ixrovio.NextGuardCore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import ixrovio.nextguard_activeclient;

public class NextGuardErrorMessage extends Screen {
    public NextGuardErrorMessage() {
        super(Component.m_237113_("NextGuard"));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        List<String> lines = new ArrayList<>();
        lines.add("Your game doesn't match the server's distribution.");
        // Codes with no entry in meaning are shown bare, with no suffix.
        lines.add("Error code: " + nextguard_activeclient.IsInstanceValid + meaning(nextguard_activeclient.IsInstanceValid));
        if (nextguard_activeclient.ModMissingCount != 0) {
            lines.add(nextguard_activeclient.ModMissingCount + " required mod(s) were missing and have been downloaded.");
        }
        lines.add("Please restart your game.");
        // Centres the block of lines vertically: each line takes 12 px, so half the block is
        // size·6. With 3 lines and a height of 480, drawing starts at 240 − 18 = 222.
        int y = f_96544_ / 2 - lines.size() * 6;
        for (String line : lines) {
            graphics.m_280137_(f_96547_, line, f_96543_ / 2, y, 0xFFFFFF);
            y += 12;
        }
    }

    // The meanings named beside IsInstanceValid.
    private static String meaning(int code) {
        return switch (code) {
            case 0 -> " (valid)";
            case 1 -> " (version mismatch)";
            case 2 -> " (json error)";
            case 3 -> " (md5 mismatch)";
            case 4 -> " (mod isn't supposed to be installed)";
            case 6 -> " (mod loading fatal error)";
            default -> "";
        };
    }
}
