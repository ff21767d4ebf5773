package fine.radio.bigband;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache state of audio URLs, each a CacheItem. The files live in one directory on external
 * storage; an item holds only its file's name. The map is saved to and loaded from a file of the
 * app's private files.
 */
public class AudioCacheMap {

    public interface Listener {
        /** Called for every file the map deletes by itself. */
        void onFileDeleted(String from, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public Listener
        mapListener;

    public StatusCallback
        statusListener;

    // Concurrent, as the saver writes the map on its own thread while the service changes it.
    private final Map<String,CacheItem>
        items = new ConcurrentHashMap<>();

    public AudioCacheMap(Listener listener) {
        mapListener = listener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/fine.radio.bigband/cache").getAbsolutePath();
    }

    public boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * An empty item, not null, for a URL the map does not hold.
     */
    public CacheItem getItem(String uri) {
        CacheItem
            item = uri != null ? items.get(uri) : null;

        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * True once the URL's download finished and its file is kept.
     */
    public boolean hasFile(String uri) {
        CacheItem
            item = getItem(uri);

        return item.kept && item.fileName.length() > 0;
    }

    /**
     * For a URL of the map, the path of its file ("" when it has none). A key without a '/' that
     * is not in the map is the name of a cached file, as CacheItem.fileName holds. Else "".
     */
    public String getFilePath(String key) {
        String
            name;

        if (contains(key)) {
            name = items.get(key).fileName;
        }
        else
        if (key != null && key.indexOf('/') < 0) {
            name = key;
        }
        else {
            return "";
        }

        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    /**
     * A path in the directory that no file has yet, named after the URL's hash and ending with
     * its extension: "http://h/a.mp3?x=1" gives for example ".../1f2e3d4c.mp3".
     */
    public String createTempPath(String uri) {
        String
            ext = uri.replaceAll("[?#].*$", "");

        ext = ext.substring(ext.lastIndexOf('/') + 1);
        ext = ext.lastIndexOf('.') >= 0 ? ext.substring(ext.lastIndexOf('.')) : "";

        File
            file;

        int
            n = 0;

        do {
            file = new File(getDirectory(), Integer.toHexString(uri.hashCode()) + (n++ > 0 ? "_" + n : "") + ext);
        }
        while (file.exists());

        return file.getAbsolutePath();
    }

    /**
     * Records the path's file for the URL. A different file the URL had is deleted, and the new
     * one is not kept until its download finishes.
     */
    public void putPath(String uri, String path) {
        CacheItem
            item = item(uri);

        String
            name = new File(path).getName();

        if (!name.equals(item.fileName)) {
            deleteFile(uri, item);
            item.fileName = name;
            item.kept = false;
        }
    }

    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem
            item = item(uri);

        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public void setProgress(String uri, int progress) {
        if (contains(uri)) {
            items.get(uri).progress = progress;
        }
    }

    public void setKept(String uri, boolean keep) {
        item(uri).kept = keep;
    }

    /**
     * Takes in the items of other. Its item for a URL replaces this map's one, except that a kept
     * file here is not given up for an item without one. A kept file here that other's kept
     * file replaces is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
            CacheItem
                mine = items.get(entry.getKey()),
                theirs = entry.getValue();

            if (mine != null && mine.kept) {
                if (!theirs.kept) {
                    continue;
                }
                if (!mine.fileName.equals(theirs.fileName)) {
                    deleteFile(entry.getKey(), mine);
                }
            }

            items.put(entry.getKey(), theirs);
        }
    }

    void save(Context context, String filename) throws IOException {
        List<Map.Entry<String,CacheItem>>
            entries = new ArrayList<>(items.entrySet());

        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(entries.size());
            for (Map.Entry<String,CacheItem> entry : entries) {
                CacheItem
                    item = entry.getValue();

                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.kept);
                out.writeInt(item.progress);
            }
        }
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap
            map = new AudioCacheMap(null);

        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            for (int n = in.readInt(); n > 0; n--) {
                String
                    uri = in.readUTF();

                CacheItem
                    item = new CacheItem();

                item.fileName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.kept = in.readBoolean();
                item.progress = in.readInt();

                map.items.put(uri, item);
            }
        }

        return map;
    }

    private CacheItem item(String uri) {
        CacheItem
            item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }

        return item;
    }

    private void deleteFile(String uri, CacheItem item) {
        File
            file = new File(getDirectory(), item.fileName);

        if (item.fileName.length() > 0 && file.exists()) {
            boolean
                deleted = file.delete();

            if (mapListener != null) {
                mapListener.onFileDeleted(uri, file.getAbsolutePath(), deleted);
            }
        }
    }
}
