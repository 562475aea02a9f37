package com.sydelix.account.model;

/**
 * The answer to the login with the saved SSO token (/_api_sso_lg): the account check's type, token and user fields.
 */
public class SsoLoginResponse extends SdkChkResponse {
}
