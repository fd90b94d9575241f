/*
 * Maps the baseDelay and maxBackoffTime keys to the matching setters of a
 * FullJitterBackoffStrategy.Builder, converting each value to a Duration. AWSRetryPolicyMetadata
 * fills a builder with this map when a backoff strategy has type fullJitter.
 */
package coldfusion.aws.lambda.client.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import software.amazon.awssdk.core.retry.backoff.FullJitterBackoffStrategy;

public class AWSFullJitterStrategyMetadata {
    /**
     * Shared instance, created by the first getInstance call that finds it null.
     */
    static AWSFullJitterStrategyMetadata instance = null;
    ConsumerMap<FullJitterBackoffStrategy.Builder> consumerMap = new ConsumerMap<>();

    /**
     * Returns the shared instance, constructing it under the class lock when the field is still
     * null.
     */
    public static AWSFullJitterStrategyMetadata getInstance() {
        if (instance == null) {
            synchronized (AWSFullJitterStrategyMetadata.class) {
                instance = new AWSFullJitterStrategyMetadata();
            }
        }
        return instance;
    }

    private AWSFullJitterStrategyMetadata() {
        consumerMap.put("baseDelay",
            new ConsumerValidator<>((filler, val) -> filler.baseDelay(FieldTypecastUtil.INSTANCE.getDurationProperty(val)), null));
        consumerMap.put("maxBackoffTime",
            new ConsumerValidator<>((filler, val) -> filler.maxBackoffTime(FieldTypecastUtil.INSTANCE.getDurationProperty(val)), null));
    }

    public ConsumerMap<FullJitterBackoffStrategy.Builder> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Replaces the key table, and because AWSRetryPolicyMetadata fetches it on each fullJitter
     * build, the replacement affects every later build.
     */
    public void setConsumerMap(ConsumerMap<FullJitterBackoffStrategy.Builder> consumerMap) {
        this.consumerMap = consumerMap;
    }
}
