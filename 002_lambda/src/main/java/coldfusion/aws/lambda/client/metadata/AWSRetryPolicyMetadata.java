/*
 * Maps retry policy keys to actions on an AWS SDK RetryPolicy.Builder and turns nested maps into
 * retry conditions and backoff strategies. numRetries is set directly, while retryCondition is
 * parsed by formRetryCondition, which recurses through and/or nodes down to leaf conditions.
 * backoffStrategy and throttlingBackoffStrategy both go through formBackoffStrategy, which picks a
 * fixed, full jitter or equal jitter strategy by its type key. The jitter strategies are filled
 * with the consumer maps of AWSFullJitterStrategyMetadata and AWSEqualJitterStrategyMetadata, and
 * AWSClientOverrideConfigMetadata uses this map for its retryPolicy key.
 */
package coldfusion.aws.lambda.client.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Cast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import software.amazon.awssdk.awscore.retry.conditions.RetryOnErrorCodeCondition;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.core.retry.backoff.BackoffStrategy;
import software.amazon.awssdk.core.retry.backoff.EqualJitterBackoffStrategy;
import software.amazon.awssdk.core.retry.backoff.FixedDelayBackoffStrategy;
import software.amazon.awssdk.core.retry.backoff.FullJitterBackoffStrategy;
import software.amazon.awssdk.core.retry.conditions.AndRetryCondition;
import software.amazon.awssdk.core.retry.conditions.MaxNumberOfRetriesCondition;
import software.amazon.awssdk.core.retry.conditions.OrRetryCondition;
import software.amazon.awssdk.core.retry.conditions.RetryCondition;
import software.amazon.awssdk.core.retry.conditions.RetryOnExceptionsCondition;
import software.amazon.awssdk.core.retry.conditions.RetryOnStatusCodeCondition;

public class AWSRetryPolicyMetadata {
    /**
     * Shared instance, created by the first getInstance call that finds it null.
     */
    static AWSRetryPolicyMetadata instance = null;
    ConsumerMap<RetryPolicy.Builder> consumerMap = new ConsumerMap<>();

    /**
     * Returns the shared instance, constructing it under the class lock when the field is still
     * null.
     */
    public static AWSRetryPolicyMetadata getInstance() {
        if (instance == null) {
            synchronized (AWSRetryPolicyMetadata.class) {
                instance = new AWSRetryPolicyMetadata();
            }
        }
        return instance;
    }

    /**
     * Registers four keys, and the two backoff keys share formBackoffStrategy, differing only in
     * which builder setter receives the result.
     */
    private AWSRetryPolicyMetadata() {
        consumerMap.put("numRetries",
            new ConsumerValidator<>((filler, val) -> filler.numRetries(FieldTypecastUtil.INSTANCE.getIntegerProperty(val)), null));
        // The value must convert to a map with a type key, and whatever formRetryCondition
        // returns, null included, is passed to the builder.
        consumerMap.put("retryCondition", new ConsumerValidator<>((filler, val) -> {
            Map<String, Object> conditionMap = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            filler.retryCondition(formRetryCondition(conditionMap));
        }, null));
        consumerMap.put("backoffStrategy", new ConsumerValidator<>((filler, val) -> {
            Map<String, Object> map = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            filler.backoffStrategy(formBackoffStrategy(map));
        }, null));
        consumerMap.put("throttlingBackoffStrategy", new ConsumerValidator<>((filler, val) -> {
            Map<String, Object> map = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            filler.throttlingBackoffStrategy(formBackoffStrategy(map));
        }, null));
    }

    /**
     * Reads the type string and the nested strategy map. For example, {"type": "fullJitter",
     * "strategy": {"baseDelay": d1, "maxBackoffTime": d2}} yields a FullJitterBackoffStrategy with
     * those two durations. The method returns null when the strategy map is missing, when the type
     * matches no case, or when a fixedDelay strategy has no duration.
     */
    private BackoffStrategy formBackoffStrategy(Map<String, Object> map) {
        String strategyType = FieldTypecastUtil.INSTANCE.getStringProperty(map.get("type"));
        // The parameter is reused for the inner map, so the type has to be read before this line,
        // and the raw cast throws ClassCastException when the strategy value is not a map.
        map = (Map) map.get("strategy");
        if (map != null) {
            // The type is only examined when the inner map exists, and a switch on a null String
            // throws NullPointerException, so a missing type alongside a present strategy map
            // fails here.
            switch (strategyType) {
                case "fixedDelay":
                    Duration duration = FieldTypecastUtil.INSTANCE.getDurationProperty(map.get("fixedDelay"));
                    if (duration != null) {
                        return FixedDelayBackoffStrategy.create(duration);
                    }
                    // A fixedDelay entry whose duration converts to null falls out of the switch
                    // and ends at the null return.
                    break;
                case "fullJitter":
                    FullJitterBackoffStrategy.Builder fullJitterStrategyBuilder = FullJitterBackoffStrategy.builder();
                    ValidatorFiller.INSTANCE.fillObject(fullJitterStrategyBuilder, map,
                            AWSFullJitterStrategyMetadata.getInstance().getConsumerMap());
                    return fullJitterStrategyBuilder.build();
                case "equalJitter":
                    EqualJitterBackoffStrategy.Builder equalJitterStrategyBuilder = EqualJitterBackoffStrategy.builder();
                    ValidatorFiller.INSTANCE.fillObject(equalJitterStrategyBuilder, map,
                            AWSEqualJitterStrategyMetadata.getInstance().getConsumerMap());
                    return equalJitterStrategyBuilder.build();
            }
        }
        return null;
    }

