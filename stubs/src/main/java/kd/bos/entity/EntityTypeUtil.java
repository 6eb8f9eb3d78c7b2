package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.EntryProp;

/** Host platform stand-in: the fields of an entity that filters can name (entry fields as entry.field). */
public class EntityTypeUtil {
    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> fields = new ArrayList<>();
        collect(type, "", fields);
        return fields;
    }

    private void collect(DynamicObjectType type, String prefix, List<FilterField> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collect(((EntryProp) property).getDynamicCollectionItemPropertyType(), prefix + property.getName() + ".", fields);
            } else {
                fields.add(new FilterField(prefix + property.getName(), property));
            }
        }
    }
}
