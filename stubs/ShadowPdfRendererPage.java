/*
 * Stand-in for android.graphics.pdf.PdfRenderer.Page on the Robolectric host, used with
 * ShadowPdfRenderer (also a stand-in). A page knows its index and the size its renderer read from
 * the file; render checks its arguments as Android does and leaves the bitmap as it is, since no
 * PDF engine is present; close frees the renderer for the next openPage.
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
  private int index;
  private int width;
  private int height;

  @Implementation
  protected void __constructor__(PdfRenderer owner, int index) {
    renderer = Shadow.extract(owner);
    this.index = index;
    int[] size = renderer.size(index);
    width = size[0];
    height = size[1];
  }

  /** The page's index, or -1 once it is closed. */
  @Implementation
  protected int getIndex() {
    return index;
  }

  @Implementation
  protected int getWidth() {
    return width;
  }

  @Implementation
  protected int getHeight() {
    return height;
  }

  @Implementation
  protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
    throwIfClosed();
    if (destination == null) throw new NullPointerException("Destination bitmap cannot be null");
    if (destination.getConfig() != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported pixel format");
    if (transform != null && !transform.isAffine()) throw new IllegalArgumentException("Transform not affine");
    if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
      throw new IllegalArgumentException("Unsupported render mode");
    }
    if (destClip != null && (destClip.left < 0 || destClip.top < 0 || destClip.right > destination.getWidth()
        || destClip.bottom > destination.getHeight())) {
      throw new IllegalArgumentException("destClip not in bounds");
    }
    // No PDF engine here: the bitmap keeps what the caller put in it.
  }

  @Implementation
  protected void close() {
    throwIfClosed();
    index = -1;
    renderer.pageClosed(realPage);
  }

  @Implementation
  protected void finalize() { }

  private void throwIfClosed() {
    renderer.throwIfClosed();
    if (index == -1) throw new IllegalStateException("Page already closed");
  }
}
