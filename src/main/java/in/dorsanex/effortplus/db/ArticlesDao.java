package in.dorsanex.effortplus.db;

import android.content.Context;

/**
 * Access to articles (the knowledge-base articles and their downloaded media). The screens only hold it; the sync fills the table.
 */
public class ArticlesDao {
    private static ArticlesDao instance;

    private final Context context;

    private ArticlesDao(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static ArticlesDao getInstance(Context context) {
        if (instance == null) {
            instance = new ArticlesDao(context);
        }
        return instance;
    }
}
