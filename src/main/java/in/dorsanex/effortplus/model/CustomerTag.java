package in.dorsanex.effortplus.model;

/**
 * The view tag of a customer entry's check-in/check-out control: the customer the entry is for.
 * CustomerCheckInClickListener reads it from the clicked view.
 */
public class CustomerTag {
    private final Customer entity;

    public CustomerTag(Customer entity) {
        this.entity = entity;
    }

    /** The customer of the entry; null when the entry has none. */
    public Customer getEntity() {
        return entity;
    }
}
