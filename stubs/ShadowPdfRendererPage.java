/*
 * Stand-in for android.graphics.pdf.PdfRenderer.Page on the Robolectric host, used with
 * ShadowPdfRenderer (also a stand-in). A page knows the size its renderer read from the file;
 * render leaves the bitmap as it is, since no PDF engine is present; close frees the renderer for
 * the next openPage.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
  @RealObject private PdfRenderer.Page realPage;
  private ShadowPdfRenderer renderer;
  private int[] size;
  private boolean closed;

  @Implementation
  protected void __constructor__(PdfRenderer owner, int index) {
    renderer = Shadow.extract(owner);
    size = renderer.size(index);
  }

  @Implementation
  protected int getWidth() {
    return size[0];
  }

  @Implementation
  protected int getHeight() {
    return size[1];
  }

  @Implementation
  protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
    throwIfClosed();
  }

  @Implementation
  protected void close() {
    throwIfClosed();
    closed = true;
    renderer.pageClosed(realPage);
  }

  @Implementation
  protected void finalize() { }

  private void throwIfClosed() {
    renderer.throwIfClosed();
    if (closed) throw new IllegalStateException("Page already closed");
  }
}
