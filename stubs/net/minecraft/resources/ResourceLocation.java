// Stand-in for Minecraft's ResourceLocation (stubs/).
package net.minecraft.resources;

public class ResourceLocation {
    public ResourceLocation(String namespace, String path) {
    }
}
