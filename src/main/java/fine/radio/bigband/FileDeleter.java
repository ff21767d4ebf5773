/*
 * Deleting happens in doInBackground on a worker thread; onPostExecute then hands the combined
 * result to the callback on the main thread.
 */
package fine.radio.bigband;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports true when every one was deleted.
 */
public class FileDeleter
    extends AsyncTask<String,Void,Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback
        callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean
            deleted = true;

        for (String path : paths) {
            // Using &= still tries every remaining path after a failure, and with no paths at all
            // the result stays true.
            deleted &= new File(path).delete();
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null callback is allowed and just drops the result.
        if (callback != null) {
            callback.onDeleteResult(deleted);
        }
    }
}
