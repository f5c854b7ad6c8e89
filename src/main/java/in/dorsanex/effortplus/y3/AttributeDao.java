package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.Attribute;

/**
 * Access to the attributes of entity types (table attributes), by the entity type's id.
 */
public class AttributeDao {
    private static final String TABLE = "attributes";
    private static AttributeDao instance;

    private final Context context;

    private AttributeDao(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static AttributeDao getInstance(Context context) {
        if (instance == null) {
            instance = new AttributeDao(context);
        }
        return instance;
    }

    /**
     * The attribute with this id, or null.
     */
    public Attribute getAttribute(Long attributeId) {
        if (attributeId == null) {
            return null;
        }
        return first(find("_id = ?", new String[]{String.valueOf(attributeId)}));
    }

    /**
     * The attributes of the entity type, by display order.
     */
    public List<Attribute> getAttributes(Long entitySpecId) {
        if (entitySpecId == null) {
            return new ArrayList<>();
        }
        return find("entity_spec_id = ?", new String[]{String.valueOf(entitySpecId)});
    }

    /**
     * The attribute entities of the type are shown by, or null.
     */
    public Attribute getPrimaryAttribute(Long entitySpecId) {
        if (entitySpecId == null) {
            return null;
        }
        return first(find("entity_spec_id = ? AND primary_attribute = 'true'",
                new String[]{String.valueOf(entitySpecId)}));
    }

    /**
     * The attribute of the entity type with this name, or null.
     */
    public Attribute find(long entitySpecId, String name) {
        if (name == null) {
            return null;
        }
        return first(find("entity_spec_id = ? AND name = ?", new String[]{String.valueOf(entitySpecId), name}));
    }

    /**
     * Whether picking an entity of the type fills other form fields (it has a linked attribute).
     */
    public boolean hasLinkedFields(Long entitySpecId) {
        if (entitySpecId == null) {
            return false;
        }
        return first(find("entity_spec_id = ? AND linked = 'true'",
                new String[]{String.valueOf(entitySpecId)})) != null;
    }

    private static Attribute first(List<Attribute> attributes) {
        return attributes.isEmpty() ? null : attributes.get(0);
    }

    private List<Attribute> find(String selection, String[] args) {
        List<Attribute> attributes = new ArrayList<>();
        Cursor cursor = AppComponents.getInstance(context).readSession().query(TABLE, null, selection, args,
                null, null, "display_order, _id");
        try {
            while (cursor.moveToNext()) {
                Attribute attribute = new Attribute();
                attribute.readFrom(cursor);
                attributes.add(attribute);
            }
        } finally {
            cursor.close();
        }
        return attributes;
    }
}
