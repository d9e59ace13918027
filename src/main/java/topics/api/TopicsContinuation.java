/*
 * Suspension frame for TopicsRequestFactory.getTopics: it stores the resumed value and re-enters
 * getTopics with itself.
 */
package topics.api;

import coroutines.SuspendCallback;

import frames.SuspendFrame;

public final class TopicsContinuation extends SuspendFrame {
    public Object result;
    public TopicsRequestFactory topicsRequestFactory;
    public final TopicsRequestFactory owner;
    public int label;

    public TopicsContinuation(TopicsRequestFactory factory, SuspendCallback completion) {
        super(completion);
        this.owner = factory;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit tells getTopics that this frame is being resumed rather than newly created;
        // the request argument is null on re-entry.
        this.label |= Integer.MIN_VALUE;
        return TopicsRequestFactory.getTopics(owner, null, this);
    }
}
