/*
 * Returns a new BuilderImpl on each call, typed as the MaxSegmentCollection.Builder interface.
 */
package app.segment;

import com.applovin.impl.mediation.MaxSegmentCollectionImpl;
import com.applovin.mediation.MaxSegmentCollection;

public final class SegmentCollectionFactory {

    public static MaxSegmentCollection.Builder newBuilder() {
        return new MaxSegmentCollectionImpl.BuilderImpl();
    }
}
