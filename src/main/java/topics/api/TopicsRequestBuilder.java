/*
 * TopicsRequestFactory subclass whose request creation depends on mode. Mode 1 builds a
 * GetTopicsRequest carrying the query's record-observation flag, and any other mode defers to the
 * base class.
 */
package topics.api;

import android.adservices.topics.GetTopicsRequest;
import android.adservices.topics.TopicsManager;

import checks.NullChecks;

public final class TopicsRequestBuilder extends TopicsRequestFactory
{
	public final int mode;

	public TopicsRequestBuilder(TopicsManager manager, int mode) { super(manager); this.mode = mode; }

	@Override public GetTopicsRequest createRequest(TopicsQuery request) {
		switch (mode) {
			case 1: {
				NullChecks.checkNotNullParameter(request, "request");
				GetTopicsRequest req = com.google.android.gms.common.api.a_2.e(com.google.android.gms.common.api.a_2.d())
						.setShouldRecordObservation(request.shouldRecordObservation).build();
				NullChecks.checkNotNullExpressionValue(req, "Builder()\n            .s…ion)\n            .build()");
				return req;
			}
			default:
				// Any mode other than 1, including 0, uses the base class request unchanged.
				return super.createRequest(request);
		}
	}
}
