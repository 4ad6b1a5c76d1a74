// Stand-in for androidx.media3.extractor.text.ssa.SsaParser (the build this project links hands ASS tracks to a
// listener that renders them). SSA parsing is not rebuilt, so the listener is never told of a track.
package androidx.media3.extractor.text.ssa;

import java.util.List;

public final class SsaParser {

    /** Receives ASS tracks, their events and attachments (LibassJni renders them). */
    public interface SsaParserListener {
        /** a: onInit(track id, header lines); true while ASS rendering is enabled. */
        boolean a(Object idObject, List dataList);

        /** b: onRelease(track id). */
        void b(Object idObject);

        /** d: onChunk(track id, data, offset, length). */
        void d(Object idObject, byte[] data, int offset, int length);

        /** e: onFlush(track id). */
        void e(Object idObject);

        /** f: onAttachments(track id, attachments). */
        void f(Object idObject, List attachments);
    }

    private SsaParser() {
    }

    /** s: setListener. */
    public static void s(SsaParserListener ssaListener) {
    }
}
