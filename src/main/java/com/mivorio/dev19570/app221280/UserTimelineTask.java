/*
 * Fetches a user's timeline through the BaseTwitterTask flow, taking params[0] as the user name
 * and converting the returned statuses with toTweets.
 */
package com.mivorio.dev19570.app221280;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

final class UserTimelineTask extends BaseTwitterTask {
    public UserTimelineTask(ConcurrentHashMap<String, String> params, Callback callback,
                      String mConsumerKey, String mConsumerSecret,
                      String mAccessToken, String mAccessTokenSecret,
                      Paging paging, boolean isNewer) {
        super(params, callback, mConsumerKey, mConsumerSecret,
                mAccessToken, mAccessTokenSecret, paging, isNewer);
    }

    @Override
    public final List<Tweet> doFetch(Twitter twitter, String... params) {
        if (params == null) { return null; }
        ResponseList<twitter4j.Status> statuses = null;
        String username = params[0];
        if (username != null && !username.equals("")) {
            username = username.trim();
            if (username != null) {
                // strip leading '@' characters
                int firstChar = 0;
                while (firstChar < username.length() && username.charAt(firstChar) == '@') { firstChar++; }
                username = username.substring(firstChar).trim();
            }
        }
        if (twitter != null && !this.isCancelled()) {
            try {
                statuses = this.paging != null
                        ? twitter.getUserTimeline(username, this.paging)
                        : twitter.getUserTimeline(username);
            } catch (TwitterException e) {
                e.printStackTrace();
                publishError(e);
            }
        }
        return this.toTweets(statuses, twitter);
    }

}
