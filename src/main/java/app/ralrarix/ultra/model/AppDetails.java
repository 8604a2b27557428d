/*
 * Holds the app's descriptive details, such as name, version, author, contact links and privacy
 * policy, as read-only strings; AppState.appDetails keeps one instance.
 */
package app.ralrarix.ultra.model;

public class AppDetails {

    private String name, description, version, author, contact, email, website, privacyPolicy, developedBy;

    /**
     * The logo argument is accepted but not stored, so no getter returns it.
     */
    public AppDetails(String name, String logo, String description, String version, String author, String contact, String email, String website, String privacyPolicy, String developedBy) {
        this.name = name;
        this.description = description;
        this.version = version;
        this.author = author;
        this.contact = contact;
        this.email = email;
        this.website = website;
        this.privacyPolicy = privacyPolicy;
        this.developedBy = developedBy;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getAuthor() {
        return author;
    }

    public String getContact() {
        return contact;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public String getDevelopedBy() {
        return developedBy;
    }
}
