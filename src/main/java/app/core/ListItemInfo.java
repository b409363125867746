/*
 * Plain holder for a list row's position, count, titles and date texts.
 */
package app.core;

public final class ListItemInfo
{
    public int index;

    public int count;

    public String title;

    public String subtitle;

    public String date;

    public String dateTime;
}
