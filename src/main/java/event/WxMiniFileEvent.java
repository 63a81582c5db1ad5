package event;

import java.util.List;

/** Files picked in the WeChat mini program, handed back (sticky) with the loading session they belong to. */
public class WxMiniFileEvent {
    public List files;
    public String source;

    public WxMiniFileEvent(List files, String source) {
        this.files = files;
        this.source = source;
    }

    public List getFiles() {
        return files;
    }

    public String getSource() {
        return source;
    }
}
