/*
 * Mutable holder for a key, a blocker string and a checked flag, with plain accessors and no
 * logic.
 */
package solridor.model;

public class LocalMetaData {

    private String key;
    private String blocker;
    /**
     * Primitive boolean, so it starts false; its getter is named getChecked, not isChecked.
     */
    private boolean checked;

    public LocalMetaData() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBlocker() {
        return blocker;
    }

    public void setBlocker(String blocker) {
        this.blocker = blocker;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
