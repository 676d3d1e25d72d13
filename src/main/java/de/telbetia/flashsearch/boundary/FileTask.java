/*
 * Runs one search off the JavaFX thread and shows its progress in the presenter. It clears the
 * result table, runs a FileScanner over the folder, and passes each reported hit to the FX thread.
 * There it updates the count label and appends the file to the table. When scan returns, it posts
 * the final count, re-enables the search button and hides the progress indicator.
 */
package de.telbetia.flashsearch.boundary;

import de.telbetia.flashsearch.presentation.FlashSearchPresenter;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;

public class FileTask extends Task<Void> {

    private FlashSearchPresenter flashSearchPresenter;
    private String filename;
    private String text;
    private String folder;
    private int nameCount = 0;
    private AtomicInteger textCount = new AtomicInteger();

    public FileTask(FlashSearchPresenter flashSearchPresenter, String filename, String text, String folder) {
        this.flashSearchPresenter = flashSearchPresenter;
        this.filename = filename;
        this.text = text;
        this.folder = folder;
    }

    @Override
    protected Void call() throws Exception {
        // Posted before any hit, and runLater keeps order, so clearing can't wipe new results.
        Platform.runLater(() -> flashSearchPresenter.tblResult.setItems(FXCollections.observableArrayList()));
        FileScanner scanner = new FileScanner(this.filename, this.text);
        final long start = System.currentTimeMillis();
        scanner.setCallback((File file, boolean nameHit, boolean textHit) -> {
            if (nameHit) {
                // Name hits are reported only from the scanning thread, so a plain int is used;
                // content hits come from pool threads, hence the atomic counter.
                nameCount++;
            }
            if (textHit) {
                textCount.incrementAndGet();
            }
            // toSeconds truncates: 3 name and 2 text hits after 4500 ms read "5 in 4 sec.".
            Platform.runLater(() -> flashSearchPresenter.lblCount.setText(Integer.toString(nameCount + textCount.get()) + " in " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start) + " sec."));
            Platform.runLater(() -> flashSearchPresenter.tblResult.getItems().add(file));
        });
        scanner.scan(new File(this.folder));
        Platform.runLater(() -> flashSearchPresenter.lblCount.setText(Integer.toString(nameCount + textCount.get()) + " in " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start) + " sec."));
        Platform.runLater(() -> flashSearchPresenter.btnSearch.setDisable(false));
        Platform.runLater(() -> flashSearchPresenter.lblProgress.setVisible(false));
        return null;
    }
}
