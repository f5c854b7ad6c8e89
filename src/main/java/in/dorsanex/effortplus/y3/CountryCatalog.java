package in.dorsanex.effortplus.y3;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The countries a country field picks from: every ISO country, by its English name.
 */
public class CountryCatalog {
    private static CountryCatalog instance;

    private List<String> countries;

    private CountryCatalog() {
    }

    /**
     * Not synchronized.
     */
    public static CountryCatalog getInstance(Context context) {
        if (instance == null) {
            instance = new CountryCatalog();
        }
        return instance;
    }

    /**
     * The country names, sorted; the list is shared, so callers must not change it.
     */
    public List<String> getCountries() {
        if (countries == null) {
            List<String> names = new ArrayList<>();
            for (String code : Locale.getISOCountries()) {
                String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
                if (!name.isEmpty()) {
                    names.add(name);
                }
            }
            Collections.sort(names);
            countries = names;
        }
        return countries;
    }
}
