package com.sydelix.account.model;

/**
 * The answer to the registration of a new account (/_api_reg): the account check's type, token and user fields.
 */
public class RegisterResponse extends SdkChkResponse {
}
