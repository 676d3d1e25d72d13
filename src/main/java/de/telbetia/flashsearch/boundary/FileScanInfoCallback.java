/*
 * Receives each search hit; FileScanner sets exactly one of the two flags.
 */
package de.telbetia.flashsearch.boundary;

import java.io.File;

public interface FileScanInfoCallback {

    void fileTouched(File file, boolean nameHit, boolean textHit);

}
