/*
 * Sets the default handler for uncaught exceptions, then builds the search view and shows it in
 * the primary stage under the title "Flash Search".
 */
package de.telbetia.flashsearch;

import de.telbetia.flashsearch.boundary.ExceptionHandler;
import de.telbetia.flashsearch.presentation.FlashSearchView;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class App extends Application {

    public static final ExceptionHandler EXCEPTION_HANDLER = new ExceptionHandler(System.err);

    @Override
    public void start(Stage stage) {
        // Installed first, so that exceptions from any thread without a handler of its own,
        // including threads the view starts, reach EXCEPTION_HANDLER.
        Thread.setDefaultUncaughtExceptionHandler(EXCEPTION_HANDLER);
        FlashSearchView view = new FlashSearchView();
        stage.setTitle("Flash Search");
        stage.setScene(new Scene(view.getView()));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
