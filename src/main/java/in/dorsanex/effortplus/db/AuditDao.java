package in.dorsanex.effortplus.db;

import android.content.Context;

/**
 * Access to audit (the user's audited actions). The form screen only holds it.
 */
public class AuditDao {
    private static AuditDao instance;

    private final Context context;

    private AuditDao(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static AuditDao getInstance(Context context) {
        if (instance == null) {
            instance = new AuditDao(context);
        }
        return instance;
    }
}
