package in.dorsanex.effortplus.data;

import android.content.Context;

/**
 * Access to messages (the messages the server sends the user). The screens only hold it; the sync fills the table.
 */
public class MessageStore {
    private static MessageStore instance;

    private final Context context;

    private MessageStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static MessageStore getInstance(Context context) {
        if (instance == null) {
            instance = new MessageStore(context);
        }
        return instance;
    }
}
