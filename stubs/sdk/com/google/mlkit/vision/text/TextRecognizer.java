// Stand-in for com.google.mlkit.vision.text.TextRecognizer of Google ML Kit (not served by the registries
// here). It hands on to Debian's tesseract (packages tesseract-ocr, tesseract-ocr-chi-sim, tesseract-ocr-eng):
// the image's pixels are written to a PNG (Bitmap.compress) and read by `tesseract <png> stdout -l <langs>`.
// process() answers with a play-services Task, whose listeners run on the main thread.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextRecognizer {
    private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mlkit-text-recognition");
        t.setDaemon(true);
        return t;
    });

    private final String languages;

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> result = new TaskCompletionSource<>();
        WORKER.execute(() -> {
            try {
                result.setResult(new Text(recognize(upright(image))));
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    private static Bitmap upright(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() == 0) return bitmap;
        Matrix turn = new Matrix();
        turn.postRotate(image.getRotationDegrees());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
    }

    private String recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("mlkit-text", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("the bitmap could not be written as PNG");
                }
            }
            // preserve_interword_spaces: no spaces put between Chinese characters
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", languages,
                    "-c", "preserve_interword_spaces=1").start();
            tesseract.getOutputStream().close();
            String out = readAll(tesseract.getInputStream());
            String err = readAll(tesseract.getErrorStream());
            int exit = tesseract.waitFor();
            if (exit != 0) throw new IOException("tesseract exited with " + exit + ": " + err.trim());
            return lines(out);
        } finally {
            png.delete();
        }
    }

    /** The non-blank lines of tesseract's page, trimmed, joined with "\n" (the page ends with a form feed). */
    private static String lines(String page) {
        StringBuilder text = new StringBuilder();
        for (String line : page.replace('\f', '\n').split("\n")) {
            String l = line.trim();
            if (l.isEmpty()) continue;
            if (text.length() > 0) text.append('\n');
            text.append(l);
        }
        return text.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        return bytes.toString(StandardCharsets.UTF_8.name());
    }
}
