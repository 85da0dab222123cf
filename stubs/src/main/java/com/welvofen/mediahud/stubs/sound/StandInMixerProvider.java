// Stand-in sound card (a device): found by javax.sound through META-INF/services, so that
// AudioSystem.getLine finds a SourceDataLine on machines without one.
package com.welvofen.mediahud.stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class StandInMixerProvider extends MixerProvider {
    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {StandInMixer.INSTANCE.getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(StandInMixer.INSTANCE.getMixerInfo())) {
            return StandInMixer.INSTANCE;
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }
}
