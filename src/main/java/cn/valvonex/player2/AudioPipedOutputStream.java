/*
 * A PipedOutputStream bound to the given PipedInputStream, with four public int markers that start
 * at -1 and an optional Runnable that runCallback runs only when one is set.
 */
package cn.valvonex.player2;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class AudioPipedOutputStream extends PipedOutputStream {
  public int bufferStart = -1;
  public int bufferEnd = -1;
  public int lastRead = -1;
  public int lastWrite = -1;
  public Runnable callback;

  public AudioPipedOutputStream(PipedInputStream target) throws IOException {
    super(target);
  }

  public void runCallback() {
    // The field is read once, so the null check and the call see the same object even if
    // setCallback replaces it in between.
    Runnable callback = this.callback;
    if (callback != null) {
      callback.run();
    }
  }

  public void setCallback(Runnable callback) {
    this.callback = callback;
  }
}
