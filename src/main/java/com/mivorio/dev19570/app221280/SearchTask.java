/*
 * Searches tweets for a query string through the BaseTwitterTask flow and converts the matching
 * statuses with toTweets.
 */
package com.mivorio.dev19570.app221280;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterException;

final class SearchTask extends BaseTwitterTask {
    public SearchTask(ConcurrentHashMap<String, String> params, Callback callback,
                      String mConsumerKey, String mConsumerSecret,
                      String mAccessToken, String mAccessTokenSecret,
                      Paging paging, boolean isNewer) {
        super(params, callback, mConsumerKey, mConsumerSecret,
                mAccessToken, mAccessTokenSecret, paging, isNewer);
    }

    /**
     * params[0] is the query; a non-null Paging limits results to ids between its since and max
     * ids. A TwitterException goes to publishError and leaves statuses null, so toTweets returns
     * null, as it also does when the task is already cancelled. Null params returns null at once.
     */
    @Override
    public final List<Tweet> doFetch(Twitter twitter, String... params) {
        if (params == null) { return null; }
        List<twitter4j.Status> statuses = null;

        String query = params[0];
        if (twitter != null && !this.isCancelled()) {
            Query q = new Query(query);
            if (paging != null) {
                q.setMaxId(paging.getMaxId());
                q.setSinceId(paging.getSinceId());
            }
            try {
                QueryResult result = twitter.search(q);
                if (result != null) {
                    statuses = result.getTweets();
                }
            } catch (TwitterException e) {
                e.printStackTrace();
                publishError(e);
            }
        }
        return this.toTweets(statuses, twitter);
    }

}
