/*
 * Shows one app document and lets the user save, share or print it. onCreate resolves the file
 * from the intent's "name" extra, then picks a PDF renderer, a downsampled image, or a plain
 * notice, and those choices set the fields the buttons later read. render redraws the current PDF
 * page into a fresh bitmap and frees the old one. save hands the chosen destination to
 * onActivityResult, which copies the file on the io thread. print streams the raw PDF bytes to the
 * print framework on its own thread. onDestroy releases the executor, bitmap, renderer and
 * descriptor.
 */
package com.weldanix.usahaku.android.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class DocumentActivity extends Activity {
    /**
     * Single background thread for save copies, so two saves never write at once; onDestroy shuts
     * it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * pdf and descriptor are set only for ".pdf" files; page is the zero-based index of the page
     * on screen.
     */
    private File file; private String mime; private PdfRenderer pdf; private ParcelFileDescriptor descriptor; private int page;
    private ImageView image; private Bitmap bitmap; private TextView pageLabel;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        TextView title = new TextView(this);
        title.setText("Dokumen Erna Grafika Grup");
        title.setTextSize(20f);
        root.addView(title);

        LinearLayout actions = new LinearLayout(this);
        root.addView(actions);
        button(actions, "Simpan", this::save);
        button(actions, "Bagikan", this::share);
        image = new ImageView(this);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        pageLabel = new TextView(this);
        root.addView(pageLabel);
        setContentView(root);
        UiInsets.apply(root);

        try {
            // If this throws, file stays null and save and share return without doing anything.
            file = NativeDocuments.file(this, getIntent().getStringExtra("name"));
            String requested = getIntent().getStringExtra("mime");
            // Only a lowercase type/subtype built from letters, digits, ".", "+" and "-" is kept,
            // so "image/png" passes while null or "Image/PNG" falls back to
            // "application/octet-stream".
            mime = requested != null && requested.matches("[a-z0-9.+-]+/[a-z0-9.+-]+")
                ? requested : "application/octet-stream";
            // The ".pdf" suffix overrides the mime extra, and only this branch adds page
            // navigation and the print button.
            if (file.getName().endsWith(".pdf")) {
                mime = "application/pdf";
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                pdf = new PdfRenderer(descriptor);
                LinearLayout nav = new LinearLayout(this);
                root.addView(nav);
                button(nav, "Sebelumnya", () -> { if (page > 0) { page--; render(); } });
                button(nav, "Berikutnya", () -> { if (page + 1 < pdf.getPageCount()) { page++; render(); } });
                button(actions, "Cetak", this::print);
                render();
            } else if (mime.startsWith("image/")) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this call only fills outWidth and outHeight and
                // allocates no pixels.
                BitmapFactory.decodeFile(file.getPath(), bounds);
                // A file that is not a readable image reports no size, and the throw sends it to
                // the error message below.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException();
                bounds.inSampleSize = 1;
                // Doubles the sample size until both sides fit in 2048; a 5000x3000 image goes 1,
                // 2, 4 and decodes near 1250x750.
                while (bounds.outWidth / bounds.inSampleSize > 2048
                    || bounds.outHeight / bounds.inSampleSize > 2048) bounds.inSampleSize *= 2;
                bounds.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(file.getPath(), bounds);
                image.setImageBitmap(bitmap);
            } else {
                pageLabel.setText("Berkas siap. Pilih Simpan untuk menyimpannya ke perangkat.");
            }
        } catch (Exception error) {
            pageLabel.setText("Berkas belum dapat ditampilkan. Buka kembali dari aplikasi atau pilih Simpan.");
        }
    }

    private void button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this); button.setText(label);
        button.setOnClickListener(view -> action.run());
        // Width 0 with weight 1 splits the row evenly between buttons.
        parent.addView(button, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    private void render() {
        if (pdf == null) return;
        // try-with-resources closes the page, which PdfRenderer requires before another page can
        // be opened.
        try (PdfRenderer.Page rendered = pdf.openPage(page)) {
            // Fits the page to the smaller of 1600 and the screen width, capped at 4096 high; a
            // 612x792 page on a 1080-wide screen gives scale about 1.76 and a 1080x1397 bitmap.
            double scale = Math.min(Math.min(1600, getResources().getDisplayMetrics().widthPixels)
                / (double) rendered.getWidth(), 4096d / rendered.getHeight());
            Bitmap next = Bitmap.createBitmap(Math.max(1, (int) (rendered.getWidth() * scale)),
                Math.max(1, (int) (rendered.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            // PdfRenderer draws onto the bitmap as is, so pages without their own background would
            // show transparent without this white fill.
            next.eraseColor(Color.WHITE);
            rendered.render(next, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            image.setImageBitmap(next);
            // The new bitmap is shown before the old one is recycled, so the view never holds a
            // recycled bitmap.
            Bitmap previous = bitmap; bitmap = next;
            if (previous != null) previous.recycle();
            pageLabel.setText("Halaman " + (page + 1) + " / " + pdf.getPageCount());
        } catch (Exception error) { pageLabel.setText("Halaman PDF belum dapat ditampilkan."); }
    }

    private void save() {
        if (file == null) return;
        try {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                .putExtra(Intent.EXTRA_TITLE, "Dokumen_Erna." + file.getName().substring(file.getName().lastIndexOf('.') + 1)), 7201);
        } catch (RuntimeException error) {
            Toast.makeText(this, "Pemilih lokasi penyimpanan belum tersedia.", Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 7201 is the request code save uses; cancelled picks and empty results are ignored.
        if (request != 7201 || result != Activity.RESULT_OK || data == null
                || data.getData() == null || file == null) return;
        // Copies into locals so the background task uses the values from this moment.
        Uri destination = data.getData(); File source = file;
        io.execute(() -> {
            boolean saved = false;
            try (InputStream input = new FileInputStream(source);
                    OutputStream output = getContentResolver().openOutputStream(destination)) {
                if (output == null) throw new IOException();
                byte[] buffer = new byte[8192]; int bytes;
                while ((bytes = input.read(buffer)) != -1) output.write(buffer, 0, bytes);
                saved = true;
            } catch (Exception error) {}
            boolean completed = saved;
            // Skips the toast if the activity was destroyed while the copy ran.
            runOnUiThread(() -> { if (!isDestroyed()) Toast.makeText(this,
                completed ? "Berkas disimpan." : "Berkas belum dapat disimpan.",
                Toast.LENGTH_LONG).show(); });
        });
    }

    private void share() {
        if (file == null) return;
        try {
            // The authority must match a FileProvider declared for the app; a file outside its
            // paths throws and lands in the catch.
            Uri shared = FileProvider.getUriForFile(this,
                getPackageName() + ".updates", file);
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, shared).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Bagikan dokumen"));
        } catch (RuntimeException error) {
            Toast.makeText(this, "Berkas belum dapat dibagikan.", Toast.LENGTH_LONG).show();
        }
    }

    private void print() {
        if (pdf == null || file == null) return;
        // The page count is read once here, and onLayout reports it for every layout pass.
        final int pageCount = pdf.getPageCount();
        final File source = file;
        // Dedicated writer for this print job; shut down when the job finishes.
        final ExecutorService writer = Executors.newSingleThreadExecutor();
        try {
            getSystemService(PrintManager.class).print("Dokumen Erna", new PrintDocumentAdapter() {
                @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                        CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                    if (signal.isCanceled()) { callback.onLayoutCancelled(); return; }
                    // The PDF is sent whole whatever pages are requested, which is why onWrite
                    // reports ALL_PAGES.
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder("Dokumen_Erna.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount).build(), true);
                }

                @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor target,
                        CancellationSignal signal, WriteResultCallback callback) {
                    try {
                        writer.execute(() -> {
                            boolean completed = false;
                            try (InputStream input = new FileInputStream(source);
                                 OutputStream output = new FileOutputStream(target.getFileDescriptor())) {
                                byte[] buffer = new byte[8192]; int bytes;
                                while ((bytes = input.read(buffer)) != -1) {
                                    // Cancellation is checked between chunks; the return also
                                    // skips the finished/failed callback below.
                                    if (signal.isCanceled()) { runOnUiThread(callback::onWriteCancelled); return; }
                                    output.write(buffer, 0, bytes);
                                }
                                completed = true;
                            } catch (Exception error) {}
                            boolean done = completed;
                            // Print callbacks are delivered on the main thread, so the result is
                            // posted back there.
                            runOnUiThread(() -> { if (done) callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                                else callback.onWriteFailed("Berkas belum dapat dicetak."); });
                        });
                    } catch (RejectedExecutionException cancelled) {
                        callback.onWriteCancelled();
                    }
                }

                // The framework calls onFinish when the job ends, releasing this job's thread.
                @Override public void onFinish() { writer.shutdown(); }
            }, null);
        } catch (RuntimeException error) {
            // If print setup throws, onFinish never runs, so the thread is shut down here.
            writer.shutdown();
            Toast.makeText(this, "Layanan cetak Android belum tersedia.", Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onDestroy() {
        // shutdown lets a copy already running finish, but new tasks are refused.
        io.shutdown();
        if (bitmap != null) bitmap.recycle();
        // The renderer is closed before the descriptor it reads from.
        if (pdf != null) pdf.close();
        if (descriptor != null) try { descriptor.close(); } catch (IOException ignored) {}
        super.onDestroy();
    }
}
