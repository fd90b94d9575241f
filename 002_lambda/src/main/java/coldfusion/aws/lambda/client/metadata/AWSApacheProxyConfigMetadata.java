/*
 * Maps proxy option keys to actions that set the matching field on an AWS SDK
 * ProxyConfiguration.Builder, kept in a lazily created shared instance.
 * AWSApacheHttpClientConfigMetadata fetches this map whenever it meets a proxyConfiguration entry
 * and fills a fresh builder from the nested map through ValidatorFiller. Each entry converts its
 * raw value through FieldTypecastUtil to a string, a string list or a boolean before calling the
 * setter.
 */
package coldfusion.aws.lambda.client.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.net.URI;
import java.util.HashSet;
import java.util.List;

import software.amazon.awssdk.http.apache.ProxyConfiguration;

public class AWSApacheProxyConfigMetadata {
    /**
     * Shared instance, created by the first getInstance call that finds it null.
     */
    static AWSApacheProxyConfigMetadata instance = null;
    ConsumerMap<ProxyConfiguration.Builder> consumerMap = new ConsumerMap<>();

    /**
     * Returns the shared instance, constructing it under the class lock when the field is still
     * null.
     */
    public static AWSApacheProxyConfigMetadata getInstance() {
        if (instance == null) {
            synchronized (AWSApacheProxyConfigMetadata.class) {
                instance = new AWSApacheProxyConfigMetadata();
            }
        }
        return instance;
    }

    private AWSApacheProxyConfigMetadata() {
        // The list is copied into a HashSet, so duplicate host names collapse to one entry before
        // the builder receives them.
        consumerMap.put("nonProxyHosts", new ConsumerValidator<>((filler, val) -> {
            final List<String> hostsList = FieldTypecastUtil.INSTANCE.getStringListProperty(val);
            filler.nonProxyHosts(new HashSet<String>(hostsList));
        }, null));
        // URI.create throws IllegalArgumentException for a string that is not a valid URI, and
        // that exception propagates out of this entry.
        consumerMap.put("endpoint", new ConsumerValidator<>((filler, val) -> {
            final String endpoint = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            filler.endpoint(URI.create(endpoint));
        }, null));
        consumerMap.put("ntlmDomain", new ConsumerValidator<>((filler, val) -> {
            final String ntlmDomain = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            filler.ntlmDomain(ntlmDomain);
        }, null));
        consumerMap.put("ntlmWorkstation", new ConsumerValidator<>((filler, val) -> {
            final String ntlmWorkstation = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            filler.ntlmWorkstation(ntlmWorkstation);
        }, null));
        consumerMap.put("password", new ConsumerValidator<>((filler, val) -> {
            final String password = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            filler.password(password);
        }, null));
        consumerMap.put("username", new ConsumerValidator<>((filler, val) -> {
            final String username = FieldTypecastUtil.INSTANCE.getStringProperty(val);
            filler.username(username);
        }, null));
        consumerMap.put("preemptiveBasicAuthenticationEnabled", new ConsumerValidator<>((filler, val) -> {
            final boolean flag = FieldTypecastUtil.INSTANCE.getBooleanProperty(val);
            filler.preemptiveBasicAuthenticationEnabled(flag);
        }, null));
        consumerMap.put("useSystemPropertyValues", new ConsumerValidator<>((filler, val) -> {
            final boolean flag = FieldTypecastUtil.INSTANCE.getBooleanProperty(val);
            filler.useSystemPropertyValues(flag);
        }, null));
    }

    public ConsumerMap<ProxyConfiguration.Builder> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Replaces the key table, and because the HTTP client metadata looks it up on each
     * proxyConfiguration fill, the replacement affects every later fill.
     */
    public void setConsumerMap(ConsumerMap<ProxyConfiguration.Builder> consumerMap) {
        this.consumerMap = consumerMap;
    }
}
