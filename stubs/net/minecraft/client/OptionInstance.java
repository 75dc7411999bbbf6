// Stand-in for Minecraft's OptionInstance (stubs/): one option's value.
package net.minecraft.client;

public class OptionInstance<T> {
    T value;

    OptionInstance(T value) {
        this.value = value;
    }

    public void m_231514_(T value) {
        this.value = value;
    }
}