    /**
     * Builds a condition from a map keyed by type. For example, {"type": "and", "conditions":
     * [{"type": "maxNumberOfRetries", "retryCount": 3}, {"type": "onStatusCode", "statusCodes":
     * [500, 503]}]} recurses once per child. It returns an AndRetryCondition over
     * MaxNumberOfRetriesCondition(3) and a RetryOnStatusCodeCondition for 500 and 503. Unmatched
     * types return null, as do and/or nodes whose conditions list converts to null.
     */
    private final RetryCondition formRetryCondition(Map<String, Object> conditionMap) {
        Map condition = null;
        List<Object> conditionObjects = null;
        String conditionType = FieldTypecastUtil.INSTANCE.getStringProperty(conditionMap.get("type"));
        switch (conditionType) {
            case "and":
                conditionObjects = FieldTypecastUtil.INSTANCE.getListProperty(conditionMap.get("conditions"));
                final List<RetryCondition> retryConditions = new ArrayList<>();
                // An and node without a conditions list breaks to the null return, while an empty
                // list still reaches AndRetryCondition.create with an empty array.
                if (conditionObjects != null) {
                    // Children are converted in list order, and a child that yields null is added
                    // to the list as null.
                    conditionObjects.forEach(object -> retryConditions
                            .add(formRetryCondition(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(object))));
                    return AndRetryCondition.create(getRetryConditionArrayProperty(retryConditions));
                }
                break;
            // Same steps as the and case, combined with OrRetryCondition instead.
            case "or":
                conditionObjects = FieldTypecastUtil.INSTANCE.getListProperty(conditionMap.get("conditions"));
                final List<RetryCondition> orRetryConditions = new ArrayList<>();
                if (conditionObjects != null) {
                    conditionObjects.forEach(object -> orRetryConditions
                            .add(formRetryCondition(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(object))));
                    return OrRetryCondition.create(getRetryConditionArrayProperty(orRetryConditions));
                }
                break;
            // Each leaf type reads its own key: statusCodes as an integer array, exceptions as
            // class names, errorCodes as a string set and retryCount as an integer.
            case "onStatusCode":
                return RetryOnStatusCodeCondition
                        .create(FieldTypecastUtil.INSTANCE.getIntegerArrayProperty(conditionMap.get("statusCodes")));
            case "onException":
                return RetryOnExceptionsCondition.create(getExceptionsSetProperty(conditionMap.get("exceptions")));
            case "onErrorCode":
                return RetryOnErrorCodeCondition
                        .create(FieldTypecastUtil.INSTANCE.getStringSetProperty(conditionMap.get("errorCodes")));
            case "maxNumberOfRetries":
                return MaxNumberOfRetriesCondition
                        .create(FieldTypecastUtil.INSTANCE.getIntegerProperty(conditionMap.get("retryCount")));
        }
        return null;
    }

    /**
     * Copies the list into a RetryCondition array sized to match it, and any ClassCastException
     * raised here is rethrown as FieldValidationFailedException with the original as its cause.
     */
    public RetryCondition[] getRetryConditionArrayProperty(List val) {
        try {
            List list = Cast._List(val);
            RetryCondition[] temp = new RetryCondition[list.size()];
            return (RetryCondition[]) list.toArray(temp);
        } catch (ClassCastException ex) {
            throw new FieldValidationFailedException("Incorrect syntax : Array Of RetryPolicies values expected", ex);
        }
    }

    /**
     * Loads each name with Class.forName, for example "java.io.IOException", and collects the
     * classes in a set, so repeated names give one entry. Any Throwable from loading, such as
     * ClassNotFoundException for an unknown name, is wrapped in FieldValidationFailedException and
     * stops the loop at that name. When the cast yields null, the method returns an empty set.
     */
    public Set<Class<? extends Exception>> getExceptionsSetProperty(Object val) {
        final Set<Class<? extends Exception>> exceptions = new HashSet<>();
        List<String> exceptionStrings = Cast._List(val);
        if (exceptionStrings != null) {
            exceptionStrings.forEach(string -> {
                try {
                    Class<? extends Exception> ex = (Class<? extends Exception>) Class.forName(string);
                    exceptions.add(ex);
                } catch (Throwable th) {
                    throw new FieldValidationFailedException("Incorrect syntax : Exception class name provided is invalid",
                            th);
                }
            });
        }
        return exceptions;
    }

    public ConsumerMap<RetryPolicy.Builder> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Replaces the key table, and later getConsumerMap callers, including
     * AWSClientOverrideConfigMetadata on each retryPolicy fill, see the new map.
     */
    public void setConsumerMap(ConsumerMap<RetryPolicy.Builder> consumerMap) {
        this.consumerMap = consumerMap;
    }

}
