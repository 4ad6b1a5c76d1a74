// Stand-in for androidx.media3 (exoplayer DefaultTrackSelector): holds its parameters and factory; the
// stand-in player selects every track it finds.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

public class DefaultTrackSelector {
    public static final class Parameters {
        public static final class Builder {
            public Builder(Context context) {
            }

            public Parameters build() {
                return new Parameters();
            }
        }
    }

    private final Parameters parameters;
    private final ExoTrackSelection.Factory trackSelectionFactory;

    public DefaultTrackSelector(Context context, Parameters parameters, ExoTrackSelection.Factory trackSelectionFactory) {
        this.parameters = parameters;
        this.trackSelectionFactory = trackSelectionFactory;
    }
}
