package de.telbetia.flashsearch.boundary;

import java.io.PrintStream;

import javafx.application.Platform;

import org.controlsfx.dialog.ExceptionDialog;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private PrintStream extraOutput;

    public ExceptionHandler(PrintStream extraOutput) {
        this.extraOutput = extraOutput;
    }

    /**
     * Prints the stack trace to the given stream, then shows the exception in a dialog on the JavaFX thread.
     */
    public void handle(Throwable e) {
        e.printStackTrace(this.extraOutput);
        Platform.runLater(() -> new ExceptionDialog(e).show());
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        this.handle(e);
    }
}
