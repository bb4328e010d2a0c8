/*
 * Holds one value found for a Filter together with an entity id and a count. The filter is fixed
 * at construction, while value, id and count are set afterwards and stay null or 0 until then.
 */
package com.flipkart.library.elements;

import java.io.Serializable;

public class FilterValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private Filter filter;
    private String value;
    private int entityId;
    private int count;

    public FilterValue(Filter filter) {
        super();
        this.filter = filter;
    }

    public int getCount() {
        return count;
    }

    public int getEntityId() {
        return entityId;
    }

    public Filter getFilter() {
        return filter;
    }

    public String getValue() {
        return value;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
