package com.sydelix.account.model;

/**
 * Marks the response types that the account API's parsers produce.
 */
public interface BaseType {
}
