/*
 * Maps configuration key names to actions that set the matching option on an AWS SDK
 * ApacheHttpClient.Builder, held in a lazily created shared instance. Each entry takes the builder
 * and a raw value, converts the value through FieldTypecastUtil, and calls the setter of the same
 * name. The proxyConfiguration entry works differently. It fills a separate ProxyConfiguration
 * builder from a nested map, using the consumer map of AWSApacheProxyConfigMetadata through
 * ValidatorFiller, and then hands the built result to the client builder.
 */
package coldfusion.aws.lambda.client.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;

public class AWSApacheHttpClientConfigMetadata {
    /**
     * Shared instance, created by the first getInstance call that finds it null.
     */
    static AWSApacheHttpClientConfigMetadata instance = null;
    ConsumerMap<ApacheHttpClient.Builder> consumerMap = new ConsumerMap<>();

    /**
     * Returns the shared instance, constructing it while holding the class lock when the field is
     * still null.
     */
    public static AWSApacheHttpClientConfigMetadata getInstance() {
        if (instance == null) {
            synchronized (AWSApacheHttpClientConfigMetadata.class) {
                instance = new AWSApacheHttpClientConfigMetadata();
            }
        }
        return instance;
    }

    /**
     * Registers one entry per supported key, and every entry here passes null as the second
     * ConsumerValidator argument.
     */
    private AWSApacheHttpClientConfigMetadata() {
        consumerMap.put("connectionAcquisitionTimeout", new ConsumerValidator<>(
            (filler, val) -> filler.connectionAcquisitionTimeout(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
            null));
        consumerMap.put("connectionMaxIdleTime",
            new ConsumerValidator<>((filler, val) -> filler.connectionMaxIdleTime(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
                null));
        consumerMap.put("connectionTimeout",
            new ConsumerValidator<>((filler, val) -> filler.connectionTimeout(FieldTypecastUtil.INSTANCE.getDurationProperty(val)), null));
        consumerMap.put("connectionTimeToLive",
            new ConsumerValidator<>((filler, val) -> filler.connectionTimeToLive(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
                null));
        consumerMap.put("expectContinueEnabled",
            new ConsumerValidator<>((filler, val) -> filler.expectContinueEnabled(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)),
                null));
        consumerMap.put("socketTimeout",
            new ConsumerValidator<>((filler, val) -> filler.socketTimeout(FieldTypecastUtil.INSTANCE.getDurationProperty(val)), null));
        consumerMap.put("maxConnections",
            new ConsumerValidator<>((filler, val) -> filler.maxConnections(FieldTypecastUtil.INSTANCE.getIntegerProperty(val)), null));
        // The string is resolved with InetAddress.getByName. On UnknownHostException the stack
        // trace is printed, localAddress is left unset, and no exception leaves this entry.
        consumerMap.put("localAddress", new ConsumerValidator<>((filler, val) -> {
            try {
                filler.localAddress(InetAddress.getByName(FieldTypecastUtil.INSTANCE.getStringProperty(val)));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }, null));
        // Expects a nested map such as {"username": "u", "useSystemPropertyValues": false}. The
        // proxy consumer map is fetched each time this entry runs, so a map replaced through
        // AWSApacheProxyConfigMetadata.setConsumerMap applies to later fills.
        consumerMap.put("proxyConfiguration", new ConsumerValidator<>((filler, val) -> {
            final Map<String, Object> map = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val);
            ProxyConfiguration.Builder configBuilder = ProxyConfiguration.builder();
            ValidatorFiller.INSTANCE.fillObject(configBuilder, map, AWSApacheProxyConfigMetadata.getInstance().getConsumerMap());
            filler.proxyConfiguration(configBuilder.build());
        }, null));
        consumerMap.put("useIdleConnectionReaper",
            new ConsumerValidator<>((filler, val) -> filler.useIdleConnectionReaper(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)),
                null));
    }

    public ConsumerMap<ApacheHttpClient.Builder> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Replaces the whole key table without merging, and later getConsumerMap callers see the new
     * map.
     */
    public void setConsumerMap(ConsumerMap<ApacheHttpClient.Builder> consumerMap) {
        this.consumerMap = consumerMap;
    }
}
