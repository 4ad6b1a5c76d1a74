/*
 * An HTTP data source that reads one resource striped over several URLs in 16 KiB blocks. Block k
 * of the combined stream lives in URL k mod n, at offset (k / n) * blockSize within that URL. The
 * URI is either a plain URL, meaning a single source, or JSON: an array of URL strings or an
 * object with a "urls" array. The constructor creates one BLHttpDataSource per URL. open turns the
 * request position into one per-URL spec and opens every source still in the reset state. read
 * picks the source from the current position and never reads past a block boundary. close closes
 * all sources and resets their state so the next open reopens them.
 */
package cn.valvonex.player2;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@UnstableApi
public class BLStripeHttpDataSource extends BaseDataSource implements HttpDataSource {
    private String logTag = "--------------------------------------BLStripeHttpDataSource";
    private DataSpec dataSpec;
    /**
     * Stripe unit for all position arithmetic below; every split and mapping depends on it.
     */
    private int blockSize = 16 * 1024;
    /**
     * One per URL, in the order the URLs appear.
     */
    private ControlBlock[] blocks;
    /**
     * Total stream length, set only by the first open that yields a known total, then kept across
     * opens; -1 means unknown.
     */
    private long contentLength = -1;
    /**
     * Position in the combined stream, not in any single URL; read advances it.
     */
    private long position = 0;
    private Map responseHeaders = null;
    private Uri responseUri = null;
    private boolean opened = false;

    class ControlBlock {
        BLHttpDataSource source;
        /**
         * open treats a block left in state 1 as an unknown length.
         */
        int state = 0; //0: Reset, 1: opening, 2: opened
        long length = -1;
        int index;

        ControlBlock(int idx) {
            index = idx;
        }

        /**
         * Clears only the bookkeeping; the source itself is closed separately.
         */
        void reset() {
            state = 0;
            length = -1;
        }
    }

    public BLStripeHttpDataSource(
            Uri url,
            String userAgent,
            byte[] blsk,
            int connectTimeout,
            int readTimeout,
            boolean allowCrossProtocolRedirects,
            HttpDataSource.RequestProperties defaultRequestProperties) {
        // true marks the transfer as network traffic in BaseDataSource.
        super(true);

        List<Uri> urls = parseUrls(url);

        blocks = new ControlBlock[urls.size()];

        for (int i = 0; i < blocks.length; i++) {
            ControlBlock block = new ControlBlock(i);
            // Only the first URL's source receives blsk, and each source gets ten times the given
            // timeouts.
            BLHttpDataSource blHds = new BLHttpDataSource(userAgent, (i == 0) ? blsk : null, connectTimeout * 10, readTimeout * 10, allowCrossProtocolRedirects, defaultRequestProperties);
            block.source = blHds;
            blocks[i] = block;
        }
    }

    /**
     * Opens only blocks still in the reset state, so sources already open from an earlier call
     * stay as they are. Expects no more specs than blocks. The loop stops early if the thread is
     * interrupted.
     */
    private void openPendingBlocks(List<DataSpec> specs) throws HttpDataSourceException {
        int dataSourceCount = specs.size();
        for (int i = 0; i < dataSourceCount && !Thread.currentThread().isInterrupted(); i++) {
            ControlBlock block = blocks[i];
            DataSpec spec = specs.get(i);
            if (block.state == 0) {
                // Skips a source whose first needed byte lies at or past the known end, so a short
                // final stripe is not requested.
                if ((contentLength == -1) || absolutePosition(i, spec.position) < contentLength) {
                    // Set before opening, so if open throws the block stays in state 1 and is not
                    // reopened until reset.
                    block.state = 1;
                    openBlock(i, spec);
                }
            }
        }
    }

    private void openBlock(int idx, DataSpec ds) throws HttpDataSourceException {
        ControlBlock blk = blocks[idx];
        BLHttpDataSource ds0 = blk.source;
        Log.b(logTag, "BLHttpDataSource " + idx + " open... " + "\n");
        // The returned length is the remaining bytes from this source's offset, or unknown.
        blk.length = ds0.open(ds);
        blk.state = 2;
        Log.b(logTag, "BLHttpDataSource " + idx + " open at " + ds.position + " successfully with length returned: " + blk.length + " " + "\n");
    }

    private void closeAllSources() {
        Log.b(logTag, "closeAllDataSources");
        for (ControlBlock block : blocks) {
            block.source.close();
        }
    }

    /**
     * Copies the remaining settings from the original spec, replacing the URI and passing the
     * per-source offset as both position arguments.
     */
    private DataSpec withUri(DataSpec dataSpec, Uri uri, long relativePosition) {
        return new DataSpec(
                uri,
                dataSpec.c,
                dataSpec.d,
                relativePosition,
                relativePosition,
                dataSpec.h,
                dataSpec.i,
                dataSpec.j);
    }

    /**
     * Example with 3 URLs: position 50000 is block 3 (50000 / 16384) and maps to URL 0.
     */
    private ControlBlock blockForPosition(long pos) {
        int absIdx = (int) (pos / blockSize);
        return blocks[absIdx % blocks.length];
    }

    // Maps a position within the source at idx to the position in the combined stream.
    private long absolutePosition(int idx, long pos) {
        // Example with 3 URLs: idx 1 at local position 20000 is local block 1, so (1 * 3 + 1) *
        // 16384 + 3616 = 69152 in the combined stream.
        int stripeBlkIdx = (int) (pos / blockSize);

        return ((long) stripeBlkIdx * blocks.length + idx) * blockSize + pos % blockSize;
    }

