package androidx.media3.extractor.ts;

import android.net.Uri;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

import java.util.List;
import java.util.Map;

/** An {@link ExtractorsFactory} for TS streams. */
public final class TsExtractorsFactory implements ExtractorsFactory {
    /**
     * The URI and response map go to the interface default, which builds the same
     * extractors as createExtractors().
     */
    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> map) {
        return ExtractorsFactory.super.createExtractors(uri, map);
    }

    @Override
    public final Extractor[] createExtractors() {
        return new Extractor[] {new TsExtractor()};
    }
}
