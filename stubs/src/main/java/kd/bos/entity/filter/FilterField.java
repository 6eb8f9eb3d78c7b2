package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Host platform stand-in: a field that a filter can name, with its full (entry-qualified) name. */
public class FilterField {
    private final String fullFieldName;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fullFieldName, IDataEntityProperty fieldProp) {
        this.fullFieldName = fullFieldName;
        this.fieldProp = fieldProp;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
