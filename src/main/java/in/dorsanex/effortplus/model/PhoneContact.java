package in.dorsanex.effortplus.model;

import java.io.Serializable;

/**
 * A contact of the phone's address book picked to create a customer from: its display name and
 * phone number. A list of them travels between customer screens as a Serializable extra.
 */
public class PhoneContact implements Serializable {
    private final String name;
    private final String phone;

    public PhoneContact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
