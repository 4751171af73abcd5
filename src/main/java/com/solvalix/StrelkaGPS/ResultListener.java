/*
 * Callback receiving a token and two result strings; ExternalServiceConnector sends token 0 with
 * nulls on failure.
 */
package com.solvalix.StrelkaGPS;

public interface ResultListener
{
	void onResult(int token, String signedDataResult, String signatureResult);
}
