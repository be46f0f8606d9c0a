// Stand-in for Firebase Cloud Messaging, a push service that can't be had here (see README).
// It keeps the set of topics this device is subscribed to.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging
{
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance()
    {
        return instance;
    }

    /**
     * Unlike the real call, this gives no Task to wait on.
     */
    public void subscribeToTopic(String topic)
    {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic)
    {
        topics.remove(topic);
    }
}
