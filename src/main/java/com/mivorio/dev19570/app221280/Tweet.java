/*
 * Wraps a twitter4j Status together with its author's avatar URL and gives null-safe accessors:
 * with no status the id is -1, names and text are empty strings, and formatForShare returns an
 * empty string.
 */
package com.mivorio.dev19570.app221280;

import twitter4j.Status;
import twitter4j.User;

public final class Tweet {

    /**
     * Package-visible so TweetAdapter can read entities and the creation date straight from the
     * status.
     */
    Status status = null;
    final String avatarUrl;

    public Tweet(Status status, String avatarUrl) {
        this.status = status;
        this.avatarUrl = avatarUrl;
    }

    public final boolean hasStatus() {
        return this.status != null;
    }

    public final long getId() {
        if (this.status != null) { return this.status.getId(); }
        return -1;
    }

    public final String getUserName() {
        String name = "";
        if (this.status != null) {
            User user = this.status.getUser();
            if (user != null) { name = user.getName(); }
        }
        return name;
    }

    public final String getScreenName() {
        String screen_name = "";
        if (this.status != null) {
            User user = this.status.getUser();
            if (user != null) { screen_name = user.getScreenName(); }
        }
        return screen_name;
    }

    public final String getText() {
        return this.status != null ? this.status.getText() : "";
    }

    public final String formatForShare() {
        // For a status with text hello, name Name and screen name handle, this gives "hello --
        // Name (@handle)".
        return this.hasStatus() ? this.getText() + " -- " + this.getUserName() + " (@" + this.getScreenName() + ")" : "";
    }

}
