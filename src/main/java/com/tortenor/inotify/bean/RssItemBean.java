/*
 * Holds one RSS item with its text, links, source, image, read flag and hit count. It takes part
 * in UpdatableItem with Link as the compareTo key and the newest-first date comparator.
 * Constructors chain from three to six arguments, each adding one field to the previous form.
 * getPublishDate never returns null.
 */
package com.tortenor.inotify.bean;

import com.tortenor.inotify.common.UpdatableItem;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RssItemBean extends UpdatableItem<RssItemBean> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String Author;
    private String Comments;
    private String DateStr;
    private Date PublishDate;
    private String Description;
    private String Title;
    private String Language;
    private String Link;
    private String Guid;
    private String SourceURL;
    private String SourceImageURL;
    private String SourceImageTitle;
    private String Image;
    private boolean isRead = false;
    private List<RssItemBean> RelatedRssItems;
    /**
     * Every constructor sets IsFullArticleFetched to false, while HitCount and RelatedRssItems
     * stay null until set.
     */
    private Boolean IsFullArticleFetched;
    private Integer HitCount;

    /**
     * Newest first: arg1's date is compared with arg0's. Because getPublishDate substitutes the
     * current time for a missing date, undated items sort as if just published, ahead of anything
     * dated earlier.
     */
    public static Comparator<RssItemBean> PublishDateComparator = new Comparator<RssItemBean>() {
        public int compare(RssItemBean arg0, RssItemBean arg1) {
            return arg1.getPublishDate().compareTo(arg0.getPublishDate());
        }
    };

    /**
     * Orders by SourceURL descending, so "b" comes before "a"; both URLs must be non-null.
     */
    public static Comparator<RssItemBean> SourceComparator = new Comparator<RssItemBean>() {
        public int compare(RssItemBean arg0, RssItemBean arg1) {
            return arg1.getSourceURL().compareTo(arg0.getSourceURL());
        }
    };

    /**
     * Author, Guid, Image, PublishDate and the other fields not set here stay null.
     */
    public RssItemBean(String title, String description, String language) {
        this.Title = title;
        this.Description = description;
        this.Language = language;
        this.IsFullArticleFetched=false;
    }

    public RssItemBean(String title, String description, String language, String link) {
        this(title, description, language);
        this.Link = link;
    }

    public RssItemBean(String title, String description, String language, String link, String sourceURL) {
        this(title, description, language, link);
        this.SourceURL = sourceURL;
    }

    public RssItemBean(String title, String description, String language, String link, String sourceURL, Date date) {
        this(title, description, language, link, sourceURL);
        this.PublishDate = date;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public String getLanguage() {
        return Language;
    }

    public void setLanguage(String language) {
        this.Language = language;
    }

    public String getLink() {
        return Link;
    }

    public void setLink(String link) {
        this.Link = link;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        this.Description = description;
    }

    public String getAuthor() {
        return this.Author;
    }

    public void setAuthor(String author) {
        this.Author = author;
    }

    public String getComments() {
        return this.Comments;
    }

    public void setComments(String comments) {
        this.Comments = comments;
    }

    public String getDateStr() {
        return DateStr;
    }

    public void setDateStr(String pubDate) {
        this.DateStr = pubDate;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        this.Guid = guid;
    }

    public String getSourceURL() {
        return SourceURL;
    }

    public void setSourceURL(String sourceURL) {
        this.SourceURL = sourceURL;
    }

    public List<RssItemBean> getRelatedRssItems() {
        return RelatedRssItems;
    }

    public void setRelatedRssItems(List<RssItemBean> relatedRssItems) {
        this.RelatedRssItems = relatedRssItems;
    }

    public String getSourceImageURL() {
        return SourceImageURL;
    }

    public void setSourceImageURL(String sourceImageURL) {
        this.SourceImageURL = sourceImageURL;
    }

    public String getSourceImageTitle() {
        return SourceImageTitle;
    }

    public void setSourceImageTitle(String sourceImageTitle) {
        this.SourceImageTitle = sourceImageTitle;
    }

    public String getImage() {
        return Image;
    }

    public void setImage(String image) {
        this.Image = image;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    /**
     * Returns the boxed flag. It is false after construction, but setIsFullArticleFetched(null)
     * makes it null, so callers that unbox it need it non-null.
     */
    public Boolean isIsFullArticleFetched() {
        return IsFullArticleFetched;
    }

    public void setIsFullArticleFetched(Boolean isFullArticleFetched) {
        this.IsFullArticleFetched = isFullArticleFetched;
    }

    @Override
    public int compareTo(RssItemBean other) {
        // Compares by Link only and needs both Links non-null; items with the same link compare as
        // 0 whatever their titles.
        return (this.Link.compareTo(other.Link));
    }

    public Date getPublishDate() {
        // A missing date yields a new Date on each call, so two calls for an undated item can
        // return different times.
        return PublishDate == null ? new Date() : PublishDate;
    }

    public void setPublishDate(Date publishDate) {
        this.PublishDate = publishDate;
    }

    public Integer getHitCount() {
        return HitCount;
    }

    public void setHitCount(Integer hitCount) {
        this.HitCount = hitCount;
    }

    @Override
    public void update(RssItemBean t) {
        // Copies the description, read flag, images, language, fetched flag and hit count from t.
        // Title, Link, SourceURL, PublishDate, Author, Guid and the related items stay as they
        // were.
        this.Description = t.getDescription();
        this.isRead = t.isRead;
        this.SourceImageURL = t.SourceImageURL;
        this.Image = t.Image;
        this.Language = t.Language;
        this.IsFullArticleFetched = t.IsFullArticleFetched;
        this.HitCount = t.HitCount;
    }

    @Override
    public Class<RssItemBean> getTClass() {
        return RssItemBean.class;
    }

    @Override
    public Comparator<RssItemBean> getComparator() {
        // UpdatableItem gets the publish-date comparator, not SourceComparator.
        return PublishDateComparator;
    }
}
