package coldfusion.aws.lambda.client;

import coldfusion.cloud.CloudService;
import coldfusion.runtime.Struct;

public interface CFLambdaClient extends CloudService{

	/**
	 * Invoke an AWS Lambda Function.
	 * @param functionName
	 * @return
	 */
	Struct InvokeFunction(String functionName);

	Struct InvokeFunction(String functionName, Struct onlyOneArgument);

	/**
	 * List all the lambda functions.
	 * @return
	 */
	Struct ListFunctions();

	/**
	 * Lists all the lambda function matching the requested parameters.
	 * The parameters are
	 * <ul>
	 *      <li><b>masterRegion</b> - For Lambda@Edge functions, the AWS Region of the
	 *      master function.</li>
	 *      <li><b>functionVersion</b> - Set to ALL to include all versiones of each
	 *      function.</li>
	 *      <li><b>marker</b> - A pagination token returned by a previous call.</li>
	 *      <li><b>maxItems</b> - The maximum number of functions to return.
	 *      Default is 10.</li>
	 * </ul>
	 * @param onlyOneArgument
	 * @return
	 */
	Struct ListFunctions(Struct onlyOneArgument);

}
