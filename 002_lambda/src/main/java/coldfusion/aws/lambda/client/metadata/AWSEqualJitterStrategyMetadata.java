/*
 * Maps the baseDelay and maxBackoffTime keys to the matching setters of an
 * EqualJitterBackoffStrategy.Builder, converting each value to a Duration. AWSRetryPolicyMetadata
 * fills a builder with this map when a backoff strategy has type equalJitter.
 */
package coldfusion.aws.lambda.client.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import software.amazon.awssdk.core.retry.backoff.EqualJitterBackoffStrategy;

public class AWSEqualJitterStrategyMetadata {
    /**
     * Shared instance, created by the first getInstance call that finds it null.
     */
    static AWSEqualJitterStrategyMetadata instance = null;
    ConsumerMap<EqualJitterBackoffStrategy.Builder> consumerMap = new ConsumerMap<>();

    /**
     * Returns the shared instance, constructing it under the class lock when the field is still
     * null.
     */
    public static AWSEqualJitterStrategyMetadata getInstance() {
        if (instance == null) {
            synchronized (AWSEqualJitterStrategyMetadata.class) {
                instance = new AWSEqualJitterStrategyMetadata();
            }
        }
        return instance;
    }

    private AWSEqualJitterStrategyMetadata() {
        consumerMap.put("baseDelay",
            new ConsumerValidator<>((filler, val) -> filler.baseDelay(FieldTypecastUtil.INSTANCE.getDurationProperty(val)), null));
        consumerMap.put("maxBackoffTime",
            new ConsumerValidator<>((filler, val) -> filler.maxBackoffTime(FieldTypecastUtil.INSTANCE.getDurationProperty(val)), null));
    }

    public ConsumerMap<EqualJitterBackoffStrategy.Builder> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Replaces the key table, and because AWSRetryPolicyMetadata fetches it on each equalJitter
     * build, the replacement affects every later build.
     */
    public void setConsumerMap(ConsumerMap<EqualJitterBackoffStrategy.Builder> consumerMap) {
        this.consumerMap = consumerMap;
    }
}
