/*
 * Declares the ColdFusion-facing Lambda operations: invoking a function and listing functions,
 * each with an overload that takes an options or parameter struct.
 */
package coldfusion.aws.lambda.client;

import coldfusion.cloud.CloudService;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

/**
 * Amazon Lambda SDK Client
 */
public interface CFLambdaClient extends CloudService {
    // Invoke Function
    Struct InvokeFunction(String functionName);
    Struct InvokeFunction(String functionName, Struct requestOptions);
    // Function List
    Array ListFunctions();
    Array ListFunctions(Struct params);
}
