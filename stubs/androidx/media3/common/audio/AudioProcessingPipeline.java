// Stand-in for androidx.media3.common.audio.AudioProcessingPipeline: the list of processors audio passes through.
package androidx.media3.common.audio;

import com.google.common.collect.ImmutableList;

/**
 * Only holds the list; Media3's class also configures and runs processors.
 */
public final class AudioProcessingPipeline {
    private final ImmutableList<AudioProcessor> audioProcessors;

    public AudioProcessingPipeline(ImmutableList<AudioProcessor> audioProcessors) {
        this.audioProcessors = audioProcessors;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioProcessingPipeline && audioProcessors.equals(((AudioProcessingPipeline) o).audioProcessors);
    }

    @Override
    public int hashCode() {
        return audioProcessors.hashCode();
    }
}
