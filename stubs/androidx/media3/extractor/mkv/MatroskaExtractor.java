// Stand-in for androidx.media3.extractor.mkv.MatroskaExtractor (the build this project links adds an attached-font
// listener). Matroska demuxing is not rebuilt: sniff recognises the EBML header, read ends the input.
package androidx.media3.extractor.mkv;

import android.content.Context;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;

import java.io.File;
import java.io.IOException;

public final class MatroskaExtractor implements Extractor {

    /** A file attached to a Matroska stream (fonts for ASS subtitles). */
    public static final class AttachedFile {
        /** b: file name. */
        public final String b;
        /** d: where the attachment's bytes were stored. */
        public final File d;

        public AttachedFile(String name, File file) {
            this.b = name;
            this.d = file;
        }
    }

    /** Told about a stream's attached files. */
    public interface MatroskaExtractorListener {
        /** c: onAttachedFile(stream id, file, bytes or null to read from the file). */
        void c(Object idObject, AttachedFile attachedFile, byte[] data);
    }

    private static MatroskaExtractorListener listener;
    private static Context context;

    /** K: setListener(listener, context). */
    public static void K(MatroskaExtractorListener matroskaListener, Context appContext) {
        listener = matroskaListener;
        context = appContext;
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        byte[] magic = new byte[4];
        input.peekFully(magic, 0, 4);
        return (magic[0] & 0xFF) == 0x1A && (magic[1] & 0xFF) == 0x45 && (magic[2] & 0xFF) == 0xDF && (magic[3] & 0xFF) == 0xA3;
    }

    @Override
    public void init(ExtractorOutput output) {
        output.endTracks();
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) {
        return RESULT_END_OF_INPUT;
    }

    @Override
    public void seek(long position, long timeUs) {
    }

    @Override
    public void release() {
    }
}
