/*
 * Wraps a list of topics and treats two lists as equal when they have the same size and the same
 * set of elements, ignoring order.
 */
package topics.api;

import checks.NullChecks;

import java.util.HashSet;
import java.util.List;

public final class TopicList {
    public final List topics;

    public TopicList(List topics) {
        NullChecks.checkNotNullParameter(topics, "topics");
        this.topics = topics;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof TopicList)) {
            return false;
        }

        TopicList o = (TopicList) other;
        // Because size is checked too, [a, a, b] equals [a, b, b] (same size, same set), but [a,
        // b] does not equal [a, a, b].
        return topics.size() == o.topics.size()
                && new HashSet(topics).equals(new HashSet(o.topics));
    }

    public int hashCode() {
        // Hashes the element set, which stays consistent with equals since equal lists always have
        // equal sets.
        return new HashSet(topics).hashCode();
    }

    public String toString() {
        return "Topics=" + topics;
    }
}
