package app.chat;

/**
 * The title and subtitle setters store "" for null. body and footer keep null as given.
 */
public class MessageInfo {
    private boolean visible;
    private String title;
    private String subtitle;
    private String body, footer;

    public String getBody ( ) {
        return body;
    }

    /**
     * title is null until setTitle is called, which is why this getter checks for null.
     */
    public String getTitleOrEmpty() {
        return title == null ? "" : title;
    }

    public String getSubtitleOrEmpty() {
        return subtitle == null ? "" : subtitle;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setBody ( String body ) {
        this.body = body;
    }

    public void setFooter ( String footer ) {
        this.footer = footer;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle == null ? "" : subtitle;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
