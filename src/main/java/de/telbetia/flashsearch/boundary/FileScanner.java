/*
 * Searches a directory tree by file-name wildcard and, optionally, by file content. The tree walk
 * runs on the calling thread and reports name hits there. Files whose names don't match are handed
 * to a work-stealing pool for a content search, and those hits are reported from pool threads.
 * Both kinds end up in one synchronized result list. scan shuts the pool down, so each instance
 * can run only one scan; another call would have its tasks rejected.
 */
package de.telbetia.flashsearch.boundary;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang3.StringUtils;

public class FileScanner {

    private String filename;
    private String text;
    private Pattern textPattern;
    private FileScanInfoCallback callback;
    private ExecutorService executor = Executors.newWorkStealingPool();
    private List<File> result;

    public FileScanner(String filename, String text) {
        this.filename = filename;
        this.text = text;
        // The text is used as a case-insensitive regular expression, not as a literal string,
        // wrapped in ".*" on both sides.
        this.textPattern = Pattern.compile(".*" + text + ".*", Pattern.CASE_INSENSITIVE);
    }

    public void setCallback(FileScanInfoCallback callback) {
        this.callback = callback;
    }

    public List<File> scan(File root) {
        // Synchronized because pool workers append content hits while the walk is still running.
        result = Collections.synchronizedList(new ArrayList<>());
        // Name hits are appended only after the whole walk, so they follow any content hits found
        // by then.
        result.addAll(recursiveScan(root));
        executor.shutdown();
        try {
            // Returns after at most 500 seconds even if content tasks are still running.
            executor.awaitTermination(500, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return result;
        }
        return result;
    }

    private List<File> recursiveScan(File root) {
        List<File> nameHits = new ArrayList<>();
        final File[] subFiles = root.listFiles();
        // listFiles gives null for a non-directory or a read error, which counts as no hits.
        if (subFiles == null) {
            return nameHits;
        }
        List<File> dirs = new ArrayList<>();
        for (File subFile : subFiles) {
            if (subFile.isFile()) {
                // Matches with "*" and "?" and ignores case, so "*.TXT" matches "notes.txt"; a
                // file matched by name is never content-searched.
                if (FilenameUtils.wildcardMatch(subFile.getName(), filename, IOCase.INSENSITIVE)) {
                    if (callback != null) {
                        callback.fileTouched(subFile, true, false);
                    }
                    nameHits.add(subFile);
                } else if (StringUtils.isNotEmpty(text)) {
                    executor.execute(new FileTaskWorker(subFile));
                }
            } else if (subFile.isDirectory()) {
                dirs.add(subFile);
            }
        }
        // Subdirectories are descended only after every file in the current directory is handled.
        for (File subDir : dirs) {
            nameHits.addAll(recursiveScan(subDir));
        }
        return nameHits;
    }

    private boolean containsPattern(File file) {
        final String lowerCase = file.getName().toLowerCase();
        // Any other extension returns false without opening the file.
        if (lowerCase.endsWith(".txt") || lowerCase.endsWith(".xml") || lowerCase.endsWith(".log") || lowerCase.endsWith(".html")) {
            Scanner scanner = null;
            try {
                scanner = new Scanner(file);
                // A horizon of 0 searches the whole file; without DOTALL, ".*" stops at line ends,
                // so the text must occur within one line.
                final String match = scanner.findWithinHorizon(textPattern, 0);
                if (StringUtils.isNotEmpty(match)) {
                    return true;
                }
            } catch (FileNotFoundException e) {
                // A file that vanished or can't be opened counts as no hit.
                e.printStackTrace();
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
        }
        return false;
    }

    class FileTaskWorker implements Runnable {

        private File file;

        FileTaskWorker(File file) {
            this.file = file;
        }

        @Override
        public void run() {
            // Runs on a pool thread, so the callback and result.add happen concurrently with other
            // workers.
            if (containsPattern(file)) {
                if (callback != null) {
                    callback.fileTouched(file, false, true);
                }
                result.add(file);
            }
        }
    }

}
