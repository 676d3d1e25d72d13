/*
 * Runs the whole application end to end on the JavaFX thread and checks the search, history,
 * context-menu, clipboard and error-dialog behaviour. The toolkit is started once and App is shown
 * in one shared static stage, while every test gets a fresh temporary folder. A typical test
 * writes files into that folder and fills the combo boxes through search. It then waits for the
 * search to finish and acts on the fully selected result table through menu, then inspects labels,
 * dialogs, the clipboard or files on disk. All widget access goes through fx, which runs code on
 * the FX thread and blocks, while waitUntil polls for asynchronous results.
 */
package de.telbetia.flashsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.telbetia.flashsearch.boundary.Controls;
import de.telbetia.flashsearch.boundary.FileScanner;
import de.telbetia.flashsearch.presentation.FlashSearchPresenter;
import de.telbetia.flashsearch.presentation.FlashSearchView;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppTest {

    static Stage stage;

    @TempDir
    Path dir;

    @BeforeAll
    static void startApp() throws Exception {
        // Platform.startup starts the toolkit without Application.launch, so start can be called
        // directly on a stage created on the FX thread.
        Platform.startup(() -> {
        });
        fx(() -> {
            stage = new Stage();
            new App().start(stage);
            return null;
        });
    }

    @Test
    void startShowsSearchBoxesAndResultTable() throws Exception {
        assertTrue(fx(() -> stage.isShowing()));
        for (String id : List.of("txtName", "txtContains", "txtFolder", "btnSearch", "lblCount", "lblProgress", "tabResult")) {
            assertTrue(fx(() -> node(id) != null), id);
        }
        assertEquals(List.of("Name", "Path"), fx(() -> table().getColumns().stream().map(c -> c.getText()).collect(Collectors.toList())));
    }

    @Test
    void searchByNameMatchesCaseInsensitivelyInSubfoldersAndIgnoresContentWhenContainsIsEmpty() throws Exception {
        File top = write("Top.TXT", "hello");
        File deep = write("sub/deeper/deep.txt", "");
        write("other.xml", "hello");
        List<Boolean> setOnFxThread = new CopyOnWriteArrayList<>();
        fx(() -> {
            // The listener logs, on each change of the items property, whether it ran on the FX
            // thread.
            table().itemsProperty().addListener(o -> setOnFxThread.add(Platform.isFxApplicationThread()));
            return null;
        });
        search("*.txt", "");
        // Exactly one change is expected, and it must happen on the FX thread even though the
        // search itself runs elsewhere.
        assertEquals(List.of(true), setOnFxThread);
        assertEquals(Set.of(top, deep), fx(() -> Set.copyOf(table().getItems())));
        // The count label reads "<hits> in <seconds> sec.", for example "2 in 0 sec.".
        assertTrue(fx(() -> ((Label) node("lblCount")).getText()).matches("2 in \\d+ sec\\."));
        assertEquals(List.of(top.getName(), top.getAbsolutePath()),
                fx(() -> table().getColumns().stream().map(c -> c.getCellData(top)).collect(Collectors.toList())));
    }

    @Test
    void searchByContentFindsLinesInTextFilesBesideNameHits() throws Exception {
        // named.dat matches NAMED* by name, ignoring case. The other four match the regex on a
        // single line, also ignoring case.
        Set<File> hits = Set.of(write("named.dat", "nothing"), write("a.txt", "say Hello World"), write("sub/b.xml", "<a>hello, world</a>"),
                write("c.LOG", "x\nhello world"), write("d.html", "<p>hello world</p>"));
        // e.dat holds matching text but is expected to be left out, so content is not searched in
        // .dat files.
        write("e.dat", "hello world");
        // The words are on separate lines, so a line-by-line match fails.
        write("f.txt", "hello\nworld");
        search("NAMED*", "HELLO.*world");
        assertEquals(hits, fx(() -> Set.copyOf(table().getItems())));
        assertTrue(fx(() -> ((Label) node("lblCount")).getText()).startsWith("5 in "));
        // An invalid regex is expected to surface its syntax error message in a dialog.
        search("NAMED*", "f(x");
        assertTrue(dialogText().startsWith("Unclosed group"));
        for (int i = 0; i < 1000; i++) {
            write("many/" + i + ".txt", "hello world");
        }
        // The name pattern matches none of the 1000 files, so every hit must come from content.
        // Repeating the scan ten times checks that all 1000 are found each time.
        for (int i = 0; i < 10; i++) {
            assertEquals(1000, new FileScanner("none", "hello").scan(dir.resolve("many").toFile()).size());
        }
    }

    @Test
    void historyKeepsNewEntriesFirstSearchesThemAndOffersThemAfterRestart() throws Exception {
        File hit = write("new.txt", "");
        // Moving focus from the name editor to the folder editor commits the typed text to the
        // history. The loop expects the duplicate "*.old" and the empty text to be dropped, and
        // the newest entry to come first.
        fx(() -> {
            ComboBox<String> name = combo("txtName");
            name.getItems().clear();
            for (String text : List.of("*.old", "*.old", "", "*.TXT")) {
                name.getEditor().requestFocus();
                name.getEditor().setText(text);
                combo("txtFolder").getEditor().requestFocus();
            }
            return null;
        });
        assertEquals("*.TXT", fx(() -> combo("txtName").getEditor().getText()));
        assertEquals(List.of("*.TXT", "*.old"), fx(() -> combo("txtName").getItems()));
        // Passing null leaves "*.TXT" in the name box, so that history entry is what gets
        // searched.
        search(null, "");
        assertEquals(List.of(hit), fx(() -> table().getItems()));
        // Stores a folder history directly. The second f1 and the empty entry must be dropped and
        // the list cut to ten entries: 13 given, 11 left after dropping, f11 cut.
        Controls.storeComboBoxItems(List.of("", "f1", "f2", "f1", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "f10", "f11"), "txtfolder");
        // A new view built on the FX thread stands in for a restart and must load the stored
        // histories.
        FlashSearchPresenter restarted = fx(() -> (FlashSearchPresenter) new FlashSearchView().getPresenter());
        assertEquals(List.of("*.TXT", "*.old"), restarted.txtName.getItems());
        assertEquals(List.of("f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "f10"), restarted.txtFolder.getItems());
    }

    @Test
    void deleteRemovesEverySelectedFileAndReportsTheOnesThatFail() throws Exception {
        File gone = write("gone.txt", "");
        List<File> files = List.of(write("one.txt", ""), write("two.txt", ""), write("sub/three.txt", ""));
        search("*.txt", "");
        // Removed behind the table's back, so deleting this selected row is bound to fail.
        Files.delete(gone.toPath());
        menu("Delete");
        // The failing file is reported in a dialog. It alone stays in the table, while every other
        // selected file is deleted from disk.
        assertEquals("File does not exist: " + gone, dialogText());
        assertEquals(List.of(gone), fx(() -> table().getItems()));
        assertFalse(files.stream().anyMatch(File::exists));
    }

    @Test
    void uncaughtExceptionOnAnotherThreadIsShownInADialog() throws Exception {
        // Nothing on this thread catches the exception, so it reaches the default handler set in
        // App.start, which must show it in a dialog.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("thrown elsewhere");
        });
        thread.start();
        thread.join();
        assertEquals("thrown elsewhere", dialogText());
    }

    @Test
    void copyAndCutPutTheSelectedFilesOnTheClipboard() throws Exception {
        List<File> files = List.of(write("one.txt", ""), write("two.txt", ""));
        search("*.txt", "");
        for (String action : List.of("Copy", "Cut")) {
            // The clipboard is reset before each action, so files left there by the previous
            // action cannot make the check pass.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
            menu(action);
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.javaFileListFlavor);
            assertEquals(Set.copyOf(files), Set.copyOf((List<?>) data), action);
            // Cut, like Copy, only fills the clipboard; the files stay in place.
            assertTrue(files.stream().allMatch(File::exists), action);
        }
    }

    @Test
    void openAndOpenFolderStartTheDefaultApplicationWithoutBlocking() throws Exception {
        // Requires XDG_DATA_HOME to be set. The test registers a desktop entry that appends each
        // opened path to the file "opened", and makes it the default for plain text and
        // directories.
        Path xdg = Path.of(System.getenv("XDG_DATA_HOME"));
        Path opened = xdg.resolve("opened");
        Files.createDirectories(xdg.resolve("applications"));
        Files.writeString(xdg.resolve("applications/logopen.desktop"), "[Desktop Entry]\nType=Application\nName=LogOpen\n"
                + "Exec=sh -c 'echo \"$1\" >> " + opened + "' sh %f\nMimeType=text/plain;inode/directory;\n");
        Files.writeString(xdg.resolve("mimeapps.list"), "[Default Applications]\ntext/plain=logopen.desktop\ninode/directory=logopen.desktop\n");
        Files.deleteIfExists(opened);
        List<File> files = List.of(write("one.txt", ""), write("sub/two.txt", ""));
        search("*.txt", "");
        menu("Open");
        // Opening does not block the FX thread, so the test polls until both paths have been
        // logged.
        waitUntil(() -> Files.exists(opened) && Files.readAllLines(opened).size() == 2);
        assertEquals(Set.of(files.get(0).getPath(), files.get(1).getPath()), Set.copyOf(Files.readAllLines(opened)));
        Files.delete(opened);
        menu("Open folder");
        waitUntil(() -> Files.exists(opened) && Files.readAllLines(opened).size() == 2);
        // Open folder opens the folder holding each selected file, here the temporary folder and
        // its sub folder.
        assertEquals(Set.of(dir.toString(), dir.resolve("sub").toString()), Set.copyOf(Files.readAllLines(opened)));
    }

    File write(String name, String content) throws Exception {
        Path file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content).toFile();
    }

    /**
     * Null leaves the name box unchanged. The folder is always the temporary folder.
     */
    void search(String name, String contains) throws Exception {
        fx(() -> {
            if (name != null) {
                combo("txtName").getEditor().setText(name);
            }
            combo("txtContains").getEditor().setText(contains);
            combo("txtFolder").getEditor().setText(dir.toString());
            ((Button) node("btnSearch")).fire();
            // Checked in the same FX call as fire, so the search must disable the button and show
            // the progress label before handing off its work.
            assertTrue(node("btnSearch").isDisabled());
            assertTrue(node("lblProgress").isVisible());
            return null;
        });
        // Both flags reset only once the search has finished and its results are in the table.
        waitUntil(() -> !node("btnSearch").isDisabled() && !node("lblProgress").isVisible());
        fx(() -> {
            // Every row is selected so that menu actions apply to all hits.
            table().getSelectionModel().selectAll();
            return null;
        });
    }

    static void menu(String text) throws Exception {
        fx(() -> {
            // Looks up the context-menu item by its exact text and fires it on the FX thread.
            MenuItem item = table().getContextMenu().getItems().stream().filter(i -> i.getText().equals(text)).findFirst().get();
            item.fire();
            return null;
        });
    }

    static String dialogText() throws Exception {
        // Waits for a window whose root is a DialogPane, then closes it before returning its text,
        // so no stale dialog is left for later tests.
        waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot() instanceof DialogPane));
        return fx(() -> {
            Window dialog = Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst().get();
            ((Stage) dialog).close();
            return ((DialogPane) dialog.getScene().getRoot()).getContentText();
        });
    }

    static Node node(String id) {
        return stage.getScene().lookup("#" + id);
    }

    @SuppressWarnings("unchecked")
    static ComboBox<String> combo(String id) {
        return (ComboBox<String>) node(id);
    }

    @SuppressWarnings("unchecked")
    static TableView<File> table() {
        return (TableView<File>) node("tblResult");
    }

    /**
     * Runs the callable through Platform.runLater and waits up to 10 seconds. An exception or
     * failed assertion inside it comes back from get wrapped in ExecutionException, which fails
     * the test.
     */
    static <T> T fx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Checks the condition on the FX thread up to 100 times, 100 ms apart, so about 10
        // seconds. The final assertion fails if it is still false.
        for (int i = 0; i < 100 && !fx(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue(fx(condition));
    }
}
