/*
 * An RssItemBean extended with a source name, a notification id and a millisecond timestamp, which
 * also becomes the publish date passed to the parent.
 */
package com.tortenor.inotify.bean;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

public class NotificationItemBean extends RssItemBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String source;
    private long notificationId;
    private long timestamp;

    /**
     * Sorts newest first because arg1 is compared with arg0: timestamps 2000 and 1000 put the 2000
     * item ahead.
     */
    public static Comparator<NotificationItemBean> NotificationItemBeanComparator = new Comparator<NotificationItemBean>() {
        public int compare(NotificationItemBean arg0, NotificationItemBean arg1) {
            return arg1.getPublishDate().compareTo(arg0.getPublishDate());
        }
    };

    public NotificationItemBean(String source, String sourceURL, String link, String title, String description, long notificationId, long timestamp) {
        // Language is passed as null. The Date is built once from the timestamp, so a later
        // setTimestamp does not change getPublishDate.
        super(title, description, null, link, sourceURL, new Date(timestamp));
        this.source = source;
        this.notificationId = notificationId;
        this.timestamp = timestamp;
    }

    public String getSource() {
        return source;
    }
    
    public void setSource(String source) {
        this.source = source;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