    // Splits the requested position into one spec per striped url.
    private List<DataSpec> resolveSpecs(DataSpec ds) {
        // A plain URL is returned as the only spec, unchanged; with one block the position maps to
        // itself.
        String uriString = ds.uri.toString();
        if (!uriString.startsWith("[") && !uriString.startsWith("{")) {
            return Arrays.asList(ds);
        }

        if (uriString.startsWith("[")) {
            uriString = "{\"urls\": " + uriString + "}";
        }

        List<DataSpec> retvals = null;

        try {
            JSONObject jsonObj = new JSONObject(uriString);
            JSONArray jsonUrls = jsonObj.getJSONArray("urls");
            int nb = jsonUrls.length();
            retvals = new ArrayList<>(jsonUrls.length());

            // Example with 3 URLs at position 40000: absolute block 2, counter 0, startIdx 2. URL
            // 2 starts at 7232, inside its current block. URLs 0 and 1 lie past that block, so
            // they start at their next block, 16384.
            int absBlockIdx = (int) (ds.position / blockSize);
            int counter = absBlockIdx / nb;
            int startIdx = absBlockIdx % nb;

            for (int i = 0; i < nb; i++) {
                Uri uri = Uri.parse(jsonUrls.getString(i));

                DataSpec spec;

                if (i == startIdx) {
                    spec = withUri(ds, uri, (long) counter * blockSize + ds.position % blockSize);
                } else if (i > startIdx) {
                    spec = withUri(ds, uri, (long) counter * blockSize);
                } else // i < startIdx
                {
                    spec = withUri(ds, uri, (long) counter * blockSize + blockSize);
                }

                retvals.add(spec);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            // Malformed JSON aborts the open with an unchecked exception instead of an HTTP error.
            throw new IllegalArgumentException(ex);
        }

        return retvals;
    }

    /**
     * Uses the same plain-or-JSON rules as resolveSpecs, so the block count matches the spec count
     * open produces.
     */
    private List<Uri> parseUrls(Uri url) {
        String uriString = url.toString();
        if (!uriString.startsWith("[") && !uriString.startsWith("{")) {
            return Arrays.asList(url);
        }

        if (uriString.startsWith("[")) {
            uriString = "{\"urls\": " + uriString + "}";
        }

        List<Uri> retvals = null;

        try {
            JSONObject jsonObj = new JSONObject(uriString);
            JSONArray jsonUrls = jsonObj.getJSONArray("urls");
            retvals = new ArrayList<>(jsonUrls.length());

            for (int i = 0; i < jsonUrls.length(); i++) {
                Uri uri = Uri.parse(jsonUrls.getString(i));
                retvals.add(uri);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException(ex);
        }

        return retvals;
    }

    private void resetBlocks() {
        if (blocks != null) {
            for (ControlBlock block : blocks) {
                block.reset();
            }
        }
    }

    /**
     * Returns the sum of the lengths of the open sources, or -1 if any block is left in state 1.
     * Blocks skipped as past the end add nothing.
     */
    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        Log.b(logTag, "open by dataspec: " + dataSpec.toString() + "\n");
        this.dataSpec = dataSpec;
        long totalLength = 0;
        this.position = dataSpec.position;

        List<DataSpec> specs = resolveSpecs(dataSpec);
        openPendingBlocks(specs);

        int lastOpenIdx = 0;

        for (ControlBlock blk : blocks
        ) {
            if (blk.state == 1) {
                totalLength = -1;
                break;
            } else if (blk.state == 2) {
                totalLength += blk.length;
                lastOpenIdx = blk.index;
            }
        }
        if (contentLength == -1) {
            // contentLength is the request start plus the total, e.g. open at 40000 with 60000
            // bytes left per URL over 3 URLs gives 220000.
            contentLength = (totalLength == -1) ? -1 : dataSpec.position + totalLength;
        }

        // Reports the URI and headers of the highest-indexed open source; index 0 is used if none
        // is open.
        responseUri = blocks[lastOpenIdx].source.getUri();
        responseHeaders = blocks[lastOpenIdx].source.getResponseHeaders();

        // Tells BaseDataSource listeners that a transfer is starting.
        transferInitializing(dataSpec);

        Log.b(logTag, "open successfully with total length: " + totalLength + "\n");
        s(dataSpec);
        // Lets close end the transfer exactly once per successful open.
        opened = true;
        return totalLength;
    }


    @Override
    public void setRequestProperty(String name, String value) {
        if (blocks != null) {
            for (ControlBlock blk : blocks
            ) {
                blk.source.setRequestProperty(name, value);
            }
        }
    }

    @Override
    public void close() {
        Log.b(logTag, "Close all" + "..." + "\n");

        // Locks the block array so closing and resetting run as one step against other code that
        // locks it.
        synchronized (blocks) {
            closeAllSources();
            resetBlocks();
        }

        // Ends the transfer once for each successful open.
        if (opened) {
            opened = false;
            transferEnded();
        }

        Log.b(logTag, "Close all completed" + "\n");
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public Uri getUri() {
        return responseUri;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        ControlBlock blk = blockForPosition(position);
        int maxLen = (int) Math.min(readLength, blockSize - position % blockSize);

        int nb = blk.source.read(buffer, offset, maxLen);
        // End of input is returned without moving the position or counting bytes.
        if (nb == C.RESULT_END_OF_INPUT) {
            return nb;
        }
        position += nb;
        bytesTransferred(nb);
        return nb;
    }
}
