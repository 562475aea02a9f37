package com.sydelix.account.model;

/**
 * The answer to the login with login id and password (/_api_lg): the account check's type, token and user fields.
 */
public class NormalLoginResponse extends SdkChkResponse {
}
