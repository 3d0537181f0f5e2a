/* Stand-in for LitePal (org.litepal): the fluent query that DataSupport.where/order start. */
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {

    private String[] conditions;
    private String orderBy;

    ClusterQuery() {
    }

    /** The first value is the SQL condition, the rest fill its '?' in order. */
    public ClusterQuery where(String... conditions) {
        this.conditions = conditions;
        return this;
    }

    public ClusterQuery order(String column) {
        this.orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions, orderBy, null);
    }

    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = DataSupport.query(modelClass, conditions, orderBy == null ? "id" : orderBy, "1");
        return list.isEmpty() ? null : list.get(0);
    }
}
