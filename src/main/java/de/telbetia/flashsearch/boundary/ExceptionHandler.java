package de.telbetia.flashsearch.boundary;

import java.io.PrintStream;

import org.controlsfx.dialog.Dialogs;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private PrintStream extraOutput;

    public ExceptionHandler(PrintStream extraOutput) {
        this.extraOutput = extraOutput;
    }

    /**
     * Prints the stack trace to the given stream, then shows the exception in a dialog.
     */
    public void handle(Throwable e) {
        e.printStackTrace(this.extraOutput);
        Dialogs.create().showException(e);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace(this.extraOutput);
        this.handle(e);
    }
}
