// Stand-in for BaseRecyclerViewAdapterHelper's com.chad.library.adapter.base.entity.MultiItemEntity (2.9.x API).
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
