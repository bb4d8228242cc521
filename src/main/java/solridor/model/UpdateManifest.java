/*
 * Plain holder for an update description: version, download url, SHA-256 text, release notes and a
 * mandatory flag. It carries no JAXB annotations, and sha256 has a getter but no setter.
 */
package solridor.model;

public class UpdateManifest {

    private String version;
    private String url;
    private String sha256;
    private String notes;
    private boolean mandatory;

    public UpdateManifest() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSha256() {
        return sha256;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean hasDownloadUrl() {
        // Treats a null, empty or whitespace-only url as absent; for example, "  " gives false.
        return url != null && !url.trim().isEmpty();
    }
}
