// Stand-in for Minecraft's TutorialSteps (stubs/).
package net.minecraft.client.tutorial;

public enum TutorialSteps { MOVEMENT, NONE }
