package cn.valvonex.player2;

/**
 * A text renderer whose cues can be shifted against the playback position.
 */
interface TextSynchronizer {
    /**
     * Offset in µs; a positive offset shows cues later.
     */
    void setOffset(long offsetUs);
}
