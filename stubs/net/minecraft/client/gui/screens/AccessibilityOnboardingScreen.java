// Stand-in for Minecraft's AccessibilityOnboardingScreen (stubs/).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/**
 * Titled with literal text here; the game's title is translated.
 */
public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() {
        super(Component.m_237113_("Accessibility"));
    }
}
