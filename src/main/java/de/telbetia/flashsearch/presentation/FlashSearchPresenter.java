/*
 * Controller for the search window; the public fields are filled from the matching fx:id entries
 * in the view. initialize persists the three combo boxes and builds a name column and a path
 * column for the table. onSearch starts a FileTask with the editors' current texts, and that task
 * fills the table. The remaining handlers work on a copy of the table selection: they delete
 * files, open files or their folders, or put the files on the system clipboard.
 */
package de.telbetia.flashsearch.presentation;

import de.telbetia.flashsearch.App;
import de.telbetia.flashsearch.boundary.Controls;
import de.telbetia.flashsearch.boundary.FileTask;
import de.telbetia.flashsearch.boundary.FileTransferable;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.apache.commons.io.FileUtils;

public class FlashSearchPresenter implements Initializable {

    public ComboBox<String> txtName;
    public ComboBox<String> txtContains;
    public ComboBox<String> txtFolder;
    public Button btnSearch;
    public TabPane tabResult;
    public TableView<File> tblResult;
    public Label lblCount;
    public ProgressIndicator lblProgress;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        tblResult.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Each combo box saves under its lowercased id, for example "txtName" becomes "txtname".
        Controls.makePersistableItems(this.txtName);
        Controls.makePersistableItems(this.txtContains);
        Controls.makePersistableItems(this.txtFolder);
        // The column headers come from the resource bundle keys "col.Name" and "col.Dir".
        TableColumn<File, String> colName = new TableColumn<>(resourceBundle.getString("col.Name"));
        colName.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue() == null ? "" : cellData.getValue().getName()));
        colName.setPrefWidth(200);
        tblResult.getColumns().add(colName);
        TableColumn<File, String> colPath = new TableColumn<>(resourceBundle.getString("col.Dir"));
        colPath.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue() == null ? "" : cellData.getValue().getAbsolutePath()));
        colPath.setPrefWidth(600);
        tblResult.getColumns().add(colPath);
    }

    public void onSearch(ActionEvent a) {
        // Stays disabled until FileTask finishes and re-enables it, or fails.
        btnSearch.setDisable(true);
        // Reads the editor text rather than the value, so typed but uncommitted input is searched.
        final String filename = txtName.getEditor().getText();
        final String text = txtContains.getEditor().getText();
        final String folder = txtFolder.getEditor().getText();
        FileTask loadTask = new FileTask(this, filename, text, folder);
        // Task handlers run on the JavaFX thread, so the controls can be reset here directly.
        loadTask.setOnFailed(e -> {
            App.EXCEPTION_HANDLER.handle(loadTask.getException());
            btnSearch.setDisable(false);
            lblProgress.setVisible(false);
        });
        lblProgress.setVisible(true);
        // Each search gets its own single-thread executor, shut down once the search has run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(loadTask);
        // shutdown still lets the queued task run, then the thread ends.
        executor.shutdown();
    }

    public void onDelete(ActionEvent a) {
        // Iterates over a copy, because removing rows changes the live selection list.
        new ArrayList<>(tblResult.getSelectionModel().getSelectedItems()).forEach(selectedFile -> {
            try {
                // forceDelete also deletes directories recursively; if it fails, the row stays and
                // the loop continues with the remaining files.
                FileUtils.forceDelete(selectedFile);
                tblResult.getItems().remove(selectedFile);
            } catch (IOException e) {
                App.EXCEPTION_HANDLER.handle(e);
            }
        });
    }

    public void onOpen(ActionEvent a) {
        final List<File> selectedFiles = new ArrayList<>(tblResult.getSelectionModel().getSelectedItems());
        // Desktop.open blocks when called on the JavaFX thread, so the files are opened on another.
        new Thread(() -> selectedFiles.forEach(selectedFile -> {
            try {
                Desktop.getDesktop().open(selectedFile);
            } catch (IOException e) {
                App.EXCEPTION_HANDLER.handle(e);
            }
        })).start();
    }

    public void onOpenFolder(ActionEvent a) {
        final List<File> selectedFiles = new ArrayList<>(tblResult.getSelectionModel().getSelectedItems());
        new Thread(() -> selectedFiles.forEach(selectedFile -> {
            try {
                // Opens each file's parent directory, once per selected file, even when several
                // files share a folder.
                Desktop.getDesktop().open(selectedFile.getParentFile());
            } catch (IOException e) {
                App.EXCEPTION_HANDLER.handle(e);
            }
        })).start();
    }

    public void onCut(ActionEvent a) {
        FileTransferable transferable = new FileTransferable(tblResult.getSelectionModel().getSelectedItems());
        // A null owner means nothing is notified when other content later replaces the clipboard.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
    }

    public void onCopy(ActionEvent a) {
        FileTransferable transferable = new FileTransferable(tblResult.getSelectionModel().getSelectedItems());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
    }
}
