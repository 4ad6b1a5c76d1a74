// Stand-in for androidx.media3 (exoplayer TextOutput): receives the cues of text renderers.
package androidx.media3.exoplayer.text;

public interface TextOutput {
}
