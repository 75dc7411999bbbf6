// Stand-in for Minecraft's NarratorStatus (stubs/).
package net.minecraft.client;

public enum NarratorStatus { OFF, ALL }
