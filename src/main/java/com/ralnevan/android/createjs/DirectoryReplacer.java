/*
 * Replaces a target directory with a source directory on an AsyncTask background thread. If the
 * source is a directory, any existing target is deleted depth-first and the source is renamed onto
 * it. replaceDirectory returns at once, nothing reports whether the delete or rename worked, and
 * reset has no effect.
 */
package com.ralnevan.android.createjs;

import android.os.AsyncTask;

import java.io.File;

//==============================================================================
public final class DirectoryReplacer {
    
    private static final class DirectoryReplaceTask extends AsyncTask<Void, Void, Void> {
        
        private final File source;
        private final File target;
        
        public DirectoryReplaceTask(File source, File target) {
            this.source = source;
            this.target = target;
        }
        
        /**
         * Deletes the children before the directory itself, because File.delete removes only empty
         * directories.
         */
        private final void deleteRecursively(File file) {
            // if dir, delete contents
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            }
            // delete
            file.delete();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A missing source, or one that is not a directory, leaves the target untouched.
            if (source.isDirectory()) {
                if (target.exists()) {
                    // delete dest dir
                    deleteRecursively(target);
                }
                
                // rename src dir
                source.renameTo(target);
            }
            
            return null;
        }
    }

    /**
     * Does nothing.
     */
    public static final void reset() {
    }

    /**
     * Moves the source directory onto the target in the background.
     */
    public static final void replaceDirectory(File source, File target) {
        DirectoryReplaceTask task = new DirectoryReplaceTask(source, target);
        task.execute();
    }
}
//==============================================================================
