package co.oblatia.android.helper

import android.util.Base64

/**
 * Decodes the access policy the server sends with the account (UserAccount.policy): Base64 of the
 * policy JSON, in the URL-safe alphabet that signed audio URLs carry ('-' for '+', '_' for '=',
 * '~' for '/'); plain Base64 decodes the same way.
 */
fun String.decode(): String =
    String(Base64.decode(replace('-', '+').replace('_', '=').replace('~', '/'), Base64.DEFAULT), Charsets.UTF_8)
