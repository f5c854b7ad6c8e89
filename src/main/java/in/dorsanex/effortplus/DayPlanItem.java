package in.dorsanex.effortplus;

/**
 * One entry of a day plan's list: a customer (type 1) or a custom entity (type 2) by its local
 * id, with its coordinates as text ("" when unknown). The name it is created with is the one its
 * list is sorted by.
 */
public class DayPlanItem {

    private final Long id;
    private final int type;
    private final String name;
    private final String latitude;
    private final String longitude;

    public DayPlanItem(long id, int type, String name, String latitude, String longitude) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Long getId() {
        return id;
    }

    /** 1 for a customer, 2 for a custom entity. */
    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
