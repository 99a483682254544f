/*
 * Holds the settings of one RSS feed source, with flags that default to notifying, visible and
 * unselected. It takes part in UpdatableItem through getTClass, getComparator and update.
 * compareTo orders beans by id, while the comparator orders them by name. toString returns
 * rssName, so anything that prints the bean shows the feed name.
 */
package com.tortenor.inotify.bean;

import com.tortenor.inotify.common.UpdatableItem;

import java.io.Serializable;
import java.util.Comparator;

public class FeedConfigBean extends UpdatableItem<FeedConfigBean> implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
    private String rssName;
    private String rssCategory;
    private String rssImage;
    private String rssURL;
    /**
     * include and exclude start null, as does rssImage; the six-argument constructor sets the
     * first two but never the image.
     */
    private String include = null;
    private String exclude = null;
    /**
     * The no-argument constructor keeps these defaults as well, so a bean built empty also
     * notifies and shows.
     */
    private boolean isNotificationEnabled = true;
    private boolean isVisible = true;
    private boolean isSelected = false;

    /**
     * Sorts by rssName, case-sensitively; both names must be non-null.
     */
    public static Comparator<FeedConfigBean> FeedConfigBeanComparator = new Comparator<FeedConfigBean>() {
        public int compare(FeedConfigBean arg0, FeedConfigBean arg1) {
            return arg0.getRssName().compareTo(arg1.getRssName());
        }
    };

    public FeedConfigBean() {
    }

    public FeedConfigBean(Integer id, String rssName, String category, String url, String include, String exclude) {
        this.id = id;
        this.rssName = rssName;
        this.rssCategory = category;
        this.rssURL = url;
        this.include = include;
        this.exclude = exclude;
    }

    public String getRssName() {
        return rssName;
    }

    public void setRssName(String rssName) {
        this.rssName = rssName;
    }

    public String getRssCategory() {
        return rssCategory;
    }

    public void setRssCategory(String rssCategory) {
        this.rssCategory = rssCategory;
    }

    public String getRssURL() {
        return rssURL;
    }

    public void setRssURL(String rssURL) {
        this.rssURL = rssURL;
    }

    public String getInclude() {
        return include;
    }

    public void setInclude(String include) {
        this.include = include;
    }

    public String getExclude() {
        return exclude;
    }

    public void setExclude(String exclude) {
        this.exclude = exclude;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isNotificationEnabled() {
        return isNotificationEnabled;
    }

    public void setNotificationEnabled(boolean isNotificationEnabled) {
        this.isNotificationEnabled = isNotificationEnabled;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    /**
     * Orders by id. A bean with a null id always gives -1, even against another null id or a null
     * argument. Otherwise a null other or a null other id gives 1. Ids 3 and 7 give a negative
     * result.
     */
    @Override
    public int compareTo(FeedConfigBean other) {
    	if (this.id == null)
    		return -1;
    	if (other == null || other.id == null)
    		return 1;
    	return (this.id.compareTo(other.id));
    }

    public String toString() {
        return rssName;
    }

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getRssImage() {
		return rssImage;
	}

	public void setRssImage(String rssImage) {
		this.rssImage = rssImage;
	}

    /**
     * Copies every field from t except id and rssImage, so the receiver keeps its own id and
     * image.
     */
    @Override
    public void update(FeedConfigBean t) {
        this.rssName=t.getRssName();
        this.rssCategory=t.getRssCategory();
        this.rssURL=t.getRssURL();
        this.isVisible=t.isVisible;
        this.include=t.getInclude();
        this.exclude=t.getExclude();
        this.isNotificationEnabled=t.isNotificationEnabled;
        this.isSelected=t.isSelected;
    }

    @Override
    public Class<FeedConfigBean> getTClass() {
        return FeedConfigBean.class;
    }

    @Override
    public Comparator<FeedConfigBean> getComparator() {
        return FeedConfigBeanComparator;
    }
}
