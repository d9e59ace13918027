/*
 * Value object for one topic: taxonomy version, model version and topic code, with equality and
 * hashing over all three fields.
 */
package topics.api;

public final class TaxonomyInfo {
    public final long taxonomyVersion;
    public final long modelVersion;
    public final int topicCode;

    public TaxonomyInfo(long taxonomyVersion, long modelVersion, int topicCode) {
        this.taxonomyVersion = taxonomyVersion;
        this.modelVersion = modelVersion;
        this.topicCode = topicCode;
    }

    /**
     * Equal only when all three numbers match; null or any other type is unequal.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof TaxonomyInfo)) {
            return false;
        }

        TaxonomyInfo o = (TaxonomyInfo) other;
        return taxonomyVersion == o.taxonomyVersion &&
                modelVersion == o.modelVersion &&
                topicCode == o.topicCode;
    }

    public int hashCode() {
        // Standard 31-multiplier hash over the three fields in order, consistent with equals; for
        // example, all zeros hashes to 0.
        return (((Long.hashCode(taxonomyVersion) * 31) + Long.hashCode(modelVersion)) * 31) + Integer.hashCode(topicCode);
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("TaxonomyVersion=").append(taxonomyVersion).append(", ModelVersion=")
                .append(modelVersion).append(", TopicCode=");
        return okhttp3.a_2.l("Topic { ", okhttp3.a_2.c(topicCode, " }", builder));
    }
}
