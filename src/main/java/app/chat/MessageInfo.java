/*
 * Holds a message's title, subtitle, code, footer and place flag as a plain value object, with no
 * checks beyond the null handling of title and subtitle.
 */
package app.chat;

/**
 * The title and subtitle setters store "" for null. code and footer keep null as given.
 */
public class MessageInfo {
    private boolean place;
    private String title;
    private String subtitle;
    private String code, footer;

    public String getCode ( ) {
        return code;
    }

    /**
     * The null check is still needed because title stays null until setTitle is first called.
     */
    public String getTitleOrEmpty() {
        return title == null ? "" : title;
    }

    public String getSubtitleOrEmpty() {
        return subtitle == null ? "" : subtitle;
    }

    public boolean isPlace() {
        return place;
    }

    public void setCode ( String code ) {
        this.code = code;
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

    public void setPlace(boolean place) {
        this.place = place;
    }
}
