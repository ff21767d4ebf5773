/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean.
 */
package fine.radio.bigband;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<Boolean>();
}
