/*
 * Checks, through the shared FieldTypecastUtil instance and ValidatorFiller, how loose values from
 * a map or CFML struct become SDK configuration. Keys match without regard to case and unknown
 * keys are skipped. A field's validator runs before its consumer, and each typed getter either
 * converts its input or throws FieldValidationFailedException. The tests share nothing but CAST,
 * so they can run in any order.
 */
package coldfusion.aws.lambda;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.aws.lambda.client.CFLambdaServiceConfig;
import coldfusion.aws.lambda.client.LambdaServiceConfigMetadata;
import coldfusion.aws.lambda.client.metadata.AWSClientOverrideConfigMetadata;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;

/**
 * The rules by which a CFML struct fills a configuration: keys, validation, and the conversion of values.
 */
class LambdaConfigRulesTest {

	/**
	 * Every conversion test calls its getters on this one instance instead of building its own.
	 */
	static final FieldTypecastUtil CAST = FieldTypecastUtil.INSTANCE;

	@Test
	void keysMatchWithoutCaseUnknownOnesAreLeftAndValidatorsRunFirst() {
		Map<String, Object> values = new HashMap<String, Object>();
		// The upper-case key still reaches the apiCallTimeout consumer, and the ISO-8601 text PT5S
		// becomes the five second Duration asserted below.
		values.put("APICALLTIMEOUT", "PT5S");
		// No consumer exists for this key; fillObject returning normally is the whole check that
		// it is skipped.
		values.put("noSuchSetting", "x");
		ClientOverrideConfiguration.Builder builder = ClientOverrideConfiguration.builder();
		ValidatorFiller.INSTANCE.fillObject(builder, values, AWSClientOverrideConfigMetadata.getInstance().getConsumerMap());
		assertEquals(Duration.ofSeconds(5), builder.build().apiCallTimeout().get());

		Struct struct = new Struct();
		// Lower-case lambda is refused here although key matching ignores case, while
		// LambdaJobsTest builds a config with LAMBDA, so the value check is stricter than the key
		// match.
		struct.put("serviceName", "lambda");
		// the consumer's CloudServiceName.valueOf would throw IllegalArgumentException: the validator came first
		assertThrows(FieldValidationFailedException.class, () -> ValidatorFiller.INSTANCE.fillObject(
				new CFLambdaServiceConfig(), struct, LambdaServiceConfigMetadata.getInstance().getConsumerMap()));
	}

	@Test
	void durationsAreSecondsOrIso8601() {
		// A bare number counts as seconds, fractions included, so 1.5 gives 1500 ms.
		assertEquals(Duration.ofMillis(1500), CAST.getDurationProperty(1.5));
		// A numeric string is also read as seconds, text like PT2M is parsed as ISO-8601, and any
		// other text, such as soon, fails validation.
		assertEquals(Duration.ofSeconds(3), CAST.getDurationProperty("3"));
		assertEquals(Duration.ofMinutes(2), CAST.getDurationProperty("PT2M"));
		assertThrows(FieldValidationFailedException.class, () -> CAST.getDurationProperty("soon"));
	}

	@Test
	void numbersAndBooleansTakeTheirCfmlForms() {
		// A double with no fraction converts (3.0 gives 3) and a string is trimmed before parsing,
		// but 3.5 is refused rather than rounded.
		assertEquals(3, CAST.getIntegerProperty(3.0));
		assertEquals(4, CAST.getIntegerProperty(" 4 "));
		assertThrows(FieldValidationFailedException.class, () -> CAST.getIntegerProperty(3.5));
		// Booleans take CFML forms: Yes, true and a nonzero number such as 2 are true, no, 0 and
		// Boolean.FALSE are false, and a word like maybe is an error.
		assertTrue(CAST.getBooleanProperty("Yes") && CAST.getBooleanProperty(2) && CAST.getBooleanProperty("true"));
		assertFalse(CAST.getBooleanProperty("no") || CAST.getBooleanProperty(0) || CAST.getBooleanProperty(Boolean.FALSE));
		assertThrows(FieldValidationFailedException.class, () -> CAST.getBooleanProperty("maybe"));
	}

	@Test
	void collectionsComeFromArraysOrListsAndStructsAreNotStrings() {
		// The array mixes a number and a numeric string, and both come out as Integer.
		Array codes = new Array();
		codes.add(500);
		codes.add("503");
		assertArrayEquals(new Integer[] { 500, 503 }, CAST.getIntegerArrayProperty(codes));
		// A comma list is split and its items trimmed, so "a, b" gives [a, b]; as a set, x,x,y
		// keeps two items because the duplicate collapses.
		assertEquals(Arrays.asList("a", "b"), CAST.getStringListProperty("a, b"));
		assertEquals(2, CAST.getStringSetProperty("x,x,y").size());
		// An empty Struct is not taken as a string, the text a=1 is not parsed into a map, and a
		// plain Object is not a list: each one is a validation failure.
		assertThrows(FieldValidationFailedException.class, () -> CAST.getStringProperty(new Struct()));
		assertThrows(FieldValidationFailedException.class, () -> CAST.getStringObjectMapProperty("a=1"));
		assertThrows(FieldValidationFailedException.class, () -> CAST.getListProperty(new Object()));
	}
}
