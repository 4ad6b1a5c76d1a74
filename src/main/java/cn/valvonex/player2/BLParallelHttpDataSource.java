/*
 * Reads one HTTP range as fixed-size chunks that several workers fetch at once into their own
 * block buffers, and hands the bytes back in offset order. open probes the range with a separate
 * source, retrying on failure, records where the content ends and assigns chunks to free blocks.
 * Each read copies from the assigned block with the lowest offset, frees blocks that have been
 * read through and assigns the next chunks. close cancels the workers and frees every block. Block
 * positions and states are shared between the reading thread and the worker threads, so the
 * volatile fields are what each side sees of the other.
 */
package cn.valvonex.player2;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@UnstableApi
public class BLParallelHttpDataSource extends BaseDataSource implements HttpDataSource {
    /**
     * Each block has its own source and a chunkSize buffer. The worker advances writePos and the
     * reader advances readPos, and state stays 1 from assignment until the block is read through.
     */
    class ControlBlock {
        long startOffset;
        volatile long length;
        BLHttpDataSource source;
        byte[] buffer;
        volatile int writePos;
        volatile int readPos;
        volatile int state; // 0: free, 1: assigned to a range
        void reset() {
            // length is -1 until a worker's open succeeds, so a new or freed block never passes
            // the read-through test (readPos == length).
            length = -1;
            state = 0;
            readPos = 0;
            writePos = 0;
        }
    }
    private ControlBlock[] blocks;
    /**
     * This is an absolute end offset, not a count from the requested position.
     */
    private long contentLength = C.LENGTH_UNSET;
    private volatile boolean cancelled;
    private boolean splittable;
    private DataSpec dataSpec;
    private int blockCount;
    /**
     * The absolute offset of the first byte not yet given to any block.
     */
    private Long nextOffset;
    private ExecutorService executor;
    private int chunkSize;
    private BLHttpDataSource probeSource;
    private Map responseHeaders;
    private Uri responseUri;

    @Override public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // waits until a running close() has finished
        synchronized (blocks) {
        }
        this.dataSpec = dataSpec;
        // Chunk assignment restarts at the requested position on every open.
        this.nextOffset = dataSpec.position;
        this.splittable = true;
        transferInitializing(dataSpec);

        DataSpec httpDataSpec = new DataSpec(dataSpec.uri, 3, dataSpec.d, dataSpec.f, dataSpec.position, dataSpec.h, dataSpec.i, dataSpec.j);
        long contentLength = -1;

