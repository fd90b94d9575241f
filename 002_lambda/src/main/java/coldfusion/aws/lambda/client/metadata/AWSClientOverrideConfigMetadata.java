/*
 * Maps client override keys to actions on an AWS SDK ClientOverrideConfiguration.Builder, held in
 * a lazily created shared instance. Timeouts are converted to Duration and headers to a map of
 * string lists. The retryPolicy key is built from a nested map by filling a RetryPolicy.Builder
 * with the consumer map of AWSRetryPolicyMetadata, which in turn reaches the backoff strategy
 * metadata classes.
 */
package coldfusion.aws.lambda.client.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryPolicy;

public class AWSClientOverrideConfigMetadata {
    /**
     * Shared instance, created by the first getInstance call that finds it null.
     */
    static AWSClientOverrideConfigMetadata instance = null;
    ConsumerMap<ClientOverrideConfiguration.Builder> consumerMap = new ConsumerMap<>();

    /**
     * Returns the shared instance, constructing it under the class lock when the field is still
     * null.
     */
    public static AWSClientOverrideConfigMetadata getInstance() {
        if (instance == null) {
            synchronized (AWSClientOverrideConfigMetadata.class) {
                instance = new AWSClientOverrideConfigMetadata();
            }
        }
        return instance;
    }

    private AWSClientOverrideConfigMetadata() {
        consumerMap.put("apiCallTimeout",
            new ConsumerValidator<>((filler, val) -> filler.apiCallTimeout(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
                null));
        consumerMap.put("apiCallAttemptTimeout", new ConsumerValidator<>(
            (filler, val) -> filler.apiCallAttemptTimeout(FieldTypecastUtil.INSTANCE.getDurationProperty(val)), null));
        // Each header value is converted with getListProperty, so {"X-A": ["1", "2"]} becomes X-A
        // mapped to a two-element list. When the value converts to a null map, an empty header map
        // is still passed to the builder.
        consumerMap.put("headers", new ConsumerValidator<>((filler, val) -> {
            Map<String, Object> map = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            Map<String, List<String>> headers = new HashMap<String, List<String>>();
            if (map != null) {
                map.entrySet().forEach(
                    entry -> headers.put(entry.getKey(), FieldTypecastUtil.INSTANCE.getListProperty(entry.getValue())));
            }
            filler.headers(headers);
        }, null));
        // The nested map, for example {"numRetries": 3, "retryCondition": {...}}, is applied to a
        // fresh RetryPolicy.Builder through ValidatorFiller, and the built policy is set on the
        // override builder.
        consumerMap.put("retryPolicy", new ConsumerValidator<>((filler, val) -> {
            RetryPolicy.Builder builder = RetryPolicy.builder();
            Map<String, Object> policyMap = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            ValidatorFiller.INSTANCE.fillObject(builder, policyMap, AWSRetryPolicyMetadata.getInstance().getConsumerMap());
            filler.retryPolicy(builder.build());
        }, null));
    }

    public ConsumerMap<ClientOverrideConfiguration.Builder> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Replaces the whole key table, and later getConsumerMap callers see the new map.
     */
    public void setConsumerMap(ConsumerMap<ClientOverrideConfiguration.Builder> consumerMap) {
        this.consumerMap = consumerMap;
    }
}
