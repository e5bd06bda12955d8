/*
 * Wraps the output stream of a multipart body so that every write adds to a running byte count,
 * which is reported to the listener. writeTo passes the parent a fresh CountingOutputStream, so
 * the count covers boundaries and part headers as well as file bytes. Each writeTo call starts
 * again from 0.
 */
package com.torbeto.mobile.ezuc.connection.file;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart request body that reports to its listener how many bytes of it have been written.
 */
@SuppressWarnings("deprecation")
public class CustomMultiPartEntity extends MultipartEntity {

  /** Told the running total of bytes written so far. */
  public interface ProgressListener {
    void transferred(long num);
  }

  private final ProgressListener listener;

  public CustomMultiPartEntity(HttpMultipartMode mode, String boundary, Charset charset, ProgressListener listener) {
    super(mode, boundary, charset);
    this.listener = listener;
  }

  @Override
  public void writeTo(OutputStream outstream) throws IOException {
    super.writeTo(new CountingOutputStream(outstream, listener));
  }

  private static class CountingOutputStream extends FilterOutputStream {

    private final ProgressListener listener;
    private long transferred;

    CountingOutputStream(OutputStream out, ProgressListener listener) {
      super(out);
      this.listener = listener;
      this.transferred = 0;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      // The count is raised only after the write returns, so a write that throws is never
      // reported.
      out.write(b, off, len);
      // FilterOutputStream's own array write would send bytes one at a time through write(int).
      // This override writes the block in one call and reports once per block.
      transferred += len;
      notifyListener();
    }

    @Override
    public void write(int b) throws IOException {
      out.write(b);
      transferred++;
      notifyListener();
    }

    private void notifyListener() {
      // With a null listener the bytes are still counted but not reported.
      if (listener != null) {
        listener.transferred(transferred);
      }
    }
  }
}
