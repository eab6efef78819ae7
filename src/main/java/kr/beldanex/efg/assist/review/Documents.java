/*
 * Lets the user pick one document to send later and save one received document, using the system
 * document picker and a background thread for file IO. choosing holds the request code of the
 * pending picker, busy marks running IO, and ticket numbers each IO job so that done() drops
 * results from superseded jobs. blocked() reports any of these or an unsaved received file.
 * render() keeps the pick and save buttons in step with the same fields.
 */
package kr.beldanex.efg.assist.review;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

final class Documents {
    static final String INFO =
            "PDF · JPG · PNG · UTF-8 TXT 한 개, 최대 4 MB";
    /**
     * Request codes passed to startActivityForResult; 0 in choosing means no picker is pending.
     */
    private static final int OPEN = 701;
    private static final int SAVE = 702;

    private final Activity activity;
    private Button pick;
    private Button save;
    private Exchange.Item selected;
    private Exchange.Item inbox;
    private boolean busy;
    private int choosing;
    /**
     * Incremented for each IO job; only the latest job's result is applied.
     */
    private long ticket;

    Documents(Activity activity) {
        this.activity = activity;
    }

    Exchange.Item selected() {
        return selected;
    }

    boolean received() {
        return inbox != null;
    }

    boolean blocked() {
        return busy || inbox != null || choosing != 0;
    }

    void clearSelection() {
        selected = null;
    }

    void received(Exchange.Item item) {
        inbox = item;
    }

    /**
     * Drops the received file unless its save picker is pending or a job is running. Drops the
     * selection unless its open picker is pending or a job is running. Neither is lost
     * mid-operation.
     */
    void background() {
        if (choosing != SAVE && !busy) inbox = null;
        if (choosing != OPEN && !busy) selected = null;
        render();
    }

    void attach(Button pick, Button save) {
        this.pick = pick;
        this.save = save;
        render();
    }

    /**
     * Does nothing until attach() supplies the buttons. Only one of pick and save is visible: save
     * while a received file waits.
     */
    private void render() {
        if (pick == null) return;
        pick.setEnabled(!busy);
        save.setEnabled(!busy);
        pick.setVisibility(inbox == null ? View.VISIBLE : View.GONE);
        save.setVisibility(inbox == null ? View.GONE : View.VISIBLE);
        pick.setText(busy ? "파일 확인 중…"
                : selected == null ? "보낼 파일 미리 선택  ·  선택 사항"
                : "선택 해제  ·  " + selected.label());
        save.setText(busy ? "저장 중…"
                : "받은 파일 저장  ·  " + (inbox == null ? "" : inbox.label()));
    }

    private void say(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * With a selection present the button acts as deselect; otherwise it opens the picker limited
     * to PDF, JPEG, PNG and plain text.
     */
    void choose() {
        if (blocked()) return;
        if (selected != null) {
            selected = null;
            render();
            return;
        }
        launch(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                        "application/pdf", "image/jpeg", "image/png", "text/plain"}), OPEN);
    }

    void save() {
        if (busy || inbox == null) return;
        new AlertDialog.Builder(activity)
                .setTitle("받은 파일 저장")
                .setMessage(inbox.label() + "\n\n현재 앱 메모리에만 있습니다. 저장 전 앱을 떠나면 사라질 수 있습니다. 신뢰하는 파일만 저장하세요.")
                .setNegativeButton("나중에", null)
                .setNeutralButton("버리기", (dialog, which) -> {
                    inbox = null;
                    render();
                })
                .setPositiveButton("저장 위치 선택", (dialog, which) -> {
                    Exchange.Item item = inbox;
                    if (item == null) return;
                    // MIME type comes from the lowercased extension, falling back to JPEG; for
                    // example Scan.PNG becomes scan.png and image/png.
                    String n = item.name.toLowerCase(Locale.ROOT);
                    String type = n.endsWith(".pdf") ? "application/pdf"
                            : n.endsWith(".txt") ? "text/plain"
                            : n.endsWith(".png") ? "image/png" : "image/jpeg";
                    launch(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(type)
                            .putExtra(Intent.EXTRA_TITLE, inbox.name), SAVE);
                })
                .show();
    }

    /**
     * choosing is set before the picker starts so result() recognises its reply; if starting
     * throws, it is reset and the user is told.
     */
    private void launch(Intent intent, int request) {
        choosing = request;
        try {
            activity.startActivityForResult(intent, request);
        } catch (RuntimeException error) {
            choosing = 0;
            say("기기에서 파일 선택기를 열 수 없습니다.");
        }
    }

    /**
     * Ignores results for any request but the pending one, as well as cancellations and empty
     * data; only content URIs go on to IO.
     */
    void result(int request, int resultCode, Intent data) {
        if (request != choosing || choosing == 0) return;
        choosing = 0;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            say("문서 선택기에서 파일을 선택하세요.");
            return;
        }
        // The file to save is captured on the UI thread, so the worker writes what was pending
        // when the picker returned even if inbox changes meanwhile.
        Exchange.Item source = inbox;
        long job = ++ticket;
        busy = true;
        render();
        new Thread(() -> {
            try {
                ContentResolver resolver = activity.getContentResolver();
                if (request == OPEN) {
                    String name = "";
                    // The display name is read first and passed to Exchange.read with the stream;
                    // a missing row throws and ends in the failure message.
                    try (Cursor cursor = resolver.query(uri, new String[] {
                            android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor == null || !cursor.moveToFirst()) throw new IOException();
                        name = cursor.getString(cursor.getColumnIndexOrThrow(
                                android.provider.OpenableColumns.DISPLAY_NAME));
                    }
                    Exchange.Item item;
                    try (InputStream in = resolver.openInputStream(uri)) {
                        item = Exchange.read(name, in);
                    }
                    done(job, () -> {
                        selected = item;
                        say("지원 중 더보기에서 전송할 수 있습니다.");
                    });
                } else {
                    if (source == null) throw new IOException();
                    // Mode wt truncates an existing file, so no old bytes remain after shorter
                    // data.
                    try (OutputStream out = resolver.openOutputStream(uri, "wt")) {
                        if (out == null) throw new IOException();
                        out.write(source.data);
                        out.flush();
                    }
                    done(job, () -> {
                        inbox = null;
                        say("저장을 완료했습니다.");
                    });
                }
            } catch (Exception e) {
                // Any failure, including a missing cursor row or a null stream, shows a message
                // chosen by request type.
                done(job, () -> say(request == OPEN
                        ? "파일을 확인하세요. " + INFO
                        : "저장하지 못했습니다. 다른 위치를 선택하세요."));
            }
        }, "document-io").start();
    }

    // Applies a background result on the UI thread unless a newer job has started.
    private void done(long job, Runnable update) {
        activity.runOnUiThread(() -> {
            // A result arriving after the activity is destroyed is ignored, and busy stays true
            // while a newer job runs.
            if (job != ticket || activity.isDestroyed()) return;
            busy = false;
            update.run();
            render();
        });
    }
}
