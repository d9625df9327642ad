/*
 * Plain data holder for one notification: its row id plus title, text, sound, url and label, all
 * public fields filled by the constructor.
 */
package pl.drasavex.dhostingpl;

public class DHNotification {

    public long id;
    public String title;
    public String text;
    public String sound;
    public String url;
    public String label;

    public DHNotification(long id, String title, String text, String sound, String url, String label)
    {
        this.id = id;
        this.title = title;
        this.text = text;
        this.sound = sound;
        this.url = url;
        this.label = label;
    }

}
