// Stand-in for BaseRecyclerViewAdapterHelper's com.chad.library.adapter.base.entity.AbstractExpandableItem (2.9.x API),
// with only the members the project uses: the child list and the level.
package com.chad.library.adapter.base.entity;

import java.util.List;

public abstract class AbstractExpandableItem<T> {

    protected List<T> mSubItems;

    public List<T> getSubItems() {
        return mSubItems;
    }

    public abstract int getLevel();
}
