/*
 * Serializable wrapper around one category name that takes part in UpdatableItem, supplying its
 * class, a name comparator and an update that copies the name.
 */
package com.tortenor.inotify.bean;

import com.tortenor.inotify.common.UpdatableItem;

import java.io.Serializable;
import java.util.Comparator;

public class CategoryBean extends UpdatableItem<CategoryBean> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String category;

    /**
     * Orders by exact, case-sensitive name; both names must be non-null.
     */
    public static Comparator<CategoryBean> CategoryBeanComparator = new Comparator<CategoryBean>() {
        public int compare(CategoryBean arg0, CategoryBean arg1) {
            return arg0.getCategory().compareTo(arg1.getCategory());
        }
    };

    public CategoryBean() {
    }

    public CategoryBean(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public int compareTo(CategoryBean other) {
        // Names that are equal ignoring case compare as 0, and all others fall back to
        // case-sensitive order. For example, "News" vs "news" gives 0, while the comparator above
        // gives nonzero for the same pair.
        return (this.category.equalsIgnoreCase(other.category) ? 0 : this.category.compareTo(other.category));
    }

    @Override
    public void update(CategoryBean t) {
        this.category=t.category;
    }

    @Override
    public Class<CategoryBean> getTClass() {
        return CategoryBean.class;
    }

    @Override
    public Comparator<CategoryBean> getComparator() {
        return CategoryBeanComparator;
    }
}
