// Stand-in for the AWS Lambda runtime library (not fetched): the member this project calls.
package com.amazonaws.services.lambda.runtime;

public interface Context {
    String getInvokedFunctionArn();
}
