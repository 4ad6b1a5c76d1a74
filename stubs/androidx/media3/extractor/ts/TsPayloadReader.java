// Stand-in for androidx.media3.extractor.ts.TsPayloadReader: only its track id generator is used.
package androidx.media3.extractor.ts;

public interface TsPayloadReader {

    /** Hands out track ids and format ids ("program/track") to the readers of one program. */
    final class TrackIdGenerator {
        private static final int ID_UNSET = Integer.MIN_VALUE;
        private final String formatIdPrefix;
        private final int firstTrackId;
        private final int trackIdIncrement;
        private int trackId = ID_UNSET;
        private String formatId;

        public TrackIdGenerator(int programNumber, int firstTrackId, int trackIdIncrement) {
            this.formatIdPrefix = programNumber != ID_UNSET ? programNumber + "/" : "";
            this.firstTrackId = firstTrackId;
            this.trackIdIncrement = trackIdIncrement;
        }

        /** a: generateNewId. */
        public void a() {
            trackId = trackId == ID_UNSET ? firstTrackId : trackId + trackIdIncrement;
            formatId = formatIdPrefix + trackId;
        }

        /** c: getTrackId. */
        public int c() {
            if (trackId == ID_UNSET) throw new IllegalStateException("generateNewId() must be called first");
            return trackId;
        }

        /** b: getFormatId. */
        public String b() {
            if (trackId == ID_UNSET) throw new IllegalStateException("generateNewId() must be called first");
            return formatId;
        }
    }
}
