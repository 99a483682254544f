/*
 * Serializable holder for a list of category names, a list of FeedConfigBean entries and an int
 * lastHours.
 */
package com.tortenor.inotify.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApplicationConfigBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> categories;
    private List<FeedConfigBean> feedConfigBeans;
    private int lastHours;

    /**
     * Starts with empty ArrayLists and lastHours 0, so callers can add entries without null
     * checks.
     */
    public ApplicationConfigBean() {
        this.categories = new ArrayList<String>();
        this.feedConfigBeans = new ArrayList<FeedConfigBean>();
    }

    /**
     * Stores the given lists by reference, so later changes to them show through the getters, and
     * a null list stays null.
     */
    public ApplicationConfigBean(List<String> categories, List<FeedConfigBean> feedConfigBeans, int lastHours) {
        this.categories = categories;
        this.feedConfigBeans = feedConfigBeans;
        this.lastHours = lastHours;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public List<FeedConfigBean> getFeedConfigBeans() {
        return feedConfigBeans;
    }

    public void setFeedConfigBeans(List<FeedConfigBean> feedConfigBeans) {
        this.feedConfigBeans = feedConfigBeans;
    }

    public int getLastHours() {
        return lastHours;
    }

    public void setLastHours(int lastHours) {
        this.lastHours = lastHours;
    }
}
