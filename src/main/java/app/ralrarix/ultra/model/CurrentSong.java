/*
 * Holds four read-only strings: id, name, email and phone. AppState.userProfile is of this type.
 */
package app.ralrarix.ultra.model;

public class CurrentSong {

    private String id, name, email, phone;

    public CurrentSong(String id, String name, String email, String phone) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phone = phone;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