        // Up to 5 probe attempts, 3 s apart. If all fail, the last error is thrown.
        int retryCount = 5;
        boolean opened = false;
        HttpDataSourceException lastError = null;
        while (!opened && retryCount > 0) {
            try {
                contentLength = probeSource.open(httpDataSpec);
                opened = true;
            } catch (HttpDataSourceException e) {
                lastError = e;
                retryCount--;
                e.printStackTrace();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        if (!opened)
            throw lastError;

        // The field is only filled while still -1, so it keeps the first end it received: the
        // position plus the length from there.
        if (this.contentLength == -1 && contentLength != -1)
            this.contentLength = dataSpec.position + contentLength;

        // The response headers and URI are taken from the probe only when it reports a positive
        // length; getResponseHeaders and getUri return these stored values.
        if(contentLength > 0) {
            this.responseHeaders = probeSource.getResponseHeaders();
            this.responseUri = probeSource.getUri();
            probeSource.close();
        }

        s(dataSpec);

        try {
            // An interruption while scheduling is reported as an HttpDataSourceException for this
            // spec.
            scheduleBlocks(dataSpec, true);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new HttpDataSourceException(dataSpec, 1);
        }
        // Returns the probe's length counted from the position, not the absolute end stored in the
        // field.
        return contentLength;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        if(blocks != null) {
            // The header goes to every block source; the probe source is not included.
            for(ControlBlock controlBlock: blocks) {
                controlBlock.source.setRequestProperty(name, value);
            }
        }
    }

    @Override
    public void close() {
        // The lock is held while workers stop and blocks are freed, so an open that starts
        // meanwhile waits for it.
        synchronized (blocks) {
            cancelAndAwait();
            closeBlocks();
        }

        OkHttpDataSource probeSource = this.probeSource;
        if(probeSource != null) {
            probeSource.close();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(blocks == null)
            return;

        transferEnded();
    }

    @Override
    public Map getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public Uri getUri() {
        return responseUri;
    }

    /**
     * Copies only from the front block, so one call never spans two blocks. It returns 0 when the
     * front block has nothing buffered yet, and the end of input once the whole range is read.
     */
    @Override
    public int read(byte[] buffer, int offset, int readLength) {
        int bytesRead = 0;

        if(blocks == null)
            return bytesRead;

        // find the ready block, with lowest offset
        ControlBlock readBlock = this.selectBlock();

        if(readBlock != null) {
            // Only bytes the worker has already written, below writePos, are copied, and at most
            // readLength of them.
            if(readBlock.readPos < readBlock.writePos) {
                int currentBytesToRead = Math.min(readLength, readBlock.writePos - readBlock.readPos);
                System.arraycopy(readBlock.buffer, readBlock.readPos, buffer, offset, currentBytesToRead);
                readBlock.readPos += currentBytesToRead;
                bytesRead += currentBytesToRead;
                this.bytesTransferred(currentBytesToRead);
            }
        }

        // reset block when it's read through
        for(int i = 0; i < blockCount; i++) {
            ControlBlock controlBlock = blocks[i];
            // Example: a block with length 1,000,000 is freed once readPos reaches 1,000,000,
            // which lets the scheduling below give it the next chunk in this same call.
            if (controlBlock.state == 1 && controlBlock.readPos == controlBlock.length)
                controlBlock.reset();
        }

        try {
            this.scheduleBlocks(dataSpec, false);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Every range handed out and read through: the end is reached.
        if (bytesRead == 0 && contentLength != C.LENGTH_UNSET && nextOffset >= contentLength && selectBlock() == null)
            return C.RESULT_END_OF_INPUT;
        return bytesRead;
    }

    private void startBlock(final int i, DataSpec dataSpec) {
        final ControlBlock block = blocks[i];
        final DataSpec spec = dataSpec;

        // The worker reopens every 2 s until open returns something other than -1 or the source is
        // cancelled, closing the source after each failure.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final BLHttpDataSource dataSource = block.source;
                long length = -1;

                while(length == -1 && !cancelled) {
                    try {
                        length = dataSource.open(spec);
                    } catch (HttpDataSourceException e) {
                        e.printStackTrace();
                        try {
                            dataSource.close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                if(length > 0 && !cancelled) {
                    // length is stored before any byte is written. writePos cannot pass it, so the
                    // reader's read-through test always compares against the real length.
                    block.length = length;

                    dataSource.getResponseHeaders();

                    try {
                        if(length == 0) {
                            throw new HttpDataSourceException("dataSource.open() returns 0", spec, 1);
                        }

                        if(length == -1)
                            length = block.buffer.length;

                        // Each read fills at most the space left in the buffer, so a block never
                        // holds more than chunkSize bytes. The loop also stops on cancellation or
                        // on a result of zero or less.
                        while(!cancelled && block.writePos < length) {
                            int bytesRead = block.source.read(block.buffer, block.writePos, block.buffer.length - block.writePos);

                            if(bytesRead > 0) {
                                block.writePos += bytesRead;
                            } else {
                                break;
                            }
                        }
                    } catch (HttpDataSourceException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // After a successful open the source is closed on every path, so the
                            // next range assigned to this block can reopen it.
                            dataSource.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private ControlBlock selectBlock() {
        ControlBlock readBlock = null;
        long readOffset = Long.MAX_VALUE;

        for(ControlBlock controlBlock: blocks) {
            // A block that is assigned but still opening is also chosen. read then returns 0
            // rather than skip ahead to a later block, which keeps the bytes in order.
            if(controlBlock.state == 1 && controlBlock.readPos < controlBlock.buffer.length &&  controlBlock.startOffset < readOffset) {
                readBlock = controlBlock;
                readOffset = controlBlock.startOffset;
            }
        }
        return readBlock;
    }

    /**
     * cancelled is raised and the executor shut down (its workers interrupted) only for the wait,
     * which lasts until they end, at most 5 s. Then a new executor is made and cancelled is cleared
     * so later opens can schedule again.
     */
    private void cancelAndAwait() {
        this.cancelled = true;
        this.executor.shutdownNow();
        try {
            this.executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.executor = Executors.newFixedThreadPool(blockCount);
        this.cancelled = false;
    }

    private void closeBlocks() {
        if(blocks != null) {
            for (final ControlBlock block : blocks) {
                block.reset();
            }
        }
    }

    private void scheduleBlocks(DataSpec spec, boolean initialized) throws InterruptedException {
        if(cancelled)
            return;

        // assign free blocks to the next ranges
        for(int i = 0; i < blockCount; i++) {
            ControlBlock controlBlock = blocks[i];
            if (controlBlock.state == 0) {
                // Chunks are only assigned once the end is known and not yet reached; blocks are
                // visited in index order.
                if(splittable && contentLength != -1 && nextOffset < contentLength) {
                    long openLength = chunkSize;
                    if(contentLength != C.LENGTH_UNSET)
                        openLength = Math.min(openLength, contentLength - nextOffset);

                    if(openLength > 0) {
                        controlBlock.state = 1;
                        controlBlock.startOffset = nextOffset;

                        // The offset is measured from the requested position. With position 500
                        // and nextOffset 1,000,500 it is 1,000,000.
                        long openOffset = nextOffset - spec.position;
                        DataSpec rangedDataSpec = spec.f(openOffset, openLength);
                        // nextOffset advances by the h field of the spec that f returns, and the
                        // block's worker is started on that spec.
                        nextOffset = nextOffset + rangedDataSpec.h;

                        this.startBlock(i, rangedDataSpec);
                    }
                }
            }
        }
    }

    /**
     * blockCount blocks, each with its own source and a chunkSize buffer, fetched by as many
     * workers; the probe only asks for the length.
     */
    protected BLParallelHttpDataSource(String userAgent, byte[] prefix, int connectTimeoutMillis, int readTimeoutMillis,
                                       boolean allowCrossProtocolRedirects, RequestProperties defaultRequestProperties,
                                       int blockCount, int chunkSize) {
        // The probe is built with a null prefix, so its bytes are never patched, while every block
        // source gets the prefix.
        super(false);
        this.blockCount = blockCount;
        this.chunkSize = chunkSize;
        this.probeSource = new BLHttpDataSource(userAgent, null, connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties);
        this.blocks = new ControlBlock[blockCount];
        for (int i = 0; i < blockCount; i++) {
            blocks[i] = new ControlBlock();
            blocks[i].source = new BLHttpDataSource(userAgent, prefix, connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties);
            blocks[i].buffer = new byte[chunkSize];
            blocks[i].reset();
        }
        this.executor = Executors.newFixedThreadPool(blockCount);
    }
}
