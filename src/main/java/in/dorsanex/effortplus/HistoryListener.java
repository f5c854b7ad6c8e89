package in.dorsanex.effortplus;

/**
 * A screen (or fragment) whose list shows stored history, such as records, forms or plans, and
 * that reloads it when told the history changed.
 */
public interface HistoryListener {

    /**
     * Reloads what the screen shows from the stored data.
     */
    void onHistoryChanged();
}
