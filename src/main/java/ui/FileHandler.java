/*
 * Receives the non-empty file array that FileAction collects from its chooser.
 */
package ui;

import java.io.File;

public interface FileHandler {
    public void handleFiles( File[] files ) ;
}
