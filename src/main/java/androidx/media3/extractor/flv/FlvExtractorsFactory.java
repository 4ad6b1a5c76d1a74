/*
 * Returns a one-element array holding a new FlvExtractor on every call and ignores any URI or
 * response headers the caller supplies.
 */
package androidx.media3.extractor.flv;

import android.net.Uri;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

import java.util.List;
import java.util.Map;

/** Factory for {@link FlvExtractor}. */
public final class FlvExtractorsFactory implements ExtractorsFactory {

  /**
   * The uri and map go unread to the interface default, which falls back to the no-argument
   * overload below.
   */
  @Override
  public Extractor[] createExtractors(Uri uri, Map<String, List<String>> map) {
    return ExtractorsFactory.super.createExtractors(uri, map);
  }

  /** Creates a new instance of {@link FlvExtractor}. */
  @Override
  public final Extractor[] createExtractors() {
    return new Extractor[] {new FlvExtractor()};
  }
}
