// Stand-in for Forge's IModInfo (stubs/).
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();
}
