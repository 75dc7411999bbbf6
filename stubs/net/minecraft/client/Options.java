// Stand-in for Minecraft's options (stubs/): the values the mod sets, saved to options.txt.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.client.tutorial.TutorialSteps;

public class Options {
    private final File file;
    private final OptionInstance<NarratorStatus> narrator = new OptionInstance<>(NarratorStatus.OFF);
    public TutorialSteps f_92030_ = TutorialSteps.MOVEMENT;
    public boolean f_92083_;

    public Options(File gameDirectory) {
        file = new File(gameDirectory, "options.txt");
    }

    public OptionInstance<NarratorStatus> m_231930_() {
        return narrator;
    }

    /**
     * Writes only these three keys; Minecraft's save writes every option.
     */
    public void m_92169_() {
        try {
            Files.writeString(file.toPath(), "narrator:" + narrator.value + "\ntutorialStep:" + f_92030_
                    + "\nskipMultiplayerWarning:" + f_92083_ + "\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
